/*
 * Gson-mapped token response; token becomes the bearer value.
 */
package it.fendanex.mycity.api;

public class APIToken {
    public String token;
}
