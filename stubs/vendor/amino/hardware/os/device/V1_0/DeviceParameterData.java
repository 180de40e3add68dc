// Stand-in for the device's vendor HAL type vendor.amino.hardware.os.device@1.0::DeviceParameterData,
// which exists only on the device: a plain key-value pair.
package vendor.amino.hardware.os.device.V1_0;

public final class DeviceParameterData {
    public String key = new String();
    public String value = new String();
}
