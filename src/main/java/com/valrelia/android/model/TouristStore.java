/*
 * Stores the current guest user in the private preferences file "valrelia_tourist", one string key
 * per TouristUserParceable field. saveUser writes all nine keys in one commit, and getUser reads
 * them back into a new object, so the two key lists must stay in step.
 */
package com.valrelia.android.model;

import android.content.Context;

/**
 * The logged-in guest. A stored access token is the guest's session.
 */
public class TouristStore extends BasePreference {

    public TouristStore(Context context) {
        // false selects MODE_PRIVATE rather than multi-process mode.
        super(context, "valrelia_tourist", false);
    }

    /**
     * Never null: with nothing stored every field is empty.
     */
    public TouristUserParceable getUser() {
        TouristUserParceable user = new TouristUserParceable();
        user.uid = getValue("uid");
        user.access_token = getValue("access_token");
        user.expire_in = getValue("expire_in");
        user.long_expire_in = getValue("long_expire_in");
        user.nickname = getValue("nickname");
        user.avatar = getValue("avatar");
        user.s_avatar = getValue("s_avatar");
        user.activation = getValue("activation");
        user.last_login_time = getValue("last_login_time");
        return user;
    }

    public void saveUser(TouristUserParceable user) {
        // Uses one editor and one commit, so all nine keys are written together before this
        // returns.
        preferences.edit().putString("uid", user.uid).putString("access_token", user.access_token)
                .putString("expire_in", user.expire_in).putString("long_expire_in", user.long_expire_in)
                .putString("nickname", user.nickname).putString("avatar", user.avatar)
                .putString("s_avatar", user.s_avatar).putString("activation", user.activation)
                .putString("last_login_time", user.last_login_time).commit();
    }
}
