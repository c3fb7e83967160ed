// Stand-in for the contact server, which can't be had: the export of contacts to the company address book.
package contactserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * api/contact/export_contacts_to_contact_server: the listed contacts must be the signed-in account's;
 * each accepted export is recorded (see {@link #exported}) as the contacts' JSON at the time sent.
 */
public final class ExportPaths {
    private static final Map<ServerState, Map<String, List<JsonObject>>> EXPORTED = new WeakHashMap<>();

    /** The contacts an account exported to the company address book, in the order sent. */
    public static List<JsonObject> exported(ServerState state, ServerState.Account account) {
        synchronized (EXPORTED) {
            Map<String, List<JsonObject>> byAccount = EXPORTED.get(state);
            List<JsonObject> list = byAccount == null ? null : byAccount.get(account.guid);
            return list == null ? Collections.<JsonObject>emptyList() : new ArrayList<>(list);
        }
    }

    public static void register(ContactServer server) {
        final ServerState state = server.state();

        server.post("api/contact/export_contacts_to_contact_server", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return ContactServer.error(401, "Unauthorized.");
            }
            JsonElement body = request.json();
            JsonArray ids = body != null && body.isJsonObject() && body.getAsJsonObject().get("list") != null
                    && body.getAsJsonObject().get("list").isJsonArray() ? body.getAsJsonObject().getAsJsonArray("list") : null;
            if (ids == null || ids.size() == 0) {
                return ContactServer.error(400, "No contacts to export.");
            }
            List<JsonObject> contacts = new ArrayList<>();
            for (JsonElement id : ids) {
                JsonObject contact = account.contacts.get(id.getAsString());
                if (contact == null) {
                    return ContactServer.error(404, "No such contact: " + id.getAsString());
                }
                contacts.add(contact.deepCopy());
            }
            synchronized (EXPORTED) {
                EXPORTED.computeIfAbsent(state, s -> new java.util.HashMap<>())
                        .computeIfAbsent(account.guid, g -> new ArrayList<>()).addAll(contacts);
            }
            return ContactServer.ok("");
        });
    }
}
