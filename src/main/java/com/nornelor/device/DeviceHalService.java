/*
 * Keeps one shared connection to the device HAL service and rebuilds it in the background whenever
 * it is missing. The constructor tries to connect once. If that fails, or if the service later
 * dies, a message is posted to a private handler thread, which retries every 3000 ms until a
 * connection succeeds. The inherited parameter and property calls read the same mService field
 * under the shared static mLock. They get null, and fall back to their defaults, while no
 * connection exists.
 */
package com.nornelor.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IHwBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.NoSuchElementException;

import vendor.amino.hardware.os.device.V1_0.IDeviceService;

public class DeviceHalService extends DeviceHidlService {
    private static final String TAG = DeviceHalService.class.getSimpleName();
    private static final int HAL_SERVICE_CONNECT_EVENT = 1;
    /**
     * Delay, in milliseconds, before each reconnect attempt.
     */
    private static final int HAL_SERVICE_CONNECT_DELAY_MILLIS = 3000;

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private DeviceHalService() {
        mHandlerThread = new HandlerThread("DeviceHalServiceHandlerThread");
        mHandlerThread.start();
        // Retries run in mHandlerCallback on this dedicated thread, not on the caller's thread.
        mHandler = new Handler(mHandlerThread.getLooper(), mHandlerCallback);
        if (!connectService()) {
            // Only the first attempt runs inline; every later retry is scheduled by the handler
            // itself.
            mHandler.sendEmptyMessageDelayed(HAL_SERVICE_CONNECT_EVENT, HAL_SERVICE_CONNECT_DELAY_MILLIS);
        }
    }

    // Initialized on first call.
    private static class ServiceHolder {
        /**
         * The holder class delays construction, and with it the first connect attempt, until
         * getService is first called.
         */
        private static final DeviceHalService INSTANCE = new DeviceHalService();
    }

    static public DeviceHalService getService() {
        return ServiceHolder.INSTANCE;
    }

    /**
     * Overrides the parent's connect-on-demand lookup, so inherited calls never block trying to
     * connect.
     */
    protected IDeviceService getLazyService() {
        // Does not reconnect; reconnection is driven by the handler after the service dies.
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
                // An existing connection is kept and the method still returns true.
                if (mService == null) {
                    Log.d(TAG, "connectService: Connecting HAL service ...");
                    mService = IDeviceService.getService();
                    // The cookie passed here is the one serviceDied compares against.
                    mService.linkToDeath(new DeathRecipient(), HAL_SERVICE_DEATH_COOKIE);
                }
                ret = true;
            } catch (NoSuchElementException e) {
                Log.e(TAG, "connectService: DeviceService not found", e);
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
                    // Clearing the field under mLock makes inherited calls see null until the
                    // scheduled reconnect succeeds.
                    mService = null;
                    mHandler.sendEmptyMessageDelayed(HAL_SERVICE_CONNECT_EVENT, HAL_SERVICE_CONNECT_DELAY_MILLIS);
                }
            }
        }
    }

    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case HAL_SERVICE_CONNECT_EVENT:
                    synchronized (mLock) {
                        // Taking mLock again inside connectService is allowed because Java
                        // monitors are reentrant.
                        if (!connectService()) {
                            Log.e(TAG, "handleMessage: Could not connect service, try again");
                            mHandler.sendEmptyMessageDelayed(HAL_SERVICE_CONNECT_EVENT, HAL_SERVICE_CONNECT_DELAY_MILLIS);
                        }
                        break;
                    }
            }
            // Every message counts as handled, even an unknown what value.
            return true;
        }
    };

    /**
     * Get the interface version
     */
    public String getVersion() {
        synchronized (mLock) {
            // This only checks that a connection exists; the returned version is the parent's
            // constant, not a value read from the service.
            if (getLazyService() == null) throw new NoSuchElementException("Service not available");
        }
        return HAL_SERVICE_VERSION;
    }
}
