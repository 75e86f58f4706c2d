package com.calravik.a3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The actions of the intents started since the last look: a permission request is one. */
    private static List<String> started(MainActivity activity) {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void withNoRationaleNeededStartsUnityAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(activity, MainActivity.currentActivity);
    }

    /** Answers the activity's permission request as the system does, through its result. */
    private static void answerRequest(MainActivity activity, int grant) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(REQUEST, request.getAction());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, grant);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private static MainActivity activityAskingFor(String permission) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        MainActivity activity = controller.setup().get();
        assertEquals(List.of(permission), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(activity.isFinishing());
        return activity;
    }

    private MainActivity refusedActivity() {
        MainActivity activity = activityAskingFor(Manifest.permission.READ_PHONE_STATE);
        answerRequest(activity, PackageManager.PERMISSION_DENIED);
        return activity;
    }

    @Test
    public void refusedPermissionShowsDialogWhosePositiveButtonAsksAgain() {
        MainActivity activity = refusedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.permision_alert_title), shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(List.of(REQUEST), started(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedPermissionDialogNegativeButtonFinishes() {
        MainActivity activity = refusedActivity();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(List.of(), started(activity));
    }

    @Test
    public void grantedRequestStartsUnity() {
        MainActivity activity = activityAskingFor(Manifest.permission.ACCESS_FINE_LOCATION);
        answerRequest(activity, PackageManager.PERMISSION_GRANTED);

        assertEquals(UnityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
