// Stand-in for Microsoft's sign-in library (MSAL): keeps the signed-in accounts in memory; each
// interactive sign-in makes a new account with a new token. No sign-in service is reached.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MultipleAccountPublicClientApplication implements IMultipleAccountPublicClientApplication {

    private final PublicClientApplicationConfiguration configuration;
    private final Map<IAccount, String> tokens = new ConcurrentHashMap<>();

    MultipleAccountPublicClientApplication(PublicClientApplicationConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public PublicClientApplicationConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public List<IAccount> getAccounts() {
        return new ArrayList<>(tokens.keySet());
    }

    @Override
    public boolean removeAccount(IAccount account) {
        return tokens.remove(account) != null;
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        if (parameters.activity == null) {
            parameters.callback.onError(new MsalException("No activity to sign in from"));
            return;
        }
        // Tokens here never expire, so acquireTokenSilent returns this one until the account is
        // removed; MSAL's tokens expire.
        String token = UUID.randomUUID().toString();
        tokens.put(new IAccount() { }, token);
        parameters.callback.onSuccess(() -> token);
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException {
        String token = parameters.account == null ? null : tokens.get(parameters.account);
        if (token == null) {
            throw new MsalException("No token for this account");
        }
        return () -> token;
    }
}
