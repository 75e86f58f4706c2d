/*
 * Robolectric tests of the permission flow in MainActivity at launch. The first launch requests
 * READ_PHONE_STATE and ACCESS_FINE_LOCATION and, once they are granted, starts UnityActivity and
 * finishes. A later launch starts UnityActivity directly. A refusal shows a dialog: its positive
 * button asks again, and its negative button finishes the activity.
 */
package com.calravik.a3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The intent action the tests expect whenever the activity asks for permissions.
     */
    private static final String REQUEST = GameScript.REQUEST_PERMISSIONS;

    /** The actions of the intents started since the last look: a permission request is one. */
    private static List<String> started(MainActivity activity) {
        List<String> actions = new ArrayList<>();
        // getNextStartedActivity removes one recorded intent per call and returns null when none
        // remain, so the loop empties the queue and a later call sees only newer intents.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void firstLaunchAsksForMissingPermissionsAndStartsUnityWhenAllowed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertFalse(activity.isFinishing());

        GameScript.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(UnityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The static currentActivity is expected to still refer to this instance after it
        // finishes.
        assertEquals(activity, MainActivity.currentActivity);
    }

    @Test
    public void laterLaunchWithNoRationaleDueStartsUnityAndFinishes() {
        // This first launch is discarded; it exists only so that the second launch counts as a
        // later one.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No permission answer is given here, yet UnityActivity is expected to be started already.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private MainActivity refusedActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Answers the pending request with PERMISSION_DENIED.
        GameScript.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        return activity;
    }

    @Test
    public void refusedPermissionShowsDialogWhosePositiveButtonAsksAgain() {
        MainActivity activity = refusedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // R is the app's generated resource class, so the title is compared with the app's own
        // string.
        assertEquals(activity.getString(R.string.permision_alert_title), shadowOf(dialog).getTitle().toString());

        // Asking again, only a permission with a rationale due is asked for.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending tasks lets anything the click posted run before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Exactly one intent is expected, the permission request, and no UnityActivity start.
        assertEquals(List.of(REQUEST), started(activity));
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedPermissionDialogNegativeButtonFinishes() {
        MainActivity activity = refusedActivity();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Finishing with no started intent means neither UnityActivity nor a new permission
        // request was started.
        assertEquals(List.of(), started(activity));
    }
}
