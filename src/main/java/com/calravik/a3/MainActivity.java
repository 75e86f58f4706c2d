/*
 * Launch screen that asks for runtime permissions, then starts UnityActivity and finishes itself.
 * onCreate calls checkPermision, which starts Unity at once when nothing needs asking and
 * otherwise requests the missing permissions; onRequestPermissionsResult then starts Unity or
 * shows a retry dialog whose positive button runs checkPermision again. currentActivity is the
 * static handle that BSGameSdkCenter reads for its preferences, SDK init and toasts. Activity
 * results are handed to the SDK's OrderHelper.payHandler.
 */
package com.calravik.a3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.a3.util.Util;
import com.valrelia.android.helper.OrderHelper;

import java.util.ArrayList;
import java.util.List;

// MainActivity负责开屏的权限检查，检查完成即进入UnityActivity。
public class MainActivity extends Activity {
    public static MainActivity currentActivity;
    public static String TAG = "MainActivity";
    /**
     * The request code matched in onRequestPermissionsResult, so results of any other request are
     * ignored there.
     */
    final int RequestPermisionCode = 0;
    /**
     * Reused across retries, hence cleared at the start of every checkPermision.
     */
    List<String> permisions = new ArrayList<String>();

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum goes negative once any
        // is denied: results 0, -1, 0 sum to -1 and show the dialog, while an empty result sums to
        // 0 and starts Unity.
        int sumResults = 0;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            sumResults += grantResults[i];
            Log.d("onRequestPer", String.format("%s: %d", permission, grantResults[i]));
        }

        if (requestCode == RequestPermisionCode) {
            if (sumResults < 0) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d(TAG, "onRequestPermissionsResult.onClick: " + i);
                        // The positive button asks again; the negative button finishes this
                        // activity.
                        if (i == AlertDialog.BUTTON_POSITIVE) {
                            checkPermision();
                        } else {
                            finish();
                        }
                    };

                };

                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.permision_alert_title).setMessage(R.string.permision_alert_content)
                        .setPositiveButton(R.string.permision_alert_btn_positive, listener).setNegativeButton(R.string.permision_alert_btn_negative, listener).show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    // Returns true for every key, so back finishes the activity and all other keys
                    // are swallowed while the dialog is up.
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
            } else {
                StartUnityActivity();
            }
        }
    }

    /**
     * finish removes the launch screen, so backing out of Unity does not return here.
     */
    void StartUnityActivity() {
        startActivity(new Intent(this, UnityActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any content is set, so it runs before
        // super.onCreate and the format change.
        Util.openFullScreenModel(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Assigned before checkPermision, so it is set before UnityActivity, and BSGameSdkCenter
        // through it, can run.
        currentActivity = this;

        getWindow().setFormat(PixelFormat.RGBX_8888);
        checkPermision();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent() returning the latest intent instead of the one that first launched the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK pays through MyCard's screen, started from this activity.
        if (OrderHelper.payHandler != null) {
            // No request code is checked here, so every activity result reaches the handler
            // whenever one is set.
            OrderHelper.payHandler.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    protected void checkPermision() {
        // Before Android 6.0 permissions are granted at install, so there is nothing to ask at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            StartUnityActivity();
            return;
        }

        try {
            permisions.clear();

            List<String> reqPermisions = new ArrayList<String>() {{
                // Normal permissions such as INTERNET are granted at install, so
                // checkSelfPermission passes them and they are never requested.
                add(Manifest.permission.INTERNET);
                add(Manifest.permission.ACCESS_NETWORK_STATE);
                add(Manifest.permission.ACCESS_WIFI_STATE);
                add(Manifest.permission.READ_PHONE_STATE);
                add(Manifest.permission.ACCESS_FINE_LOCATION);
                add(Manifest.permission.CHANGE_WIFI_STATE);
                add(Manifest.permission.VIBRATE);
            }};
            //Android4.4以下版本的动态权限申请
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                reqPermisions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                reqPermisions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            //6.0以上版本的动态权限申请
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                reqPermisions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
            }

            // Holds one flag per permission recording that it has been requested before, in this
            // activity's own preferences.
            SharedPreferences asked = getPreferences(MODE_PRIVATE);
            if (reqPermisions != null) {
                for (String p : reqPermisions) {
                    // Once the user has refused with no further prompts, the rationale is false
                    // and the flag is true, so the permission is skipped; a retry then finds
                    // nothing to ask and Unity starts anyway.
                    if (!permisions.contains(p) &&
                            ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED
                            // A permission never asked for has no rationale yet, so it is asked once here.
                            && (ActivityCompat.shouldShowRequestPermissionRationale(this, p) || !asked.getBoolean(p, false))) {
                        Log.d("checkPermision", p);
                        permisions.add(p);
                        asked.edit().putBoolean(p, true).apply();
                    }
                }

                // An empty list starts Unity even if some permissions stay denied; otherwise the
                // answer arrives in onRequestPermissionsResult.
                if (permisions.size() > 0) {
                    ActivityCompat.requestPermissions(this, permisions.toArray(new String[permisions.size()]), RequestPermisionCode);
                } else {
                    StartUnityActivity();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
