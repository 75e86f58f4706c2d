/*
 * Holds the SDK's ordered lists of server base urls (default, login, pay and gameInfoc) with
 * feature switches, and keeps a clock offset against the server. A remote or locally saved JSON
 * config goes through applyConfig, which sets the switches, merges new urls into the lists and
 * saves the JSON to app-private storage so loadLocalConfig can replay it later. Request code reads
 * a url by index with getUrl and reorders a list after failures or successes with rotateUrls and
 * promoteUrl. getUrl, the reorders and the list additions take the instance's lock. The getters
 * choose the http or https list from bit 0 of flags or from the per-area switches.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiConfig {
    /**
     * Set by markLoaded("config") and never cleared here; package-visible, unlike payConfigLoaded.
     */
    static boolean configLoaded = false;
    public static boolean payConfigLoaded = false;
    private static ApiConfig instance;
    /**
     * Config JSON keys; the pay ones are read only when applyConfig gets apiType 1, and the https,
     * list, login, infoc and register ones only for apiType 0.
     */
    private static String httpsKey = "config_https";
    private static String waterMarkKey = "config_waterMark";
    private static String dnsKey = "config_dns";
    private static String httpListKey = "http_list";
    private static String httpsListKey = "https_list";
    private static String loginHttpKey = "config_login_http";
    private static String loginHttpsKey = "config_login_https";
    private static String loginAndroidHttpsKey = "config_login_android_https";
    private static String payHttpKey = "config_pay_http";
    private static String payHttpsKey = "config_pay_https";
    private static String payAndroidHttpsKey = "config_pay_android_https";
    private static String gameInfocKey = "config_gameinfoc";
    private static String RealNameKey = "config_realname";
    private static String touristRegisterKey = "config_tourist_register";
    private static String namepwdRegisterKey = "config_namepwd_register";
    /**
     * Seeds for httpList and httpsList in the constructor, which are the lists getDefaultUrls
     * returns for the "base" type.
     */
    public static String[] loginHttpUrls = {"http://line1-sdk-login.gameservice.example", "http://line2-sdk-login.gameservice.example", "http://line3-sdk-login.gameservice.example"};
    public static String[] loginHttpsUrls = {"https://line1-sdk-login.gameservice.example", "https://line2-sdk-login.gameservice.example", "https://line3-sdk-login.gameservice.example"};
    /**
     * Seeds for loginHttpList and loginHttpsList, between which getLoginUrls chooses by
     * loginAndroidHttps.
     */
    private static String[] fallbackLoginHttpUrls = {"http://line1-sdk-login.gameservice.example",
            "http://line2-sdk-login.gameservice.example",
            "http://line3-sdk-login.gameservice.example"};
    private static String[] fallbackLoginHttpsUrls = {"https://line1-sdk-login.gameservice.example",
            "https://line2-sdk-login.gameservice.example",
            "https://line3-sdk-login.gameservice.example"};
    /**
     * Seeds for payHttpList and payHttpsList; applyConfig with apiType 1 can put more urls in
     * front of them.
     */
    private static String[] payHttpUrls = {"http://line1-sdk-pay.gameservice.example", "http://line2-sdk-pay.gameservice.example", "http://line3-sdk-pay.gameservice.example"};
    private static String[] payHttpsUrls = {"https://line1-sdk-pay.gameservice.example", "https://line2-sdk-pay.gameservice.example", "https://line3-sdk-pay.gameservice.example"};
    public static final String[] gameInfocUrls = {"https://line1-gameinfoc.gameservice.example", "https://line2-gameinfoc.gameservice.example", "https://line3-gameinfoc.gameservice.example"};
    /**
     * Default lists for the "base" type; config http_list and https_list entries are appended to
     * their ends, not merged to the front.
     */
    private LinkedList<String> httpList;
    private LinkedList<String> httpsList;
    /**
     * Any nonzero value makes hasWaterMark return true.
     */
    private int waterMark = 0;
    private LinkedList<String> loginHttpList = toList(fallbackLoginHttpUrls);
    private LinkedList<String> loginHttpsList = toList(fallbackLoginHttpsUrls);
    private LinkedList<String> payHttpList = toList(payHttpUrls);
    private LinkedList<String> payHttpsList = toList(payHttpsUrls);
    private LinkedList<String> gameInfocList = toList(gameInfocUrls);
    private int dnsEnabled = 1;
    /**
     * The register checks need exactly 1, so a config value of 2 disables them just as 0 does.
     */
    private int touristRegister = 1;
    private int namepwdRegister = 1;
    /**
     * 1 selects the https login or pay list, anything else the http one; these start at 1, but
     * applyConfig sets 0 when the key is absent.
     */
    private int loginAndroidHttps = 1;
    private int payAndroidHttps = 1;
    private boolean disabled = false;
    /**
     * Local clock minus server clock, set by syncTimestamp; static, so every instance shares it,
     * and 0 until the first sync.
     */
    private static long timeOffset;

    /**
     * Guards reordering and growth of the url lists; getUrl holds it too, so an index read does
     * not interleave with a rotate.
     */
    Object lock = new Object();

    /**
     * Bit 0 of flags selects the https default list; getInstance passes 0, so http is used until a
     * config sets config_https.
     */
    public ApiConfig(int flags) {
        this.httpList = toList(loginHttpUrls);
        this.httpsList = toList(loginHttpsUrls);
        this.flags = flags;
    }

    /**
     * Creates the shared instance with flags 0 on the first call and returns that same one
     * afterwards.
     */
    public static ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig(0);
        }

        return instance;
    }

    /**
     * Returns null for a null or empty array but an empty list when every entry is null or empty,
     * so callers check both; e.g. "a,,b".split(",") gives [a, b].
     */
    public static LinkedList<String> toList(String[] urls) {
        if (urls == null || urls.length <= 0)
            return null;
        LinkedList<String> list = new LinkedList<String>();
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] == null || urls[i].length() <= 0)
                continue;
            list.add(urls[i]);
        }
        return list;
    }

    /**
     * Only "config" and "payConfig" set a flag; TextUtils.equals is null-safe, so other or null
     * names do nothing.
     */
    public static void markLoaded(String apiName) {
        if (TextUtils.equals("config", apiName)) {
            configLoaded = true;
        } else if (TextUtils.equals("payConfig", apiName)) {
            payConfigLoaded = true;
        }
    }

    // Moves the new urls to the front of oldList, keeping their order.
    private void mergeUrls(LinkedList<String> newList, LinkedList<String> oldList) {
        // A null or empty newList leaves oldList unchanged.
        if (newList == null || newList.size() <= 0)
            return;
        // Walking backwards and inserting at index 0 keeps the given order; e.g. old [A,B,C], new
        // [C,D]: D gives [D,A,B,C], then C is removed and re-added, giving [C,D,A,B].
        for (int i = newList.size() - 1; i >= 0; i--) {
            String newUrl = newList.get(i);
            if (TextUtils.isEmpty(newUrl)) {
                continue;
            }
            synchronized (lock) {
                // Removing before inserting keeps each url in oldList only once.
                if (oldList.contains(newUrl)) {
                    oldList.remove(newUrl);
                }
                oldList.add(0, newUrl);
            }
        }
    }

    public static long getServerTime() {
        // E.g. local time 1000500 and a synced timestamp of 1000000 give an offset of 500, so
        // later calls return local time minus 500.
        return System.currentTimeMillis() - timeOffset;
    }

    /**
     * Maps a config type to its current list, with anything other than login, pay or gameInfoc
     * falling to the default list, and returns entry idx; get throws IndexOutOfBoundsException
     * when idx is not below the list size.
     */
    public String getUrl(int idx, String type) {
        synchronized (lock) {
            LinkedList<String> list;
            switch (type) {
                case "login":
                    list = getLoginUrls();
                    break;
                case "pay":
                    list = getPayUrls();
                    break;
                case "gameInfoc":
                    list = getGameInfocUrls();
                    break;
                default:
                    list = getDefaultUrls();
                    break;
            }

            return list.get(idx);
        }
    }

    /**
     * apiType 0 reads the main config file and 1 the pay config file. Lines are joined without
     * separators before JSON parsing. Because applyConfig gets the context, a successful load also
     * writes the parsed JSON back to the same file. A missing file is only logged; read or parse
     * errors print a stack trace and leave the config unchanged.
     */
    public void loadLocalConfig(Context context, int apiType) {
        String file = "";
        switch (apiType) {
            case 0:
                file = "bsgamesdk-config.ini";
                break;
            case 1:
                file = "bsgamesdk-pay-config.ini";
                break;
        }
        try {
            FileInputStream fil = context.openFileInput(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fil);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            fil.close();
            String content = builder.toString();
            JSONObject config = new JSONObject(content);
            applyConfig(config, context, apiType);

        } catch (FileNotFoundException e) {
            LogUtils.d("no local config" + file);
        } catch (IOException | JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /**
     * Chooses the file the same way loadLocalConfig does; MODE_PRIVATE replaces any existing
     * content, and the string is encoded with the platform default charset.
     */
    public void saveLocalConfig(Context context, String content, int apiType) {
        String file = "";
        switch (apiType) {
            case 0:
                file = "bsgamesdk-config.ini";
                break;
            case 1:
                file = "bsgamesdk-pay-config.ini";
                break;
        }
        try {
            FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            LogUtils.d(file + "not exist");
        } catch (IOException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }


    /**
     * Moves url to the front of the type's list; a url not already in it is still added, so the
     * list grows by one.
     */
    public void promoteUrl(String url, String type) {
        synchronized (lock) {
            LinkedList<String> list;
            switch (type) {
                case "login":
                    list = getLoginUrls();
                    break;
                case "pay":
                    list = getPayUrls();
                    break;
                case "gameInfoc":
                    list = getGameInfocUrls();
                    break;
                default:
                    list = getDefaultUrls();
                    break;
            }
            list.remove(url);
            list.addFirst(url);
        }
    }

    /**
     * Replaces the default http list reference that getDefaultUrls returns while https is off.
     */
    public void setHttpList(LinkedList<String> httpList) {
        this.httpList = httpList;
    }

    /**
     * Reads "timestamp" from jo; a missing or non-numeric value is logged and the previous offset
     * is kept.
     */
    public void syncTimestamp(JSONObject jo) {
        try {
            long timestamp = jo.getLong("timestamp");
            timeOffset = System.currentTimeMillis() - timestamp;
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }


    /**
     * apiType 0 applies the main config and apiType 1 the pay config; any other value does
     * nothing. A null context skips saving, which is how loadConfig applies a config without
     * writing it.
     */
    public void applyConfig(JSONObject jo, Context context, int apiType) {
        if (apiType == 0) {
            // Any nonzero config_https turns bit 0 of flags on, and a missing key turns it off.
            boolean isHttps = jo.optInt(httpsKey, 0) == 0 ? false : true;
            setHttpsEnabled(isHttps);
            // optString returns "" for a missing key; that splits to [""], which toList turns into
            // an empty list, so nothing is added.
            String addHttpUrls = jo.optString(httpListKey);
            String addHttpsUrls = jo.optString(httpsListKey);


            waterMark = jo.optInt(waterMarkKey, 0);
            dnsEnabled = jo.optInt(dnsKey, 1);
            touristRegister = jo.optInt(touristRegisterKey, 1);
            namepwdRegister = jo.optInt(namepwdRegisterKey, 1);
            // A missing key sets 0 here, switching getLoginUrls to the http login list even though
            // the field starts at 1.
            loginAndroidHttps = jo.optInt(loginAndroidHttpsKey, 0);


            if (addHttpUrls != null) {
                LinkedList<String> newHttpUrls = toList(addHttpUrls.split(","));
                if (newHttpUrls != null && newHttpUrls.size() > 0) {
                    // Default lists only grow at the end, keeping their existing order.
                    addHttpUrls(newHttpUrls);
                }
            }

            if (addHttpsUrls != null) {
                LinkedList<String> newHttpsUrls = toList(addHttpsUrls.split(","));
                if (newHttpsUrls != null && newHttpsUrls.size() > 0) {
                    addHttpsUrls(newHttpsUrls);
                }
            }

            String loginHttpUrls = jo.optString(loginHttpKey);
            String loginHttpsUrls = jo.optString(loginHttpsKey);
            if (!TextUtils.isEmpty(loginHttpUrls)) {
                LinkedList<String> newLoginHttpList = toList(loginHttpUrls.split(","));
                if (newLoginHttpList != null && newLoginHttpList.size() > 0) {
                    // Login and infoc urls are merged to the front, so newly configured servers
                    // are tried first.
                    mergeUrls(newLoginHttpList, loginHttpList);
                }
            }
            if (!TextUtils.isEmpty(loginHttpsUrls)) {
                LinkedList<String> newLoginHttpsList = toList(loginHttpsUrls.split(","));
                if (newLoginHttpsList != null && newLoginHttpsList.size() > 0) {
                    mergeUrls(newLoginHttpsList, loginHttpsList);
                }
            }

            String infocUrls = jo.optString(gameInfocKey);
            if (!TextUtils.isEmpty(infocUrls)) {
                LinkedList<String> newInfocList = toList(infocUrls.split(","));
                if (newInfocList != null && newInfocList.size() > 0) {
                    mergeUrls(newInfocList, gameInfocList);
                }
            }

            if (context != null) {
                // Saves the whole JSON, including keys not read here, for loadLocalConfig to
                // replay.
                saveLocalConfig(context, jo.toString(), 0);
            }

        } else if (apiType == 1) {
            // As with the login switch, a missing key selects the http pay list.
            payAndroidHttps = jo.optInt(payAndroidHttpsKey, 0);
            String payHttpUrls = jo.optString(payHttpKey);
            String payHttpsUrls = jo.optString(payHttpsKey);
            if (!TextUtils.isEmpty(payHttpUrls)) {
                LinkedList<String> newPayHttpUrls = toList(payHttpUrls.split(","));
                if (newPayHttpUrls != null && newPayHttpUrls.size() > 0) {
                    mergeUrls(newPayHttpUrls, payHttpList);
                }
            }
            if (!TextUtils.isEmpty(payHttpsUrls)) {
                LinkedList<String> newPayHttpsUrls = toList(payHttpsUrls.split(","));
                if (newPayHttpsUrls != null && newPayHttpsUrls.size() > 0) {
                    mergeUrls(newPayHttpsUrls, payHttpsList);
                }
            }

            if (context != null) {
                saveLocalConfig(context, jo.toString(), 1);
            }
        }

    }

    // Bit 0 of flags selects the https url lists.
    public void setHttpsEnabled(boolean isHttps) {
        if (isHttps) {
            this.flags = this.flags | 1;
        } else {
            this.flags = this.flags & ~1;
        }
    }

    // Moves the first failedCount urls of the type's list to its end.
    public void rotateUrls(int failedCount, String type) {

        synchronized (lock) {
            LinkedList<String> failedUrls = new LinkedList<String>();
            LinkedList<String> urls;
            switch (type) {
                case "login":
                    urls = getLoginUrls();
                    break;
                case "pay":
                    urls = getPayUrls();
                    break;
                case "gameInfoc":
                    urls = getGameInfocUrls();
                    break;
                default:
                    urls = getDefaultUrls();
                    break;
            }

            // failedCount must not exceed the list size, or get throws IndexOutOfBoundsException.
            // Example: [A,B,C] with failedCount 2 collects [A,B], leaves [C] after removeAll and
            // [C,A,B] after addAll.
            for (int i = 0; i < failedCount; i++) {
                failedUrls.add(urls.get(i));
            }

            urls.removeAll(failedUrls);
            urls.addAll(failedUrls);
        }
    }

    public void addHttpUrls(LinkedList<String> newHttpUrls) {
        if (newHttpUrls == null || newHttpUrls.size() <= 0)
            return;
        // Appends urls that are not already present and skips nulls; a url repeated in newHttpUrls
        // is added once, because contains sees the earlier addition.
        for (String s : newHttpUrls) {
            if (s != null) {
                if (!this.httpList.contains(s)) {
                    synchronized (lock) {
                        this.httpList.add(s);
                    }
                }
            }
        }
    }

    /**
     * Applies a main config without a context, so nothing is saved to storage.
     */
    public void loadConfig(JSONObject jo) {
        applyConfig(jo, null, 0);
    }

    public String getHttpsEnabledFlag() {
        // Sent as the "c" request parameter in the common params.
        return isHttpsEnabled() ? "1" : "0";
    }

    public void addHttpsUrls(LinkedList<String> newHttpsUrls) {
        if (newHttpsUrls == null || newHttpsUrls.size() <= 0)
            return;
        for (String s : newHttpsUrls) {
            if (s != null) {
                if (!this.httpsList.contains(s)) {
                    synchronized (lock) {
                        this.httpsList.add(s);
                    }
                }
            }
        }
    }

    public boolean isHttpsEnabled() {
        return (flags & 1) > 0;
    }

    public boolean hasWaterMark() {
        return waterMark == 0 ? false : true;
    }

    public boolean isReserved() {
        return false;
    }

    public boolean isTouristRegisterEnabled() {
        return touristRegister == 1 ? true : false;
    }

    public boolean isNamepwdRegisterEnabled() {
        return namepwdRegister == 1 ? true : false;
    }

    public LinkedList<String> getDefaultUrls() {
        // Reads bit 0 of flags on each call, so setHttpsEnabled switches lists for later calls
        // without touching their contents.
        return isHttpsEnabled() ? this.httpsList : this.httpList;
    }

    public LinkedList<String> getHttpList() {
        return this.httpList;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public LinkedList<String> getLoginUrls() {
        return loginAndroidHttps == 1 ? loginHttpsList : loginHttpList;
    }

    public LinkedList<String> getGameInfocUrls() {
        return this.gameInfocList;
    }

    public LinkedList<String> getPayUrls() {
        return payAndroidHttps == 1 ? payHttpsList : payHttpList;
    }

    /**
     * Bit field; only bit 0 (https default lists) is read or written here.
     */
    private int flags;

}
