/*
 * Carries a single print-permission flag, fixed when the object is constructed.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class AccountPrintAbilityChangeResult {
    public boolean mPrintAbility;

    public AccountPrintAbilityChangeResult(boolean ability) {
        mPrintAbility = ability;
    }
}
