package com.valrelia.android.api;

import android.content.Context;
import android.util.Base64;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.pay.model.MyCardOrder;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's calls to the login and pay servers. Each goes through a Call, which signs the common
 * parameters and falls back along the server list of its kind.
 */
public class AuthClient {

    public interface Parser<T> {
        T parse(String response) throws ValreLiaExceptionCode;
    }

    /**
     * One request: POST /api/client/apiName with the signed common parameters and params. The
     * answer is parsed inside fetch, so that an error code reaches the retry logic.
     */
    public static class Call<T> extends DomainRetryRequest<T> {
        private final Context context;
        private final String apiName;
        private final Map<String, String> params;
        private final Parser<T> parser;

        public Call(Context context, String apiName, Map<String, String> params, Parser<T> parser) {
            this.context = context;
            this.apiName = apiName;
            this.params = params;
            this.parser = parser;
        }

        @Override
        public T fetch(String url) throws ValreLiaExceptionCode, IOException, HttpException {
            Map<String, String> all = buildCommonParams(context);
            all.putAll(params);
            // A null would be signed as "null" but sent as nothing.
            for (Map.Entry<String, String> p : all.entrySet()) {
                if (p.getValue() == null) {
                    p.setValue("");
                }
            }
            all.put("sign", sign(all));
            String response = HttpManager.createClient(context)
                    .executeForString(HttpDNSConfig.queryCachePost(url + "/api/client/" + apiName, all));
            return parser.parse(response);
        }

        private LinkedList<String> urls() {
            switch (getConfigType(apiName)) {
                case "login":
                    return ApiConfig.getInstance().getLoginUrls();
                case "pay":
                    return ApiConfig.getInstance().getPayUrls();
                case "gameInfoc":
                    return ApiConfig.getInstance().getGameInfocUrls();
                default:
                    return ApiConfig.getInstance().getDefaultUrls();
            }
        }

        public T send() throws ValreLiaExceptionCode, IOException, HttpException {
            return requestWithFallback(0, urls(), apiName);
        }

        /** As send, with a network failure turned into a ValreLiaExceptionCode. */
        public T sendOrFail() throws ValreLiaExceptionCode {
            return request(0, urls(), apiName);
        }
    }

    /** Parses an answer and checks its code. */
    static JSONObject checked(String response) throws ValreLiaExceptionCode {
        try {
            JSONObject json = ValreLiaAuth.parseJson(response);
            ValreLiaAuth.checkResponseObject(json);
            return json;
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    /** Request parameters from keys and values; a null value goes out empty (see Call.fetch). */
    static Map<String, String> params(Object... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1] == null ? null : String.valueOf(keyValues[i + 1]));
        }
        return params;
    }

    /**
     * Fetches the server's config (apiName "config", apiType 0) or pay config ("payConfig", 1)
     * and applies it before the request counts as loaded.
     */
    public void loadConfig(final Context context, String apiName, final int apiType) {
        try {
            new Call<>(context, apiName, params(), r -> {
                JSONObject json = checked(r);
                ApiConfig.getInstance().applyConfig(json, context, apiType);
                ApiConfig.getInstance().syncTimestamp(json);
                return json;
            }).send();
        } catch (ValreLiaExceptionCode | IOException | HttpException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /**
     * The password goes out encrypted with the server's key, behind the hash it sent with it.
     */
    private String encryptPassword(Context context, String password) throws ValreLiaExceptionCode, IOException, HttpException {
        final ValreLiaAuth key = new ValreLiaAuth();
        new Call<>(context, "rsa", params(), r -> {
            key.applyRsaResponse(r);
            return key;
        }).send();
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key.rsa.publicKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal((key.rsa.hash + password).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_CODE_PWD_TIMEOUT, e.toString());
        }
    }

    /** Reads the profile of the user whose access key auth holds. */
    private ValreLiaAuth withProfile(Context context, final ValreLiaAuth auth, int platform, String thirdAccessKey,
                                     String authExtra) throws ValreLiaExceptionCode, IOException, HttpException {
        return new Call<>(context, "myinfo", params("access_key", auth.accessKey, "platform", String.valueOf(platform),
                "third_access_key", thirdAccessKey, "auth_extra", authExtra), r -> {
            auth.applyUserInfo(r);
            return auth;
        }).send();
    }

    public ValreLiaAuth authForPassword(Context context, String username, String password, String clientId,
                                        String clientSecret, String authExtra) throws ValreLiaExceptionCode, HttpException, IOException {
        final ValreLiaAuth auth = new ValreLiaAuth();
        new Call<>(context, "login", params("user_id", username, "pwd", encryptPassword(context, password),
                "client_id", clientId, "client_secret", clientSecret, "auth_extra", authExtra), r -> {
            auth.applyLoginResponse(r, context);
            return auth;
        }).send();
        return withProfile(context, auth, 0, "", authExtra);
    }

    public ValreLiaAuth authForToken(Context context, String uid, String accessToken, String refreshToken,
                                     String thirdAccessKey, int platform, String authExtra) throws ValreLiaExceptionCode, HttpException, IOException {
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.accessKey = accessToken;
        return withProfile(context, auth, platform, thirdAccessKey, authExtra);
    }

    /** Registers an account and gives its uid. */
    public String register(Context context, String username, String password) throws ValreLiaExceptionCode, HttpException, IOException {
        return new Call<>(context, "reg", params("user_id", username, "pwd", encryptPassword(context, password)),
                r -> checked(r).optString("uid")).send();
    }

    public ValreLiaAuth touristLogin(Context context) throws ValreLiaExceptionCode, HttpException, IOException {
        final ValreLiaAuth auth = new ValreLiaAuth();
        new Call<>(context, "touristLogin", params(), r -> {
            auth.applyLoginResponse(r, context);
            return auth;
        }).send();
        return withProfile(context, auth, 0, "", "");
    }

    public void logout(Context context, String accessToken) throws ValreLiaExceptionCode, HttpException, IOException {
        new Call<>(context, "logout", params("access_key", accessToken), AuthClient::checked).send();
    }

    public void reportZone(Context context, String uid, String accessToken, String zoneId, String zoneName,
                           String roleName, String roleId) throws ValreLiaExceptionCode {
        new Call<>(context, "reportZone", params("uid", uid, "access_key", accessToken, "zone_id", zoneId,
                "zone_name", zoneName, "role_name", roleName, "role_id", roleId), AuthClient::checked).sendOrFail();
    }

    /** The role of the logged-in user, whose uid the common parameters carry. */
    public void setRole(Context context, String roleId, String roleName) throws ValreLiaExceptionCode {
        new Call<>(context, "setRole", params("role_id", roleId, "role_name", roleName), AuthClient::checked).sendOrFail();
    }

    /**
     * Asks the pay server for a MyCard order; the game's values travel under the pay server's
     * names.
     */
    public MyCardOrder buildOrderMyCard(Context context, String uid, String accessToken, Map<String, String> order)
            throws ValreLiaExceptionCode, HttpException, IOException {
        Map<String, String> params = params("uid", uid, "access_key", accessToken);
        params.putAll(order);
        MyCardOrder myCardOrder = new Call<>(context, "buildOrderMyCard", params, r -> new ValreLiaAuth().parseMyCardOrder(r)).send();
        myCardOrder.setUid(uid);
        return myCardOrder;
    }

    /**
     * The pay server's state of a MyCard trade: 1 is paid.
     */
    public static int verifyTrade(Context context, String uid, String facTradeSeq) throws ValreLiaExceptionCode, HttpException, IOException {
        return new Call<>(context, "notifyMyCard", params("uid", uid, "fac_trade_seq", facTradeSeq),
                r -> new ValreLiaAuth().parseStatus(r)).send();
    }
}
