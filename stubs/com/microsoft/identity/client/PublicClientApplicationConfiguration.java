// Stand-in for Microsoft's sign-in library (MSAL): the app's sign-in configuration.
package com.microsoft.identity.client;

public class PublicClientApplicationConfiguration {
    private final Authority defaultAuthority;

    PublicClientApplicationConfiguration(Authority defaultAuthority) {
        this.defaultAuthority = defaultAuthority;
    }

    public Authority getDefaultAuthority() {
        return defaultAuthority;
    }
}
