// Stand-in for the contact server, which can't be had: the list of path groups it answers.
package contactserver;

/**
 * Every part's paths, one line a part. A part adds its paths in its own class with a static
 * register(ContactServer) method and lists it here.
 */
public final class Paths {
    static void registerAll(ContactServer server) {
        SignInPaths.register(server);   // sign-in, tokens, server version
        HomePaths.register(server);     // what the home screen polls
        ExportPaths.register(server);   // export to the company address book
        SyncPaths.register(server);     // sync, categories, custom fields, user settings, account details
        CompanyPaths.register(server);  // company contacts, secretary, notices, colleagues
        SettingsPaths.register(server); // settings, share targets, account name and password, my card
        CrmPaths.register(server);      // CRM and contact-server accounts, CRM export, subscription page
        TranslatePaths.register(server); // the web translators the card viewer's translate mode asks
        WebPaths.register(server);      // the server's own web pages: start page, account administration
    }
}
