// Stand-in for Microsoft's sign-in library (MSAL): a silent token request for a signed-in account.
package com.microsoft.identity.client;

import com.microsoft.identity.client.claims.ClaimsRequest;

import java.util.List;

public class AcquireTokenSilentParameters {
    final List<String> scopes;
    final ClaimsRequest claims;
    final IAccount account;
    final String authority;

    private AcquireTokenSilentParameters(Builder builder) {
        scopes = builder.scopes;
        claims = builder.claims;
        account = builder.account;
        authority = builder.authority;
    }

    public static class Builder {
        private List<String> scopes;
        private ClaimsRequest claims;
        private IAccount account;
        private String authority;

        public Builder withScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder withClaims(ClaimsRequest claims) {
            this.claims = claims;
            return this;
        }

        public Builder forAccount(IAccount account) {
            this.account = account;
            return this;
        }

        public Builder fromAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(this);
        }
    }
}
