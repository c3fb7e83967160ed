/*
 * Opens LoginActivity's sign-in screen with isPublic answering true, so it runs in public mode.
 */
package com.zenvetia.bcr.worldcard.activities;

/**
 * Sign-in at the hosted (public) contact server; the same screen as LoginActivity in public mode.
 */
public class PublicLoginActivity extends LoginActivity {
    @Override
    protected boolean isPublic() {
        return true;
    }
}
