/*
 * Plain public-field holder for user identity data: id, name parts, email, email-verified flag and
 * preferred username.
 */
package com.zenvetia.salesforce.results;

public class SalesforceUserInfoResponseResult {
    public String user_id;
    public String name;
    public String given_name;
    public String family_name;
    public String nick_name;
    public String email;
    public boolean email_verified;
    public String preferred_username;
}
