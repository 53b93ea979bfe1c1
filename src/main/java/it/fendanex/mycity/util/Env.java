/*
 * API base URL, settable through the mycity.api system property, and an intent-extra key.
 */
package it.fendanex.mycity.util;

public class Env {

    public static final String BASE_URL = System.getProperty("mycity.api", "http://127.0.0.1:8080/");

    public static final String INTENT_EXTRAS_COMMAND = "WELCOME_COMMAND";
}
