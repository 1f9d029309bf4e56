/*
 * Reports partition sizes in bytes by building a StatFs for a directory and multiplying its block
 * size by either the total or the available block count. The fixed-directory variants cover the
 * system root, data and download cache partitions. The external pair first asks UsbStorageUtils
 * whether the SD card is mounted and returns -1 if not, and the path variants return -1 for a null
 * or empty path. Nothing is cached, so each call queries the file system again.
 */
package com.app.device;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

/**
 * StorageUtils 存储工具类-获取各种分区的存储空间信息
 * 
 */
public class StorageUtils {


	/**
	 * 获取系统盘所占空间总大小
	 */
	public static long getRootTotalSize(Context context) {
		File path = Environment.getRootDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Both int results are widened to long before multiplying, so large partitions don't wrap;
		// for example 4096-byte blocks times 2,000,000 blocks gives 8,192,000,000 bytes.
		return totalBlocks * blockSize;
	}

	/**
	 * 获取系统盘可用空间大小
	 */
	public static long getRootAvailableSize(Context context) {
		File path = Environment.getRootDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		// Counts only blocks available to ordinary applications, which can be fewer than all free
		// blocks, so this is at most the free space.
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 获取data分区所占空间总大小
	 */
	public static long getDataTotalSize(Context context) {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * 获取data分区可用空间大小
	 */
	public static long getDataAvailableSize(Context context) {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 获取外存（sd card）所占空间总大小
	 *
	 * @return 外存总大小（字节数）
	 */
	public static long getExternalTotalSize(Context context) {
		// -1 lets callers tell "not mounted" apart from a real size of 0; the mount check goes
		// through the reflected mount service, so failing to reach that service also yields -1.
		if (!UsbStorageUtils.isExternalMediaMounted(context))
			return -1;

		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * 获取外存（sd card）可用空间大小
	 *
	 * @return 外存可用空间大小（字节数）
	 */
	public static long getExternalAvailableSize(Context context) {
		if (!UsbStorageUtils.isExternalMediaMounted(context))
			return -1;

		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 获取下载缓存所占空间总大小
	 */
	public static long getDownloadCacheTotalSize(Context context) {
		File path = Environment.getDownloadCacheDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * 获取下载缓存可用空间大小
	 */
	public static long getDownloadCacheAvailableSize(Context context) {
		File path = Environment.getDownloadCacheDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 获取指定路径的所占空间总大小
	 * <p>示例：StorageUtils.getPathTotalSize(Environment.getRootDirectory().getPath())</p>
	 *
	 * @param path 要获取所占空间总大小的路径
	 * @return 指定路径所点空间总大小（字节数）
	 */
	public static long getPathTotalSize(String path) {
		// TextUtils.isEmpty treats null and "" alike, so either returns -1 before any StatFs is
		// built.
		if (TextUtils.isEmpty(path)) return -1;

		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * 获取指定路径的可用空间大小
	 * <p>示例：StorageUtils.getPathAvailableSize(Environment.getRootDirectory().getPath())</p>
	 *
	 * @param path 要获取可用空间的路径
	 * @return 指定路径可用空间大小（字节数）
	 */
	public static long getPathAvailableSize(String path) {
		if (TextUtils.isEmpty(path)) return -1;

		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
}
