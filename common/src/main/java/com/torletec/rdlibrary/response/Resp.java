/*
 * Both attributes are optional Strings, so a success check compares errCode with the text "0" and
 * must allow null.
 */
package com.torletec.rdlibrary.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Resp element of PidData: errCode "0" is success, otherwise errInfo tells why.
 */
@Root(name = "Resp")
public class Resp {

	@Attribute(required = false)
	private String errCode;

	@Attribute(required = false)
	private String errInfo;

	public String getErrCode() {
		return errCode;
	}

	public String getErrInfo() {
		return errInfo;
	}
}
