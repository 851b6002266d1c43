/*
 * Finds which known scanner is on USB, then looks up its record type and RD service package from
 * DeviceModel.
 */
package com.torletec.rdlibrary.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class DeviceUtils {

    /**
     * The model of the first known scanner attached over USB, by its vendor id; Unknown when none is.
     */
    public static DeviceModel getConnectedDeviceModel(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // getSystemService gives null when the service is unavailable, which counts as no scanner.
        if (usbManager != null) {
            // The first attached device matching any model wins, in the device map's iteration
            // order, which is not defined. Devices matching nothing are skipped, so an unknown one
            // never hides a known one.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                for (DeviceModel model : DeviceModel.values()) {
                    if (model.vendorId == device.getVendorId()) return model;
                }
            }
        }
        return DeviceModel.Unknown;
    }

    public static DeviceType getDeviceType(DeviceModel model) {
        return model.deviceType;
    }

    /**
     * The package of the model's RD service; "unknown" for an Unknown model.
     */
    public static String getPackageName(DeviceModel model) {
        return model.packageName;
    }
}
