// Stand-in for Microsoft's sign-in library (MSAL): a signed-in account.
package com.microsoft.identity.client;

public interface IAccount {
}
