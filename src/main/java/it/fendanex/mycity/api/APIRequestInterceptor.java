/*
 * OkHttp interceptor that adds a bearer Authorization header from the application's current token
 * to outgoing requests.
 */
package it.fendanex.mycity.api;

import it.fendanex.mycity.MyCityApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class APIRequestInterceptor implements Interceptor {

    private final MyCityApplication myCityApplication;

    public APIRequestInterceptor(MyCityApplication myCityApplication) {
        this.myCityApplication = myCityApplication;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The token is read again for each request, so a token stored later applies at once. With
        // no token, the request is sent unchanged.
        APIToken token = myCityApplication.getToken();
        if (token != null) {
            request = request.newBuilder().header("Authorization", "Bearer " + token.token).build();
        }
        return chain.proceed(request);
    }
}
