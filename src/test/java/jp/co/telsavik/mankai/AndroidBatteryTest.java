/*
 * Checks how AndroidBattery reads the sticky battery broadcast. Each case builds a UnityActivity,
 * sends ACTION_BATTERY_CHANGED with a status and level, and confirms that
 * UnityPlayer.currentActivity is that activity before a new AndroidBattery is queried. The
 * expected mapping is charging to 1, full to 0, discharging and not charging to 2, and unknown to
 * 3, with the level passed through as the percent.
 */
package jp.co.telsavik.mankai;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import com.calravik.a3.UnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBatteryTest {

    private AndroidBattery batteryAfter(int status, int level) {
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // A sticky broadcast stays available after it is sent, so a later read of the battery
        // state can still get it.
        activity.sendStickyBroadcast(battery);
        // AndroidBattery takes no arguments, so this check ties its reads to the activity that
        // just received the broadcast.
        assertEquals(activity, UnityPlayer.currentActivity);
        return new AndroidBattery();
    }

    @Test
    public void reportsStateAndLevelOfTheBatteryBroadcast() {
        AndroidBattery battery = batteryAfter(BatteryManager.BATTERY_STATUS_CHARGING, 57);
        assertEquals(1, battery.BatteryState());
        // The level is passed through unchanged: 57 in the broadcast gives 57 percent.
        assertEquals(57, battery.BatteryPercent());
    }

    @Test
    public void mapsEachStatus() {
        assertEquals(0, batteryAfter(BatteryManager.BATTERY_STATUS_FULL, 100).BatteryState());
        assertEquals(2, batteryAfter(BatteryManager.BATTERY_STATUS_DISCHARGING, 40).BatteryState());
        assertEquals(2, batteryAfter(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 40).BatteryState());
        assertEquals(3, batteryAfter(BatteryManager.BATTERY_STATUS_UNKNOWN, 40).BatteryState());
    }
}
