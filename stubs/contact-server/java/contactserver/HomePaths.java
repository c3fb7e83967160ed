// Stand-in for the contact server, which can't be had: what the home screen polls.
package contactserver;

import com.google.gson.JsonObject;

/**
 * api/notice/get_unviewed_notice_count: the signed-in account's notices not yet viewed.
 */
public final class HomePaths {
    public static void register(ContactServer server) {
        server.post("api/notice/get_unviewed_notice_count", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return ContactServer.error(401, "Unauthorized.");
            }
            int count = 0;
            synchronized (account.notices) {
                for (JsonObject notice : account.notices) {
                    if (!notice.has("viewed") || !notice.get("viewed").getAsBoolean()) {
                        count++;
                    }
                }
            }
            return ContactServer.ok(count);
        });
    }
}
