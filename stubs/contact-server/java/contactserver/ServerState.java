// Stand-in for the contact server, which can't be had: everything the server holds, in memory.
package contactserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one place the stand-in keeps its data: accounts, tokens, and per account its contacts,
 * images, categories and notices. Every part's paths read and change this.
 */
public class ServerState {
    /** Inside the client's supported range (AppDefs 4..8). */
    public static final String SERVER_VERSION = "8.1.0";
    /** The unpaid template state; only a test's own Java call changes it (setSubscriptionStatus). */
    public static final String TEMPLATE_INVALIDATE = "TEMPLATE_INVALIDATE";
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public static class Account {
        public String guid;
        public String email;
        public String password;
        public String name;
        public String role = "MEMBER";
        public String status = "NORMAL";
        public String accountType = "NORMAL";
        public String boss;
        public boolean secretary;
        public boolean exportAbility = true;
        public boolean printAbility = true;
        public String companyGuid;
        public String createDate;
        /** Kept TEMPLATE_INVALIDATE: no path, setting or flag changes it. */
        transient String subscriptionStatus = TEMPLATE_INVALIDATE;

        public String subscriptionStatus() {
            return subscriptionStatus;
        }

        /** Contacts by contact guid, each the JSON a client sent or a data file gave. */
        public final transient Map<String, JsonObject> contacts = new ConcurrentHashMap<>();
        /** Images by contact guid, then image type (FRONT, REAR, LOGO). */
        public final transient Map<String, Map<String, byte[]>> images = new ConcurrentHashMap<>();
        /** Categories by category guid. */
        public final transient Map<String, JsonObject> categories = new ConcurrentHashMap<>();
        /** Notices, newest last; "viewed" marks the read ones. */
        public final transient List<JsonObject> notices = new ArrayList<>();
    }

    public final String serverId = UUID.randomUUID().toString();
    public final String databaseCreateTime = now();
    public final String companyGuid = UUID.randomUUID().toString();
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    /** Token to the session it belongs to (the token the sign-in gave). */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();

    public static String now() {
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date());
    }

    /** stubs/contact-server/accounts.json, or the file named by -Dcontactserver.data. */
    public static File defaultDataFile() {
        String path = System.getProperty("contactserver.data");
        if (path != null) {
            return new File(path);
        }
        return new File("stubs/contact-server/accounts.json");
    }

    /**
     * Reads {"accounts":[{email, password, name, role, secretary, ..., "contacts":[ContactInfoVo...]}]}.
     * A missing file gives a server with no accounts.
     */
    public static ServerState fromFile(File file) throws IOException {
        ServerState state = new ServerState();
        if (file == null || !file.isFile()) {
            return state;
        }
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray accounts = root.getAsJsonArray("accounts");
        if (accounts == null) {
            return state;
        }
        for (JsonElement element : accounts) {
            JsonObject item = element.getAsJsonObject();
            Account account = ContactServer.GSON.fromJson(item, Account.class);
            account.subscriptionStatus = TEMPLATE_INVALIDATE;
            state.addAccount(account);
            JsonArray contacts = item.getAsJsonArray("contacts");
            if (contacts != null) {
                for (JsonElement contact : contacts) {
                    JsonObject c = contact.getAsJsonObject();
                    String guid = c.has("guid") ? c.get("guid").getAsString() : UUID.randomUUID().toString();
                    c.addProperty("guid", guid);
                    if (!c.has("modifyTime")) {
                        c.addProperty("modifyTime", now());
                    }
                    account.contacts.put(guid, c);
                }
            }
        }
        return state;
    }

    /** Adds an account of the data file; guid and dates are filled in. */
    public Account addAccount(Account account) {
        if (account.guid == null) {
            account.guid = UUID.randomUUID().toString();
        }
        if (account.createDate == null) {
            account.createDate = now();
        }
        if (account.companyGuid == null) {
            account.companyGuid = companyGuid;
        }
        if (account.name == null) {
            account.name = account.email;
        }
        mAccounts.put(account.email.toLowerCase(Locale.US), account);
        return account;
    }

    public Account account(String email) {
        return email == null ? null : mAccounts.get(email.toLowerCase(Locale.US));
    }

    public Account accountByGuid(String guid) {
        for (Account account : mAccounts.values()) {
            if (account.guid.equals(guid)) {
                return account;
            }
        }
        return null;
    }

    public List<Account> accounts() {
        return new ArrayList<>(mAccounts.values());
    }

    /** Only for a test's own Java call (e.g. "IN_SUBSCRIPTION"); no path reaches this. */
    public void setSubscriptionStatus(String email, String status) {
        account(email).subscriptionStatus = status;
    }

    public String issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, account.guid);
        mSessions.put(token, token);
        return token;
    }

    /** A refreshed token: the session's earlier tokens stay valid (the app's tasks refresh in parallel). */
    public String refreshToken(Account account, String token) {
        String fresh = issueToken(account);
        mSessions.put(fresh, mSessions.getOrDefault(token, fresh));
        return fresh;
    }

    /** Signing out ends the session: every token of it. */
    public void revokeToken(String token) {
        String session = token == null ? null : mSessions.get(token);
        if (session != null) {
            mSessions.entrySet().removeIf(e -> {
                boolean same = session.equals(e.getValue());
                if (same) {
                    mTokens.remove(e.getKey());
                }
                return same;
            });
        }
    }

    /** The sign-in a token belongs to, the same for its refreshed tokens; null for an unknown token. */
    public String session(String token) {
        return token == null ? null : mSessions.get(token);
    }

    public Account accountForToken(String token) {
        if (token == null) {
            return null;
        }
        String guid = mTokens.get(token);
        return guid == null ? null : accountByGuid(guid);
    }
}
