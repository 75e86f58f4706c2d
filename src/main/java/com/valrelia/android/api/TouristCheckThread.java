/*
 * Runs a background loop that re-checks a guest login's access token once a minute. The loop
 * continues until one check succeeds or the server rejects the token. A success copies the
 * returned name and avatars onto the guest record. The two rejection codes report the failure, log
 * the guest out and fire the invalid-login callback. Network errors and other codes are logged and
 * retried on the next pass; no user store calls are made for guests.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.SdkCore;
import com.valrelia.android.model.Constants;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * 游客登录检查线程
 */
public class TouristCheckThread extends CheckThreadBase {
    public TouristCheckThread(Context context, TouristUserParceable userInfo) {
        super(context, userInfo);
    }

    @Override
    public void run() {
        int loop_count = 0;
        ValreLiaAuth userinfo = null;
        while (running) {
            LogUtils.d("BSGameSdkCheckThread", "LOOP_COUNT=" + (loop_count++));

            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            // A running flag cleared during the sleep ends the thread before another request is
            // sent.
            if (!running) {
                return;
            }

            try {

                // Guests always authenticate as platform 0 with only their token. running is
                // cleared as soon as the call returns, before the fields are copied.
                userinfo = SdkCore.authClient.authForToken(context, "", touristUser.access_token,
                        "", "", 0, authExtra);
                running = false;
                touristUser.nickname = userinfo.userName;
                touristUser.avatar = userinfo.avatar;
                touristUser.s_avatar = userinfo.bigAvatar;
                updateUserInfo(touristUser, userinfo);
            } catch (ValreLiaExceptionCode e3) {
                LogUtils.printExceptionStackTrace(e3);

                // 指定错误码：上报、登出并停止检查
                if (e3.mCode == -101 || e3.mCode == 500002) {
                    collectApi = new CollectApi(context, Constants.appId, Constants.merchantId,
                            Constants.serverId, "", Constants.channelId,
                            Constants.sdkVersion, Constants.appKey,
                            Constants.gameVersion);
                    // The report is keyed by the guest's nickname rather than a username and
                    // always passes platform 0.
                    collectApi.report(1, touristUser.nickname, 0, e3.mCode);
                    SdkCore.loginState.loginoutTourist(context);
                    onLoginInvalid();
                    running = false;
                }
            } catch (HttpException | IOException e1) {
                LogUtils.printExceptionStackTrace(e1);
            }


        }
    }


}
