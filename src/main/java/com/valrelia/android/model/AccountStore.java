/*
 * Stores one account session in the preferences file "valrelia_account" through BasePreference.
 * getUser and saveUser map each field to its own key, and platform is kept as an int. copy merges
 * a server answer into a user: it keeps the old values where the answer is empty and always
 * replaces activation. saveByName and saveByUid both copy and then save. The remove methods wipe
 * the whole file when the given name or uid matches the stored one.
 */
package com.valrelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.api.ValreLiaAuth;

/**
 * The logged-in account. A stored access token is the account's session.
 */
public class AccountStore extends BasePreference {

    public AccountStore(Context context) {
        super(context, "valrelia_account", false);
    }

    /**
     * Never null: with nothing stored every field is empty.
     */
    public UserParcelable getUser() {
        UserParcelable user = new UserParcelable();
        user.uid = getValue("uid");
        user.username = getValue("username");
        user.nickname = getValue("nickname");
        user.access_token = getValue("access_token");
        user.expire_in = getValue("expire_in");
        user.long_expire_in = getValue("long_expire_in");
        user.avatar = getValue("avatar");
        user.s_avatar = getValue("s_avatar");
        user.third_accessKey = getValue("third_accessKey");
        user.activation = getValue("activation");
        user.last_login_time = getValue("last_login_time");
        // An account saved without a platform reads back as 0.
        user.platform = preferences.getInt("platform", 0);
        return user;
    }

    public void saveUser(UserParcelable user) {
        // The password field is never written, so getUser always returns it unset. commit writes
        // before the method returns.
        preferences.edit().putString("uid", user.uid).putString("username", user.username)
                .putString("nickname", user.nickname).putString("access_token", user.access_token)
                .putString("expire_in", user.expire_in).putString("long_expire_in", user.long_expire_in)
                .putString("avatar", user.avatar).putString("s_avatar", user.s_avatar)
                .putString("third_accessKey", user.third_accessKey).putString("activation", user.activation)
                .putString("last_login_time", user.last_login_time).putInt("platform", user.platform).commit();
    }

    /**
     * Copies what the server answered into user. Empty values leave the old ones.
     */
    public static void copy(UserParcelable user, ValreLiaAuth auth) {
        // For example, an answer whose userId is "" keeps the old uid, while a non-empty accessKey
        // replaces the token.
        if (!TextUtils.isEmpty(auth.userId)) user.uid = auth.userId;
        if (!TextUtils.isEmpty(auth.accessKey)) user.access_token = auth.accessKey;
        if (!TextUtils.isEmpty(auth.expires)) user.expire_in = auth.expires;
        if (!TextUtils.isEmpty(auth.longExpires)) user.long_expire_in = auth.longExpires;
        if (!TextUtils.isEmpty(auth.userName)) user.nickname = auth.userName;
        if (!TextUtils.isEmpty(auth.avatar)) user.avatar = auth.avatar;
        if (!TextUtils.isEmpty(auth.bigAvatar)) user.s_avatar = auth.bigAvatar;
        if (!TextUtils.isEmpty(auth.thirdAccessKey)) user.third_accessKey = auth.thirdAccessKey;
        // Unlike the other fields, activation is always replaced with the text of auth.activated.
        user.activation = String.valueOf(auth.activated);
    }

    public void saveByName(UserParcelable user, ValreLiaAuth auth) {
        copy(user, auth);
        saveUser(user);
    }

    public void saveByUid(UserParcelable user, ValreLiaAuth auth) {
        // Does the same as saveByName: copy, then save.
        saveByName(user, auth);
    }

    /**
     * Forgets the stored account if it is the one with that name.
     */
    public void removeByName(String username, UserParcelable user) {
        if (TextUtils.equals(username, getValue("username"))) {
            // Clears every key in the file, not only the username. Nothing happens if the name
            // differs.
            preferences.edit().clear().commit();
        }
    }

    public void removeByUid(String uid, UserParcelable user) {
        if (TextUtils.equals(uid, getValue("uid"))) {
            // Matches on the stored uid; a match clears the whole file, the same as removeByName.
            preferences.edit().clear().commit();
        }
    }
}
