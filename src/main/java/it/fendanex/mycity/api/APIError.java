/*
 * Gives the toasts one readable message for any failed response.
 */
package it.fendanex.mycity.api;

import com.google.gson.Gson;

import okhttp3.ResponseBody;

/**
 * The server's JSON "message", or a general one.
 */
public class APIError {

    public String message = "Errore del server";

    public APIError(ResponseBody body) {
        try {
            // body.string() consumes the body. Any failure, such as a null body or invalid JSON,
            // keeps the default message.
            String message = new Gson().fromJson(body.string(), APIError.class).message;
            if (message != null)
                this.message = message;
        } catch (Exception e) {
        }
    }
}
