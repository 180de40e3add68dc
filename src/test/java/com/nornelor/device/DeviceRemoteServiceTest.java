/*
 * Drives DeviceRemoteService as a client in another process would. The service is created with
 * Robolectric, and remote() wraps its binder so that asInterface yields the AIDL Proxy, not the
 * Stub, and every call is marshalled through Parcels. Permission names and the calling package
 * come from DeviceServiceTest's constants and callFrom, so the remote path is checked against the
 * same permission and per-package rules. The last test also covers the generated Default
 * implementation, which the Proxy uses when a remote does not handle a code.
 */
package com.nornelor.device;

import static com.nornelor.device.DeviceServiceTest.READ_APP_CONFIG;
import static com.nornelor.device.DeviceServiceTest.READ_DEVICE_CONFIG;
import static com.nornelor.device.DeviceServiceTest.WRITE_APP_CONFIG;
import static com.nornelor.device.DeviceServiceTest.WRITE_DEVICE_CONFIG;
import static com.nornelor.device.DeviceServiceTest.callFrom;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.net.NetworkInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The remote jobs, called as a client app in another process calls them: DeviceRemoteService is started
 * and bound, and the client talks to it through IDeviceRemoteService.Stub.asInterface on a binder that is
 * not the local one, so every call crosses the Proxy's parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRemoteServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * mServiceBinder is the Stub returned by onBind, and mClient is the Proxy over its wrapper;
     * both are set again before every test.
     */
    private IBinder mServiceBinder;
    private IDeviceRemoteService mClient;

    /** The binder as another process holds it: no local interface, and an exception comes back in the reply. */
    static IBinder remote(IBinder binder) {
        // A new Binder has no local interface attached, so Stub.asInterface gets null from
        // queryLocalInterface and builds a Proxy around it.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                try {
                    // Passes the same Parcels to the real binder. Its return value reaches the
                    // Proxy, and a false return (an unhandled code) is what lets the Proxy try the
                    // default implementation.
                    return binder.transact(code, data, reply, flags);
                } catch (RuntimeException e) {
                    // In-process, a RuntimeException such as a permission SecurityException would
                    // propagate straight into the test. Discarding any partial reply and writing
                    // the exception lets the Proxy's readException rethrow it on the client side,
                    // and returning true keeps the Proxy from falling back.
                    reply.setDataSize(0);
                    reply.writeException(e);
                    return true;
                }
            }
        };
    }

    @Before
    public void bindService() {
        Intent intent = new Intent(context, DeviceRemoteService.class);
        // Robolectric creates the service and runs onCreate; onBind is then called on it directly.
        mServiceBinder = Robolectric.buildService(DeviceRemoteService.class, intent).create().get().onBind(intent);
        mClient = IDeviceRemoteService.Stub.asInterface(remote(mServiceBinder));
        // If asInterface had returned the local Stub, mClient would be the same object as
        // mServiceBinder, and the calls would skip the Parcels.
        assertNotSame(mServiceBinder, mClient);
    }

    @Test
    public void clientReadsDeviceParameters() throws Exception {
        shadowOf(context).grantPermissions(READ_DEVICE_CONFIG, WRITE_DEVICE_CONFIG);
        // Written through the library path and read back through the Proxy; an absent key returns
        // the caller's "none".
        DeviceService.getService().setDeviceParameter(context, "remote.region", "eu");
        assertEquals("eu", mClient.getDeviceParameter("remote.region", "none"));
        assertEquals("none", mClient.getDeviceParameter("remote.absent", "none"));
    }

    @Test
    public void clientAppParametersAreItsOwn() throws Exception {
        shadowOf(context).grantPermissions(READ_APP_CONFIG, WRITE_APP_CONFIG);
        // Application parameters follow the calling uid and package: "volume" set by the first
        // package is invisible to the second, which gets its default "0".
        callFrom(10011, "com.example.remote.one");
        assertTrue(mClient.setApplicationParameter("volume", "7"));
        assertEquals("7", mClient.getApplicationParameter("volume", "0"));

        callFrom(10012, "com.example.remote.two");
        assertEquals("0", mClient.getApplicationParameter("volume", "0"));
    }

    @Test
    public void clientWithoutPermissionGetsSecurityException() {
        // No permission is granted in this test, so both a device read and an application write
        // come back as SecurityException through the reply Parcel.
        callFrom(10013, "com.example.remote.three");
        assertThrows(SecurityException.class, () -> mClient.getDeviceParameter("remote.region", "none"));
        assertThrows(SecurityException.class, () -> mClient.setApplicationParameter("volume", "1"));
    }

    @Test
    public void clientReadsThePlatformsIdentity() throws Exception {
        ShadowBuild.setSerial("SN0042");
        ShadowBuild.setModel("Model-X");
        ShadowBuild.setSystemOnChipModel("SoC-9");
        assertEquals("SN0042", mClient.getDeviceSerialNumber());
        assertEquals("Model-X", mClient.getDeviceHardwareModel());
        assertEquals("SoC-9", mClient.getSocChipId());
        // The expected bytes come from the same lookup on the host running the test, so these hold
        // whether eth0 and wlan0 exist or not; a missing interface gives null on both sides, and a
        // null array survives the Parcel as null.
        assertArrayEquals(hardwareAddress("eth0"), mClient.getEthernetMacAddress());
        assertArrayEquals(hardwareAddress("wlan0"), mClient.getWlanMacAddress());
    }

    /**
     * Same lookup as the service's getHardwareAddress, except that a SocketException fails the
     * test instead of giving null.
     */
    private static byte[] hardwareAddress(String name) throws Exception {
        NetworkInterface networkInterface = NetworkInterface.getByName(name);
        return networkInterface == null ? null : networkInterface.getHardwareAddress();
    }

    @Test
    public void interfaceVersionAndDefaultImplementationFallback() throws Exception {
        assertEquals(IDeviceRemoteService.VERSION, mClient.getInterfaceVersion());

        // Only getDeviceParameter is overridden; the Proxy calls this object only when transact
        // returns false.
        IDeviceRemoteService.Stub.setDefaultImpl(new IDeviceRemoteService.Default() {
            @Override
            public String getDeviceParameter(String param, String query) {
                return "default:" + param;
            }
        });
        // A remote that handles none of the codes: the default implementation answers instead.
        IDeviceRemoteService older = IDeviceRemoteService.Stub.asInterface(remote(new Binder()));
        // A bare Binder's onTransact answers false for this code, so the result is "default:"
        // followed by the key.
        assertEquals("default:remote.region", older.getDeviceParameter("remote.region", "none"));
        // A remote that handles the code answers itself.
        shadowOf(context).grantPermissions(READ_DEVICE_CONFIG);
        // With only the read permission granted, the real Stub handles the code and returns the
        // caller's default for the absent key, not the default implementation's text.
        assertEquals("none", mClient.getDeviceParameter("remote.absent", "none"));
    }
}
