/*
 * Base class for an API call that tries a list of server base urls in order and falls over to
 * later ones on network failure. Subclasses supply fetch, which performs the call against one url
 * and returns a T. request, requestWithFallback and requestWithRetry walk the indices recursively,
 * take the url at each index from ApiConfig's list for the api's config type, and then reorder
 * that shared list so the url that worked is tried first next time. Before falling over, request
 * and requestWithFallback probe later urls with signed HEAD requests to the config endpoint.
 * retryUrls is set on the first call and never reset.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valrelia.android.SdkBootstrap;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.Constants;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.AppContext;
import com.valrelia.android.utils.AppResources;
import com.valrelia.android.utils.HashUtils;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

public abstract class DomainRetryRequest<T> {
    /**
     * Domain info recorded by switchDomain and copied into params by putDomainInfo; orignalDomain
     * is the url tried just before the current one.
     */
    private String orignalDomain = "";

    /**
     * The list passed to the first request call; later code checks only that it is non-null, as
     * the condition for domain tracking and list reordering.
     */
    private LinkedList<String> retryUrls;
    private String currentDomain = "";
    private int switchCount = 0;
    /**
     * Lengths of the schemes that switchDomain strips: 7 and 8.
     */
    private final int httpPrefixLength = "http://".length();
    private final int httpsPrefixLength = "https://".length();
    /**
     * Created with argument 3000 when request or requestWithFallback runs at index 0; while it is
     * null, findReachableUrl treats every url as unreachable.
     */
    private HttpClient httpClient;
    private Object lock2 = new Object();
    /**
     * Message of the ValreLiaExceptionCode thrown when the walk runs out of urls; read from
     * resources when the object is constructed.
     */
    private String networkErrorMessage = AppResources.resources.getString(AppResources.ResourceIds.networkError);

    // Probes the config endpoint of each url from idx on; returns the index of the first one answering 200.
    private int findReachableUrl(LinkedList<String> urls, int idx) {
        // A url counts as reachable only on status 200; IO errors and other statuses move on to
        // the next one.
        int totalUrls = urls.size();
        int i = idx;
        boolean isDomainOk = false;
        for (; i < totalUrls && !isDomainOk; i++) {
            String url = buildConfigUrl(urls.get(i));
            HttpHead head = new HttpHead(url);
            try {
                if (httpClient != null) {
                    HttpResponse resp = httpClient.execute(head);
                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        isDomainOk = true;
                    }
                }

            } catch (IOException e) {
            }
        }
        // The loop increments i once more after a success, hence i - 1. Example: size 3, idx 1,
        // url 1 fails and url 2 answers 200: the loop ends with i at 3 and returns 2. With no
        // success it returns 3, the size, which callers read as none found.
        return isDomainOk ? i - 1 : i;
    }


    /**
     * A name starting with gameInfoc maps to that type; other names go through the switch, and
     * unlisted ones, including "", become "base", which ApiConfig resolves to its default list. A
     * null apiName passes the first check, but the string switch then throws NullPointerException.
     */
    protected String getConfigType(String apiName) {
        if (!TextUtils.isEmpty(apiName)) {
            if (apiName.startsWith("gameInfoc"))
                return "gameInfoc";
        }

        switch (apiName) {
            case "rsa":
                return "login";
            case "login":
                return "login";
            case "myinfo":
                return "login";
            case "refreshToken":
                return "login";
            case "renewToken":
                return "login";
            case "getnotice":
                return "login";
            case "logout":
                return "login";
            case "activate":
                return "login";
            case "callAuthenticate":
                return "login";
            case "get_switch":
                return "login";
            case "payConfig":
                return "pay";
            case "order":
                return "pay";
            case "verifyCoupon":
                return "pay";
            case "getCoupon":
                return "pay";
            case "googleverify":
                return "pay";
            case "buildOrderMyCard":
                return "pay";
            case "notifyMyCard":
                return "pay";
            default:
                return "base";

        }

    }

    /**
     * Builds the params shared by requests, with the timestamp from the server-corrected clock.
     * uid comes from the logged-in account, else from the tourist account, else it stays "". The
     * HashMap has no key order; signing sorts the keys itself.
     */
    protected Map<String, String> buildCommonParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("game_id", Constants.gameId);
        params.put("merchant_id", Constants.merchantId);
        params.put("version", "1");
        params.put("timestamp", String.valueOf(ApiConfig.getServerTime()));
        params.put("server_id", Constants.serverId);
        params.put("sdk_ver", Constants.sdkVer);
        params.put("sdk_type", Constants.sdkType);
        params.put("c", ApiConfig.getInstance().getHttpsEnabledFlag());
        params.put("isRoot", Constants.isRoot);
        params.put("udid", Constants.udid);
        params.put("support_abis", Constants.supportAbis);

        boolean isLogined = SdkBootstrap.LoginState.checkIsLogined(context);
        boolean isTouristLogined = SdkBootstrap.LoginState.checkIsTouristLogined(context);
        String userId = "";
        if (isLogined) {
            AccountStore accountStore = new AccountStore(context);
            UserParcelable userParcelable = accountStore.getUser();
            userId = userParcelable.uid + "";
        } else if (isTouristLogined) {
            TouristStore touristStore = new TouristStore(context);
            TouristUserParceable touristUserParceable = touristStore.getUser();
            userId = touristUserParceable.uid + "";
        }
        params.put("uid", userId);
        params.put("app_id", Constants.gameId);

        params.put("sdk_log_type", Constants.sdkLogType);
        params.put("ver", Constants.appVer);

        params.put("channel_id", Constants.channelId);


        // Device fields are added before the fixed platform keys, so those later puts win on any
        // shared key.
        CollectApi.appendDeviceInfo(params);

        params.put("platform_type", Constants.platformType);
        params.put("model", CollectApi.getModel(context));
        params.put("net", CollectApi.getNetworkType(context));
        params.put("operators", CollectApi.getOperators(context));
        params.put("pf_ver", CollectApi.getPlatformVersion(context));

        params.put("dp", Constants.dp);

        return params;
    }

    private void appendSignedParams(Map<String, String> params, Uri.Builder builder) {
        // The signature is computed before "sign" is put, so it covers every other param but not
        // itself; the query then gets all entries in the map's iteration order.
        String sign = sign(params);
        params.put("sign", sign);
        for (Map.Entry<String, String> p : params.entrySet()) {
            builder.appendQueryParameter(p.getKey(), p.getValue());
        }
    }

    protected String sign(Map<String, String> params) {
        String signString = buildSignSource(params);
        // Passes the sorted value string and Constants.signKey to HashUtils.digest.
        return HashUtils.digest(signString, Constants.signKey);
    }

    /**
     * Keeps the scheme and host of baseUrl, replaces the path with /api/client/config and adds the
     * signed common params; used only for reachability probes.
     */
    private String buildConfigUrl(String baseUrl) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.path("/api/client/config");
        Map<String, String> params = buildCommonParams(AppContext.getContext());
        appendSignedParams(params, builder);
        return builder.build().toString();
    }

    // Concatenates the values in key order, leaving out item_name and item_desc.
    private String buildSignSource(Map<String, String> params) {
        // Keys sort by String natural order, which is case-sensitive. Example: {b:"2", a:"1",
        // item_name:"x"} yields "12", with no separators; a null value adds the text "null".
        List<String> keyList = new ArrayList<String>(params.keySet());
        Collections.sort(keyList);

        String signString = "";
        for (int i = 0; i < keyList.size(); i++) {
            String k = keyList.get(i);
            if (k == null || k.equalsIgnoreCase("item_name") || k.equalsIgnoreCase("item_desc")) {
                continue;
            }
            String val = params.get(k);
            signString += val;
            LogUtils.d(k + ":" + val);
        }

        return signString;
    }


    /**
     * Starts at idx with an empty api name, so urls come from the default list through type
     * "base".
     */
    public T request(int idx, LinkedList<String> urls) throws ValreLiaExceptionCode {
        return this.request(idx, urls, "", 0);
    }

    public T request(int idx, LinkedList<String> urls, String apiName) throws ValreLiaExceptionCode {
        return this.request(idx, urls, apiName, 0);
    }

    public T request(int idx, LinkedList<String> urls, String apiName, int alreadyRetryTimes) throws ValreLiaExceptionCode {
        // urls must be non-null. On the first call on this instance, retryUrls keeps the caller's
        // list and the walk uses a copy; recursive calls pass that copy, so its size stays fixed
        // even if the passed list changes.
        if (retryUrls == null && urls != null) {
            this.retryUrls = urls;
            urls = new LinkedList<>(urls);
        }

        String configType = getConfigType(apiName);
        // Records the domain info for this index before the fetch.
        switchDomain(idx, configType);
        if (idx == 0) {
            // A new probe client is made only when the walk starts at index 0.
            httpClient = HttpManager.createCustomClient(3000);
        }
        T t = null;
        if (idx < urls.size()) {
            // The url comes from ApiConfig's list for the type, not from urls, which only bounds
            // the index and feeds the probes.
            String url = ApiConfig.getInstance().getUrl(idx, configType);
            try {
                LogUtils.e("----> url", url);
                t = fetch(url);
            } catch (HttpException | IOException e) {
                // On a network error the later urls are probed; if one answers, the call recurses
                // to it, otherwise the error ends as a ValreLiaExceptionCode carrying the network
                // error text.
                int retryIdx = idx + 1;
                if (retryIdx < urls.size()) {
                    retryIdx = this.findReachableUrl(urls, retryIdx);
                    if (retryIdx < urls.size()) {
                        return this.request(retryIdx, urls, apiName, alreadyRetryTimes);
                    }

                }
                LogUtils.printExceptionStackTrace(e);
                throw new ValreLiaExceptionCode(this.networkErrorMessage);

            } catch (ValreLiaExceptionCode err) {
                // Except for code -10001, an error answered at index idx > 0 rotates the first idx
                // urls to the end, as a success does.
                if (err.mCode != -10001) {
                    if (idx > 0 && this.retryUrls != null)
                        ApiConfig.getInstance().rotateUrls(idx, configType);
                }
                // Code 600000 carries a new config in err.newConfig; it is applied and the same
                // url fetched once more, only while alreadyRetryTimes is below 1. Other codes, and
                // a server error from that second fetch, reach the caller.
                if (err.mCode == 600000) {
                    if (alreadyRetryTimes < 1) {
                        CalravikApiClient.sdkConfig.loadConfig(err.newConfig);
                        try {
                            return fetch(url);
                        } catch (HttpException | IOException e) {
                            int retryIdx = idx + 1;
                            if (retryIdx < urls.size()) {
                                retryIdx = this.findReachableUrl(urls, retryIdx);
                                if (retryIdx < urls.size()) {
                                    return this.request(retryIdx, urls, apiName, alreadyRetryTimes);
                                }

                            }
                            LogUtils.printExceptionStackTrace(e);
                            throw new ValreLiaExceptionCode(this.networkErrorMessage);
                        }
                    }
                }
                throw err;
            }

            // Success after earlier failures: rotateUrls(idx) moves the idx urls before this one
            // to the end; e.g. success at 2 on [A,B,C] gives [C,A,B].
            if (idx > 0 && this.retryUrls != null) {
                ApiConfig.getInstance().rotateUrls(idx, configType);
            }
        }
        // t stays null when idx is not below the copy's size.
        return t;

    }


    public void switchDomain(int index, String configType) {
        int prefixLength;
        if (CalravikApiClient.sdkConfig.isHttpsEnabled()) {
            prefixLength = httpsPrefixLength;
        } else {
            prefixLength = httpPrefixLength;
        }

        if (index > 0 && retryUrls != null) {
            orignalDomain = ApiConfig.getInstance().getUrl(index - 1, configType).substring(prefixLength);
            currentDomain = ApiConfig.getInstance().getUrl(index, configType).substring(prefixLength);
            switchCount = index;
        } else if (index == 0 && retryUrls != null) {
            currentDomain = ApiConfig.getInstance().getUrl(index, configType).substring(prefixLength);
            switchCount = index;
        }

    }


    /**
     * Copies the domain info from the last switchDomain call into params.
     */
    public void putDomainInfo(Map<String, String> params) {
        params.put("original_domain", orignalDomain);
        params.put("domain", currentDomain);
        params.put("domain_switch_count", String.valueOf(switchCount));
    }

    /**
     * Performs the call against one base url; the retry walks treat IOException and HttpException
     * as network failures that move on to another url, and ValreLiaExceptionCode as an answer from
     * the server.
     */
    public abstract T fetch(String url) throws ValreLiaExceptionCode, IOException, HttpException;


    public T requestWithFallback(int idx, LinkedList<String> urls, String apiName) throws ValreLiaExceptionCode, IOException, HttpException {
        return this.requestWithFallback(idx, urls, apiName, 0);
    }

    /**
     * Same walk as request, but a final network error is rethrown unchanged, and
     * ApiConfig.markLoaded(apiName) runs on each exit once idx is within range, whether the call
     * succeeds or fails.
     */
    public T requestWithFallback(int idx, LinkedList<String> urls, String apiName, int alreadyRetryTimes) throws ValreLiaExceptionCode, IOException, HttpException {
        if (retryUrls == null && urls != null) {
            this.retryUrls = urls;
            urls = new LinkedList<>(urls);
        }

        String configType = getConfigType(apiName);
        switchDomain(idx, configType);
        if (idx == 0) {
            httpClient = HttpManager.createCustomClient(3000);
        }
        T t = null;
        if (idx < urls.size()) {
            String url = ApiConfig.getInstance().getUrl(idx, configType);
            try {
                LogUtils.e("----> url", url);
                t = fetch(url);
            } catch (HttpException | IOException e) {
                int retryIdx = idx + 1;
                if (retryIdx < urls.size()) {
                    retryIdx = this.findReachableUrl(urls, retryIdx);
                    if (retryIdx < urls.size()) {
                        return this.requestWithFallback(retryIdx, urls, apiName, alreadyRetryTimes);
                    }

                }
                // Out of urls: mark the api loaded and rethrow the original network exception.
                ApiConfig.markLoaded(apiName);
                throw  e;
            } catch (ValreLiaExceptionCode err) {
                if (err.mCode != -10001) {
                    if (idx > 0 && this.retryUrls != null)
                        ApiConfig.getInstance().rotateUrls(idx, configType);
                }
                if (err.mCode == 600000) {
                    if (alreadyRetryTimes < 1) {
                        CalravikApiClient.sdkConfig.loadConfig(err.newConfig);
                        try {
                            t = fetch(url);
                            ApiConfig.markLoaded(apiName);
                            return t;
                        } catch (HttpException | IOException e) {
                            int retryIdx = idx + 1;
                            if (retryIdx < urls.size()) {
                                retryIdx = this.findReachableUrl(urls, retryIdx);
                                if (retryIdx < urls.size()) {
                                    return this.requestWithFallback(retryIdx, urls, apiName, alreadyRetryTimes);
                                }

                            }
                            LogUtils.printExceptionStackTrace(e);
                            ApiConfig.markLoaded(apiName);
                            throw new ValreLiaExceptionCode(this.networkErrorMessage);
                        }
                    }
                }
                ApiConfig.markLoaded(apiName);
                throw err;
            }

            if (idx > 0 && this.retryUrls != null) {
                ApiConfig.getInstance().rotateUrls(idx, configType);
            }
            ApiConfig.markLoaded(apiName);
        }
        return t;


    }

    /**
     * Like request, but with no probe: a network error goes straight to the next index, and the
     * last network error is rethrown unchanged. On success, or on a server error other than
     * -10001, after index 0, promoteUrl moves the url used to the front instead of rotating.
     */
    public T requestWithRetry(int idx, LinkedList<String> urls, String apiName, int alreadyRetryTimes) throws ValreLiaExceptionCode, IOException, HttpException {
        if (retryUrls == null && urls != null) {
            this.retryUrls = urls;
            urls = new LinkedList<>(urls);
        }

        String configType = getConfigType(apiName);
        switchDomain(idx, configType);
        T t = null;
        if (idx < urls.size()) {
            String url = ApiConfig.getInstance().getUrl(idx, configType);
            try {
                LogUtils.e("----> url", url);
                t = fetch(url);
            } catch (HttpException | IOException e) {
                int retryIdx = idx + 1;
                if (retryIdx < urls.size()) {
                    return this.requestWithRetry(retryIdx, urls, apiName, alreadyRetryTimes);
                }

                throw  e;
            } catch (ValreLiaExceptionCode err) {
                if (err.mCode != -10001) {
                    if (idx > 0 && this.retryUrls != null)
                        ApiConfig.getInstance().promoteUrl(url, configType);
                }
                if (err.mCode == 600000) {
                    if (alreadyRetryTimes < 1) {
                        CalravikApiClient.sdkConfig.loadConfig(err.newConfig);
                        try {
                            return fetch(url);
                        } catch (HttpException | IOException e) {
                            int retryIdx = idx + 1;
                            if (retryIdx < urls.size()) {
                                return this.requestWithRetry(retryIdx, urls, apiName, alreadyRetryTimes);
                            }
                            throw new ValreLiaExceptionCode(this.networkErrorMessage);
                        }
                    }
                }
                throw err;
            }

            // E.g. success with C on [A,B,C,D] gives [C,A,B,D], whereas rotateUrls(2) would give
            // [C,D,A,B].
            if (idx > 0 && this.retryUrls != null) {
                ApiConfig.getInstance().promoteUrl(url, configType);
            }
        }
        return t;

    }


}
