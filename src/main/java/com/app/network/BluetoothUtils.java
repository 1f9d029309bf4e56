/*
 * Wraps the default BluetoothAdapter to read its power state or switch it on or off, returning
 * STATE_ERROR or false when the device has no adapter. Both methods give the calling thread a
 * Looper first if it lacks one.
 */
package com.app.network;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

public class BluetoothUtils {
    public static final int STATE_ERROR = -1;

    /**
     * 获取蓝牙模块当前开关状态
     *
     * @return {@link BluetoothAdapter#STATE_ON}<br>
     * {@link BluetoothAdapter#STATE_OFF}<br>
     * {@link BluetoothAdapter#STATE_TURNING_ON}<br>
     * {@link BluetoothAdapter#STATE_TURNING_OFF}<br>
     * {@link #STATE_ERROR}
     */
    public static int getBluetoothState(Context context) {
        // Prepares a Looper only when the thread has none, since calling Looper.prepare twice on
        // one thread throws.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        int ret = STATE_ERROR;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            ret = adapter.getState();
        }
        return ret;
    }

    /**
     * 设置蓝牙模块开关状态。
     *
     * @return true-设置成功<br>
     * false-设置失败
     */
    public static boolean setBluetoothEnabled(Context context, int state) {
        // Only STATE_ON and STATE_OFF are accepted; the transitional states return false without
        // touching the adapter.
        if ((state != BluetoothAdapter.STATE_ON) && (state != BluetoothAdapter.STATE_OFF)) {
            return false;
        }

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        boolean ret = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                if (state == BluetoothAdapter.STATE_ON) {
                    // enable and disable report whether the request was accepted; a
                    // SecurityException, as when the permission is missing, is logged and leaves
                    // ret false.
                    ret = adapter.enable();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    ret = adapter.disable();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
