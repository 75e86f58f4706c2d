/*
 * Base for threads that check a session with the server, made either for an account user or for a
 * tourist user depending on the constructor. One static slot holds the running check:
 * startChecking stops the previous one before starting the new one. Stopping clears running and
 * interrupts the thread without waiting for it to end. The helpers copy the server's profile into
 * the user and its store, and tell the game through the account callback when the session is lost.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.ValreLia;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;

/**
 * A thread that checks the logged-in session with the server. One runs at a time.
 */
public abstract class CheckThreadBase extends Thread {
    /**
     * Read and written only inside the two synchronized static methods, which share the class
     * lock.
     */
    private static CheckThreadBase current;

    /**
     * Volatile so that a stop set from another thread is seen by the checking thread.
     */
    protected volatile boolean running = true;
    protected Context context;
    protected UserParcelable user;
    protected TouristUserParceable touristUser;
    protected AccountStore userStore;
    protected CollectApi collectApi;
    protected String authExtra = "";

    public CheckThreadBase(Context context, UserParcelable user) {
        this.context = context;
        this.user = user;
        this.userStore = new AccountStore(context);
    }

    /**
     * In the tourist form, user stays null and userStore is still an account store. The tourist
     * update therefore saves through a TouristStore of its own.
     */
    public CheckThreadBase(Context context, TouristUserParceable touristUser) {
        this.context = context;
        this.touristUser = touristUser;
        this.userStore = new AccountStore(context);
    }

    /** Stops the running check, if any, and starts this one. */
    public static synchronized void startChecking(CheckThreadBase thread) {
        // The old thread is only signalled, not joined, so for a short time both threads may still
        // be running.
        stopChecking();
        current = thread;
        thread.start();
    }

    public static synchronized void stopChecking() {
        if (current != null) {
            current.running = false;
            current.interrupt();
            current = null;
        }
    }

    /**
     * Changes the in-memory user only. Unlike updateUserInfo, nothing is saved to the store.
     */
    protected void updateAccountInfo(UserParcelable user, ValreLiaAuth auth) {
        AccountStore.copy(user, auth);
    }

    /** Takes the server's profile into the user and its store. */
    protected void updateUserInfo(UserParcelable user, ValreLiaAuth auth) {
        AccountStore.copy(user, auth);
        userStore.saveUser(user);
    }

    protected void updateUserInfo(TouristUserParceable user, ValreLiaAuth auth) {
        // An empty access key from the server keeps the old token, so a profile answer without one
        // does not end the tourist session.
        if (!TextUtils.isEmpty(auth.accessKey)) user.access_token = auth.accessKey;
        user.activation = String.valueOf(auth.activated);
        new TouristStore(context).saveUser(user);
    }

    /** Tells the game that the session is gone. */
    protected void onLoginInvalid() {
        ValreLia sdk = ValreLia.getInstance();
        // If either the SDK instance or its account callback is missing, the loss is not reported
        // to anyone.
        if (sdk != null && sdk.mAccountCallBack != null) {
            sdk.mAccountCallBack.onAccountInvalid();
        }
    }
}
