// Stand-in for Microsoft's sign-in library (MSAL): the claims asked for in the ID token.
package com.microsoft.identity.client.claims;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClaimsRequest {
    private final Map<String, RequestedClaimAdditionalInformation> idTokenClaims = new LinkedHashMap<>();

    public void requestClaimInIdToken(String name, RequestedClaimAdditionalInformation information) {
        idTokenClaims.put(name, information);
    }
}
