/*
 * Controls USB mass storage and SD card mounting by reaching the platform mount service through
 * reflection. A public call that finds the method cache incomplete first runs initMountService,
 * which fetches the "mount" binder via ServiceManager.getService, turns it into a proxy with the
 * Stub's asInterface, and stores the proxy and six Method handles in static fields shared by all
 * methods. Each public method then invokes its cached Method on that proxy, logging any exception
 * and returning false instead of throwing.
 */
package com.app.device;

import android.content.Context;
import android.os.Environment;

import java.lang.reflect.Method;

/**
 * UsbStorageUtils usb 存储设备操作工具类
 * 
 */
public class UsbStorageUtils {
	/**
	 * Proxy returned by asInterface; every reflected invoke below uses it as the receiver.
	 */
	private static Object mountService = null;
	/**
	 * Handles looked up by name on the mount service interface; isMountServiceReady requires all
	 * six to be non-null.
	 */
	private static Method setUsbMassStorageEnabledMethod = null;
	private static Method isUsbMassStorageEnabledMethod = null;
	private static Method isUsbMassStorageConnectedMethod = null;
	private static Method unmountVolumeMethod = null;
	private static Method mountVolumeMethod = null;
	private static Method getVolumeStateMethod = null;

	/**
	 * 是否开启usb存储模式
	 * 
	 */
	public static boolean isUsbMassStorageEnabled(Context context) {
		boolean ret = false;
		do {
			// Init runs only when a cached Method is missing; if it fails too, break leaves ret
			// false. The do/while(false) exists only as a block that break can leave.
			if (!isMountServiceReady() && !initMountService(context)) {
				break;
			}

			try {
				ret = (Boolean) isUsbMassStorageEnabledMethod.invoke(mountService);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

		} while (false);

		return ret;
	}

	/**
	 * 开启或关闭usb存储模式
	 * 
	 */
	public static boolean setUsbMassStorageEnabled(Context context, boolean enabled) {
		boolean ret = false;
		do {
			if (!isMountServiceReady() && !initMountService(context)) {
				break;
			}

			try {
				Object[] args = new Object[1];
				if (enabled) {
					args[0] = Boolean.TRUE;
				} else {
					args[0] = Boolean.FALSE;
				}
				// ret becomes true whenever invoke returns without throwing; the service's own
				// result is not read.
				setUsbMassStorageEnabledMethod.invoke(mountService, args);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		} while (false);

		return ret;
	}

	/**
	 * 是否连接上usb
	 * 
	 */
	public static boolean isUsbMassStorageConnected(Context context) {
		boolean ret = false;
		do {
			if (!isMountServiceReady() && !initMountService(context)) {
				break;
			}

			try {
				ret = (Boolean) isUsbMassStorageConnectedMethod.invoke(mountService);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

		} while (false);

		return ret;
	}

	/**
	 * 外部存储设备(sd card)是否已挂载
	 * 
	 */
	public static boolean isExternalMediaMounted(Context context) {
		String state = "";
		boolean mounted = false;
		do {
			if (!isMountServiceReady() && !initMountService(context)) {
				break;
			}

			try {
				Object[] args = new Object[1];
				args[0] = Environment.getExternalStorageDirectory().toString();
				// The volume is named by its path string; any state other than
				// Environment.MEDIA_MOUNTED, such as unmounted or shared, leaves mounted false.
				state = (String) getVolumeStateMethod.invoke(mountService, args);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

			if (state.equals(Environment.MEDIA_MOUNTED)) {
				mounted = true;
			}

		} while (false);

		return mounted;
	}

	/**
	 * 挂载/卸载外部存储设备(sd card)
	 * 
	 */
	public static boolean setExternalVolumeMounted(Context context, boolean mounted) {
		if (!isMountServiceReady() && !initMountService(context)) {
			return false;
		}
		String path = Environment.getExternalStorageDirectory().toString();
		if (mounted) {
			Object[] args = new Object[1];
			args[0] = path;

			try {
				// Any nonzero return code from mountVolume counts as failure; only 0 is success.
				int result = (Integer) mountVolumeMethod.invoke(mountService, args);
				if (0 != result) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// unmountVolume takes the path plus a boolean fixed to false here; its return value is
			// not checked, so any call that does not throw counts as success.
			Object[] args = new Object[2];
			args[0] = path;
			args[1] = false;

			try {
				unmountVolumeMethod.invoke(mountService, args);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	private static boolean isMountServiceReady() {
		// Checks only the six cached Methods, not mountService itself.
		return (null != setUsbMassStorageEnabledMethod) && (null != isUsbMassStorageEnabledMethod)
				&& (null != isUsbMassStorageConnectedMethod) && (null != unmountVolumeMethod)
				&& (null != mountVolumeMethod) && (null != getVolumeStateMethod);
	}

	/**
	 * Each lookup step that fails logs and returns false, leaving later steps undone; because
	 * isMountServiceReady then stays false, the next public call retries from the start.
	 */
	private static boolean initMountService(Context context) {
		Class<?> mountServiceCls = null;
		try {
			mountServiceCls = Class.forName("android.os.storage.IMountService");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		Class<?> serviceMgrCls = null;
		try {
			serviceMgrCls = Class.forName("android.os.ServiceManager");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		Class<?> listenerCls = null;
		try {
			listenerCls = Class.forName("android.os.storage.IMountServiceListener");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		Method getServiceMethod = null;
		Class<?>[] getServiceParamTypes = { String.class };
		try {
			getServiceMethod = serviceMgrCls.getMethod("getService", getServiceParamTypes);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		Class<?>[] mountServiceClasses = null;
		if (mountServiceCls != null) {
			mountServiceClasses = mountServiceCls.getClasses();
		}
		Class<?> stubCls = null;
		String name = new String();
		// The Stub is a public nested class of the interface, so it is found by scanning
		// getClasses for its binary name.
		for (int i = 0; i < mountServiceClasses.length; i++) {
			name = (mountServiceClasses[i]).getName();
			if ((name.equals("android.os.storage.IMountService$Stub"))
					|| (name == "android.os.storage.IMountService$Stub")) {
				stubCls = mountServiceClasses[i];
				break;
			}
		}
		if (stubCls == null) {
			return false;
		}

		// The listener Stub is located the same way and must exist for init to succeed, although
		// it is not used after this check.
		Class<?>[] classes = listenerCls.getClasses();
		int i = 0;
		Class<?> listenerStubCls = null;
		for (i = 0; i < classes.length; i++) {
			name = classes[i].getName();
			if ((name.equals("android.os.storage.IMountServiceListener$Stub"))
					|| (name == "android.os.storage.IMountServiceListener$Stub")) {
				listenerStubCls = classes[i];
				break;
			}
		}
		if (listenerStubCls == null) {
			return false;
		}

		Object service = null;
		if (null != getServiceMethod) {
			try {
				// getService is static, hence the null receiver; it returns the raw binder
				// registered under the name "mount".
				service = getServiceMethod.invoke(null, new String("mount"));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		// IMountService.Stub.asInterface(service) 得到 mount 服务对象
		String method_name = "asInterface";
		Method[] stubMethods = stubCls.getMethods();
		Method asInterfaceMethod = null;
		// asInterface is matched by name alone and invoked statically with the raw binder.
		for (i = 0; i < stubMethods.length; i++) {
			String method_name_t = stubMethods[i].getName();
			if (method_name_t.equals(method_name)) {
				asInterfaceMethod = stubMethods[i];
				break;
			}

		}
		if (null != asInterfaceMethod) {
			try {
				mountService = asInterfaceMethod.invoke(null, service);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}

		// Handles come from the interface class, so they dispatch to whatever proxy asInterface
		// returned; if a name is overloaded, the last one in getMethods order wins.
		Method[] methods = mountServiceCls.getMethods();
		for (i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			if (methodName.equals("setUsbMassStorageEnabled")) {
				setUsbMassStorageEnabledMethod = methods[i];
			} else if (methodName.equals("isUsbMassStorageEnabled")) {
				isUsbMassStorageEnabledMethod = methods[i];
			} else if (methodName.equals("isUsbMassStorageConnected")) {
				isUsbMassStorageConnectedMethod = methods[i];
			} else if (methodName.equals("unmountVolume")) {
				unmountVolumeMethod = methods[i];
			} else if (methodName.equals("mountVolume")) {
				mountVolumeMethod = methods[i];
			} else if (methodName.equals("getVolumeState")) {
				getVolumeStateMethod = methods[i];
			}
		}

		// Success needs all six names found; one missing makes this false and the next public call
		// reruns the whole lookup.
		return isMountServiceReady();
	}
}
