package it.fendanex.mycity.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

/**
 * The message of an HTTP error: the server's JSON "message", or a general one when the body has
 * none.
 */
public class APIError {

    public String message = "Errore del server";

    public APIError(ResponseBody body) {
        try {
            JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
            if (json.has("message")) {
                message = json.get("message").getAsString();
            }
        } catch (Exception e) {
            // No body, or not the server's JSON: the general message stays.
        }
    }
}
