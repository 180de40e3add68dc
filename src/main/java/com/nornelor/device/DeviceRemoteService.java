/*
 * Exposes device settings, application settings and a few platform identity values to other
 * processes through an AIDL binder. Every bound client receives the same Stub from onBind. Its
 * parameter methods pass the call on to DeviceService.getService(), with this service as the
 * Context. Its identity methods read android.os.Build fields or a network interface's hardware
 * address directly.
 */
package com.nornelor.device;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;

public class DeviceRemoteService extends Service {
    private static final String TAG = DeviceRemoteService.class.getSimpleName();

    /**
     * Created once per service instance. As with any AIDL Stub, its methods run on the binder
     * threads of this process while a remote call lasts, so calls into DeviceService can overlap.
     */
    private final IDeviceRemoteService.Stub mBinder = new IDeviceRemoteService.Stub() {
        @Override
        public String getDeviceParameter(String param, String query) {
            return DeviceService.getService().getDeviceParameter(DeviceRemoteService.this, param, query);
        }

        @Override
        public String getApplicationParameter(String param, String query) {
            return DeviceService.getService().getApplicationParameter(DeviceRemoteService.this, param, query);
        }

        @Override
        public boolean setApplicationParameter(String param, String value) {
            return DeviceService.getService().setApplicationParameter(DeviceRemoteService.this, param, value);
        }

        @Override
        public byte[] getEthernetMacAddress() {
            return getHardwareAddress("eth0");
        }

        @Override
        public String getDeviceSerialNumber() {
            return Build.getSerial();
        }

        @Override
        public String getDeviceHardwareModel() {
            return Build.MODEL;
        }

        @Override
        public byte[] getWlanMacAddress() {
            return getHardwareAddress("wlan0");
        }

        @Override
        public String getSocChipId() {
            return Build.SOC_MODEL;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }
    };

    /**
     * Get the hardware address of a network interface by given name
     * @return byte[] || null if the interface is absent or unreadable
     */
    private static byte[] getHardwareAddress(String name) {
        // Gives null on three paths: getByName finds no interface with that name,
        // getHardwareAddress itself returns null (for instance, an interface without an address),
        // or a SocketException is logged. For example, a host with no "eth0" yields null through
        // the ternary.
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            return networkInterface == null ? null : networkInterface.getHardwareAddress();
        } catch (SocketException e) {
            Log.e(TAG, "getHardwareAddress:" + e);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
