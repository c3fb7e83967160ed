/*
 * Adds the account role to the slim account fields inherited from AccountInfoLess.
 */
package com.zenvetia.retrofit.models;

public class AccountInfoExt extends AccountInfoLess {
	public String role; // ["MEMBER", "ADMIN"]
}
