/*
 * Tests DeviceService as in-process system code uses it, with the Application as Context and the
 * in-memory IDeviceService as HAL. callFrom sets the binder calling uid and maps it to a package
 * name, and permissions are granted on the application's shadow. The tests show which calls need
 * which permission, that values are kept apart per calling package, and that one debuggable test
 * package passes without any permission. They also trace the HAL's death and the timed reconnect
 * on DeviceHalService's handler thread, and DeviceHidlService's explicit owner argument. The
 * permission names and callFrom are shared with DeviceRemoteServiceTest.
 */
package com.nornelor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IHwBinder;
import android.os.Looper;
import android.util.Pair;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import vendor.amino.hardware.os.device.V1_0.IDeviceService;

/** The library jobs, called as system code calls them: DeviceService.getService() with a Context. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    /**
     * Reads and writes of device settings and of application settings are granted separately, so a
     * test grants only the pairs it uses.
     */
    static final String READ_DEVICE_CONFIG = "com.nornelor.device.permission.READ_DEVICE_CONFIG";
    static final String WRITE_DEVICE_CONFIG = "com.nornelor.device.permission.WRITE_DEVICE_CONFIG";
    static final String READ_APP_CONFIG = "com.nornelor.device.permission.READ_APP_CONFIG";
    static final String WRITE_APP_CONFIG = "com.nornelor.device.permission.WRITE_APP_CONFIG";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same static entry point that DeviceRemoteService calls for its parameter methods.
     */
    private final DeviceService service = DeviceService.getService();

    /** Makes the binder calls that follow come from the given package, as a caller in another process. */
    static void callFrom(int uid, String packageName) {
        // ShadowBinder makes Binder.getCallingUid return this uid for the calls that follow, and
        // setNameForUid lets the package manager resolve that uid to the given name.
        ShadowBinder.setCallingUid(uid);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, packageName);
    }

    /** Kills the HAL stand-in: each linked DeathRecipient hears of it with its cookie, and the links are gone. */
    private static void killHal() throws Exception {
        // The stub keeps its recipients in a private map, reached here by reflection. Each
        // serviceDied call gets the cookie that recipient was linked with, and clearing the map
        // means a reconnect has to link again.
        Map<IHwBinder.DeathRecipient, Long> recipients = ReflectionHelpers.getField(IDeviceService.getService(), "deathRecipients");
        for (Map.Entry<IHwBinder.DeathRecipient, Long> entry : recipients.entrySet()) {
            entry.getKey().serviceDied(entry.getValue());
        }
        recipients.clear();
    }

    /** Lets the given time pass on DeviceHalService's handler thread. */
    private static void idleHalHandler(long millis) {
        // Picks the looper by its thread's name; get() throws NoSuchElementException if that
        // handler thread has not been started.
        Looper handlerLooper = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("DeviceHalServiceHandlerThread"))
                .findFirst().get();
        // Advances only that looper's clock and runs the messages due by then, such as a delayed
        // reconnect.
        shadowOf(handlerLooper).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void versionIsThatOfTheConnectedHal() {
        // While the HAL is connected getVersion reports "1.0"; after a death it throws until the
        // reconnect, as halReconnectsThreeSecondsAfterItDies shows.
        assertEquals("1.0", service.getVersion());
    }

    @Test
    public void deviceParametersAreStoredAndReadAsTypes() {
        shadowOf(context).grantPermissions(READ_DEVICE_CONFIG, WRITE_DEVICE_CONFIG);
        assertTrue(service.setDeviceParameter(context, "test.flag", "on"));
        assertTrue(service.setDeviceParameter(context, "test.count", "42"));
        // 12345678901 is above Integer.MAX_VALUE (2147483647), so it reads back as a long, but
        // getDeviceParameterInt throws NumberFormatException, as the last assertion checks.
        assertTrue(service.setDeviceParameter(context, "test.size", "12345678901"));

        assertEquals("42", service.getDeviceParameter(context, "test.count", "0"));
        assertEquals("fallback", service.getDeviceParameter(context, "test.absent", "fallback"));
        assertTrue(service.listDeviceParameter(context).contains(new Pair<>("test.count", "42")));
        // "on" reads as true, "42" as false, and an absent key gives the default, true.
        assertTrue(service.getDeviceParameterBoolean(context, "test.flag", false));
        assertFalse(service.getDeviceParameterBoolean(context, "test.count", true));
        assertTrue(service.getDeviceParameterBoolean(context, "test.absent", true));
        assertEquals(42, service.getDeviceParameterInt(context, "test.count", 0));
        assertEquals(7, service.getDeviceParameterInt(context, "test.absent", 7));
        assertEquals(12345678901L, service.getDeviceParameterLong(context, "test.size", 0));
        assertThrows(NumberFormatException.class, () -> service.getDeviceParameterInt(context, "test.size", 0));
    }

    @Test
    public void devicePropertiesAreListedByPrefix() {
        shadowOf(context).grantPermissions(READ_DEVICE_CONFIG, WRITE_DEVICE_CONFIG);
        assertTrue(service.setDeviceProperty(context, "persist.test.a", "1"));
        assertTrue(service.setDeviceProperty(context, "persist.test.b", "2"));
        // "persist.tests" starts with "persist.test" but lacks the following dot, so it is left
        // out of the listing; the two matches come back in key order, a before b.
        assertTrue(service.setDeviceProperty(context, "persist.tests", "3"));

        assertEquals(Arrays.asList(new Pair<>("persist.test.a", "1"), new Pair<>("persist.test.b", "2")),
                service.listDeviceProperty(context, "persist.test."));
        assertEquals("2", service.getDeviceProperty(context, "persist.test.b", ""));
        assertEquals("none", service.getDeviceProperty(context, "persist.test.c", "none"));
    }

    @Test
    public void applicationParametersAreKeptApartPerCallingPackage() {
        shadowOf(context).grantPermissions(READ_APP_CONFIG, WRITE_APP_CONFIG);
        // After com.example.one stores theme=dark, com.example.two sees the default "light" and an
        // empty list.
        callFrom(10001, "com.example.one");
        assertTrue(service.setApplicationParameter(context, "theme", "dark"));
        assertEquals("dark", service.getApplicationParameter(context, "theme", "light"));
        assertEquals(Collections.singletonList(new Pair<>("theme", "dark")), service.listApplicationParameter(context));

        callFrom(10002, "com.example.two");
        assertEquals("light", service.getApplicationParameter(context, "theme", "light"));
        assertTrue(service.listApplicationParameter(context).isEmpty());
    }

    @Test
    public void callersNeedThePermissionUnlessADebuggableTestPackage() {
        // With no permission granted, reads and writes of both kinds throw SecurityException.
        callFrom(10003, "com.example.three");
        assertThrows(SecurityException.class, () -> service.getDeviceParameter(context, "test.count", ""));
        assertThrows(SecurityException.class, () -> service.setDeviceProperty(context, "persist.test.a", "x"));
        assertThrows(SecurityException.class, () -> service.listApplicationParameter(context));
        assertThrows(SecurityException.class, () -> service.setApplicationParameter(context, "theme", "x"));

        callFrom(10004, "com.nornelor.device.client");
        // The client package name alone is not enough, neither before it is installed nor once
        // installed without FLAG_DEBUGGABLE.
        assertThrows(SecurityException.class, () -> service.getDeviceParameter(context, "test.count", ""));
        installPackage("com.nornelor.device.client", 0);
        assertThrows(SecurityException.class, () -> service.getDeviceParameter(context, "test.count", ""));

        callFrom(10005, "com.nornelor.device.client.test");
        // The .test package, installed with FLAG_DEBUGGABLE, reads and writes application
        // parameters with no permission granted.
        installPackage("com.nornelor.device.client.test", ApplicationInfo.FLAG_DEBUGGABLE);
        assertTrue(service.setApplicationParameter(context, "theme", "debug"));
        assertEquals("debug", service.getApplicationParameter(context, "theme", ""));
    }

    /**
     * Installs a minimal PackageInfo in the shadow package manager; only the package name and the
     * ApplicationInfo flags are set.
     */
    private void installPackage(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void halReconnectsThreeSecondsAfterItDies() throws Exception {
        shadowOf(context).grantPermissions(READ_DEVICE_CONFIG, WRITE_DEVICE_CONFIG);
        // The stub keeps its maps across the simulated death, so this value is readable again once
        // the service reconnects.
        service.setDeviceParameter(context, "test.kept", "yes");
        killHal();
        // Until the reconnect, getVersion throws NoSuchElementException and reads give the
        // caller's default "down".
        assertThrows(NoSuchElementException.class, service::getVersion);
        // Calls in the meantime find no HAL and do not connect it themselves.
        assertEquals("down", service.getDeviceParameter(context, "test.kept", "down"));
        assertThrows(NoSuchElementException.class, service::getVersion);

        // 2999 ms is not yet enough. The further millisecond reaches 3000 ms, when the handler's
        // reconnect runs and getVersion gives "1.0" again.
        idleHalHandler(2999);
        assertThrows(NoSuchElementException.class, service::getVersion);
        idleHalHandler(1);
        assertEquals("1.0", service.getVersion());
        assertEquals("yes", service.getDeviceParameter(context, "test.kept", "down"));
    }

    @Test
    public void hidlServiceTakesAnOwnerAndReconnectsOnTheFirstCallAfterADeath() throws Exception {
        // The owner is passed as an argument, not taken from a Context, so a value stored under
        // com.example.owner is not seen under DEVICE_PARAMETER_OWNER.
        DeviceHidlService hidl = DeviceHidlService.getService();
        assertTrue(hidl.setDeviceParameter("com.example.owner", "test.key", "value"));
        assertEquals("absent", hidl.getDeviceParameter(DeviceHidlService.DEVICE_PARAMETER_OWNER, "test.key", "absent"));
        killHal();
        // Right after the death these calls still reach the HAL and find the stored value. After
        // idling 3000 ms, DeviceService reports the HAL as connected too.
        assertEquals("value", hidl.getDeviceParameter("com.example.owner", "test.key", "absent"));
        assertEquals(Collections.singletonList(new Pair<>("test.key", "value")), hidl.listDeviceParameter("com.example.owner"));
        idleHalHandler(3000);
        assertEquals("1.0", DeviceService.getService().getVersion());
    }
}
