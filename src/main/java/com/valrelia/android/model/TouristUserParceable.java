package com.valrelia.android.model;

/**
 * A guest user, known to the server by uid and access token only.
 */
public class TouristUserParceable {
    public String uid;
    public String access_token;
    public String expire_in;
    public String long_expire_in;
    public String nickname;
    public String avatar;
    public String s_avatar;
    public String activation;
    public String last_login_time;
}
