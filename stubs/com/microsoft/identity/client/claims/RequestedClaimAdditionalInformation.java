// Stand-in for Microsoft's sign-in library (MSAL): how a claim is requested.
package com.microsoft.identity.client.claims;

public class RequestedClaimAdditionalInformation {

    /**
     * Ignored here; MSAL keeps the flag.
     */
    public void setEssential(Boolean essential) {
    }
}
