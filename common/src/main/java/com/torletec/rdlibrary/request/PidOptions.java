/*
 * Filled through setters only and written by Simple XML with children in declared order, so
 * CustOpts then Demo end the XML, as the tests expect.
 */
package com.torletec.rdlibrary.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The PidOptions XML sent to an RD service capture: {@code <PidOptions ver env><Opts/><CustOpts/><Demo/></PidOptions>}.
 */
@Root(name = "PidOptions")
public class PidOptions {

	/**
	 * ver and Opts lack required=false, so Simple XML needs them set. The rest are dropped when
	 * null, while an empty CustOpts still writes <CustOpts></CustOpts>.
	 */
	@Attribute(name = "ver")
	private String ver;

	@Attribute(name = "env", required = false)
	private String env;

	@Element(name = "Opts")
	private Opts opts;

	@Element(name = "CustOpts", required = false)
	private CustOpts custOpts;

	@Element(name = "Demo", required = false)
	private Demo demo;

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public void setOpts(Opts opts) {
		this.opts = opts;
	}

	public void setCustOpts(CustOpts custOpts) {
		this.custOpts = custOpts;
	}

	public void setDemo(Demo demo) {
		this.demo = demo;
	}
}
