/*
 * Public-field holder for a user-info response; the snake_case field names must match the keys of
 * any name-matched source.
 */
package com.zenvetia.contact.results;

public class SalesforceUserInfoResponseResult {
    public String user_id;
    public String name;
    public String preferred_username;
    public String nick_name;
    public boolean email_verified;
    public String family_name;
    public String email;
    public String given_name;
}
