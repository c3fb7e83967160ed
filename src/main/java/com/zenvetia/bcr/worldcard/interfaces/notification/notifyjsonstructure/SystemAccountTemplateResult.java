/*
 * Groups an account name and guid with an admin account and its guid, all held as plain strings.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class SystemAccountTemplateResult {
    public String templateInvalidateAccountName;
    public String templateInvalidateGuid;
    public String adminAccount;
    public String adminAccountGuid;
}
