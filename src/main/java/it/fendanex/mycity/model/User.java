/*
 * Gson-mapped user from login or registration, including the last policy acceptance.
 */
package it.fendanex.mycity.model;

public class User {
    public String name;
    public String email;
    public String user_policy_last_acceptance;
}
