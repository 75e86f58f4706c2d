/*
 * Runs a background loop that re-authenticates the stored account with its username and password
 * once a minute. The loop continues until one attempt succeeds or the server rejects the login. A
 * success updates the account, saves it by name and ends the loop. The two rejection codes report
 * the failure, remove the saved account, log the user out and fire the invalid-login callback.
 * Network failures and other error codes are only logged, so the next pass retries.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.SdkCore;
import com.valrelia.android.model.Constants;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * 账号登录状态检查线程
 */
public class SdkCheckThread extends CheckThreadBase {
    /**
     * Client credentials passed unchanged to every password auth call.
     */
    String clientSecret = null;
    String clientId = null;

    public SdkCheckThread(Context context, UserParcelable userInfo, String clientId, String clientSecret) {
        super(context, userInfo);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public void run() {
        int loop_count = 0;
        ValreLiaAuth gameUser = null;
        while (running) {
            LogUtils.d("BSGameSdkCheckThread", "LOOP_COUNT=" + (loop_count++));
            try {
                // The wait comes before each attempt, so the first check runs a full minute after
                // the thread starts. An interrupt is only logged: it cuts the wait short but does
                // not stop the loop.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            // If running was cleared during the sleep, the thread returns without sending another
            // request.
            if (!running) {
                return;
            }
            try {
                gameUser = SdkCore.authClient.authForPassword(context, user.username, user.password,
                        clientId, clientSecret, authExtra);
                // The response is applied to the user record and passed to saveByName; one success
                // is enough to end the loop.
                updateAccountInfo(user, gameUser);
                userStore.saveByName(user, gameUser);
                running = false;
            } catch (ValreLiaExceptionCode e1) {
                LogUtils.printExceptionStackTrace(e1);
                // 指定错误码：上报、登出并停止检查
                if (e1.mCode == -101 || e1.mCode == 500002) {
                    collectApi = new CollectApi(context, Constants.appId, Constants.merchantId,
                            Constants.serverId, "", Constants.channelId,
                            Constants.sdkVersion, Constants.appKey,
                            Constants.gameVersion);
                    collectApi.report(1, user.username, user.platform, e1.mCode);
                    userStore.removeByName(user.username, user);
                    SdkCore.loginState.loginoutUser(context);
                    onLoginInvalid();
                    running = false;
                }
            } catch (HttpException | IOException e1) {
                LogUtils.printExceptionStackTrace(e1);
            }


        }
    }


}
