/*
 * Retrofit callback for the token request. A successful response stores the token and marks it
 * valid on the application. Every outcome then reports the application's current validity to the
 * listener.
 */
package it.fendanex.mycity.api;

import android.app.Activity;

import it.fendanex.mycity.MyCityApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class APITokenCallback implements Callback<APIToken> {

    public interface Listener {
        void onTokenRefreshed(boolean tokenValid);
    }

    private final MyCityApplication myCityApplication;
    private final Listener listener;

    public APITokenCallback(Activity activity, MyCityApplication myCityApplication, Listener listener) {
        this.myCityApplication = myCityApplication;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<APIToken> call, Response<APIToken> response) {
        if (response.isSuccessful()) {
            myCityApplication.setToken(response.body());
            myCityApplication.setTokenValid(true);
        }
        // A non-success response changes nothing, so the listener gets whatever validity was
        // already stored.
        listener.onTokenRefreshed(myCityApplication.isTokenValid());
    }

    @Override
    public void onFailure(Call<APIToken> call, Throwable t) {
        // A network failure also reports the stored validity, which may still be true.
        listener.onTokenRefreshed(myCityApplication.isTokenValid());
    }
}
