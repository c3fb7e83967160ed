// Stand-in for the contact server, which can't be had: company contacts, secretary, notices and colleagues.
package contactserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The shared company pool, the secretary's create-for-a-colleague, notices and the colleague
 * lists. A contact of account A is in the pool for account X when A shares it with X (its
 * beSharedAccounts / shareToAccountGuids name X); A's own shared contacts are A's pool under A.
 * "Downloading" a shared contact copies it into the caller's own contacts, marked with the
 * contact it came from. Every answer is computed from {@link ServerState}.
 */
public final class CompanyPaths {
    /** A contact with the account that owns it. */
    static final class Owned {
        final ServerState.Account owner;
        final JsonObject contact;

        Owned(ServerState.Account owner, JsonObject contact) {
            this.owner = owner;
            this.contact = contact;
        }

        String guid() {
            return str(contact, "guid");
        }
    }

    public static void register(ContactServer server) {
        ServerState state = server.state();

        // ---- colleagues ----
        server.post("api/user/account/get_other_account_list", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonArray list = new JsonArray();
            for (ServerState.Account a : state.accounts()) {
                if (!a.guid.equals(me.guid)) list.add(accountLess(a));
            }
            return ContactServer.ok(list);
        });
        server.post("api/user/account/get_boss", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            ServerState.Account boss = me.boss == null ? null : state.accountByGuid(me.boss);
            return ContactServer.ok(boss == null ? null : accountLess(boss));
        });
        server.post("api/user/account/get_subordinates", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonArray list = new JsonArray();
            for (ServerState.Account a : state.accounts()) {
                if (me.guid.equals(a.boss)) list.add(accountLess(a));
            }
            return ContactServer.ok(list);
        });

        // ---- the shared pool ----
        server.post("api/contact/public/get_accounts_share_to_me", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonArray list = new JsonArray();
            for (ServerState.Account a : state.accounts()) {
                int count = pool(state, me, a.guid).size();
                if (count == 0 && !a.guid.equals(me.guid)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("accountGuid", a.guid);
                item.addProperty("accountName", a.name);
                item.addProperty("status", a.status);
                item.addProperty("beBoss", a.guid.equals(me.boss));
                item.addProperty("beSubordinate", me.guid.equals(a.boss));
                item.addProperty("sharedContactCount", count);
                list.add(item);
            }
            return ContactServer.ok(list);
        });
        server.post("api/contact/public/get_shared_contacts_of_account", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            return page(state, me, pool(state, me, str(vo, "accountGuid")), obj(vo, "pageInfo"));
        });
        server.post("api/contact/public/get_contacts_shared_by_category", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            String owner = str(vo, "categoryOwnerAccountGuid");
            return page(state, me, inCategory(state, me, owner, str(vo, "categoryGuid")), obj(vo, "pageInfo"));
        });
        server.post("api/contact/public/get_contacts_shared_by_account_uncategory", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            return page(state, me, uncategorized(state, me, str(vo, "accountGuid")), obj(vo, "pageInfo"));
        });
        server.post("api/contact/public/get_contact_number_shared_by_categories", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            String owner = str(vo, "categoryOwnerGuid");
            JsonArray list = new JsonArray();
            for (String category : strings(vo.get("categoryGuids"))) {
                list.add(guidWithData(category, String.valueOf(inCategory(state, me, owner, category).size())));
            }
            return ContactServer.ok(list);
        });
        server.post("api/contact/public/get_contact_number_shared_by_account_uncategory", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            return ContactServer.ok(String.valueOf(uncategorized(state, me, request.param("accountGuid")).size()));
        });
        server.post("api/contact/public/set_owner_of_contacts", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            ServerState.Account newOwner = state.accountByGuid(str(vo, "newOwnerAccountGuid"));
            JsonArray failed = new JsonArray();
            for (String guid : strings(vo.get("contactGuids"))) {
                Owned owned = find(state, guid);
                if (newOwner == null || owned == null || !inPoolOf(owned, me)) {
                    failed.add(guidWithData(guid, "404"));
                    continue;
                }
                if (owned.owner != newOwner) {
                    owned.owner.contacts.remove(guid);
                    Map<String, byte[]> images = owned.owner.images.remove(guid);
                    if (images != null) newOwner.images.put(guid, images);
                    // the former owner keeps seeing it in the pool
                    addShares(owned.contact, owned.owner);
                    owned.contact.addProperty("ownerGuid", newOwner.guid);
                    owned.contact.addProperty("ownerName", newOwner.name);
                    owned.contact.addProperty("modifyTime", ServerState.now());
                    newOwner.contacts.put(guid, owned.contact);
                }
            }
            return ContactServer.ok(failed);
        });
        server.post("api/contact/public/share_contacts_to_accounts", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            List<ServerState.Account> targets = new ArrayList<>();
            for (String guid : strings(vo.get("accountGuids"))) {
                ServerState.Account a = state.accountByGuid(guid);
                if (a == null) return ContactServer.error(404, "No such account: " + guid);
                targets.add(a);
            }
            int shared = 0;
            for (String guid : strings(vo.get("contactGuids"))) {
                Owned owned = find(state, guid);
                if (owned == null || !(owned.owner == me || inPoolOf(owned, me))) continue;
                if ("SET".equalsIgnoreCase(str(vo, "shareBehavior"))) clearShares(owned.contact);
                for (ServerState.Account a : targets) addShares(owned.contact, a);
                owned.contact.addProperty("modifyTime", ServerState.now());
                shared++;
            }
            return ContactServer.ok(String.valueOf(shared));
        });

        // ---- contacts by guid ----
        server.get("api/contact/private/get", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            Owned owned = find(state, request.param("contactGuid"));
            if (owned == null || !(owned.owner == me || inPoolOf(owned, me))) {
                return ContactServer.error(404, "No such contact.");
            }
            JsonObject info = owned.contact.deepCopy();
            info.addProperty("ownerGuid", owned.owner.guid);
            info.addProperty("ownerName", owned.owner.name);
            return ContactServer.ok(info);
        });
        server.post("api/contact/get_by_guid_list", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            List<Owned> list = new ArrayList<>();
            for (String guid : strings(vo.get("list"))) {
                Owned owned = find(state, guid);
                if (owned != null && (owned.owner == me || inPoolOf(owned, me))) list.add(owned);
            }
            return page(state, me, list, obj(vo, "pageInfo"));
        });
        server.post("api/contact/private/add_or_set_categories", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            List<String> categories = strings(vo.get("categoryGuids"));
            boolean set = "SET".equalsIgnoreCase(str(vo, "setBehavior"));
            JsonArray failed = new JsonArray();
            for (String guid : strings(vo.get("contactGuids"))) {
                Owned owned = find(state, guid);
                if (owned == null || !(owned.owner == me || inPoolOf(owned, me))) {
                    failed.add(guidWithData(guid, "404"));
                    continue;
                }
                JsonObject target = owned.owner == me ? owned.contact : downloadedCopy(me, guid);
                if (target == null) {
                    // a colleague's contact: the caller's own copy, in the caller's categories
                    target = owned.contact.deepCopy();
                    target.addProperty("guid", UUID.randomUUID().toString());
                    target.addProperty("sourceContactGuid", guid);
                    target.addProperty("ownerGuid", me.guid);
                    target.addProperty("ownerName", me.name);
                    clearShares(target);
                    target.remove("belongCategories");
                    target.remove("belongingCategories");
                    Map<String, byte[]> images = owned.owner.images.get(guid);
                    if (images != null) me.images.put(str(target, "guid"), new java.util.concurrent.ConcurrentHashMap<>(images));
                    me.contacts.put(str(target, "guid"), target);
                }
                setCategories(me, target, categories, set);
                target.addProperty("modifyTime", ServerState.now());
            }
            return ContactServer.ok(failed);
        });
        server.post("api/contact/private/delete", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonArray failed = new JsonArray();
            for (String guid : strings(request.json().getAsJsonObject().get("list"))) {
                Owned owned = find(state, guid);
                // the owner, the owner's boss and an administrator may delete a contact
                boolean may = owned != null && (owned.owner == me || me.guid.equals(owned.owner.boss)
                        || ("ADMIN".equalsIgnoreCase(me.role) && inPoolOf(owned, me)));
                if (!may) {
                    failed.add(guidWithData(guid, owned == null ? "404" : "403"));
                    continue;
                }
                owned.owner.contacts.remove(guid);
                owned.owner.images.remove(guid);
            }
            return ContactServer.ok(failed);
        });
        server.post("api/contact/private/create_with_pre_upload_image_for_account", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            ServerState.Account receiver = state.accountByGuid(request.param("contactReceiverAccountGuid"));
            if (receiver == null) return ContactServer.error(404, "No such account.");
            if (ServerState.TEMPLATE_INVALIDATE.equals(receiver.subscriptionStatus())) {
                return ContactServer.error(486, "The receiving account is a template account.");
            }
            JsonObject vo = request.json().getAsJsonObject();
            JsonObject contact = new JsonObject();
            for (String key : new String[]{"names", "emails", "phones", "socials", "urls", "addresses", "jobinfos",
                    "customDataList", "ims", "dates", "note", "beCorrected", "birthday", "uniformNumber", "nickname",
                    "recogLanguageFront", "recogLanguageBack"}) {
                if (vo.has(key)) contact.add(key, vo.get(key));
            }
            String guid = UUID.randomUUID().toString();
            contact.addProperty("guid", guid);
            contact.addProperty("creatorGuid", me.guid);
            contact.addProperty("creatorName", me.name);
            contact.addProperty("ownerGuid", receiver.guid);
            contact.addProperty("ownerName", receiver.name);
            String time = ServerState.now();
            contact.addProperty("createTime", time);
            contact.addProperty("modifyTime", time);
            List<String> categories = new ArrayList<>();
            JsonElement belonging = vo.get("belongingCategories");
            if (belonging != null && belonging.isJsonArray()) {
                for (JsonElement c : belonging.getAsJsonArray()) {
                    String category = str(c.getAsJsonObject(), "guid");
                    if (category != null && receiver.categories.containsKey(category)) categories.add(category);
                }
            }
            setCategories(receiver, contact, categories, true);
            Map<String, byte[]> images = new java.util.concurrent.ConcurrentHashMap<>();
            putUpload(state, images, "FRONT", str(vo, "frontImageFileGuid"));
            putUpload(state, images, "REAR", str(vo, "rearImageFileGuid"));
            putUpload(state, images, "LOGO", str(vo, "logoImageFileGuid"));
            if (!images.isEmpty()) receiver.images.put(guid, images);
            receiver.contacts.put(guid, contact);
            JsonObject content = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(guid);
            content.add("list", list);
            addNotice(receiver, me, "CONTACT", "CONTACT_CREATED_FROM_SOMEONE", content.toString());
            return ContactServer.ok(guid);
        });

        // ---- search ----
        server.post("api/search/normal/search_public_contact_by_keyword_sorted", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            String keyword = String.valueOf(request.param("keyWord")).trim().toLowerCase(Locale.ROOT);
            List<Owned> hits = new ArrayList<>();
            for (Owned owned : pool(state, me, null)) {
                if (keyword.isEmpty() || text(owned.contact, null).contains(keyword)) hits.add(owned);
            }
            sortByName(hits, request.param("sortDirection"));
            return page(state, me, hits, intOf(request.param("page")), intOf(request.param("pageSize")));
        });
        server.post("api/search/advanced/search_contact", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            JsonObject info = obj(vo, "advancedSearchInfo");
            List<Owned> hits = new ArrayList<>();
            for (Owned owned : pool(state, me, null)) {
                if (matches(owned, info)) hits.add(owned);
            }
            sortByName(hits, str(vo, "sortDirection"));
            return page(state, me, hits, intOf(str(vo, "page")), intOf(str(vo, "pageSize")));
        });

        // ---- notices ----
        server.post("api/notice/get_notice_list_pageable", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            String category = request.param("notifyCategory");
            boolean unviewedOnly = "UNVIEWED".equalsIgnoreCase(request.param("noticeReadStatus"));
            List<JsonObject> list = new ArrayList<>();
            synchronized (me.notices) {
                for (JsonObject notice : me.notices) {
                    if (category != null && !"ALL".equalsIgnoreCase(category) && !category.equalsIgnoreCase(str(notice, "notifyCategory"))) continue;
                    if (unviewedOnly && notice.get("viewed").getAsBoolean()) continue;
                    list.add(notice);
                }
            }
            list.sort(Comparator.comparing(n -> str(n, "notifyTime")));
            if (!"ASC".equalsIgnoreCase(request.param("sortDirection"))) java.util.Collections.reverse(list);
            int page = intOf(request.param("page"));
            int size = Math.max(1, intOf(request.param("pageSize")));
            JsonArray data = new JsonArray();
            for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) {
                JsonObject dto = list.get(i).deepCopy();
                dto.remove("notifyContent");
                data.add(dto);
            }
            JsonObject answer = ContactServer.ok(data);
            answer.addProperty("totalCount", list.size());
            answer.addProperty("totalPages", (list.size() + size - 1) / size);
            return answer;
        });
        server.post("api/notice/get_notice_content", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            String guid = request.param("noticeGuid");
            synchronized (me.notices) {
                for (JsonObject notice : me.notices) {
                    if (guid != null && guid.equals(str(notice, "guid"))) {
                        notice.addProperty("viewed", true);
                        return ContactServer.ok(str(notice, "notifyContent"));
                    }
                }
            }
            return ContactServer.error(404, "No such notice.");
        });
        server.post("api/notice/send_contacts_shared_notice", request -> {
            ServerState.Account me = request.account();
            if (me == null) return unauthorized();
            JsonObject vo = request.json().getAsJsonObject();
            JsonObject content = new JsonObject();
            JsonArray list = new JsonArray();
            for (String guid : strings(vo.get("sharedContactGuids"))) list.add(guid);
            content.add("list", list);
            int sent = 0;
            for (String guid : strings(vo.get("receiverAccountGuids"))) {
                ServerState.Account receiver = state.accountByGuid(guid);
                if (receiver == null) continue;
                addNotice(receiver, me, "CONTACT", "CONTACT_BESHARED", content.toString());
                sent++;
            }
            return ContactServer.ok(String.valueOf(sent));
        });
    }

    // ---- what the pool holds ----

    /** The contacts in me's pool, of one owner (or of all owners when ownerGuid is null). */
    static List<Owned> pool(ServerState state, ServerState.Account me, String ownerGuid) {
        List<Owned> list = new ArrayList<>();
        for (ServerState.Account a : state.accounts()) {
            if (ownerGuid != null && !ownerGuid.equalsIgnoreCase(a.guid)) continue;
            for (JsonObject c : a.contacts.values()) {
                Owned owned = new Owned(a, c);
                if (inPoolOf(owned, me)) list.add(owned);
            }
        }
        return list;
    }

    /** Shared with me by its owner, or mine and shared with someone. */
    static boolean inPoolOf(Owned owned, ServerState.Account me) {
        if (owned.contact.has("deleted") && owned.contact.get("deleted").getAsBoolean()) return false;
        Set<String> shares = shares(owned.contact);
        return owned.owner.guid.equals(me.guid) ? !shares.isEmpty() : shares.contains(me.guid);
    }

    static List<Owned> inCategory(ServerState state, ServerState.Account me, String ownerGuid, String categoryGuid) {
        ServerState.Account owner = state.accountByGuid(ownerGuid);
        JsonObject category = owner == null || categoryGuid == null ? null : owner.categories.get(categoryGuid);
        String type = category == null ? null : str(category, "categoryType");
        if (categoryGuid == null || categoryGuid.equalsIgnoreCase(ownerGuid) || "ALL".equalsIgnoreCase(type)) {
            return pool(state, me, ownerGuid);
        }
        if ("UNFILED".equalsIgnoreCase(type)) {
            List<Owned> list = uncategorized(state, me, ownerGuid);
            for (Owned owned : pool(state, me, ownerGuid)) {
                if (categories(owned.contact).contains(categoryGuid) && !list.contains(owned)) list.add(owned);
            }
            return list;
        }
        List<Owned> list = new ArrayList<>();
        for (Owned owned : pool(state, me, ownerGuid)) {
            if (categories(owned.contact).contains(categoryGuid)) list.add(owned);
        }
        return list;
    }

    static List<Owned> uncategorized(ServerState state, ServerState.Account me, String ownerGuid) {
        List<Owned> list = new ArrayList<>();
        for (Owned owned : pool(state, me, ownerGuid)) {
            boolean filed = false;
            for (String category : categories(owned.contact)) {
                JsonObject c = owned.owner.categories.get(category);
                if (c == null || !"UNFILED".equalsIgnoreCase(str(c, "categoryType"))) filed = true;
            }
            if (!filed) list.add(owned);
        }
        return list;
    }

    static Owned find(ServerState state, String guid) {
        if (guid == null) return null;
        for (ServerState.Account a : state.accounts()) {
            JsonObject c = a.contacts.get(guid);
            if (c != null) return new Owned(a, c);
        }
        return null;
    }

    /** me's copy of a colleague's contact, if me downloaded it. */
    static JsonObject downloadedCopy(ServerState.Account me, String guid) {
        for (JsonObject c : me.contacts.values()) {
            if (guid.equals(str(c, "sourceContactGuid"))) return c;
        }
        return null;
    }

    // ---- shares and categories, in either form a client sent ----

    static Set<String> shares(JsonObject c) {
        Set<String> set = new LinkedHashSet<>();
        JsonElement be = c.get("beSharedAccounts");
        if (be != null && be.isJsonArray()) {
            for (JsonElement e : be.getAsJsonArray()) {
                if (e.isJsonObject() && str(e.getAsJsonObject(), "guid") != null) set.add(str(e.getAsJsonObject(), "guid"));
            }
        }
        set.addAll(strings(c.get("shareToAccountGuids")));
        set.addAll(strings(c.get("accountGuidsBeShared")));
        return set;
    }

    static void addShares(JsonObject c, ServerState.Account account) {
        if (shares(c).contains(account.guid)) return;
        JsonArray be = c.has("beSharedAccounts") && c.get("beSharedAccounts").isJsonArray() ? c.getAsJsonArray("beSharedAccounts") : new JsonArray();
        be.add(accountLess(account));
        c.add("beSharedAccounts", be);
        if (c.has("shareToAccountGuids") && c.get("shareToAccountGuids").isJsonArray()) {
            c.getAsJsonArray("shareToAccountGuids").add(account.guid);
        }
    }

    static void clearShares(JsonObject c) {
        c.add("beSharedAccounts", new JsonArray());
        if (c.has("shareToAccountGuids")) c.add("shareToAccountGuids", new JsonArray());
        c.remove("accountGuidsBeShared");
    }

    static Set<String> categories(JsonObject c) {
        Set<String> set = new LinkedHashSet<>();
        for (String key : new String[]{"belongCategories", "belongingCategories"}) {
            JsonElement e = c.get(key);
            if (e != null && e.isJsonArray()) {
                for (JsonElement item : e.getAsJsonArray()) {
                    if (item.isJsonObject() && str(item.getAsJsonObject(), "guid") != null) set.add(str(item.getAsJsonObject(), "guid"));
                }
            }
        }
        set.addAll(strings(c.get("categoryGuids")));
        return set;
    }

    /** Puts the contact into the owner's categories (ADD keeps the ones it has), in its belongCategories form. */
    static void setCategories(ServerState.Account owner, JsonObject c, Collection<String> guids, boolean set) {
        Set<String> all = set ? new LinkedHashSet<>() : categories(c);
        all.addAll(guids);
        JsonArray belong = new JsonArray();
        for (String guid : all) {
            JsonObject category = owner.categories.get(guid);
            JsonObject info = new JsonObject();
            info.addProperty("guid", guid);
            info.addProperty("name", category == null ? null : str(category, "name"));
            info.addProperty("categoryType", category == null ? null : str(category, "categoryType"));
            info.addProperty("updateTime", category == null ? null : str(category, "updateTime"));
            belong.add(info);
        }
        c.add("belongCategories", belong);
        c.remove("belongingCategories");
        c.remove("categoryGuids");
    }

    /** An image the client uploaded before creating the contact (api/contact/private/upload_image). */
    static void putUpload(ServerState state, Map<String, byte[]> images, String type, String fileGuid) {
        if (fileGuid == null || fileGuid.isEmpty()) return;
        for (ServerState.Account a : state.accounts()) {
            for (Map<String, byte[]> byType : a.images.values()) {
                if (byType.containsKey(fileGuid)) {
                    images.put(type, byType.get(fileGuid));
                    return;
                }
            }
            Map<String, byte[]> uploads = a.images.get("uploads");
            if (uploads != null && uploads.containsKey(fileGuid)) {
                images.put(type, uploads.get(fileGuid));
                return;
            }
        }
    }

    // ---- notices ----

    static void addNotice(ServerState.Account receiver, ServerState.Account sender, String category, String type, String content) {
        JsonObject notice = new JsonObject();
        notice.addProperty("guid", UUID.randomUUID().toString());
        notice.addProperty("notifyCategory", category);
        notice.addProperty("notifyType", type);
        notice.addProperty("notifyContent", content);
        notice.addProperty("viewed", false);
        notice.addProperty("notifyTime", utcNow());
        notice.addProperty("senderName", sender.name);
        notice.addProperty("senderGuid", sender.guid);
        synchronized (receiver.notices) {
            receiver.notices.add(notice);
        }
    }

    static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat(ServerState.TIME_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ---- answers ----

    static JsonObject page(ServerState state, ServerState.Account me, List<Owned> list, JsonObject pageInfo) {
        boolean ascending = pageInfo != null && pageInfo.has("ascendingOrder") && pageInfo.get("ascendingOrder").getAsBoolean();
        list.sort(Comparator.comparing(o -> createdTime(o.contact)));
        if (!ascending) java.util.Collections.reverse(list);
        int index = pageInfo == null ? 0 : intOf(str(pageInfo, "pageIndex"));
        int size = pageInfo == null ? 0 : intOf(str(pageInfo, "numberPerPage"));
        return page(state, me, list, index, size);
    }

    static JsonObject page(ServerState state, ServerState.Account me, List<Owned> list, int index, int size) {
        if (size <= 0) size = Math.max(1, list.size());
        JsonArray data = new JsonArray();
        for (int i = index * size; i < Math.min(list.size(), (index + 1) * size); i++) {
            data.add(simpleInfo(list.get(i), me));
        }
        JsonObject answer = ContactServer.ok(data);
        answer.addProperty("totalCount", list.size());
        answer.addProperty("totalPages", (list.size() + size - 1) / size);
        return answer;
    }

    static JsonObject simpleInfo(Owned owned, ServerState.Account me) {
        JsonObject c = owned.contact;
        JsonObject job = first(c, "jobinfos");
        JsonObject dto = new JsonObject();
        dto.addProperty("contactGuid", owned.guid());
        dto.addProperty("fullname", fullName(c));
        dto.addProperty("company", job == null ? null : str(job, "companyName"));
        dto.addProperty("department", job == null ? null : str(job, "department"));
        dto.addProperty("jobTitle", job == null ? null : str(job, "jobTitle"));
        dto.addProperty("createdTime", createdTime(c));
        dto.addProperty("isexportedtosalesforce", false);
        dto.addProperty("isexportedtosugarcrm", false);
        dto.addProperty("isdownloadedtoprivate", owned.owner.guid.equals(me.guid) || downloadedCopy(me, owned.guid()) != null);
        dto.addProperty("iscorrected", c.has("beCorrected") && c.get("beCorrected").getAsBoolean());
        Map<String, byte[]> images = owned.owner.images.get(owned.guid());
        dto.addProperty("contactImageNum", images == null ? 0 : images.size());
        dto.addProperty("ownerAccountGuid", owned.owner.guid);
        dto.addProperty("ownerAccountName", owned.owner.name);
        return dto;
    }

    static JsonObject accountLess(ServerState.Account a) {
        JsonObject item = new JsonObject();
        item.addProperty("guid", a.guid);
        item.addProperty("email", a.email);
        item.addProperty("name", a.name);
        item.addProperty("status", a.status);
        item.addProperty("accountSubscriptionStatus", a.subscriptionStatus());
        return item;
    }

    static JsonObject guidWithData(String guid, String data) {
        JsonObject item = new JsonObject();
        item.addProperty("guid", guid);
        item.addProperty("data", data);
        return item;
    }

    static JsonObject unauthorized() {
        return ContactServer.error(401, "Unauthorized.");
    }

    // ---- contact text ----

    static String fullName(JsonObject c) {
        JsonObject name = first(c, "names");
        if (name == null) return "";
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"prefix", "firstName", "middleName", "lastName", "suffix"}) {
            String part = str(name, key);
            if (part != null && !part.isEmpty()) text.append(text.length() > 0 ? " " : "").append(part);
        }
        return text.toString();
    }

    static String createdTime(JsonObject c) {
        for (String key : new String[]{"createTime", "clientCreatedTime", "modifyTime"}) {
            String time = str(c, key);
            if (time != null && time.length() == ServerState.TIME_PATTERN.length()) return time;
        }
        String time = ServerState.now();
        c.addProperty("createTime", time);
        return time;
    }

    /** The contact's searchable text for one advanced-search field (null: every field), lower case. */
    static String text(JsonObject c, String field) {
        StringBuilder text = new StringBuilder();
        if (field == null || "FULLNAME".equals(field)) text.append(fullName(c)).append('\n');
        String[][] fields = {
                {"COMPANY", "jobinfos", "companyName"}, {"DEPARTMENT", "jobinfos", "department"},
                {"JOBTITLE", "jobinfos", "jobTitle"}, {"PHONE_NUMBER", "phones", "value"},
                {"FULL_ADDRESS", "addresses", "fullAddress"}, {"EMAIL", "emails", "value"},
                {"URL", "urls", "value"}, {"INSTANT_MESSAGE", "ims", "value"}, {"SOCIAL_NETWORK", "socials", "value"}};
        for (String[] f : fields) {
            if (field != null && !f[0].equals(field)) continue;
            JsonElement list = c.get(f[1]);
            if (list == null || !list.isJsonArray()) continue;
            for (JsonElement e : list.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                        if ((entry.getKey().equals(f[2]) || f[0].equals("FULL_ADDRESS")) && entry.getValue().isJsonPrimitive()) {
                            text.append(entry.getValue().getAsString()).append('\n');
                        }
                    }
                }
            }
        }
        if (field == null || "UNIFORM_NUMBER".equals(field)) text.append(String.valueOf(str(c, "uniformNumber"))).append('\n');
        if (field == null || "NOTE".equals(field)) text.append(String.valueOf(str(c, "note"))).append('\n');
        return text.toString().toLowerCase(Locale.ROOT);
    }

    static boolean matches(Owned owned, JsonObject info) {
        if (info == null) return true;
        JsonObject contactCondition = obj(info, "contactInfoCondition");
        if (contactCondition != null && contactCondition.get("searchinfos") != null && contactCondition.get("searchinfos").isJsonArray()) {
            Boolean result = null;
            for (JsonElement e : contactCondition.getAsJsonArray("searchinfos")) {
                JsonObject s = e.getAsJsonObject();
                String keyword = String.valueOf(str(s, "keyword")).toLowerCase(Locale.ROOT);
                boolean hit = text(owned.contact, str(s, "field")).contains(keyword);
                result = result == null ? hit : ("OR".equalsIgnoreCase(str(s, "logicWithPreviousAllResults")) ? result || hit : result && hit);
            }
            if (result != null && !result) return false;
        }
        JsonObject accountCondition = obj(info, "accountCondition");
        if (accountCondition != null && accountCondition.get("accountGuids") != null) {
            List<String> guids = strings(accountCondition.get("accountGuids"));
            String field = str(accountCondition, "field");
            String who = "CREATOR".equals(field) ? str(owned.contact, "creatorGuid")
                    : "EDITOR".equals(field) ? str(owned.contact, "editorGuid") : owned.owner.guid;
            if (!guids.isEmpty() && !guids.contains(who)) return false;
        }
        JsonObject categoryCondition = obj(info, "categoryCondition");
        if (categoryCondition != null && categoryCondition.get("categoryGuids") != null) {
            List<String> guids = strings(categoryCondition.get("categoryGuids"));
            boolean any = guids.isEmpty();
            for (String guid : categories(owned.contact)) any |= guids.contains(guid);
            if (!any) return false;
        }
        JsonObject timeCondition = obj(info, "timeCondition");
        if (timeCondition != null) {
            String time = "MODIFY_TIME".equals(str(timeCondition, "field")) ? str(owned.contact, "modifyTime") : createdTime(owned.contact);
            String begin = str(timeCondition, "beginTime");
            String end = str(timeCondition, "endTime");
            if (time == null) return false;
            if (begin != null && time.compareTo(begin) < 0) return false;
            if (end != null && time.compareTo(end) > 0) return false;
        }
        return true;
    }

    static void sortByName(List<Owned> list, String direction) {
        list.sort(Comparator.comparing(o -> fullName(o.contact).toLowerCase(Locale.ROOT)));
        if ("DESC".equalsIgnoreCase(direction)) java.util.Collections.reverse(list);
    }

    // ---- JSON helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonObject first(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) return null;
        JsonElement item = e.getAsJsonArray().get(0);
        return item.isJsonObject() ? item.getAsJsonObject() : null;
    }

    static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item.isJsonPrimitive()) list.add(item.getAsString());
            }
        }
        return list;
    }

    static int intOf(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
