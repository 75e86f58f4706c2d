/*
 * Reads the device's battery status and charge level for the current Unity activity from the
 * sticky battery-changed broadcast, without keeping a receiver registered. Each call fetches fresh
 * data, and both methods use the application context captured when the object is built.
 */
package jp.co.telsavik.mankai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

/**
 * バッテリーの状態を取得するためのクラス
 */
public class AndroidBattery {

    /**
     * Read when the instance is created, so the Unity activity must already exist, or the next
     * field's initialisation throws.
     */
    final Activity activity = UnityPlayer.currentActivity;
    final Context context = activity.getApplicationContext();

    /**
     * バッテリーの状態を返す
     * @return  バッテリー状態
     *            0 - Full
     *            1 - Charging
     *            2 - Discharging / Not charging
     *            3 - Unknown
     */
    public int BatteryState()
    {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = null;
        // バッテリー情報の取得失敗 -> 3を返す
        try {
            // A null receiver only returns the last sticky battery broadcast, so nothing is left
            // registered.
            batteryStatus = context.registerReceiver(null, ifilter);
        } catch (Exception e) {
            return 3;
        }
        // A missing status extra yields -1, which hits the default case and returns 3.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch(status)
        {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return 3;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return 1;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return 2;
            // Not charging is reported the same as discharging.
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return 2;
            case BatteryManager.BATTERY_STATUS_FULL:
                return 0;
            default:
                return 3;
        }

    }

    /**
     * バッテリー残量を返す
     * @return バッテリー残量
     */
    public int BatteryPercent() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = null;
        // バッテリー情報の取得失敗 -> -1を返す
        try {
            batteryStatus = context.registerReceiver(null, ifilter);
        } catch (Exception e) {
            return -1;
        }
        // The raw level is returned without dividing by the scale extra, so it is a percentage
        // only when the scale is 100. A missing extra also gives -1, like a failed fetch.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
       return level;
    }
}
