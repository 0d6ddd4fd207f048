// Stand-in for Microsoft's sign-in library (MSAL): an interactive sign-in request.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.claims.ClaimsRequest;

import java.util.List;

public class AcquireTokenParameters {
    final Activity activity;
    final List<String> scopes;
    final AuthenticationCallback callback;
    final ClaimsRequest claims;

    private AcquireTokenParameters(Builder builder) {
        activity = builder.activity;
        scopes = builder.scopes;
        callback = builder.callback;
        claims = builder.claims;
    }

    public static class Builder {
        private Activity activity;
        private List<String> scopes;
        private AuthenticationCallback callback;
        private ClaimsRequest claims;

        public Builder startAuthorizationFromActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder withClaims(ClaimsRequest claims) {
            this.claims = claims;
            return this;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }
}
