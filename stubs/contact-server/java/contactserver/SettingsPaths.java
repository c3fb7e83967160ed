// Stand-in for the contact server, which can't be had: the settings, account and my-card paths.
package contactserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.StructuredName;

/**
 * api/account/normal/setting/{set_edit_after_recog_setting, set_addnote_after_recog_setting,
 * set_auto_share_setting, get_account_share_targets, update_account_share_target_list,
 * get_global_share_rule}, api/user/account/{change_display_name, change_password},
 * api/mycard/* and api/mycard_unauth/export_to_vcard. The user settings live in the same per
 * account settings object that get_all_user_settings (SyncPaths) answers; an account's share
 * targets are its contactShareTargets there. Each account has two my cards, each with its enable
 * option, its fields (the MycardUpdateVo a client sent, images aside) and its images.
 */
public final class SettingsPaths {
    /** The company's share rule; the client treats "ALL" as sharing to everyone. */
    static final String GLOBAL_SHARE_RULE = "USER_DEFINED";
    static final String[] MYCARD_LISTS = {"names", "phones", "emails", "jobinfos", "addresses", "urls", "ims",
            "socials", "dates"};

    /** One of an account's my cards. */
    static final class MyCard {
        final String id = UUID.randomUUID().toString();
        boolean enable;
        JsonObject info = new JsonObject();
        final Map<String, byte[]> images = new LinkedHashMap<>();
    }

    private static final Map<ServerState.Account, MyCard[]> MYCARDS = new WeakHashMap<>();

    static MyCard[] myCards(ServerState.Account account) {
        synchronized (MYCARDS) {
            MyCard[] cards = MYCARDS.get(account);
            if (cards == null) {
                cards = new MyCard[]{new MyCard(), new MyCard()};
                MYCARDS.put(account, cards);
            }
            return cards;
        }
    }

    /** The my card with that id, of any account (export_to_vcard is asked without a token). */
    static MyCard myCard(ServerState state, String id) {
        for (ServerState.Account account : state.accounts()) {
            for (MyCard card : myCards(account)) {
                if (card.id.equals(id)) {
                    return card;
                }
            }
        }
        return null;
    }

    /** A copy of the account's user settings, for a test to read what clients set. */
    public static JsonObject userSettings(ContactServer server, String email) {
        JsonObject settings = SyncPaths.store(server.state().account(email)).settings;
        synchronized (settings) {
            return settings.deepCopy();
        }
    }

    private static JsonObject unauthorized() {
        return ContactServer.error(401, "Unauthorized.");
    }

    private static void flag(ContactServer server, String path, final String key) {
        server.post("api/account/normal/setting/" + path, request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            String enable = request.param("enable");
            if (!"true".equals(enable) && !"false".equals(enable)) {
                return ContactServer.error(422, "enable must be true or false.");
            }
            JsonObject settings = SyncPaths.store(account).settings;
            synchronized (settings) {
                settings.addProperty(key, Boolean.parseBoolean(enable));
                settings.addProperty("modifytime", SyncPaths.tick());
            }
            return ContactServer.ok("");
        });
    }

    private static JsonArray shareTargets(ServerState.Account account) {
        JsonObject settings = SyncPaths.store(account).settings;
        synchronized (settings) {
            if (!settings.has("contactShareTargets")) {
                settings.add("contactShareTargets", new JsonArray());
            }
            return settings.getAsJsonArray("contactShareTargets").deepCopy();
        }
    }

    private static String qrBase64(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray list(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    /** The card's fields as a vCard 3.0. */
    static String vcard(MyCard card) {
        VCard vcard = new VCard();
        JsonObject info = card.info;
        for (JsonElement e : list(info, "names")) {
            JsonObject n = e.getAsJsonObject();
            StructuredName name = new StructuredName();
            name.setGiven(str(n, "firstName"));
            name.setFamily(str(n, "lastName"));
            if (str(n, "middleName") != null) {
                name.getAdditionalNames().add(str(n, "middleName"));
            }
            if (str(n, "prefix") != null) {
                name.getPrefixes().add(str(n, "prefix"));
            }
            if (str(n, "suffix") != null) {
                name.getSuffixes().add(str(n, "suffix"));
            }
            vcard.setStructuredName(name);
            String full = (nonNull(str(n, "firstName")) + " " + nonNull(str(n, "middleName")) + " "
                    + nonNull(str(n, "lastName"))).trim().replaceAll(" +", " ");
            vcard.setFormattedName(full);
        }
        for (JsonElement e : list(info, "jobinfos")) {
            JsonObject j = e.getAsJsonObject();
            if (str(j, "companyName") != null || str(j, "department") != null) {
                vcard.setOrganization(nonNull(str(j, "companyName")), nonNull(str(j, "department")));
            }
            if (str(j, "jobTitle") != null) {
                vcard.addTitle(str(j, "jobTitle"));
            }
        }
        for (JsonElement e : list(info, "phones")) {
            JsonObject p = e.getAsJsonObject();
            String type = str(p, "type");
            vcard.addTelephoneNumber(str(p, "value"), type == null ? new TelephoneType[0]
                    : new TelephoneType[]{TelephoneType.get(type.toLowerCase())});
        }
        for (JsonElement e : list(info, "emails")) {
            JsonObject m = e.getAsJsonObject();
            String type = str(m, "type");
            vcard.addEmail(str(m, "value"), type == null ? new EmailType[0] : new EmailType[]{EmailType.get(type.toLowerCase())});
        }
        for (JsonElement e : list(info, "addresses")) {
            JsonObject a = e.getAsJsonObject();
            Address address = new Address();
            address.setStreetAddress(str(a, "street"));
            address.setLocality(str(a, "city"));
            address.setRegion(str(a, "state"));
            address.setPostalCode(str(a, "zip"));
            address.setCountry(str(a, "countryName"));
            if (str(a, "type") != null) {
                address.getTypes().add(AddressType.get(str(a, "type").toLowerCase()));
            }
            vcard.addAddress(address);
        }
        for (JsonElement e : list(info, "urls")) {
            vcard.addUrl(str(e.getAsJsonObject(), "value"));
        }
        if (str(info, "nickname") != null) {
            vcard.setNickname(str(info, "nickname"));
        }
        if (str(info, "note") != null) {
            vcard.addNote(str(info, "note"));
        }
        return Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static void register(final ContactServer server) {
        final ServerState state = server.state();

        // ---- user settings ----
        flag(server, "set_edit_after_recog_setting", "editAfterRecog");
        flag(server, "set_addnote_after_recog_setting", "addnoteinfoAfterRecog");
        flag(server, "set_auto_share_setting", "autoShare");

        server.post("api/account/normal/setting/get_global_share_rule", request ->
                request.account() == null ? unauthorized() : ContactServer.ok(GLOBAL_SHARE_RULE));

        server.post("api/account/normal/setting/get_account_share_targets", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            String item = request.param("shareItem");
            JsonArray list = new JsonArray();
            for (JsonElement e : shareTargets(account)) {
                if (item == null || item.equals(str(e.getAsJsonObject(), "shareItem"))) {
                    list.add(e);
                }
            }
            return ContactServer.ok(list);
        });

        server.post("api/account/normal/setting/update_account_share_target_list", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            JsonObject vo = request.json().getAsJsonObject();
            String item = str(vo, "shareItem");
            JsonArray targets = new JsonArray();
            for (JsonElement e : list(vo, "accountGuids")) {
                ServerState.Account target = state.accountByGuid(e.getAsString());
                if (target == null || target == account) {
                    return ContactServer.error(404, "No such account to share with: " + e.getAsString());
                }
                JsonObject dto = new JsonObject();
                dto.addProperty("shareItem", item);
                dto.addProperty("accountGuid", target.guid);
                dto.addProperty("accountName", target.name);
                dto.addProperty("boss", target.guid.equals(account.boss));
                dto.addProperty("subordinate", account.guid.equals(target.boss));
                targets.add(dto);
            }
            JsonObject settings = SyncPaths.store(account).settings;
            synchronized (settings) {
                JsonArray kept = new JsonArray();
                for (JsonElement e : shareTargets(account)) {
                    if (!String.valueOf(item).equals(str(e.getAsJsonObject(), "shareItem"))) {
                        kept.add(e);
                    }
                }
                kept.addAll(targets);
                settings.add("contactShareTargets", kept);
                settings.addProperty("modifytime", SyncPaths.tick());
            }
            return ContactServer.ok("");
        });

        // ---- the account ----
        server.post("api/user/account/change_display_name", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            String name = request.param("newDisplayName");
            if (name == null || name.trim().isEmpty()) {
                return ContactServer.error(422, "The display name is empty.");
            }
            account.name = name.trim();
            return ContactServer.ok("");
        });

        server.post("api/user/account/change_password", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            String oldPassword = request.param("oldPassword");
            String newPassword = request.param("newPassword");
            if (!account.password.equals(oldPassword)) {
                return ContactServer.error(460, "Incorrect password.");
            }
            if (newPassword == null || newPassword.isEmpty()) {
                return ContactServer.error(462, "The new password breaks the password rule.");
            }
            if (newPassword.equals(oldPassword)) {
                return ContactServer.error(416, "The new password is the old one.");
            }
            account.password = newPassword;
            return ContactServer.ok("");
        });

        // ---- my card ----
        server.post("api/mycard/get_mycard_setting", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            JsonArray list = new JsonArray();
            for (MyCard card : myCards(account)) {
                String url = server.url() + "api/mycard_unauth/export_to_vcard?mycardId=" + card.id;
                JsonObject setting = new JsonObject();
                setting.addProperty("enable", card.enable);
                setting.addProperty("infoUrl", url);
                setting.addProperty("infoQRBase64", qrBase64(url));
                setting.addProperty("mycardId", card.id);
                list.add(setting);
            }
            return ContactServer.ok(list);
        });

        server.post("api/mycard/update_mycard_enable_option", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            for (MyCard card : myCards(account)) {
                if (card.id.equals(request.param("mycardId"))) {
                    card.enable = Boolean.parseBoolean(request.param("enableMycard"));
                    return ContactServer.ok(card.enable);
                }
            }
            return ContactServer.error(404, "No such my card.");
        });

        server.get("api/mycard/get_mycard", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            for (MyCard card : myCards(account)) {
                if (card.id.equals(request.param("mycardId"))) {
                    JsonObject info = card.info.deepCopy();
                    for (String key : MYCARD_LISTS) {
                        info.add(key, list(info, key));
                    }
                    return ContactServer.ok(info);
                }
            }
            return ContactServer.error(404, "No such my card.");
        });

        server.get("api/mycard/get_mycard_image_base64", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            for (MyCard card : myCards(account)) {
                if (card.id.equals(request.param("mycardId"))) {
                    byte[] image = card.images.get(String.valueOf(request.param("imageType")));
                    return image == null ? ContactServer.error(404, "No image.")
                            : ContactServer.ok(Base64.getEncoder().encodeToString(image));
                }
            }
            return ContactServer.error(404, "No such my card.");
        });

        server.post("api/mycard/upsert_mycard", request -> {
            ServerState.Account account = request.account();
            if (account == null) {
                return unauthorized();
            }
            for (MyCard card : myCards(account)) {
                if (card.id.equals(request.param("mycardId"))) {
                    JsonObject vo = request.json().getAsJsonObject();
                    String[][] images = {{"frontImageBase64", "FRONT"}, {"rearImageBase64", "REAR"}, {"logoImageBase64", "LOGO"}};
                    synchronized (card) {
                        card.images.clear();
                        for (String[] image : images) {
                            String data = str(vo, image[0]);
                            if (data != null && !data.isEmpty()) {
                                card.images.put(image[1], Base64.getMimeDecoder().decode(data));
                            }
                            vo.remove(image[0]);
                        }
                        card.info = vo;
                    }
                    return ContactServer.ok(card.id);
                }
            }
            return ContactServer.error(404, "No such my card.");
        });

        server.get("api/mycard_unauth/export_to_vcard", request -> {
            MyCard card = myCard(state, request.param("mycardId"));
            if (card == null || !card.enable) {
                return ContactServer.error(404, "No such my card.");
            }
            return new ContactServer.Raw("text/vcard;charset=UTF-8", vcard(card).getBytes(StandardCharsets.UTF_8));
        });
    }
}
