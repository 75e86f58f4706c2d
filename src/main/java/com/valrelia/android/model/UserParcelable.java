package com.valrelia.android.model;

/**
 * An account user. platform 0 is the SDK's own account; password is kept in memory only.
 */
public class UserParcelable {
    public String uid;
    public String username;
    public String password;
    public String nickname;
    public String access_token;
    public String expire_in;
    public String long_expire_in;
    public String avatar;
    public String s_avatar;
    public String third_accessKey;
    public String activation;
    public String last_login_time;
    public int platform;
}
