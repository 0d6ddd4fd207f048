// Stand-in for Microsoft's sign-in library (MSAL): the claims asked for in the ID token.
package com.microsoft.identity.client.claims;

public class ClaimsRequest {

    /**
     * Ignored here; MSAL records the claim in the request.
     */
    public void requestClaimInIdToken(String name, RequestedClaimAdditionalInformation information) {
    }
}
