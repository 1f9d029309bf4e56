/*
 * Checks the display and storage helpers under Robolectric. The display test fixes the screen with
 * a resource qualifier and checks the pixel, inch and area values that follow from it. The storage
 * test registers fake StatFs numbers for several paths and expects each total or available size to
 * be its block count times the shadow block size. It also expects -1 for empty or null paths and
 * for external storage, and false from every USB storage call.
 */
package com.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void readsTheDisplay() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(720, DisplayUtils.getScreenWidth(context));
        assertEquals(1280, DisplayUtils.getScreenHeight(context));
        // Width is 720 / 320 = 2.25 inches and height is 1280 / 320 = 4.0 inches, so the area is
        // 2.25 * 4.0 = 9.0 square inches.
        assertEquals(2.25, DisplayUtils.getScreenWidthInches(context), 0.001);
        assertEquals(4.0, DisplayUtils.getScreenHeightInches(context), 0.001);
        assertEquals(9.0, DisplayUtils.getScreenArea(context), 0.001);
    }

    @Test
    public void readsStorageAndUsbStorage() {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments are block count, free blocks and available blocks. The available-size
        // getters must use the third value, so root gives 30 blocks, not 40.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 40, 30);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200, 60, 50);
        ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 10, 5, 4);
        ShadowStatFs.registerStats("/mnt/usb", 600000, 300000, 250000);
        // The expectations scale with the shadow's block size, so they hold whatever value it has.
        long block = ShadowStatFs.BLOCK_SIZE;
        assertEquals(100 * block, StorageUtils.getRootTotalSize(context));
        assertEquals(30 * block, StorageUtils.getRootAvailableSize(context));
        assertEquals(200 * block, StorageUtils.getDataTotalSize(context));
        assertEquals(50 * block, StorageUtils.getDataAvailableSize(context));
        assertEquals(10 * block, StorageUtils.getDownloadCacheTotalSize(context));
        assertEquals(4 * block, StorageUtils.getDownloadCacheAvailableSize(context));
        assertEquals(600000 * block, StorageUtils.getPathTotalSize("/mnt/usb"));
        assertEquals(250000 * block, StorageUtils.getPathAvailableSize("/mnt/usb"));
        // An empty path and a null path both report -1 instead of throwing.
        assertEquals(-1, StorageUtils.getPathTotalSize(""));
        assertEquals(-1, StorageUtils.getPathAvailableSize(null));
        // SDK 35 has no IMountService: every USB storage call fails, external storage is -1
        assertEquals(-1, StorageUtils.getExternalTotalSize(context));
        assertEquals(-1, StorageUtils.getExternalAvailableSize(context));
        assertFalse(UsbStorageUtils.isUsbMassStorageEnabled(context));
        assertFalse(UsbStorageUtils.setUsbMassStorageEnabled(context, true));
        assertFalse(UsbStorageUtils.isUsbMassStorageConnected(context));
        assertFalse(UsbStorageUtils.isExternalMediaMounted(context));
        // Mounting and unmounting are both expected to return false.
        assertFalse(UsbStorageUtils.setExternalVolumeMounted(context, true));
        assertFalse(UsbStorageUtils.setExternalVolumeMounted(context, false));
    }
}
