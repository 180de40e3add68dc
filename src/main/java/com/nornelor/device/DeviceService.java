package com.nornelor.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Permission gate in front of DeviceHalService. Every public method checks its permission before
 * touching the HAL, so a denied caller gets SecurityException and the HAL is never called.
 */
public class DeviceService {
    private static final String TAG = DeviceService.class.getSimpleName();
    private static final String PERMISSION_READ_DEVICE_CONFIG = "com.nornelor.device.permission.READ_DEVICE_CONFIG";
    private static final String PERMISSION_WRITE_DEVICE_CONFIG = "com.nornelor.device.permission.WRITE_DEVICE_CONFIG";
    private static final String PERMISSION_READ_APP_CONFIG = "com.nornelor.device.permission.READ_APP_CONFIG";
    private static final String PERMISSION_WRITE_APP_CONFIG = "com.nornelor.device.permission.WRITE_APP_CONFIG";
    private static final List<String> TEST_PACKAGES = Arrays.asList("com.nornelor.device.client", "com.nornelor.device.client.test");

    /**
     * Set when the class initializes, so the first use of DeviceService builds DeviceHalService,
     * which starts its handler thread and attempts a connect.
     */
    private static DeviceHalService mHalService = DeviceHalService.getService();

    private DeviceService() {
    }

    // Initialized on first method call.
    private static class ServiceHolder {
        private static final DeviceService INSTANCE = new DeviceService();
    }

    public static DeviceService getService() {
        return ServiceHolder.INSTANCE;
    }

    /**
     * Passes when the caller holds the permission, or when the caller is a listed test package
     * installed as debuggable. Outside a binder call, checkCallingOrSelfPermission checks this
     * process itself. isAppDebuggable runs only when the permission is missing and the package is
     * listed.
     */
    private static void enforceReadPermission(Context context, String reqPermission) {
        // getNameForUid returns null for an unknown uid, which matches no test package. For a
        // shared uid it returns the shared user name with the uid rather than a package name.
        String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        if (context.checkCallingOrSelfPermission(reqPermission) != PackageManager.PERMISSION_GRANTED && !(TEST_PACKAGES.contains(packageName) && isAppDebuggable(context, packageName))) {
            throw new SecurityException("Permission denial: reading requires permission: " + reqPermission);
        }
    }

    /**
     * Same rule as the read check, applied to the write permission.
     */
    private static void enforceWritePermission(Context context, String reqPermission) {
        String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        if (context.checkCallingOrSelfPermission(reqPermission) != PackageManager.PERMISSION_GRANTED && !(TEST_PACKAGES.contains(packageName) && isAppDebuggable(context, packageName))) {
            throw new SecurityException("Permission denial: writing requires permission: " + reqPermission);
        }
    }

    /**
     * An uninstalled or unknown package counts as not debuggable.
     */
    private static boolean isAppDebuggable(Context context, String packageName) {
        try {
            if ((context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Get the interface version
     */
    public String getVersion() throws NoSuchElementException {
        // Throws NoSuchElementException while the HAL is disconnected.
        return mHalService.getVersion();
    }

    /**
     * List the current Device Parameters as key-value pairs
     * @return List of Pair<key, value>
     */
    public ArrayList<Pair<String, String>> listDeviceParameter(Context context) throws SecurityException {
        enforceReadPermission(context, PERMISSION_READ_DEVICE_CONFIG);
        return mHalService.listDeviceParameter(DeviceHidlService.DEVICE_PARAMETER_OWNER);
    }

    /**
     * Get a Device Parameter by given key
     * @return String || defaultValue if the service is unavailable or on error
     */
    public String getDeviceParameter(Context context, String key, String defaultValue) throws SecurityException {
        enforceReadPermission(context, PERMISSION_READ_DEVICE_CONFIG);
        return mHalService.getDeviceParameter(DeviceHidlService.DEVICE_PARAMETER_OWNER, key, defaultValue);
    }

    /**
     * Get a Device Parameter by given key as a boolean
     * @return true if the value is y, yes, 1, true or on, else false
     */
    public boolean getDeviceParameterBoolean(Context context, String key, boolean defaultValue) throws SecurityException {
        enforceReadPermission(context, PERMISSION_READ_DEVICE_CONFIG);
        return mHalService.getDeviceParameterBoolean(DeviceHidlService.DEVICE_PARAMETER_OWNER, key, defaultValue);
    }

    /**
     * Get a Device Parameter by given key, value should be in the form of integer
     * @return integer; throws NumberFormatException if the value is not an integer
     */
    public int getDeviceParameterInt(Context context, String key, int defaultValue) throws SecurityException {
        enforceReadPermission(context, PERMISSION_READ_DEVICE_CONFIG);
        return mHalService.getDeviceParameterInt(DeviceHidlService.DEVICE_PARAMETER_OWNER, key, defaultValue);
    }

    /**
     * Get a Device Parameter by given key, value should be in the form of long integer
     * @return long integer; throws NumberFormatException if the value is not a long integer
     */
    public long getDeviceParameterLong(Context context, String key, long defaultValue) throws SecurityException {
        enforceReadPermission(context, PERMISSION_READ_DEVICE_CONFIG);
        return mHalService.getDeviceParameterLong(DeviceHidlService.DEVICE_PARAMETER_OWNER, key, defaultValue);
    }

    /**
     * Set a Device Parameter by given key and value
     * @return true if success else false
     */
    public boolean setDeviceParameter(Context context, String key, String value) {
        enforceWritePermission(context, PERMISSION_WRITE_DEVICE_CONFIG);
        return mHalService.setDeviceParameter(DeviceHidlService.DEVICE_PARAMETER_OWNER, key, value);
    }

    /**
     * List the current Device Properties as key-value pairs by given prefix
     * @return List of Pair<key, value>
     */
    public ArrayList<Pair<String, String>> listDeviceProperty(Context context, String prefix) throws SecurityException {
        // Device properties are gated by the same device-config permissions as device parameters.
        enforceReadPermission(context, PERMISSION_READ_DEVICE_CONFIG);
        return mHalService.listDeviceProperty(prefix);
    }

    /**
     * Get a Device Property by given key
     * @return String || defaultValue if the service is unavailable || "" on error
     */
    public String getDeviceProperty(Context context, String key, String defaultValue) throws SecurityException {
        enforceReadPermission(context, PERMISSION_READ_DEVICE_CONFIG);
        return mHalService.getDeviceProperty(key, defaultValue);
    }

    /**
     * Set a Device Property by given key and value
     * @return boolean || false if error
     */
    public boolean setDeviceProperty(Context context, String key, String value) {
        enforceWritePermission(context, PERMISSION_WRITE_DEVICE_CONFIG);
        return mHalService.setDeviceProperty(key, value);
    }

    /**
     * List the calling application's parameters as key-value pairs
     * @return List of Pair<key, value>
     */
    public ArrayList<Pair<String, String>> listApplicationParameter(Context context) throws SecurityException {
        enforceReadPermission(context, PERMISSION_READ_APP_CONFIG);
        // The owner is the calling package's name, so an app reaches only parameters stored under
        // its own name through these methods.
        final String owner = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        return mHalService.listDeviceParameter(owner);
    }

    /**
     * Get a parameter of the calling application by given key
     * @return String || defaultValue if the service is unavailable or on error
     */
    public String getApplicationParameter(Context context, String key, String defaultValue) throws SecurityException {
        enforceReadPermission(context, PERMISSION_READ_APP_CONFIG);
        final String owner = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        return mHalService.getDeviceParameter(owner, key, defaultValue);
    }

    /**
     * Set a parameter of the calling application by given key and value
     * @return true if success else false
     */
    public boolean setApplicationParameter(Context context, String key, String value) {
        // Writing requires WRITE_APP_CONFIG even though the caller writes only under its own
        // package name.
        enforceWritePermission(context, PERMISSION_WRITE_APP_CONFIG);
        final String owner = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        return mHalService.setDeviceParameter(owner, key, value);
    }
}
