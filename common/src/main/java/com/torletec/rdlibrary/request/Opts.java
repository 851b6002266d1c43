/*
 * A write-only holder: the activity sets the fields it needs, and Simple XML writes each non-null
 * one as an attribute of Opts, dropping null ones.
 */
package com.torletec.rdlibrary.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Opts element of PidOptions. An attribute left unset is not written.
 */
@Root(name = "Opts")
public class Opts {

	/**
	 * With no name given, each field's own name is the attribute name, so fCount writes fCount;
	 * renaming a field changes the XML.
	 */
	@Attribute(required = false)
	private String fCount;

	@Attribute(required = false)
	private String fType;

	/**
	 * Counts are Strings copied as given; the iris test expects BCOUNT=2 to appear as iCount="2".
	 */
	@Attribute(required = false)
	private String iCount;

	@Attribute(required = false)
	private String iType;

	@Attribute(required = false)
	private String pCount;

	@Attribute(required = false)
	private String format;

	@Attribute(required = false)
	private String pidVer;

	@Attribute(required = false)
	private String timeout;

	@Attribute(required = false)
	private String otp;

	/**
	 * Carries either the derived Base64 SHA-256 or the caller's WADH verbatim, as the capture
	 * tests show.
	 */
	@Attribute(required = false)
	private String wadh;

	@Attribute(required = false)
	private String posh;

	@Attribute(required = false)
	private String env;

	public void setfCount(String fCount) {
		this.fCount = fCount;
	}

	public void setfType(String fType) {
		this.fType = fType;
	}

	public void setiCount(String iCount) {
		this.iCount = iCount;
	}

	public void setiType(String iType) {
		this.iType = iType;
	}

	public void setpCount(String pCount) {
		this.pCount = pCount;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setPidVer(String pidVer) {
		this.pidVer = pidVer;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public void setWadh(String wadh) {
		this.wadh = wadh;
	}

	public void setPosh(String posh) {
		this.posh = posh;
	}

	public void setEnv(String env) {
		this.env = env;
	}
}
