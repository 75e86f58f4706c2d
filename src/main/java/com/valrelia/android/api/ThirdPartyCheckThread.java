/*
 * Runs a background loop that re-checks a token login against the auth server once a minute. The
 * loop continues until one check succeeds or the server rejects the token. A success copies the
 * returned name and avatars into the user record and ends the loop. The two rejection codes report
 * the failure, log the user out, fire the invalid-login callback and stop. Only platform 0
 * accounts are saved to or removed from the user store, keyed by uid. Network failures and other
 * codes are logged and retried on the next pass.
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
 * 令牌登录状态检查线程
 */
public class ThirdPartyCheckThread extends CheckThreadBase {
    public ThirdPartyCheckThread(Context context, UserParcelable userInfo) {
        super(context, userInfo);
    }

    @Override
    public void run() {
        int loop_count = 0;

        while (running) {
            LogUtils.d("BSGameSdkCheckThread", "LOOP_COUNT=" + (loop_count++));

            try {
                // Sleeping first means every check, including the first, comes a minute after the
                // previous point. Interrupts are logged and do not end the loop.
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
                AuthClient client = SdkCore.authClient;
                ValreLiaAuth game_user;
                // Platform 0 sends an empty string where other platforms send their third-party
                // access key; every other argument is the same.
                if (user.platform == 0) {
                    game_user = client.authForToken(context, "",
                            user.access_token, "", "",
                            user.platform, authExtra);
                } else {
                    game_user = client.authForToken(context, "",
                            user.access_token, "", user.third_accessKey,
                            user.platform, authExtra);
                }
                user.nickname = game_user.userName;
                user.avatar = game_user.avatar;
                user.s_avatar = game_user.bigAvatar;
                updateUserInfo(user, game_user);
                // Only platform 0 records are written to the user store, keyed by uid; records for
                // other platforms are not saved here.
                if (user.platform == 0) {
                    userStore.saveByUid(user, game_user);
                }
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
                    // Matches the save rule: only platform 0 records are removed, by uid.
                    if (user.platform == 0) {
                        userStore.removeByUid(String.valueOf(user.uid), user);
                    }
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
