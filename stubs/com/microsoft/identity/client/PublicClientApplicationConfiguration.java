// Stand-in for Microsoft's sign-in library (MSAL): the app's sign-in configuration.
package com.microsoft.identity.client;

public class PublicClientApplicationConfiguration {
    private final String clientId;
    private final Authority defaultAuthority;

    PublicClientApplicationConfiguration(String clientId, Authority defaultAuthority) {
        this.clientId = clientId;
        this.defaultAuthority = defaultAuthority;
    }

    public String getClientId() {
        return clientId;
    }

    public Authority getDefaultAuthority() {
        return defaultAuthority;
    }
}
