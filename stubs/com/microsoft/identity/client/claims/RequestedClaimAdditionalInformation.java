// Stand-in for Microsoft's sign-in library (MSAL): how a claim is requested.
package com.microsoft.identity.client.claims;

public class RequestedClaimAdditionalInformation {
    private Boolean essential;

    public void setEssential(Boolean essential) {
        this.essential = essential;
    }
}
