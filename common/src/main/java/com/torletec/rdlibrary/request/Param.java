/*
 * Used both for the caller's CUSTPOTS list and for params parsed from PidData and DeviceInfo.
 */
package com.torletec.rdlibrary.request;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A name/value pair. Serializable, since callers hand a list of them in as the CUSTPOTS extra.
 */
@Root(name = "Param")
public class Param implements Serializable {

	/**
	 * name has no required=false, so Simple XML rejects a Param without it; value may be missing
	 * and then reads as null.
	 */
	@Attribute(name = "name")
	private String name;

	@Attribute(name = "value", required = false)
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
