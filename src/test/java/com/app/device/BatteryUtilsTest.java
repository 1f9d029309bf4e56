/*
 * Broadcasts a sticky ACTION_BATTERY_CHANGED intent under Robolectric, with every battery extra
 * set, and then checks that each BatteryUtils getter reads its value back from that intent.
 */
package com.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryUtilsTest {

    @Test
    public void readsTheStickyBatteryIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 30);
        // Level 30 on a scale of 200 is expected as 15 percent below, so the percent getter must
        // compute level * 100 / scale rather than return the raw level.
        battery.putExtra(BatteryManager.EXTRA_SCALE, 200);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // The raw value 312 is expected back unchanged, so no conversion to degrees is applied.
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
        battery.putExtra(BatteryManager.EXTRA_ICON_SMALL, 17);
        // The sticky broadcast stays registered, so the getters below can read it after this call
        // returns.
        context.sendStickyBroadcast(battery);

        assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, BatteryUtils.getBatteryHealth(context));
        assertEquals(15, BatteryUtils.getBatteryLevelPercent(context));
        // A USB-plugged value must read as plugged by USB, not by AC, and not as unplugged.
        assertTrue(BatteryUtils.isPluggedUsb(context));
        assertFalse(BatteryUtils.isPluggedAc(context));
        assertFalse(BatteryUtils.isBatteryUnplugged(context));
        assertTrue(BatteryUtils.isBatteryPresent(context));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, BatteryUtils.getBatteryStatus(context));
        assertEquals("Li-ion", BatteryUtils.getBatteryTechnology(context));
        assertEquals(312, BatteryUtils.getBatteryTemperature(context));
        assertEquals(4100, BatteryUtils.getBatteryVoltage(context));
        assertEquals(17, BatteryUtils.getBatteryIconSmall(context));
    }
}
