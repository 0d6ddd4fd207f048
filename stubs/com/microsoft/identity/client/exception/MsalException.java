// Stand-in for Microsoft's sign-in library (MSAL): a sign-in failure.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
