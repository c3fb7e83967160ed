/*
 * Carries a single secretary-permission flag that is set once through its constructor.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class AccountSecretaryAbilityChangeResult {
    public boolean mSecretary;

    public AccountSecretaryAbilityChangeResult(boolean ability) {
        mSecretary = ability;
    }
}
