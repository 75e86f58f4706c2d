package com.valrelia.android.api;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that did not succeed: mCode is the server's code, or one of the SDK's own below.
 */
public class ValreLiaExceptionCode extends Exception {
    /** The password key was used up or is too old; a new one must be asked for. */
    public static final int E_CODE_PWD_TIMEOUT = -2;
    private static final int E_CODE_UNKNOWN = -1;
    private static final SparseArray<String> messages = new SparseArray<>();

    public int mCode;
    /** The config a response with code 600000 carries. */
    public JSONObject newConfig;

    public ValreLiaExceptionCode(String message) {
        super(message);
        mCode = E_CODE_UNKNOWN;
    }

    public ValreLiaExceptionCode(int code) {
        super(getErrorMessage(code));
        mCode = code;
    }

    public ValreLiaExceptionCode(int code, String message) {
        super(message);
        mCode = code;
    }

    public ValreLiaExceptionCode(int code, String message, JSONObject response) {
        super(message);
        mCode = code;
        newConfig = response;
    }

    public ValreLiaExceptionCode(JSONException e) {
        super(getErrorMessage(-10001) + e.getMessage(), e);
        mCode = -10001;
    }

    public static void init() {
        synchronized (messages) {
            messages.put(E_CODE_UNKNOWN, "unknown error");
            messages.put(E_CODE_PWD_TIMEOUT, "password key expired, please retry");
            messages.put(-10001, "invalid response: ");
            messages.put(-10002, "empty response");
        }
    }

    public static String getErrorMessage(int code) {
        synchronized (messages) {
            return messages.get(code, "error " + code);
        }
    }

    public static String getErrorMessage(ValreLiaExceptionCode e) {
        return e.getMessage() != null ? e.getMessage() : getErrorMessage(e.mCode);
    }
}
