/*
 * Filled through setters and handed to Gson, which uses the field names as JSON keys.
 */
package com.torletec.rdlibrary.response;

/**
 * One installed RD service as listed in DEVICE_INFOS (serialized with Gson).
 */
public class DeviceDescription {

	/**
	 * The info test expects exactly the keys name, deviceType and packageName, so renaming a field
	 * breaks it.
	 */
	private String name;
	private String deviceType;
	private String packageName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
