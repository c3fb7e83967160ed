// Stand-in for the contact server, which can't be had: the sync, category, custom-field, user-setting and account paths, each answer computed from the account's stored contacts, images and categories.
package contactserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * What the sync chain calls (SyncService and retrofit/task): api/Sync/*, the contact image upload
 * and download, api/multi_layer_category/*, the custom fields, user settings and GetProperty of
 * api/account/normal/setting, and api/user/account/get_account_details. A contact is kept in
 * Account.contacts as the ContactInfoVo JSON plus its sync times; its images in Account.images
 * (uploads not yet on a contact under "uploads"); categories in Account.categories. Deletions,
 * custom fields, user settings, the toggled order and which sign-in's upload gave each contact its
 * sync time are kept here per account: a client's own upload is no server-side change for its next sync.
 */
public final class SyncPaths {
    /** Limits GetProperty reports; Create refuses a contact past the private one (425). */
    static final Map<String, Integer> LIMITS = new HashMap<>();

    static {
        LIMITS.put("MAX_CONTACT_COUNT_IN_PRIVATE", 10000);
        LIMITS.put("MAX_CONTACT_COUNT_IN_PUBLIC", 10000);
        LIMITS.put("MAX_CONTACT_COUNT_IN_SERVER", 100000);
    }

    static final String[] CONTENT = {"names", "emails", "phones", "socials", "urls", "addresses", "jobinfos",
            "customDataList", "ims", "dates", "note", "nickname", "birthday", "beCorrected", "recogLanguageFront",
            "recogLanguageBack", "uniformNumber"};
    static final String[] IMAGE_TYPES = {"FRONT", "REAR", "LOGO"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** Per account: deletions (guid to time), sync times' sign-ins, custom fields, settings, toggled order. */
    static final class Store {
        final Map<String, String> deleted = new ConcurrentHashMap<>();
        /** Contact guid to "session syncModifyTime" of the sign-in whose Create or Update stamped it. */
        final Map<String, String> stampedBy = new ConcurrentHashMap<>();
        final List<JsonObject> customFields = new ArrayList<>();
        final JsonObject settings = new JsonObject();

        {
            // A new account's settings: the note opens after recognition, the editor doesn't.
            settings.addProperty("addnoteinfoAfterRecog", true);
            settings.addProperty("editAfterRecog", false);
        }
        final List<String> toggledOrder = new ArrayList<>();
        /** A client that last synced before this needs a full sync. */
        final String epoch = tick();
        String firstSyncTime;
    }

    private static final Map<ServerState.Account, Store> STORES = new WeakHashMap<>();
    private static long sLastMillis;

    static Store store(ServerState.Account account) {
        synchronized (STORES) {
            Store store = STORES.get(account);
            if (store == null) {
                store = new Store();
                STORES.put(account, store);
            }
            return store;
        }
    }

    /** The server's time, strictly later than any it gave before. */
    static synchronized String tick() {
        sLastMillis = Math.max(System.currentTimeMillis(), sLastMillis + 1);
        return new SimpleDateFormat(ServerState.TIME_PATTERN, Locale.US).format(new Date(sLastMillis));
    }

    private static long millis(String time) {
        try {
            return time == null ? -1 : new SimpleDateFormat(ServerState.TIME_PATTERN, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static int compare(String a, String b) {
        return Long.compare(millis(a), millis(b));
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (!item.isJsonNull()) {
                    list.add(item.isJsonObject() ? str(item.getAsJsonObject(), "guid") : item.getAsString());
                }
            }
        }
        return list;
    }

    /** A contact's category guids, whichever form holds them. */
    static List<String> categoryGuids(JsonObject contact) {
        List<String> guids = new ArrayList<>();
        for (String key : new String[]{"belongCategories", "belongingCategories", "categoryGuids"}) {
            for (String guid : strings(contact.get(key))) {
                if (guid != null && !guids.contains(guid)) {
                    guids.add(guid);
                }
            }
        }
        return guids;
    }

    /** The accounts a contact is shared with, whichever form holds them. */
    static List<String> sharedGuids(JsonObject contact) {
        List<String> guids = new ArrayList<>();
        for (String key : new String[]{"beSharedAccounts", "shareToAccountGuids", "accountGuidsBeShared"}) {
            for (String guid : strings(contact.get(key))) {
                if (guid != null && !guids.contains(guid)) {
                    guids.add(guid);
                }
            }
        }
        return guids;
    }

    /** Stores the categories in the belongCategories form. */
    static void setCategories(ServerState.Account account, JsonObject contact, List<String> guids) {
        JsonArray belong = new JsonArray();
        for (String guid : guids) {
            JsonObject c = account.categories.get(guid);
            JsonObject item = new JsonObject();
            item.addProperty("guid", guid);
            for (String key : new String[]{"name", "updateTime", "categoryType"}) {
                item.addProperty(key, str(c, key));
            }
            belong.add(item);
        }
        contact.add("belongCategories", belong);
        contact.remove("belongingCategories");
        contact.remove("categoryGuids");
    }

    /** Stores the shares in the beSharedAccounts form. */
    static void setShares(ServerState state, JsonObject contact, List<String> guids) {
        JsonArray shared = new JsonArray();
        for (String guid : guids) {
            ServerState.Account other = state.accountByGuid(guid);
            if (other != null) {
                shared.add(accountLess(other));
            }
        }
        contact.add("beSharedAccounts", shared);
        contact.remove("shareToAccountGuids");
        contact.remove("accountGuidsBeShared");
    }

    private static JsonArray array(List<String> list) {
        JsonArray array = new JsonArray();
        for (String s : list) {
            array.add(s);
        }
        return array;
    }

    // ---------------------------------------------------------------- categories

    /** The account's categories, with its ALL, FAVORITE and OTHER made on first use. */
    static Map<String, JsonObject> categories(ServerState.Account account) {
        synchronized (account.categories) {
            if (systemCategory(account, "ALL") == null) {
                // FAVORITE and OTHER hang under ALL, as the app's editors put new categories.
                String all = null;
                for (String type : new String[]{"ALL", "FAVORITE", "OTHER"}) {
                    JsonObject c = newCategory(account, type, type, all);
                    account.categories.put(str(c, "guid"), c);
                    all = all == null ? str(c, "guid") : all;
                }
            }
        }
        return account.categories;
    }

    private static JsonObject newCategory(ServerState.Account account, String name, String type, String parent) {
        JsonObject c = new JsonObject();
        c.addProperty("guid", UUID.randomUUID().toString());
        // No secretaryAccountGuid: only a category a secretary made for the account carries one, and the editors refuse those.
        c.addProperty("parentCategoryGuid", parent);
        c.addProperty("name", name);
        c.addProperty("updateTime", tick());
        c.addProperty("categoryType", type);
        c.addProperty("isToggled", false);
        return c;
    }

    static String systemCategory(ServerState.Account account, String type) {
        for (JsonObject c : account.categories.values()) {
            if (type.equals(str(c, "categoryType"))) {
                return str(c, "guid");
            }
        }
        return null;
    }

    private static JsonObject categoryAnswer(Map<String, JsonObject> all, JsonObject c) {
        JsonObject answer = c.deepCopy();
        boolean children = false;
        for (JsonObject other : all.values()) {
            children |= str(c, "guid").equals(str(other, "parentCategoryGuid"));
        }
        answer.addProperty("hasChildren", children);
        return answer;
    }

    private static boolean nameTaken(Map<String, JsonObject> all, String parent, String name, String except) {
        for (JsonObject c : all.values()) {
            if (String.valueOf(parent).equals(String.valueOf(str(c, "parentCategoryGuid"))) && name.equalsIgnoreCase(str(c, "name"))
                    && !str(c, "guid").equals(except)) {
                return true;
            }
        }
        return false;
    }

    /** Makes a NORMAL category under parent (null: the top), or answers the one of that name. */
    private static String createCategory(ServerState.Account account, String parent, String name) {
        Map<String, JsonObject> all = categories(account);
        for (JsonObject c : all.values()) {
            if (String.valueOf(parent).equals(String.valueOf(str(c, "parentCategoryGuid"))) && name.equalsIgnoreCase(str(c, "name"))) {
                return str(c, "guid");
            }
        }
        JsonObject c = newCategory(account, name, "NORMAL", parent);
        all.put(str(c, "guid"), c);
        return str(c, "guid");
    }

    /** Bumps the sync time of every contact in one of the categories, so clients fetch them again. */
    private static void touchContactsOf(ServerState.Account account, List<String> categoryGuids) {
        for (JsonObject contact : account.contacts.values()) {
            prepare(account, contact);
            for (String guid : categoryGuids(contact)) {
                if (categoryGuids.contains(guid)) {
                    contact.addProperty("syncModifyTime", tick());
                    break;
                }
            }
        }
    }

    private static void registerCategories(ContactServer server) {
        server.post("api/multi_layer_category/get_all_by_account", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            String owner = request.param("accountGuid");
            ServerState.Account target = owner == null ? account : server.state().accountByGuid(owner);
            if (target == null) {
                return ContactServer.error(404, "No such account.");
            }
            Map<String, JsonObject> all = categories(target);
            JsonArray list = new JsonArray();
            for (JsonObject c : all.values()) {
                list.add(categoryAnswer(all, c));
            }
            return ContactServer.ok(list);
        });

        server.post("api/multi_layer_category/get_toggled_list", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            Map<String, JsonObject> all = categories(account);
            JsonArray list = new JsonArray();
            list.add(categoryAnswer(all, all.get(systemCategory(account, "ALL"))));
            list.add(categoryAnswer(all, all.get(systemCategory(account, "OTHER"))));
            for (String guid : store(account).toggledOrder) {
                if (all.containsKey(guid)) {
                    list.add(categoryAnswer(all, all.get(guid)));
                }
            }
            return ContactServer.ok(list);
        });

        server.post("api/multi_layer_category/create", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            JsonObject vo = request.json().getAsJsonObject();
            String name = str(vo, "name");
            String parent = str(vo, "parentCategoryGuid");
            Map<String, JsonObject> all = categories(account);
            if (name == null || name.trim().isEmpty()) {
                return ContactServer.error(422, "A category needs a name.");
            }
            if (parent != null && !parent.isEmpty() && !all.containsKey(parent)) {
                return ContactServer.error(404, "No such parent category.");
            }
            parent = parent == null || parent.isEmpty() ? null : parent;
            if (nameTaken(all, parent, name, null)) {
                return ContactServer.error(460, "A category of that name exists.");
            }
            return ContactServer.ok(createCategory(account, parent, name.trim()));
        });

        server.post("api/multi_layer_category/create_with_layers", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            String path = str(request.json().getAsJsonObject(), "categoryPath");
            if (path == null || path.replace("/", "").trim().isEmpty()) {
                return ContactServer.error(422, "A category needs a name.");
            }
            String parent = null;
            for (String name : path.split("/")) {
                if (!name.trim().isEmpty()) {
                    parent = createCategory(account, parent, name.trim());
                }
            }
            return ContactServer.ok(parent);
        });

        server.post("api/multi_layer_category/update", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            Map<String, JsonObject> all = categories(account);
            JsonObject c = all.get(String.valueOf(request.param("categoryGuid")));
            String name = request.param("categoryName");
            if (c == null) {
                return ContactServer.error(404, "No such category.");
            }
            if (!"NORMAL".equals(str(c, "categoryType")) || name == null || name.trim().isEmpty()) {
                return ContactServer.error(422, "This category can't take that name.");
            }
            if (nameTaken(all, str(c, "parentCategoryGuid"), name.trim(), str(c, "guid"))) {
                return ContactServer.error(460, "A category of that name exists.");
            }
            c.addProperty("name", name.trim());
            c.addProperty("updateTime", tick());
            touchContactsOf(account, Collections.singletonList(str(c, "guid")));
            return ContactServer.ok(str(c, "guid"));
        });

        server.post("api/multi_layer_category/delete", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            Map<String, JsonObject> all = categories(account);
            String guid = String.valueOf(request.param("categoryGuid"));
            JsonObject c = all.get(guid);
            if (c == null) {
                return ContactServer.error(404, "The category is already deleted.");
            }
            if (!"NORMAL".equals(str(c, "categoryType"))) {
                return ContactServer.error(422, "A default category can't be deleted.");
            }
            for (JsonObject other : all.values()) {
                if (guid.equals(str(other, "parentCategoryGuid"))) {
                    return ContactServer.error(480, "The category has sub-categories.");
                }
            }
            touchContactsOf(account, Collections.singletonList(guid));
            all.remove(guid);
            store(account).toggledOrder.remove(guid);
            String other = systemCategory(account, "OTHER");
            for (JsonObject contact : account.contacts.values()) {
                List<String> guids = categoryGuids(contact);
                if (guids.remove(guid)) {
                    if (guids.isEmpty()) {
                        guids.add(other);
                    }
                    setCategories(account, contact, guids);
                }
            }
            return ContactServer.ok(guid);
        });

        server.post("api/multi_layer_category/get_list_for_move", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            Map<String, JsonObject> all = categories(account);
            String moved = request.param("movedCategoryGuid");
            JsonArray list = new JsonArray();
            for (JsonObject c : all.values()) {
                // ALL too: the client's move picker shows it as the root to move under.
                if (("NORMAL".equals(str(c, "categoryType")) || "ALL".equals(str(c, "categoryType"))) && !isUnder(all, str(c, "guid"), moved)) {
                    list.add(categoryAnswer(all, c));
                }
            }
            return ContactServer.ok(list);
        });

        server.post("api/multi_layer_category/move", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            Map<String, JsonObject> all = categories(account);
            JsonObject moved = all.get(String.valueOf(request.param("movedCategoryGuid")));
            String target = request.param("targetParentCategoryGuid");
            target = target == null || target.isEmpty() ? null : target;
            if (moved == null || (target != null && !all.containsKey(target))) {
                return ContactServer.error(404, "No such category.");
            }
            if (!"NORMAL".equals(str(moved, "categoryType"))
                    || (target != null && (!"NORMAL".equals(str(all.get(target), "categoryType")) || isUnder(all, target, str(moved, "guid"))))) {
                return ContactServer.error(428, "A category can't move there.");
            }
            if (nameTaken(all, target, str(moved, "name"), str(moved, "guid"))) {
                return ContactServer.error(460, "A category of that name exists.");
            }
            moved.addProperty("parentCategoryGuid", target);
            moved.addProperty("updateTime", tick());
            return ContactServer.ok(str(moved, "guid"));
        });

        server.post("api/multi_layer_category/toggle_categories", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            Map<String, JsonObject> all = categories(account);
            JsonObject vo = request.json().getAsJsonObject();
            boolean on = vo.has("setAsToggled") && vo.get("setAsToggled").getAsBoolean();
            List<String> order = store(account).toggledOrder;
            for (String guid : strings(vo.get("list"))) {
                JsonObject c = all.get(guid);
                if (c == null) {
                    return ContactServer.error(404, "No such category.");
                }
                c.addProperty("isToggled", on);
                order.remove(guid);
                if (on) {
                    order.add(guid);
                }
            }
            return ContactServer.ok("");
        });

        server.post("api/multi_layer_category/set_order_for_toggled_categories", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            List<String> order = store(account).toggledOrder;
            List<String> wanted = strings(request.json().getAsJsonObject().get("list"));
            // The client sends its whole toggled list, ALL and OTHER too; those two always lead.
            wanted.remove(systemCategory(account, "ALL"));
            wanted.remove(systemCategory(account, "OTHER"));
            if (!(new ArrayList<>(wanted).containsAll(order) && order.containsAll(wanted))) {
                return ContactServer.error(422, "The order must name each toggled category once.");
            }
            order.clear();
            order.addAll(wanted);
            return ContactServer.ok("");
        });
    }

    /** True when guid is category ancestor or one of its sub-categories. */
    private static boolean isUnder(Map<String, JsonObject> all, String guid, String ancestor) {
        for (String g = guid; g != null; g = str(all.get(g), "parentCategoryGuid")) {
            if (g.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- contacts

    /** Fills what a contact from the data file lacks: times, owner, category. */
    static void prepare(ServerState.Account account, JsonObject contact) {
        if (str(contact, "syncModifyTime") == null) {
            String time = millis(str(contact, "modifyTime")) >= 0 ? str(contact, "modifyTime") : tick();
            contact.addProperty("syncModifyTime", time);
            if (str(contact, "createTime") == null) {
                contact.addProperty("createTime", time);
            }
            if (str(contact, "modifyTimeForDisplay") == null) {
                contact.addProperty("modifyTimeForDisplay", time);
            }
        }
        if (str(contact, "ownerGuid") == null) {
            contact.addProperty("ownerGuid", account.guid);
            contact.addProperty("creatorGuid", account.guid);
        }
        if (categoryGuids(contact).isEmpty()) {
            setCategories(account, contact, Collections.singletonList(systemCategory(account, "OTHER")));
        }
        if (!contact.has("beCorrected")) {
            contact.addProperty("beCorrected", true);
        }
    }

    private static String contentSha1(JsonObject contact) {
        JsonObject content = new JsonObject();
        for (String key : CONTENT) {
            content.add(key, contact.has(key) ? contact.get(key) : JsonNull.INSTANCE);
        }
        return sha1(ContactServer.GSON.toJson(content).getBytes(StandardCharsets.UTF_8));
    }

    private static String listSha1(List<String> guids) {
        List<String> sorted = new ArrayList<>(guids);
        Collections.sort(sorted);
        return sha1(String.join(",", sorted).getBytes(StandardCharsets.UTF_8));
    }

    private static String imageSha1(ServerState.Account account, String contactGuid, String type) {
        Map<String, byte[]> images = account.images.get(contactGuid);
        byte[] image = images == null ? null : images.get(type);
        return image == null ? "" : sha1(image);
    }

    /** The ContactProfile of Create and Update. */
    private static JsonObject profile(ServerState.Account account, JsonObject contact) {
        String guid = str(contact, "guid");
        JsonObject p = new JsonObject();
        p.addProperty("guid", guid);
        p.addProperty("creatorGuid", str(contact, "creatorGuid"));
        p.add("accountGuidsBeShared", array(sharedGuids(contact)));
        p.add("categoryGuids", array(categoryGuids(contact)));
        p.addProperty("deleted", false);
        p.addProperty("textSha1", contentSha1(contact));
        p.addProperty("frontImageSha1", imageSha1(account, guid, "FRONT"));
        p.addProperty("rearImageSha1", imageSha1(account, guid, "REAR"));
        p.addProperty("logoImageSha1", imageSha1(account, guid, "LOGO"));
        p.addProperty("categorySha1", listSha1(categoryGuids(contact)));
        p.addProperty("accountcanviewSha1", listSha1(sharedGuids(contact)));
        p.addProperty("createTime", str(contact, "createTime"));
        p.addProperty("modifyTime", str(contact, "modifyTimeForDisplay"));
        p.addProperty("syncModifyTime", str(contact, "syncModifyTime"));
        return p;
    }

    /** The ContactInfoExVo of Get: the content, images, categories and shared accounts. */
    private static JsonObject infoEx(ServerState server, ServerState.Account account, JsonObject contact) {
        String guid = str(contact, "guid");
        JsonObject info = new JsonObject();
        for (String key : CONTENT) {
            if (contact.has(key)) {
                info.add(key, contact.get(key));
            }
        }
        for (String key : new String[]{"guid", "creatorGuid", "ownerGuid", "editorGuid", "createTime", "modifyTimeForDisplay", "syncModifyTime"}) {
            info.addProperty(key, str(contact, key));
        }
        info.addProperty("modifyTime", str(contact, "modifyTimeForDisplay"));
        JsonArray images = new JsonArray();
        for (String type : IMAGE_TYPES) {
            String sha1 = imageSha1(account, guid, type);
            if (!sha1.isEmpty()) {
                JsonObject image = new JsonObject();
                image.addProperty("type", type);
                image.addProperty("guid", guid + "-" + type);
                image.addProperty("sha1", sha1);
                images.add(image);
            }
        }
        info.add("images", images);
        Map<String, JsonObject> all = categories(account);
        JsonArray belong = new JsonArray();
        for (String categoryGuid : categoryGuids(contact)) {
            JsonObject c = all.get(categoryGuid);
            if (c != null) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"guid", "name", "updateTime", "categoryType"}) {
                    item.addProperty(key, str(c, key));
                }
                belong.add(item);
            }
        }
        info.add("belongCategories", belong);
        JsonArray shared = new JsonArray();
        for (String accountGuid : sharedGuids(contact)) {
            ServerState.Account other = server.accountByGuid(accountGuid);
            if (other != null) {
                shared.add(accountLess(other));
            }
        }
        info.add("beSharedAccounts", shared);
        info.addProperty("contentSha1", contentSha1(contact));
        info.addProperty("categorySha1", listSha1(categoryGuids(contact)));
        info.addProperty("accountscanviewSha1", listSha1(sharedGuids(contact)));
        return info;
    }

    /** A refusal of the content (422), or null: each e-mail must be an address. */
    private static String refusal(JsonObject vo) {
        JsonElement emails = vo.get("emails");
        if (emails != null && emails.isJsonArray()) {
            for (JsonElement e : emails.getAsJsonArray()) {
                String value = e.isJsonObject() ? str(e.getAsJsonObject(), "value") : null;
                if (value != null && !value.isEmpty() && !EMAIL.matcher(value.trim()).matches()) {
                    return "Not an e-mail address: " + value;
                }
            }
        }
        return null;
    }

    /** Files uploaded and not yet on a contact, kept as the account's images under "uploads". */
    static Map<String, byte[]> uploads(ServerState.Account account) {
        return account.images.computeIfAbsent("uploads", k -> new ConcurrentHashMap<>());
    }

    /** Puts the uploaded file named by the vo's field on the contact, or takes the image off for "". */
    private static void setImage(ServerState.Account account, String contactGuid, String type, String fileGuid) {
        Map<String, byte[]> images = account.images.computeIfAbsent(contactGuid, k -> new ConcurrentHashMap<>());
        if (fileGuid == null || fileGuid.isEmpty()) {
            images.remove(type);
        } else {
            byte[] file = uploads(account).remove(fileGuid);
            if (file != null) {
                images.put(type, file);
            }
        }
    }

    /** The categories a client names that the account has, else its OTHER. */
    private static List<String> knownCategories(ServerState.Account account, JsonElement belonging) {
        Map<String, JsonObject> all = categories(account);
        List<String> guids = new ArrayList<>();
        for (String guid : strings(belonging)) {
            if (guid != null && all.containsKey(guid) && !"ALL".equals(str(all.get(guid), "categoryType")) && !guids.contains(guid)) {
                guids.add(guid);
            }
        }
        if (guids.isEmpty()) {
            guids.add(systemCategory(account, "OTHER"));
        }
        return guids;
    }

    /** The account that holds a contact guid, live or deleted, or null. */
    private static ServerState.Account holder(ServerState server, String guid) {
        for (ServerState.Account a : server.accounts()) {
            if (a.contacts.containsKey(guid) || store(a).deleted.containsKey(guid)) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject live(ServerState.Account account, String guid) {
        JsonObject contact = guid == null ? null : account.contacts.get(guid);
        if (contact != null) {
            categories(account);
            prepare(account, contact);
        }
        return contact;
    }

    private static JsonObject action(String guid, String action, String time) {
        JsonObject a = new JsonObject();
        a.addProperty("contactGuid", guid);
        a.addProperty("updateAction", action);
        a.addProperty("lastModifyTime", time);
        return a;
    }

    /** Changed on the server after since (null: always), unless by this sign-in's own upload. */
    private static boolean changedSince(ServerState.Account account, JsonObject s, String since, String session) {
        String time = str(s, "syncModifyTime");
        return since == null || compare(time, since) > 0 && !(session + " " + time).equals(store(account).stampedBy.get(str(s, "guid")));
    }

    /**
     * What a client's change of one contact needs: actionType AT_ADD, AT_MODIFY or AT_DEL, made at
     * time; since is the client's last sync (null for a first sync); session the client's sign-in.
     */
    private static JsonObject compareAction(ServerState.Account account, String guid, String actionType, String time, String since, String session) {
        JsonObject s = live(account, guid);
        String deletedAt = store(account).deleted.get(guid);
        if (s == null && deletedAt == null) {
            return action(guid, "AT_DEL".equals(actionType) ? "DO_NOTHING" : "ADD_SERVER", time);
        }
        if (s == null) {
            if ("AT_DEL".equals(actionType)) {
                return action(guid, "DEL_SERVER", time);
            }
            return compare(deletedAt, time) > 0 ? action(guid, "DEL_CLIENT", deletedAt) : action(guid, "ADD_SERVER", time);
        }
        String serverTime = str(s, "syncModifyTime");
        boolean serverChanged = changedSince(account, s, since, session);
        int order = compare(time, serverTime);
        if ("AT_DEL".equals(actionType)) {
            return serverChanged && order < 0 ? action(guid, "UPDATE_CLIENT", serverTime) : action(guid, "DEL_SERVER", time);
        }
        if ("AT_MODIFY".equals(actionType) && since != null && serverChanged) {
            // Both sides changed since the client's last sync: the client asks (CheckStatus).
            return action(guid, "UNCHECK", serverTime);
        }
        if (order == 0) {
            return action(guid, "DO_NOTHING", serverTime);
        }
        return order > 0 ? action(guid, "UPDATE_SERVER", time) : action(guid, "UPDATE_CLIENT", serverTime);
    }

    private static void registerSync(ContactServer server) {
        final ServerState state = server.state();

        server.post("api/Sync/IsNeedFullSync", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            String last = request.param("ContactLastRecTime");
            long time = millis(last);
            return ContactServer.ok(time < 0 || time < millis(store(account).epoch) || time > millis(tick()));
        });

        server.post("api/Sync/StartSync", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            JsonObject info = request.json().getAsJsonObject();
            Store store = store(account);
            categories(account);
            boolean first = info.has("isContactFirstSync") && info.get("isContactFirstSync").getAsBoolean();
            String since = first ? null : str(info, "contactLastRecTime");
            if (since != null && millis(since) < 0) {
                since = null;
            }
            // Contacts given without a time (data file, a test's own call) get it before the sync time is taken.
            account.contacts.values().forEach(c -> prepare(account, c));
            String now = tick();
            String session = state.session(request.token());
            if (store.firstSyncTime == null) {
                store.firstSyncTime = now;
            }
            JsonArray actions = new JsonArray();
            Map<String, Boolean> sent = new LinkedHashMap<>();
            JsonElement list = info.get("contactSyncInfoList");
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject c = e.getAsJsonObject();
                    String guid = str(c, "contactGuid");
                    if (guid == null || sent.containsKey(guid)) {
                        continue;
                    }
                    sent.put(guid, true);
                    actions.add(compareAction(account, guid, str(c, "action"), str(c, "lastModifyTime"), since, session));
                }
            }
            for (String guid : new ArrayList<>(account.contacts.keySet())) {
                JsonObject s = live(account, guid);
                if (s != null && !sent.containsKey(guid) && changedSince(account, s, since, session)) {
                    actions.add(action(guid, "ADD_OR_UPDATE_CLIENT", str(s, "syncModifyTime")));
                }
            }
            if (since != null) {
                for (Map.Entry<String, String> d : store.deleted.entrySet()) {
                    if (!sent.containsKey(d.getKey()) && compare(d.getValue(), since) > 0) {
                        actions.add(action(d.getKey(), "DEL_CLIENT", d.getValue()));
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("isNeedContactContinueSeek", false);
            data.add("contactCompareActionList", actions);
            data.addProperty("firstSyncTimeResult", store.firstSyncTime);
            data.addProperty("contactLastRecTimeResult", now);
            data.addProperty("contactContinueSeekTimeResult", now);
            return ContactServer.ok(data);
        });

        server.post("api/Sync/Contact/CheckStatus", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            JsonObject vo = request.json().getAsJsonObject();
            JsonObject a = compareAction(account, str(vo, "contactID"), str(vo, "actionType"), str(vo, "modifyTime"), null, null);
            return ContactServer.ok(str(a, "updateAction"));
        });

        server.post("api/Sync/Contact/IsExist", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            return ContactServer.ok(live(account, request.param("contactGuid")) != null);
        });

        server.post("api/Sync/Contact/Get", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            JsonObject contact = live(account, request.param("contactGuid"));
            return contact == null ? ContactServer.error(404, "No such contact.") : ContactServer.ok(infoEx(state, account, contact));
        });

        server.post("api/Sync/Contact/Create", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            JsonObject vo = request.json().getAsJsonObject();
            String guid = str(vo, "clientCreatedContactGuid");
            if (guid == null || guid.isEmpty()) {
                guid = UUID.randomUUID().toString();
            }
            ServerState.Account holder = holder(state, guid);
            if (holder != null && holder != account) {
                return ContactServer.error(490, "The contact guid is in use.");
            }
            if (account.contacts.containsKey(guid)) {
                return ContactServer.error(490, "The contact exists.");
            }
            String refused = refusal(vo);
            if (refused != null) {
                return ContactServer.error(422, refused);
            }
            if (account.contacts.size() >= LIMITS.get("MAX_CONTACT_COUNT_IN_PRIVATE")) {
                return ContactServer.error(425, "The account holds its most contacts.");
            }
            JsonObject contact = new JsonObject();
            for (String key : CONTENT) {
                if (vo.has(key)) {
                    contact.add(key, vo.get(key));
                }
            }
            String now = tick();
            contact.addProperty("guid", guid);
            contact.addProperty("creatorGuid", account.guid);
            String owner = str(vo, "ownerAccountGuid");
            contact.addProperty("ownerGuid", owner == null || owner.isEmpty() ? account.guid : owner);
            contact.addProperty("editorGuid", account.guid);
            contact.addProperty("createTime", str(vo, "clientCreatedTime") != null ? str(vo, "clientCreatedTime") : now);
            contact.addProperty("modifyTimeForDisplay", str(vo, "displayModifyTime") != null ? str(vo, "displayModifyTime") : now);
            contact.addProperty("syncModifyTime", now);
            store(account).stampedBy.put(guid, state.session(request.token()) + " " + now);
            setCategories(account, contact, knownCategories(account, vo.get("belongingCategories")));
            setShares(state, contact, strings(vo.get("shareToAccountGuids")));
            setImage(account, guid, "FRONT", str(vo, "frontImageFileGuid"));
            setImage(account, guid, "REAR", str(vo, "rearImageFileGuid"));
            setImage(account, guid, "LOGO", str(vo, "logoImageFileGuid"));
            store(account).deleted.remove(guid);
            prepare(account, contact);
            account.contacts.put(guid, contact);
            return ContactServer.ok(profile(account, contact));
        });

        server.post("api/Sync/Contact/UpdateCheck", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            JsonObject vo = request.json().getAsJsonObject();
            JsonObject contact = live(account, str(vo, "contactGuid"));
            JsonObject data = new JsonObject();
            JsonArray components = new JsonArray();
            if (contact == null) {
                data.addProperty("contactStatus", "CONTACT_NO_EXIST");
            } else {
                JsonObject p = profile(account, contact);
                String[][] pairs = {{"contentSHA1", "textSha1", "UC_CONTENT"}, {"frontImageSHA1", "frontImageSha1", "UC_FRONT_IMAGE"},
                        {"backImageSHA1", "rearImageSha1", "UC_BACK_IMAGE"}, {"logoSHA1", "logoImageSha1", "UC_LOGO"},
                        {"categorySHA1", "categorySha1", "UC_CATEGORY"}, {"accountcanviewSHA1", "accountcanviewSha1", "UC_SHARE_ACCOUNT"}};
                for (String[] pair : pairs) {
                    // An image part the client sends no SHA1 for (the viewer cleared it) is asked for even
                    // when the server holds none: the client then uploads its file, or sends none to delete.
                    String client = str(vo, pair[0]);
                    boolean cleared = pair[1].endsWith("ImageSha1") && (client == null || client.isEmpty());
                    if (cleared || !String.valueOf(str(p, pair[1])).equals(String.valueOf(client))) {
                        components.add(pair[2]);
                    }
                }
                int order = compare(str(vo, "lastModifyTime"), str(contact, "syncModifyTime"));
                data.addProperty("contactStatus", components.size() == 0 ? "SAME_WITH_SERVER" : order >= 0 ? "CLIENT_IS_NEWER" : "SERVER_IS_NEWER");
            }
            data.add("updateComponents", components);
            return ContactServer.ok(data);
        });

        server.post("api/Sync/Contact/Update", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            JsonObject vo = request.json().getAsJsonObject();
            String guid = str(vo, "contactGuid");
            JsonObject contact = live(account, guid);
            if (contact == null) {
                return ContactServer.error(404, "No such contact.");
            }
            List<String> components = strings(vo.get("updateComponents"));
            if (components.contains("UC_CONTENT")) {
                String refused = refusal(vo);
                if (refused != null) {
                    return ContactServer.error(422, refused);
                }
                for (String key : CONTENT) {
                    contact.add(key, vo.has(key) ? vo.get(key) : JsonNull.INSTANCE);
                }
            }
            if (components.contains("UC_FRONT_IMAGE")) {
                setImage(account, guid, "FRONT", str(vo, "frontImageFileGuid"));
            }
            if (components.contains("UC_BACK_IMAGE")) {
                setImage(account, guid, "REAR", str(vo, "rearImageFileGuid"));
            }
            if (components.contains("UC_LOGO")) {
                setImage(account, guid, "LOGO", str(vo, "logoImageFileGuid"));
            }
            if (components.contains("UC_CATEGORY")) {
                setCategories(account, contact, knownCategories(account, vo.get("belongingCategories")));
            }
            if (components.contains("UC_SHARE_ACCOUNT")) {
                setShares(state, contact, strings(vo.get("shareToAccountGuids")));
            }
            if (str(vo, "displayModifyTime") != null) {
                contact.addProperty("modifyTimeForDisplay", str(vo, "displayModifyTime"));
            }
            contact.addProperty("editorGuid", account.guid);
            contact.addProperty("syncModifyTime", tick());
            store(account).stampedBy.put(guid, state.session(request.token()) + " " + str(contact, "syncModifyTime"));
            return ContactServer.ok(profile(account, contact));
        });

        server.post("api/Sync/Contact/Delete", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            String guid = String.valueOf(request.param("contactGuid"));
            Store store = store(account);
            if (store.deleted.containsKey(guid)) {
                return ContactServer.ok(guid);
            }
            if (account.contacts.remove(guid) == null) {
                return ContactServer.error(404, "No such contact.");
            }
            account.images.remove(guid);
            store.deleted.put(guid, tick());
            return ContactServer.ok(guid);
        });

        server.post("api/contact/private/upload_image", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            byte[] file = request.parts.get("multipartFile");
            if (file == null || file.length == 0) {
                return ContactServer.error(422, "No image in the request.");
            }
            String fileGuid = UUID.randomUUID().toString();
            uploads(account).put(fileGuid, file);
            return ContactServer.ok(fileGuid);
        });

        server.get("api/contact/private/get_contact_image_base64", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            String guid = request.param("contactGuid");
            String type = request.param("imageType");
            if (live(account, guid) == null || !Arrays.asList(IMAGE_TYPES).contains(type)) {
                return ContactServer.error(404, "No such contact.");
            }
            Map<String, byte[]> images = account.images.get(guid);
            byte[] image = images == null ? null : images.get(type);
            return image == null ? ContactServer.error(404, "The contact has no such image.")
                    : ContactServer.ok(Base64.getEncoder().encodeToString(image));
        });
    }

    // ---------------------------------------------------------------- settings and accounts

    private static final Map<String, List<String>> SETTING_VALUES = new HashMap<>();

    static {
        SETTING_VALUES.put("sortingOrder", Arrays.asList("NAME", "COMPANY", "CREATE_TIME", "MODIFY_TIME"));
        SETTING_VALUES.put("identificationResult", Arrays.asList("CONTACT_CONTENT", "GB", "BIG5"));
        SETTING_VALUES.put("asianSurnameOrder", Arrays.asList("FIRSTNAME_LASTNAME", "LASTNAME_FIRSTNAME"));
        SETTING_VALUES.put("westernSurnameOrder", Arrays.asList("FIRSTNAME_LASTNAME", "LASTNAME_FIRSTNAME"));
    }

    private static void setting(ContactServer server, String path, final String field, final String key) {
        server.post("api/account/normal/setting/" + path, request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            String value = request.param(field);
            if (value == null || !SETTING_VALUES.get(key).contains(value)) {
                return ContactServer.error(422, "Not a value of " + key + ": " + value);
            }
            JsonObject settings = store(account).settings;
            synchronized (settings) {
                settings.addProperty(key, value);
                settings.addProperty("modifytime", tick());
            }
            return ContactServer.ok("");
        });
    }

    static JsonObject accountLess(ServerState.Account account) {
        JsonObject a = new JsonObject();
        a.addProperty("guid", account.guid);
        a.addProperty("email", account.email);
        a.addProperty("name", account.name);
        a.addProperty("status", account.status);
        a.addProperty("accountSubscriptionStatus", account.subscriptionStatus());
        return a;
    }

    private static void registerSettings(ContactServer server) {
        final ServerState state = server.state();

        server.post("api/account/normal/setting/get_all_custom_fields_by_category", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            String category = request.param("customFieldCategory");
            JsonArray list = new JsonArray();
            for (JsonObject field : store(account).customFields) {
                if (category == null || category.equals(str(field, "customFieldCategory"))) {
                    list.add(field);
                }
            }
            return ContactServer.ok(list);
        });

        server.post("api/account/normal/setting/get_all_user_settings", request -> {
            ServerState.Account account = signedIn(request);
            if (account == null) {
                return unauthorized();
            }
            JsonObject settings = store(account).settings;
            synchronized (settings) {
                return ContactServer.ok(settings.deepCopy());
            }
        });

        server.get("api/account/normal/setting/GetProperty", request -> {
            if (signedIn(request) == null) {
                return unauthorized();
            }
            Integer limit = LIMITS.get(String.valueOf(request.param("systemProperty")));
            return limit == null ? ContactServer.error(404, "No such property.") : ContactServer.ok(String.valueOf(limit));
        });

        setting(server, "set_sorting_order_setting", "sortingOrder", "sortingOrder");
        setting(server, "set_identification_result_setting", "identificationResult", "identificationResult");
        setting(server, "set_asian_surname_order_setting", "nameOrder", "asianSurnameOrder");
        setting(server, "set_western_surname_order_setting", "nameOrder", "westernSurnameOrder");

        server.post("api/user/account/get_account_details", request -> {
            ServerState.Account account = signedIn(request);
            return account == null ? unauthorized() : ContactServer.ok(SignInPaths.accountInfo(account));
        });
    }

    // ---------------------------------------------------------------- common

    private static ServerState.Account signedIn(Request request) {
        ServerState.Account account = request.account();
        if (account != null) {
            categories(account);
        }
        return account;
    }

    private static JsonObject unauthorized() {
        return ContactServer.error(401, "Unauthorized.");
    }

    public static void register(ContactServer server) {
        registerSync(server);
        registerCategories(server);
        registerSettings(server);
    }
}
