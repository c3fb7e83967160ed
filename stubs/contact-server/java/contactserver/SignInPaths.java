// Stand-in for the contact server, which can't be had: sign-in, tokens and the server's own facts.
package contactserver;

import com.google.gson.JsonObject;

/**
 * auth/login (login_v2 posts to the same path), auth/refreshToken, auth/logout and the system/*
 * paths the start calls.
 */
public final class SignInPaths {
    public static void register(ContactServer server) {
        final ServerState state = server.state();

        server.post("auth/login", request -> {
            String email = request.param("email");
            String password = request.param("password");
            if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                return ContactServer.error(422, "Account and password are required.");
            }
            ServerState.Account account = state.account(email);
            if (account == null || !account.password.equals(password)) {
                return ContactServer.error(401, "Incorrect account or password.");
            }
            String platform = request.param("platform");
            JsonObject data = new JsonObject();
            data.add("accountInfo", accountInfo(account));
            data.add("tokenInfo", tokenInfo(state.issueToken(account), platform));
            JsonObject serverStatus = new JsonObject();
            serverStatus.addProperty("accountSubscriptionStatus", account.subscriptionStatus());
            serverStatus.addProperty("isReadOnly", false);
            serverStatus.addProperty("subscriptionStatus", account.subscriptionStatus());
            serverStatus.add("expiredDate", null);
            serverStatus.addProperty("issueStatus", "NO_ISSUE");
            data.add("serverStatus", serverStatus);
            data.addProperty("databaseCreateTime", state.databaseCreateTime);
            data.addProperty("serverVersion", ServerState.SERVER_VERSION);
            data.addProperty("serverTime", ServerState.now());
            data.addProperty("serverId", state.serverId);
            data.addProperty("isNeedChangePassword", false);
            JsonObject answer = ContactServer.ok(data);
            answer.add("errorData", null);
            answer.add("loginCode", null);
            return answer;
        });

        server.post("auth/refreshToken", request -> {
            String token = request.param("token");
            ServerState.Account account = state.accountForToken(token);
            if (account == null) {
                return ContactServer.error(461, "Invalid token.");
            }
            return ContactServer.ok(tokenInfo(state.refreshToken(account, token), null));
        });

        server.post("auth/logout", request -> {
            String token = request.param("token");
            if (state.accountForToken(token) == null) {
                return ContactServer.error(461, "Invalid token.");
            }
            state.revokeToken(token);
            return ContactServer.ok("");
        });

        server.get("system/GetVersionInfo", request -> {
            String[] parts = ServerState.SERVER_VERSION.split("\\.");
            JsonObject data = new JsonObject();
            data.addProperty("apiName", "contact-server");
            data.addProperty("major", Integer.parseInt(parts[0]));
            data.addProperty("minor", Integer.parseInt(parts[1]));
            data.addProperty("release", Integer.parseInt(parts[2]));
            data.addProperty("number", 0);
            data.addProperty("version", ServerState.SERVER_VERSION);
            return ContactServer.ok(data);
        });

        server.get("system/getIsSimplifyUI", request -> ContactServer.ok(false));
        server.get("system/getIsMultiCompanyFrame", request -> ContactServer.ok(false));
    }

    /** The AccountInfo the client reads (retrofit/models/AccountInfo). */
    public static JsonObject accountInfo(ServerState.Account account) {
        JsonObject info = new JsonObject();
        info.addProperty("guid", account.guid);
        info.addProperty("email", account.email);
        info.addProperty("name", account.name);
        info.addProperty("createDate", account.createDate);
        info.addProperty("status", account.status);
        info.add("lockedIssue", null);
        info.add("lastPasswordChangeTime", null);
        info.addProperty("boss", account.boss);
        info.addProperty("secretary", account.secretary);
        info.addProperty("companyGuid", account.companyGuid);
        info.addProperty("role", account.role);
        info.addProperty("accountType", account.accountType);
        info.addProperty("accountSubscriptionStatus", account.subscriptionStatus());
        info.addProperty("exportAbility", account.exportAbility);
        info.addProperty("printAbility", account.printAbility);
        return info;
    }

    private static JsonObject tokenInfo(String token, String platform) {
        JsonObject info = new JsonObject();
        info.addProperty("platform", platform);
        info.addProperty("platformCategory", "MOBILE");
        info.addProperty("token", token);
        info.addProperty("createdTime", ServerState.now());
        info.add("expiredTime", null);
        info.add("invalidTime", null);
        return info;
    }
}
