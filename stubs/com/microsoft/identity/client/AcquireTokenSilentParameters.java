// Stand-in for Microsoft's sign-in library (MSAL): a silent token request for a signed-in account.
package com.microsoft.identity.client;

import com.microsoft.identity.client.claims.ClaimsRequest;

import java.util.List;

public class AcquireTokenSilentParameters {
    final IAccount account;

    private AcquireTokenSilentParameters(Builder builder) {
        account = builder.account;
    }

    public static class Builder {
        private IAccount account;

        public Builder withScopes(List<String> scopes) {
            return this;
        }

        public Builder withClaims(ClaimsRequest claims) {
            return this;
        }

        public Builder forAccount(IAccount account) {
            this.account = account;
            return this;
        }

        /**
         * Scopes, claims and the authority are ignored here, unlike MSAL.
         */
        public Builder fromAuthority(String authority) {
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(this);
        }
    }
}
