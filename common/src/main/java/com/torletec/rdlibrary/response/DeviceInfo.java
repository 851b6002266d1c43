/*
 * Filled only by Simple XML parsing and read through getters; any of the three may be null.
 */
package com.torletec.rdlibrary.response;

import com.torletec.rdlibrary.request.CustOpts;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The DEVICE_INFO XML an RD service returns from INFO: the provider id, the model and the
 * vendor's additional_info params.
 */
@Root(name = "DeviceInfo")
public class DeviceInfo {

	@Attribute(required = false)
	private String dpId;

	@Attribute(required = false)
	private String mi;

	/**
	 * The name additional_info overrides CustOpts' own root name, so its Param children are read
	 * inline, as in CustOpts.
	 */
	@Element(name = "additional_info", required = false)
	private CustOpts additionalInfo;

	public String getDpId() {
		return dpId;
	}

	public String getMi() {
		return mi;
	}

	public CustOpts getAdditionalInfo() {
		return additionalInfo;
	}
}
