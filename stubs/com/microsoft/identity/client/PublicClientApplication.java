// Stand-in for Microsoft's sign-in library (MSAL): creates the client application from the
// app's raw JSON configuration.
package com.microsoft.identity.client;

import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicClientApplication {

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.IMultipleAccountApplicationCreatedListener listener) {
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            JSONArray authorities = config.getJSONArray("authorities");
            JSONObject authority = authorities.getJSONObject(0);
            for (int i = 0; i < authorities.length(); i++) {
                if (authorities.getJSONObject(i).optBoolean("default")) {
                    authority = authorities.getJSONObject(i);
                }
            }
            // A configuration without a client id is refused.
            config.getString("client_id");
            // Other configuration keys, such as redirect_uri, are neither read nor checked here,
            // unlike MSAL.
            PublicClientApplicationConfiguration configuration = new PublicClientApplicationConfiguration(
                    new Authority(new URL(authority.getString("authority_url"))));
            listener.onCreated(new MultipleAccountPublicClientApplication(configuration));
        } catch (Exception e) {
            listener.onError(new MsalException("Invalid configuration: " + e.getMessage()));
        }
    }
}
