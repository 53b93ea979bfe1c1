/*
 * Gson-mapped reply of the policy endpoint: whether it succeeded.
 */
package it.fendanex.mycity.api;

public class BooleanResponse {
    public boolean success;
}
