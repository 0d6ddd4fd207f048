// Stand-in for Microsoft's sign-in library (MSAL): the result of a sign-in.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();
}
