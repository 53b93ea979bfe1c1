/*
 * Sends the token request asynchronously through the application's Retrofit API and delivers the
 * result to the callback.
 */
package it.fendanex.mycity.api;

import android.app.Activity;

import it.fendanex.mycity.MyCityApplication;

public class APITokenManager {

    public static void refreshToken(Activity activity, APITokenCallback callback) {
        ((MyCityApplication) activity.getApplication()).api.getToken().enqueue(callback);
    }
}
