/*
 * Checks the network helpers against Robolectric's shadow system services: switching Bluetooth,
 * the mobile-data secure setting and connection, Wi-Fi state, signal level and link speed, and the
 * hotspot calls. Each connection check reads the network info that the private connect helper has
 * made active. Each test therefore sets that info before asking whether mobile data or Wi-Fi is
 * connected, and it checks the other type too, which should then report not connected.
 */
package com.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    /**
     * Every helper and system service below is reached through this Robolectric application
     * context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes a connected network of the given ConnectivityManager type the active one on the shadow
     * service, with subtype 0 and available set to true; the helpers' connected checks are
     * expected to follow the type set here.
     */
    private void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void switchesBluetooth() {
        // A transitional target such as STATE_TURNING_ON is refused, while STATE_ON and STATE_OFF
        // are accepted and then read back through getBluetoothState.
        assertFalse(BluetoothUtils.setBluetoothEnabled(context, BluetoothAdapter.STATE_TURNING_ON));
        assertTrue(BluetoothUtils.setBluetoothEnabled(context, BluetoothAdapter.STATE_ON));
        assertEquals(BluetoothAdapter.STATE_ON, BluetoothUtils.getBluetoothState(context));
        assertTrue(BluetoothUtils.setBluetoothEnabled(context, BluetoothAdapter.STATE_OFF));
        assertEquals(BluetoothAdapter.STATE_OFF, BluetoothUtils.getBluetoothState(context));
    }

    @Test
    public void readsMobileData() {
        // With no mobile_data entry written yet, the setting reads as off; writing 1 to that
        // secure setting turns the reading on.
        assertFalse(MobileDataUtils.isMobileDataSettingOn(context));
        Settings.Secure.putInt(context.getContentResolver(), "mobile_data", 1);
        assertTrue(MobileDataUtils.isMobileDataSettingOn(context));
        // An active mobile network counts as mobile-connected and not as Wi-Fi.
        connect(ConnectivityManager.TYPE_MOBILE);
        assertTrue(MobileDataUtils.isMobileDataConnected(context));
        assertFalse(WifiUtils.isWifiConnected(context));
        // SDK 35's ConnectivityManager has no setMobileDataEnabled: the call fails
        assertFalse(MobileDataUtils.setMobileDataEnabled(context, true));
    }

    @Test
    public void readsAndSwitchesWifi() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The link speed of 72 set on the shadow connection info should come back unchanged from
        // getWifiLinkSpeed.
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(WifiUtils.isWifiConnected(context));
        assertFalse(MobileDataUtils.isMobileDataConnected(context));
        // Robolectric's calculateSignalLevel gives the top one of the levels asked for
        assertEquals(4, WifiUtils.getWifiRssiLevel(context));
        assertEquals(72, WifiUtils.getWifiLinkSpeed(context));
        // As with Bluetooth, the transitional enabling state is refused; disabled and enabled are
        // applied and then reported by getWifiState.
        assertFalse(WifiUtils.setWifiEnabledState(context, WifiManager.WIFI_STATE_ENABLING));
        assertTrue(WifiUtils.setWifiEnabledState(context, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, WifiUtils.getWifiState(context));
        assertTrue(WifiUtils.setWifiEnabledState(context, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(WifiManager.WIFI_STATE_ENABLED, WifiUtils.getWifiState(context));
        // SDK 35's WifiManager has no setWifiApEnabled (and no AP configuration here): the calls fail
        assertFalse(WifiApUtils.isWifiApEnabled(context));
        assertFalse(WifiApUtils.setWifiApEnabled(context, true));
        assertFalse(WifiApUtils.setWifiApEnabled(context, false));
        // nor with one: the set method is missing, so nothing is switched
        wifi.setWifiApConfiguration(new WifiConfiguration());
        assertFalse(WifiApUtils.setWifiApEnabled(context, false));
        // Wi-Fi is turned off first so that enabling the hotspot is also tried with Wi-Fi down,
        // and it still fails.
        WifiUtils.setWifiEnabledState(context, WifiManager.WIFI_STATE_DISABLED);
        assertFalse(WifiApUtils.setWifiApEnabled(context, true));
    }
}
