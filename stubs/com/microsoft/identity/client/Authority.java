// Stand-in for Microsoft's sign-in library (MSAL): an authority from the configuration.
package com.microsoft.identity.client;

import java.net.URL;

public class Authority {
    private final URL authorityURL;

    Authority(URL authorityURL) {
        this.authorityURL = authorityURL;
    }

    public URL getAuthorityURL() {
        return authorityURL;
    }
}
