/*
 * Adds a device with fixed path, names and serial; only the vendor id varies.
 */
package com.torletec.rdlibrary.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * STAND-IN, not the real thing: a USB fingerprint or iris scanner. It plugs a device with the
 * given USB vendor id into Robolectric's UsbManager.
 */
public final class UsbScannerStandIn {

	private UsbScannerStandIn() {
	}

	public static void plugIn(Context context, int vendorId) {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, "Stand-in",
				"Scanner", "1.0", new UsbConfiguration[0], "STANDIN-1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}
}
