/*
 * Built only by Simple XML from the caller's DEMOXML, since it has no setters or getters, and
 * written back inside PidOptions. Every attribute and child is optional, so any subset parses and
 * null fields are left out when writing. For example, <Demo><Pa ms="E" pc="560001"/></Demo> comes
 * back with just those two attributes in the tests.
 */
package com.torletec.rdlibrary.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The Demo element of PidOptions: the resident's demographic data as the caller's DEMOXML gives it,
 * its identity (Pi), address (Pa) and full address (Pfa). An attribute left unset is not written.
 */
@Root(name = "Demo")
public class Demo {

	/**
	 * lang sits on Demo itself; the tests pass lang="06" through as plain text.
	 */
	@Attribute(required = false)
	private String lang;

	@Element(name = "Pi", required = false)
	private Pi pi;

	@Element(name = "Pa", required = false)
	private Pa pa;

	@Element(name = "Pfa", required = false)
	private Pfa pfa;

	/**
	 * Pi, Pa and Pfa hold only optional String attributes with no format checks here, so a value
	 * such as a pin code is copied exactly as written.
	 */
	@Root(name = "Pi")
	public static class Pi {

		@Attribute(required = false)
		private String ms;

		@Attribute(required = false)
		private String mv;

		@Attribute(required = false)
		private String name;

		@Attribute(required = false)
		private String lname;

		@Attribute(required = false)
		private String lmv;

		@Attribute(required = false)
		private String gender;

		@Attribute(required = false)
		private String dob;

		@Attribute(required = false)
		private String dobt;

		@Attribute(required = false)
		private String age;

		@Attribute(required = false)
		private String phone;

		@Attribute(required = false)
		private String email;
	}

	/**
	 * Any address part left out of DEMOXML stays absent in the written XML.
	 */
	@Root(name = "Pa")
	public static class Pa {

		@Attribute(required = false)
		private String ms;

		@Attribute(required = false)
		private String co;

		@Attribute(required = false)
		private String house;

		@Attribute(required = false)
		private String street;

		@Attribute(required = false)
		private String lm;

		@Attribute(required = false)
		private String loc;

		@Attribute(required = false)
		private String vtc;

		@Attribute(required = false)
		private String subdist;

		@Attribute(required = false)
		private String dist;

		@Attribute(required = false)
		private String state;

		@Attribute(required = false)
		private String country;

		@Attribute(required = false)
		private String pc;

		@Attribute(required = false)
		private String po;
	}

	@Root(name = "Pfa")
	public static class Pfa {

		@Attribute(required = false)
		private String ms;

		@Attribute(required = false)
		private String mv;

		@Attribute(required = false)
		private String av;

		@Attribute(required = false)
		private String lav;

		@Attribute(required = false)
		private String lmv;
	}
}
