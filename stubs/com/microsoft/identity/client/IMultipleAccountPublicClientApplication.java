// Stand-in for Microsoft's sign-in library (MSAL): a client application with several accounts.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

import java.util.List;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    List<IAccount> getAccounts();

    boolean removeAccount(IAccount account);

    void acquireToken(AcquireTokenParameters parameters);

    IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException;
}
