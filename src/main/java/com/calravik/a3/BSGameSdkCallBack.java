package com.calravik.a3;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each SDK result to the game's BSGameSdkCallBack object: the method is the call's name,
 * the message a JSON text with code and message or value.
 */
public class BSGameSdkCallBack {
    private static final String GAME_OBJECT = "BSGameSdkCallBack";

    public static void callback(String name, int code, String msg) {
        send(name, code, "message", msg);
    }

    public static void callback(String name, int code, boolean value) {
        send(name, code, "value", value);
    }

    private static void send(String name, int code, String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(GAME_OBJECT, name, json.toString());
    }
}
