/*
 * Reusing CustOpts means the reply's params parse the same way as the request's. Both getters give
 * null when their element is absent.
 */
package com.torletec.rdlibrary.response;

import com.torletec.rdlibrary.request.CustOpts;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The PidData XML an RD service returns from a capture. Resp and CustOpts may be missing; the
 * callers check for that themselves.
 */
@Root(name = "PidData")
public class PidData {

	@Element(name = "Resp", required = false)
	private Resp resp;

	@Element(name = "CustOpts", required = false)
	private CustOpts custOpts;

	public Resp getResp() {
		return resp;
	}

	public CustOpts getCustOpts() {
		return custOpts;
	}
}
