/*
 * Covers token recharging: the daily-reward alarm and its notification, JulianDate round-trips,
 * and where the recharge window starts and ends. check computes the expected last recharge by
 * flooring the current hour to a multiple of the window's hours and the minute to a multiple of
 * its minutes, or to zero. It then expects the seconds left to equal that start minus now plus the
 * window length.
 */
package dranozo.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import dranozo.sdk.utilities.JulianDate;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    @Test
    public void reminderFiresAtNextRechargeAndClears() throws Exception {
        Harness.GameActivity game = Harness.startGame();
        DranoZo.tokens.scheduleDailyRewardNotification();
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Expects the alarm at the next midnight UTC, epoch milliseconds rounded up to a whole
        // day, within 3 s.
        assertEquals((System.currentTimeMillis() / 86400000 + 1) * 86400000, alarm.getTriggerAtMs(), 3000);

        alarm.operation.send();
        // Idling the main looper lets the alarm's broadcast post the notification.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notes = shadowOf(game.getSystemService(NotificationManager.class));
        assertEquals(1, notes.size());
        Notification note = notes.getAllNotifications().get(0);
        assertEquals("DailyTokens", note.getChannelId());
        assertEquals("Claim your daily reward", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily tokens are ready", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.logomark, note.getSmallIcon().getResId());

        GCBroadcastReceiver.clearNotification(game, GCBroadcastReceiver.NotificationChannelId.DailyTokens);
        assertEquals(0, notes.size());
    }

    @Test
    public void windowsFloorTheClock() throws Exception {
        int[] date = {2026, 12, 17, 13, 45, 10};
        assertArrayEquals(date, JulianDate.decodeJD(JulianDate.encodeJD(date), null));
        double noon = JulianDate.encodeJD(new int[]{2026, 12, 17, 12, 0, 0});
        // 18:00:00 minus 13:45:10 is 4 h 14 m 50 s, which is 15290 s.
        assertEquals(15290, Math.round((noon + 6 / 24.0 - JulianDate.encodeJD(date)) * 86400));

        GCConfig.load(RuntimeEnvironment.getApplication());
        HashMap<String, GCExperiments.Experiment> map = new HashMap<>();
        map.put("Tokens", new GCExperiments.Experiment("Tokens", "[control]", ""));
        map.put("RechargeEveryHours", new GCExperiments.Experiment("RechargeEveryHours", "Default", "6"));
        GCExperiments.setExperiments(map);
        try {
            GCTokens tokens = new GCTokens();
            assertFalse(tokens.enabled);
            // For example at 13:45:10 with 6-hour windows the last recharge is 12:00:00, and 21600
            // - 6310 = 15290 s remain.
            check(tokens, 6, 0, 6 * 3600);
            GCConfig.C.cheatMode = true;
            // In cheat mode hours stay as they are and minutes floor to a multiple of 3 with a 180
            // s window; at 13:45:10 that gives 13:45:00 and 170 s left.
            check(tokens, 1, 3, 180);
        } finally {
            // Reset in finally so a failed check still leaves later tests the normal config and no
            // experiments.
            GCConfig.C.cheatMode = false;
            GCExperiments.setExperiments(null);
        }
    }

    private static void check(GCTokens tokens, int hours, int minutes, int window) {
        int[] now = JulianDate.decodeJD(JulianDate.now(), null);
        int[] last = tokens.getLastRecharge();
        int seconds = tokens.getSecondsToNextRecharge();
        int[] floored = {now[0], now[1], now[2], now[3] / hours * hours, minutes == 0 ? 0 : now[4] / minutes * minutes, 0};
        assertArrayEquals(floored, last);
        long left = Math.round((JulianDate.encodeJD(last) - JulianDate.encodeJD(now)) * 86400) + window;
        // One second of slack covers a clock tick between reading now and asking the tokens.
        assertEquals(left, seconds, 1);
        assertTrue(seconds > 0 && seconds <= window);
    }
}
