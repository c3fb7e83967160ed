/*
 * Carries a single export-permission flag that is set once through the constructor.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class AccountExportAbilityChangedResult {
    public boolean mExportAbility;

    public AccountExportAbilityChangedResult(boolean ability) {
        mExportAbility = ability;
    }
}
