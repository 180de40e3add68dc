// Stand-in for the device's vendor HAL vendor.amino.hardware.os.device@1.0::IDeviceService, which exists
// only on the device: one in-memory service that keeps device parameters per owner and device properties.
// Only the members that the project calls.
package vendor.amino.hardware.os.device.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public interface IDeviceService {
    /**
     * Both lookups return the in-memory singleton at once and never throw, and the retry flag is
     * ignored. Real HIDL getService throws NoSuchElementException when no service is registered,
     * and getService(true) may wait for one.
     */
    static IDeviceService getService() throws RemoteException {
        return InMemory.INSTANCE;
    }

    static IDeviceService getService(boolean retry) throws RemoteException {
        return InMemory.INSTANCE;
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    ArrayList<DeviceParameterData> listDeviceParameter(String owner) throws RemoteException;

    String getDeviceParameter(String owner, String key, String defaultValue) throws RemoteException;

    boolean setDeviceParameter(String owner, String key, String value) throws RemoteException;

    ArrayList<DevicePropertyData> listDeviceProperty(String prefix) throws RemoteException;

    String getDeviceProperty(String key, String defaultValue) throws RemoteException;

    boolean setDeviceProperty(String key, String value) throws RemoteException;

    final class InMemory implements IDeviceService {
        private static final InMemory INSTANCE = new InMemory();

        private final Map<IHwBinder.DeathRecipient, Long> deathRecipients = new HashMap<>();
        private final Map<String, TreeMap<String, String>> parameters = new HashMap<>();
        private final TreeMap<String, String> properties = new TreeMap<>();

        @Override
        public synchronized boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
            // Only records the recipient. In this stub a death is reported only when a test calls
            // serviceDied by hand, unlike a real HIDL proxy, whose runtime notifies recipients
            // when the service process dies.
            deathRecipients.put(recipient, cookie);
            return true;
        }

        private TreeMap<String, String> parametersOf(String owner) {
            return parameters.computeIfAbsent(owner, o -> new TreeMap<>());
        }

        @Override
        public synchronized ArrayList<DeviceParameterData> listDeviceParameter(String owner) {
            ArrayList<DeviceParameterData> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : parametersOf(owner).entrySet()) {
                DeviceParameterData data = new DeviceParameterData();
                data.key = entry.getKey();
                data.value = entry.getValue();
                list.add(data);
            }
            return list;
        }

        @Override
        public synchronized String getDeviceParameter(String owner, String key, String defaultValue) {
            return parametersOf(owner).getOrDefault(key, defaultValue);
        }

        @Override
        public synchronized boolean setDeviceParameter(String owner, String key, String value) {
            parametersOf(owner).put(key, value);
            return true;
        }

        @Override
        public synchronized ArrayList<DevicePropertyData> listDeviceProperty(String prefix) {
            ArrayList<DevicePropertyData> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : properties.tailMap(prefix).entrySet()) {
                if (!entry.getKey().startsWith(prefix)) break;
                DevicePropertyData data = new DevicePropertyData();
                data.key = entry.getKey();
                data.value = entry.getValue();
                list.add(data);
            }
            return list;
        }

        @Override
        public synchronized String getDeviceProperty(String key, String defaultValue) {
            return properties.getOrDefault(key, defaultValue);
        }

        @Override
        public synchronized boolean setDeviceProperty(String key, String value) {
            properties.put(key, value);
            return true;
        }
    }
}
