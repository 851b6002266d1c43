/*
 * status has no required=false, so Simple XML fails to parse an RDService element without it.
 */
package com.torletec.rdlibrary.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The RD_SERVICE_INFO XML an RD service returns from INFO: its status is READY or NOTREADY.
 */
@Root(name = "RDService")
public class RDService {

	@Attribute
	private String status;

	public String getStatus() {
		return status;
	}
}
