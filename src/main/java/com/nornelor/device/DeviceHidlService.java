package com.nornelor.device;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.amino.hardware.os.device.V1_0.DeviceParameterData;
import vendor.amino.hardware.os.device.V1_0.DevicePropertyData;
import vendor.amino.hardware.os.device.V1_0.IDeviceService;

/**
 * Singleton wrapper over IDeviceService. Every HAL call holds the static mLock, so calls are
 * serialized across this class and DeviceHalService, and a slow remote call blocks all the others.
 */
public class DeviceHidlService {
    private static final String TAG = DeviceHidlService.class.getSimpleName();
    /**
     * Owner passed for device-wide parameters. Application parameters use the caller's package
     * name as the owner instead.
     */
    public static final String DEVICE_PARAMETER_OWNER = "";

    protected final String HAL_SERVICE_VERSION = "1.0";
    /**
     * Passed to linkToDeath and checked in serviceDied, so only notifications for this link clear
     * mService.
     */
    protected final int HAL_SERVICE_DEATH_COOKIE = 1000;
    protected static final Object mLock = new Object();
    protected IDeviceService mService = null;

    protected DeviceHidlService() {
    }

    // Initialized on first call.
    private static class ServiceHolder {
        private static final DeviceHidlService INSTANCE = new DeviceHidlService();
    }

    static public DeviceHidlService getService() {
        return ServiceHolder.INSTANCE;
    }

    /**
     * Connects on demand and returns null when connecting fails. Every caller treats null as
     * "service unavailable" and returns its fallback value.
     */
    protected IDeviceService getLazyService() {
        if (mService == null && !connectService()) {
            return null;
        }
        return mService;
    }

    /**
     * Connect to amino device service
     * @return true if service is connected
     *         false if not connected
     */
    private boolean connectService() {
        boolean ret = false;
        synchronized (mLock) {
            try {
                // When already connected, no new lookup is made and the result is still true.
                if (mService == null) {
                    Log.d(TAG, "connectService: Connecting HIDL service ...");
                    mService = IDeviceService.getService(true);
                    mService.linkToDeath(new DeathRecipient(), HAL_SERVICE_DEATH_COOKIE);
                }
                ret = true;
            } catch (NoSuchElementException e) {
                Log.w(TAG, "connectService: DeviceService might not be accessible. Please check the SELinux policy.");
            } catch (RemoteException e) {
                Log.e(TAG, "connectService: DeviceService not responding", e);
            }
        }
        return ret;
    }

    final class DeathRecipient implements IHwBinder.DeathRecipient {
        @Override
        public void serviceDied(long cookie) {
            if (HAL_SERVICE_DEATH_COOKIE == cookie) {
                Log.e(TAG, "serviceDied");
                synchronized (mLock) {
                    // The next call then reconnects through getLazyService.
                    mService = null;
                }
            }
        }
    }

    /**
     * List the current Device Parameters as key-value pairs by given owner
     * @return List of Pair<key, value>
     */
    public ArrayList<Pair<String, String>> listDeviceParameter(String owner) {
        ArrayList<Pair<String, String>> deviceParameters = new ArrayList<>();

        synchronized (mLock) {
            try {
                IDeviceService service = getLazyService();
                if (service == null) return deviceParameters;

                ArrayList<DeviceParameterData> values = service.listDeviceParameter(owner);
                // A null result list throws NullPointerException here and yields an empty list. A
                // null item partway through leaves the pairs already added.
                for (DeviceParameterData item : values) {
                    deviceParameters.add(new Pair<String, String>(item.key, item.value));
                }
            } catch (RemoteException | NullPointerException e) {
                Log.e(TAG, "listDeviceParameter:" + e);
            }
            return deviceParameters;
        }
    }

    /**
     * Get a Device Parameter by given owner and key
     * @return String || defaultValue if the service is unavailable or on error
     */
    public String getDeviceParameter(String owner, String key, String defaultValue) {
        synchronized (mLock) {
            try {
                IDeviceService service = getLazyService();
                if (service == null) return defaultValue;

                return service.getDeviceParameter(owner, key, defaultValue);
            } catch (RemoteException | NullPointerException e) {
                Log.e(TAG, "getDeviceParameter:" + e);
            }
            return defaultValue;
        }
    }

    /**
     * Get a Device Parameter by given owner and key as a boolean
     * @return true if the value is y, yes, 1, true or on, else false
     */
    public boolean getDeviceParameterBoolean(String owner, String key, boolean defaultValue) {
        // The default becomes "true" or "false", so it survives an unavailable service: "true"
        // matches below and "false" does not.
        String value = getDeviceParameter(owner, key, String.valueOf(defaultValue));
        // Matching is exact and case-sensitive, so "Yes" or "TRUE" read as false.
        return (value.equals("y") || value.equals("yes") || value.equals("1") || value.equals("true") || value.equals("on"));
    }

    /**
     * Get a Device Parameter by given owner, key and value should be in the form of integer
     * @return integer; throws NumberFormatException if the value is not an integer
     */
    public int getDeviceParameterInt(String owner, String key, int defaultValue) {
        // The default round-trips through its decimal string, e.g. 42 becomes "42" and parses back
        // to 42. Stored values such as "0x10", " 5" or "3000000000" (beyond int range) throw.
        String strVal = getDeviceParameter(owner, key, String.valueOf(defaultValue));
        return Integer.parseInt(strVal);
    }

    /**
     * Get a Device Parameter by given owner, key and value should be in the form of long integer
     * @return long integer; throws NumberFormatException if the value is not a long integer
     */
    public long getDeviceParameterLong(String owner, String key, long defaultValue) {
        // Same round-trip as the int variant. Values beyond the long range or with surrounding
        // spaces throw.
        String strVal = getDeviceParameter(owner, key, String.valueOf(defaultValue));
        return Long.parseLong(strVal);
    }

    /**
     * Set a Device Parameter by given owner, key and value
     * @return true if success else false
     */
    public boolean setDeviceParameter(String owner, String key, String value) {
        synchronized (mLock) {
            try {
                IDeviceService service = getLazyService();
                if (service == null) return false;

                return service.setDeviceParameter(owner, key, value);
            } catch (RemoteException | NullPointerException e) {
                Log.e(TAG, "setDeviceParameter:" + e);
            }
            return false;
        }
    }

    /**
     * List the current Device Properties as key-value pairs by given prefix
     * @return List of Pair<key, value>
     */
    public ArrayList<Pair<String, String>> listDeviceProperty(String prefix) {
        ArrayList<Pair<String, String>> deviceProperties = new ArrayList<>();

        synchronized (mLock) {
            try {
                IDeviceService service = getLazyService();
                if (service == null) return deviceProperties;

                ArrayList<DevicePropertyData> values = service.listDeviceProperty(prefix);
                for (DevicePropertyData item : values) {
                    deviceProperties.add(new Pair<String, String>(item.key, item.value));
                }
            } catch (RemoteException | NullPointerException e) {
                Log.e(TAG, "listDeviceProperty:" + e);
            }
            return deviceProperties;
        }
    }

    /**
     * Get a Device Property by given key
     * @return String || defaultValue if the service is unavailable || "" on error
     */
    public String getDeviceProperty(String key, String defaultValue) {
        synchronized (mLock) {
            try {
                IDeviceService service = getLazyService();
                if (service == null) return defaultValue;

                return service.getDeviceProperty(key, defaultValue);
            } catch (RemoteException | NullPointerException e) {
                Log.e(TAG, "getDeviceProperty:" + e);
            }
            return "";
        }
    }

    /**
     * Set a Device Property by given key and value
     * @return boolean || false if error
     */
    public boolean setDeviceProperty(String key, String value) {
        synchronized (mLock) {
            try {
                IDeviceService service = getLazyService();
                if (service == null) return false;

                return service.setDeviceProperty(key, value);
            } catch (RemoteException | NullPointerException e) {
                Log.e(TAG, "setDeviceProperty:" + e);
            }
            return false;
        }
    }
}
