/*
 * Mapped by Simple XML. inline=true puts each Param directly inside the enclosing element without
 * a wrapper, and an absent list reads as null params.
 */
package com.torletec.rdlibrary.request;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A list of Param elements: CustOpts in PidOptions and PidData, additional_info in DeviceInfo.
 */
@Root(name = "CustOpts")
public class CustOpts {

	@ElementList(entry = "Param", inline = true, required = false)
	private List<Param> params;

	public List<Param> getParams() {
		return params;
	}

	public void setParams(List<Param> params) {
		this.params = params;
	}
}
