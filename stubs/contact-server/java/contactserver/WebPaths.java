// Stand-in for the contact server, which can't be had: the server's own web pages the app opens.
package contactserver;

import java.nio.charset.StandardCharsets;

/**
 * "" (the start page, under the forgot-password page's #/forgot-password) names the server;
 * admin-setting/index.html?token= names the account the token belongs to, and refuses (401) a token it doesn't know.
 */
public final class WebPaths {
    public static void register(ContactServer server) {
        server.get("", request -> page(200, "Contact server " + ServerState.SERVER_VERSION + " (" + server.state().serverId + ") at " + server.url()));

        server.get("admin-setting/index.html", request -> {
            ServerState.Account account = request.account();
            return account == null ? page(401, "Unknown token.")
                    : page(200, "Account administration: " + account.name + " (" + account.email + ")");
        });
    }

    private static ContactServer.Raw page(int status, String text) {
        return new ContactServer.Raw(status, "text/html;charset=UTF-8",
                ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
