// Stand-in for the contact server, which can't be had: CRM and contact-server (mail server, mail suite, NAS) accounts, with the outside CRM and mail server they reach held here too; the subscription page address.
package contactserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The site's CRM system and contact-server system (what the server's administrator set up; none
 * until a test's own call sets one), and per account the CRM and contact-server accounts linked
 * through the settings paths. The outside services stand here as plain state: the CRM's sign-in
 * page hands out one-time authorization codes ({@link #signInAtCrm}), the CRM holds its company
 * accounts ({@link #addCrmAccount}) and answers its identity address (crm/id) for the tokens it
 * issued, and the mail server or NAS knows its mailboxes ({@link #addMailbox}). What an account
 * exported to the CRM is recorded ({@link #crmExports}).
 */
public final class CrmPaths {
    private static final List<String> CRM_EXPORT_MODES = Arrays.asList("AUTO_SYNC_CONTACT", "MANUAL_EXPORT");
    private static final List<String> CRM_ASSIGN_MODES = Arrays.asList("NONE", "AUTO", "MANUAL");
    private static final List<String> CRM_TARGETS = Arrays.asList("SALESFORCE_CONTACT", "SALESFORCE_LEAD");
    private static final List<String> CONTACT_EXPORT_MODES = Arrays.asList("AUTO_EXPORT", "MANUAL_EXPORT", "AUTO_SYNC_CONTACT");

    static final class Site {
        String crmSystem;
        String crmHost;
        String contactSystem;
        String contactUrl;
        /** The CRM: authorization codes and access tokens to the CRM user they belong to. */
        final Map<String, String> crmCodes = new ConcurrentHashMap<>();
        final Map<String, String> crmTokens = new ConcurrentHashMap<>();
        /** The CRM's company accounts {id, name}, most recently viewed first. */
        final List<JsonObject> crmAccounts = new ArrayList<>();
        /** Account guid to the CRM access token it stored (update_CRM_access_token). */
        final Map<String, String> crmLinks = new ConcurrentHashMap<>();
        /** Account guid to its exports to the CRM. */
        final Map<String, List<JsonObject>> crmExports = new ConcurrentHashMap<>();
        /** The mail server's or NAS's mailboxes: account to password. */
        final Map<String, String> mailboxes = new ConcurrentHashMap<>();
    }

    private static final Map<ServerState, Site> SITES = new WeakHashMap<>();

    static Site site(ServerState state) {
        synchronized (SITES) {
            return SITES.computeIfAbsent(state, s -> new Site());
        }
    }

    /** The site's CRM system (e.g. "SALESFORCE") and the CRM's host (the app's crm_url). A test's own call. */
    public static void setCrmSystem(ServerState state, String system, String host) {
        Site site = site(state);
        site.crmSystem = system;
        site.crmHost = host;
    }

    /** The site's contact-server system (EXCHANGE, OFFICE365 or QCONTACTZ) and its address. A test's own call. */
    public static void setContactServerSystem(ServerState state, String system, String url) {
        Site site = site(state);
        site.contactSystem = system;
        site.contactUrl = url;
    }

    /** The company's CRM assignment option (NONE, AUTO or MANUAL) in the account's settings, as its administrator set it. A test's own call. */
    public static void setAssignmentOption(ServerState state, String email, String option) {
        putSettings(state.account(email), "crmCompanyAssignmentOption", option);
    }

    /** A mailbox of the site's mail server or NAS. */
    public static void addMailbox(ServerState state, String account, String password) {
        site(state).mailboxes.put(account.toLowerCase(Locale.US), password);
    }

    /** A company account in the CRM; returns its id. */
    public static String addCrmAccount(ServerState state, String name) {
        JsonObject record = new JsonObject();
        String id = "001" + UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        record.addProperty("id", id);
        record.addProperty("name", name);
        Site site = site(state);
        synchronized (site.crmAccounts) {
            site.crmAccounts.add(0, record);
        }
        return id;
    }

    /** What the CRM's sign-in page gives once the user signed in: a one-time authorization code. */
    public static String signInAtCrm(ServerState state, String crmUser) {
        // The code stays valid until it is exchanged, with no time limit. Salesforce authorization
        // codes also expire a few minutes after they are issued.
        String code = UUID.randomUUID().toString().replace("-", "");
        site(state).crmCodes.put(code, crmUser);
        return code;
    }

    /** The account's exports to the CRM, in order: {target, accountId, contacts:[...]}. */
    public static List<JsonObject> crmExports(ServerState state, ServerState.Account account) {
        List<JsonObject> list = site(state).crmExports.get(account.guid);
        return list == null ? Collections.<JsonObject>emptyList() : new ArrayList<>(list);
    }

    private static JsonObject unauthorized() {
        return ContactServer.error(401, "Unauthorized.");
    }

    private static void putSettings(ServerState.Account account, String... keyValues) {
        JsonObject settings = SyncPaths.store(account).settings;
        synchronized (settings) {
            for (int i = 0; i < keyValues.length; i += 2) {
                settings.addProperty(keyValues[i], keyValues[i + 1]);
            }
            settings.addProperty("modifytime", SyncPaths.tick());
        }
    }

    private static void removeSettings(ServerState.Account account, String... keys) {
        JsonObject settings = SyncPaths.store(account).settings;
        synchronized (settings) {
            for (String key : keys) {
                settings.remove(key);
            }
            settings.addProperty("modifytime", SyncPaths.tick());
        }
    }

    private static String setting(ServerState.Account account, String key) {
        JsonObject settings = SyncPaths.store(account).settings;
        synchronized (settings) {
            JsonElement value = settings.get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
    }

    private static JsonObject crmAccount(Site site, String id) {
        synchronized (site.crmAccounts) {
            for (JsonObject record : site.crmAccounts) {
                if (record.get("id").getAsString().equals(id)) {
                    return record;
                }
            }
        }
        return null;
    }

    private static JsonObject searchResult(List<JsonObject> records) {
        JsonObject result = new JsonObject();
        JsonArray array = new JsonArray();
        for (JsonObject record : records) {
            array.add(record.deepCopy());
        }
        result.addProperty("totalSize", records.size());
        result.add("records", array);
        return result;
    }

    public static void register(final ContactServer server) {
        final ServerState state = server.state();
        final Site site = site(state);
        final String settingPath = "api/account/normal/setting/";

        // ------------------------------------------------------------ CRM

        server.post(settingPath + "get_CRM_system", request -> {
            if (request.account() == null) {
                return unauthorized();
            }
            return site.crmSystem == null ? ContactServer.error(404, "No CRM system.") : ContactServer.ok(site.crmSystem);
        });

        // The code the CRM's sign-in page gave is exchanged once for a CRM access token.
        server.post(settingPath + "get_salesforce_oauth_token", request -> {
            if (request.account() == null) {
                return unauthorized();
            }
            if (site.crmSystem == null) {
                return ContactServer.error(404, "No CRM system.");
            }
            JsonElement body = request.json();
            String code = body != null && body.isJsonObject() && body.getAsJsonObject().has("code")
                    && !body.getAsJsonObject().get("code").isJsonNull() ? body.getAsJsonObject().get("code").getAsString() : null;
            String crmUser = code == null ? null : site.crmCodes.remove(code);
            if (crmUser == null) {
                return ContactServer.envelope(409, "invalid_grant", "The authorization code is invalid or used.", null);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            // The token stays valid until logout_CRM removes it. Salesforce access tokens also
            // lapse when the session times out.
            site.crmTokens.put(token, crmUser);
            JsonObject data = new JsonObject();
            data.addProperty("id", server.url() + "crm/id");
            data.addProperty("issued_at", String.valueOf(System.currentTimeMillis()));
            data.addProperty("instance_url", "https://" + site.crmHost);
            data.addProperty("access_token", token);
            data.addProperty("token_type", "Bearer");
            return ContactServer.ok(data);
        });

        // The CRM's identity address: the user an access token belongs to.
        server.post("crm/id", request -> {
            String authorization = request.header("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            String crmUser = token == null ? null : site.crmTokens.get(token);
            JsonObject answer = new JsonObject();
            if (crmUser == null) {
                answer.addProperty("error", "Bad_OAuth_Token");
            } else {
                answer.addProperty("username", crmUser);
            }
            return new ContactServer.Raw("application/json;charset=UTF-8",
                    ContactServer.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        });

        server.post(settingPath + "update_CRM_access_token", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (site.crmSystem == null) {
                return ContactServer.error(404, "No CRM system.");
            }
            JsonObject body = request.json().getAsJsonObject();
            JsonElement tokenObject = body.get("salesforceUserAgentAuthToken");
            String token = tokenObject != null && tokenObject.isJsonObject() && tokenObject.getAsJsonObject().has("access_token")
                    ? tokenObject.getAsJsonObject().get("access_token").getAsString() : null;
            String crmUser = body.has("userCRMAccount") && !body.get("userCRMAccount").isJsonNull() ? body.get("userCRMAccount").getAsString() : null;
            if (token == null || crmUser == null || !crmUser.equals(site.crmTokens.get(token))) {
                return ContactServer.envelope(409, "", "The CRM token does not belong to " + crmUser + ".", null);
            }
            String mode = body.has("crmexportMode") && !body.get("crmexportMode").isJsonNull() ? body.get("crmexportMode").getAsString() : "MANUAL_EXPORT";
            if (!CRM_EXPORT_MODES.contains(mode)) {
                return ContactServer.error(422, "Not an export mode: " + mode);
            }
            site.crmLinks.put(account.guid, token);
            putSettings(account, "userCRMAccount", crmUser, "userCRMExportMode", mode, "userStoredCRMType", site.crmSystem,
                    "crmUrl", site.crmHost);
            return ContactServer.ok("");
        });

        server.post(settingPath + "get_CRM_settings", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (site.crmSystem == null || !site.crmLinks.containsKey(account.guid)) {
                return ContactServer.error(404, "No CRM account.");
            }
            JsonObject data = new JsonObject();
            data.addProperty("userCRMExportMode", setting(account, "userCRMExportMode"));
            data.addProperty("userCRMAccount", setting(account, "userCRMAccount"));
            data.addProperty("companyAssignmentOption", setting(account, "crmCompanyAssignmentOption"));
            return ContactServer.ok(data);
        });

        server.post(settingPath + "set_CRM_export_mode", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (site.crmSystem == null || !site.crmSystem.equals(request.param("supportCRM")) || !site.crmLinks.containsKey(account.guid)) {
                return ContactServer.error(404, "No CRM account.");
            }
            String mode = request.param("CRMExportMode");
            String assign = request.param("CRMCompanyAssignmentOption");
            if (!CRM_EXPORT_MODES.contains(mode) || (assign != null && !assign.isEmpty() && !CRM_ASSIGN_MODES.contains(assign))) {
                return ContactServer.error(422, "Not an export or assignment mode: " + mode + ", " + assign);
            }
            if (assign != null && !assign.isEmpty()) {
                putSettings(account, "userCRMExportMode", mode, "crmCompanyAssignmentOption", assign);
            } else {
                putSettings(account, "userCRMExportMode", mode);
            }
            return ContactServer.ok("");
        });

        server.post(settingPath + "logout_CRM", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            String token = site.crmLinks.remove(account.guid);
            if (token == null || !String.valueOf(site.crmSystem).equals(request.param("supportCRM"))) {
                return ContactServer.error(404, "No CRM account.");
            }
            site.crmTokens.remove(token);
            removeSettings(account, "userCRMAccount", "userCRMExportMode", "crmCompanyAssignmentOption");
            return ContactServer.ok("");
        });

        server.post("api/crm/get_salesforce_recentview_accounts", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (!site.crmLinks.containsKey(account.guid)) {
                return ContactServer.error(404, "No CRM account.");
            }
            synchronized (site.crmAccounts) {
                return ContactServer.ok(searchResult(site.crmAccounts));
            }
        });

        server.post("api/crm/search_salesforce_accounts", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (!site.crmLinks.containsKey(account.guid)) {
                return ContactServer.error(404, "No CRM account.");
            }
            JsonElement body = request.json();
            String keyword = body != null && body.isJsonObject() && body.getAsJsonObject().has("keyword")
                    && !body.getAsJsonObject().get("keyword").isJsonNull() ? body.getAsJsonObject().get("keyword").getAsString().trim() : "";
            if (keyword.isEmpty()) {
                return ContactServer.error(422, "No keyword.");
            }
            List<JsonObject> found = new ArrayList<>();
            synchronized (site.crmAccounts) {
                for (JsonObject record : site.crmAccounts) {
                    if (record.get("name").getAsString().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
                        found.add(record);
                    }
                }
            }
            return ContactServer.ok(searchResult(found));
        });

        server.post("api/contact/export_contacts_to_salesforce", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (!site.crmLinks.containsKey(account.guid)) {
                return ContactServer.error(404, "No CRM account.");
            }
            if ("AUTO_SYNC_CONTACT".equals(setting(account, "userCRMExportMode"))) {
                return ContactServer.error(460, "The CRM export mode is automatic sync.");
            }
            String target = request.param("salesforceTarget");
            if (!CRM_TARGETS.contains(target)) {
                return ContactServer.error(422, "Not a CRM target: " + target);
            }
            String accountId = request.param("salesforceAccountId");
            JsonObject crmAccount = accountId == null ? null : crmAccount(site, accountId);
            if (accountId != null && crmAccount == null) {
                return ContactServer.error(404, "No such CRM account: " + accountId);
            }
            JsonElement body = request.json();
            JsonArray ids = body != null && body.isJsonObject() && body.getAsJsonObject().get("list") != null
                    && body.getAsJsonObject().get("list").isJsonArray() ? body.getAsJsonObject().getAsJsonArray("list") : null;
            if (ids == null || ids.size() == 0) {
                return ContactServer.error(400, "No contacts to export.");
            }
            JsonArray contacts = new JsonArray();
            for (JsonElement id : ids) {
                JsonObject contact = account.contacts.get(id.getAsString());
                if (contact == null) {
                    return ContactServer.error(404, "No such contact: " + id.getAsString());
                }
                contacts.add(contact.deepCopy());
            }
            JsonObject record = new JsonObject();
            record.addProperty("target", target);
            record.addProperty("accountId", accountId);
            record.add("contacts", contacts);
            site.crmExports.computeIfAbsent(account.guid, g -> Collections.synchronizedList(new ArrayList<>())).add(record);
            if (crmAccount != null) {
                // The account exported to is now the most recently viewed.
                synchronized (site.crmAccounts) {
                    site.crmAccounts.remove(crmAccount);
                    site.crmAccounts.add(0, crmAccount);
                }
            }
            return ContactServer.ok("");
        });

        // ------------------------------------------------------------ contact server

        server.post(settingPath + "get_contact_server_system", request -> {
            if (request.account() == null) {
                return unauthorized();
            }
            if (site.contactSystem == null) {
                return ContactServer.error(404, "No contact server.");
            }
            JsonObject data = new JsonObject();
            data.addProperty("supportContactServer", site.contactSystem);
            data.addProperty("url", site.contactUrl);
            return ContactServer.ok(data);
        });

        // A mail-server account: the mailbox's password is checked.
        server.post(settingPath + "set_contact_server_settings", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            JsonObject body = request.json().getAsJsonObject();
            String system = str(body, "supportContactServer");
            if (site.contactSystem == null || !site.contactSystem.equals(system)) {
                return ContactServer.error(404, "No such contact server: " + system);
            }
            String mode = str(body, "contactServerExportMode");
            if (!CONTACT_EXPORT_MODES.contains(mode)) {
                return ContactServer.error(422, "Not an export mode: " + mode);
            }
            String mailbox = str(body, "account");
            String password = mailbox == null ? null : site.mailboxes.get(mailbox.toLowerCase(Locale.US));
            if (password == null || !password.equals(str(body, "password"))) {
                return ContactServer.error(400, "Incorrect account or password.");
            }
            putSettings(account, "userContactServerAccount", mailbox, "userContactServerExportMode", mode,
                    "userStoredContactServerType", system);
            return ContactServer.ok("");
        });

        // A mail-suite account: the token its sign-in gave, stored with the account.
        server.post(settingPath + "update_contact_server_access_token", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            JsonObject body = request.json().getAsJsonObject();
            String system = str(body, "supportContactServer");
            if (site.contactSystem == null || !site.contactSystem.equals(system)) {
                return ContactServer.error(404, "No such contact server: " + system);
            }
            JsonElement token = body.get("authToken");
            String mailbox = str(body, "userContactServerAccount");
            String mode = str(body, "contactServerExportMode");
            if (token == null || !token.isJsonObject() || str(token.getAsJsonObject(), "access_token") == null || mailbox == null) {
                return ContactServer.error(400, "No account or token.");
            }
            if (!CONTACT_EXPORT_MODES.contains(mode)) {
                return ContactServer.error(422, "Not an export mode: " + mode);
            }
            putSettings(account, "userContactServerAccount", mailbox, "userContactServerExportMode", mode,
                    "userStoredContactServerType", system);
            return ContactServer.ok("");
        });

        // A NAS account: the mailbox's password is checked (no second step is set up).
        server.post(settingPath + "set_qcontactz_account_setting", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (!"QCONTACTZ".equals(site.contactSystem)) {
                return ContactServer.error(404, "No NAS contact server.");
            }
            JsonObject body = request.json().getAsJsonObject();
            String mailbox = str(body, "account");
            String password = mailbox == null ? null : site.mailboxes.get(mailbox.toLowerCase(Locale.US));
            if (password == null || !password.equals(str(body, "password"))) {
                return ContactServer.error(400, "Incorrect account or password.");
            }
            putSettings(account, "userContactServerAccount", mailbox, "userContactServerExportMode", "MANUAL_EXPORT",
                    "userStoredContactServerType", "QCONTACTZ");
            JsonObject data = new JsonObject();
            data.addProperty("authPassed", true);
            return ContactServer.ok(data);
        });

        exportMode(server, site, settingPath + "set_contact_server_export_mode", false);
        exportMode(server, site, settingPath + "set_qcontactz_export_mode", true);

        server.post(settingPath + "logout_contact_server", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (setting(account, "userContactServerAccount") == null) {
                return ContactServer.error(404, "No contact-server account.");
            }
            removeSettings(account, "userContactServerAccount", "userContactServerExportMode");
            return ContactServer.ok("");
        });

        // ------------------------------------------------------------ subscription

        // The page where the account would subscribe; it shows the account's state and takes no payment.
        server.post("api/Subscribe/getSubscriptionURL", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            return ContactServer.ok(server.url() + "subscription?account=" + account.guid);
        });

        server.get("subscription", request -> {
            ServerState.Account account = state.accountByGuid(request.param("account"));
            String text = account == null ? "No such account." : account.email + ": " + account.subscriptionStatus();
            return new ContactServer.Raw("text/html;charset=UTF-8",
                    ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void exportMode(ContactServer server, Site site, String path, boolean nas) {
        server.post(path, request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            if (setting(account, "userContactServerAccount") == null || (nas != "QCONTACTZ".equals(site.contactSystem))) {
                return ContactServer.error(404, "No contact-server account.");
            }
            String mode = request.param("contactServerExportMode");
            if (!CONTACT_EXPORT_MODES.contains(mode)) {
                return ContactServer.error(422, "Not an export mode: " + mode);
            }
            putSettings(account, "userContactServerExportMode", mode);
            return ContactServer.ok("");
        });
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
