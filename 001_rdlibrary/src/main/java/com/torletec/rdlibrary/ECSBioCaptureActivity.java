/*
 * Reads capture settings from the launching intent's extras, sends a PidOptions XML request to a
 * fingerprint, iris or face RD service, and passes the PID XML that comes back to its own caller.
 * onCreate fills the fields and then queues either startCaptureFace or startCapture. Both build
 * the request with getKycWadh and getXMLNoFormatting, and validate demographic XML with parseXML.
 * onActivityResult checks the reply by its request code and ends with either RESULT_OK plus
 * PID_DATA, or returnErrorMessage.
 */
package com.torletec.rdlibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.torletec.rdlibrary.request.CustOpts;
import com.torletec.rdlibrary.request.Demo;
import com.torletec.rdlibrary.request.Opts;
import com.torletec.rdlibrary.request.Param;
import com.torletec.rdlibrary.request.PidOptions;
import com.torletec.rdlibrary.response.PidData;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.Verbosity;

public class ECSBioCaptureActivity extends Activity {

	/**
	 * "K" is the only operation value that puts a wadh hash into the request; any other value
	 * leaves it out.
	 */
	private String operation = "K";
	/**
	 * Accepted values are "F", "I" and "FACE"; "FACE" sends control to the face path, and anything
	 * else is rejected in startCapture.
	 */
	private String deviceType = "F";
	private String bCount = "1";
	private String bType = "0";
	private String format = "0";
	private String pidVer = "2.0";
	private String timeOut = "10000";
	private String posh = "UNKNOWN";
	private String uidaiEnvironment = "P";
	/**
	 * Null means no OTP is sent; when present it also adds "O" to the wadh input.
	 */
	private String otp = null;
	private String demoXml = null;
	private String kycVer = "2.5";
	/**
	 * lr, de and pfr each become a Y/N character of the string hashed by getKycWadh.
	 */
	private boolean lr = true;
	private boolean de = true;
	private boolean pfr = true;
	/**
	 * Comes from the CUSTPOTS extra; startCaptureFace creates it when absent and appends to it.
	 */
	private List<Param> custOpts = null;
	private boolean isfaceAuth = false;
	private String txnId = null;
	private String language = null;
	private String packageName = null;
	/**
	 * A WADH extra from the caller is used as is on the finger/iris path; otherwise that path
	 * computes one and stores it here. The face path ignores this field.
	 */
	private String wadh = null;
	private static int DEVICE_CAPTURE_REQUEST_CODE  = 1;
	private static int FACE_CAPTURE_REQUEST_CODE  = 3;
	/**
	 * -999 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a library
	 * error from a plain cancel.
	 */
	private static int RESULT_ERROR  = -999;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each extra is cast to the type below, so a caller that stores a different type makes
		// onCreate throw ClassCastException.
		Bundle perameters = getIntent().getExtras();
		if (perameters != null) {
			if (perameters.containsKey("OPERATION"))
				operation = (String) perameters.getSerializable("OPERATION");
			if (perameters.containsKey("DEVICETYPE")) {
				deviceType = (String) perameters.getSerializable("DEVICETYPE");
				if (deviceType.equals("FACE"))
					isfaceAuth = true;
			}
			if (perameters.containsKey("BCOUNT"))
				bCount = (String) perameters.getSerializable("BCOUNT");
			if (perameters.containsKey("BTYPE"))
				bType = (String) perameters.getSerializable("BTYPE");
			if (perameters.containsKey("FORMAT"))
				format = (String) perameters.getSerializable("FORMAT");
			if (perameters.containsKey("PIDVER"))
				pidVer = (String) perameters.getSerializable("PIDVER");
			if (perameters.containsKey("KYCVER"))
				kycVer = (String) perameters.getSerializable("KYCVER");
			if (perameters.containsKey("TIMEOUT"))
				timeOut = (String) perameters.getSerializable("TIMEOUT");
			if (perameters.containsKey("POSH"))
				posh = (String) perameters.getSerializable("POSH");
			if (perameters.containsKey("UIDAIENVIRONMENT"))
				uidaiEnvironment = (String) perameters.getSerializable("UIDAIENVIRONMENT");
			if (perameters.containsKey("OTP"))
				otp = (String) perameters.getSerializable("OTP");
			if (perameters.containsKey("DEMOXML"))
				demoXml = (String) perameters.getSerializable("DEMOXML");
			if (perameters.containsKey("LR"))
				lr = (Boolean) perameters.getSerializable("LR");
			if (perameters.containsKey("DE"))
				de = (Boolean) perameters.getSerializable("DE");
			if (perameters.containsKey("PFR"))
				pfr = (Boolean) perameters.getSerializable("PFR");
			if (perameters.containsKey("CUSTPOTS"))
				custOpts = (List<Param>) perameters.getSerializable("CUSTPOTS");
			// The "en" default applies only when the intent has extras; with no extras at all,
			// language stays null and the face request carries a null language value.
			if (perameters.containsKey("LANGUAGE"))
				language = (String) perameters.getSerializable("LANGUAGE");
			else language = "en";
			if (perameters.containsKey("PACKAGE_NAME"))
				packageName = perameters.getString("PACKAGE_NAME");
			if (perameters.containsKey("WADH"))
				wadh = perameters.getString("WADH");
		}

		// runOnUiThread from this worker thread posts the work to the main looper, so the capture
		// intent starts only after onCreate has returned.
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isfaceAuth)
							startCaptureFace();
						else
							startCapture();
					}
				});
			}

		}.start();



	}

	private void startCapture() {
		String intentType = "in.gov.uidai.rdservice.fp.CAPTURE";
		String deviceName = "Fingerprint";

		Opts params = new Opts();
		String pidOpts = "";
		boolean captureIris = false;
		// Count and type go into the finger or iris fields of Opts depending on the device; the
		// same bCount and bType extras serve both.
		if (deviceType.equals("F")) {
			params.setfCount(bCount);
			params.setfType(bType);
			deviceName = "Fingerprint";
			intentType = "in.gov.uidai.rdservice.fp.CAPTURE";
		} else if (deviceType.equals("I")) {
			params.setiCount(bCount);
			params.setiType(bType);
			deviceName = "Iris";
			intentType = "in.gov.uidai.rdservice.iris.CAPTURE";
			captureIris = true;
		} else {
			returnErrorMessage("Invalid Device Type specified. Supported values are I for Iris or F for Fingerprint or FACE for Face Authentication");
			return;
		}

		Intent i = new Intent(intentType);

		// Checks that some activity handles the action before building the request; an empty list
		// ends the activity with an error.
		List<ResolveInfo> rs = getPackageManager().queryIntentActivities(i,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (rs.size() <= 0) {
			returnErrorMessage(deviceName + " Support not available. Please install and configure RD Services for your device from google playstore");
			return;
		}
		params.setFormat(format);
		params.setPidVer(pidVer);
		params.setTimeout(timeOut);
		params.setPosh(posh);
		params.setEnv(uidaiEnvironment);

		if (otp != null)
			params.setOtp(otp);

		// For a fingerprint with no OTP and the default flags, the hashed string is "2.5FYYYY";
		// for iris it is "2.5IYYYY". If hashing throws, wadh stays null and is still set.
		if (operation.equals("K")) {
			if (wadh == null) {
				try {
					wadh = Base64.encodeToString(getKycWadh(kycVer, !captureIris, captureIris,
									otp != null, false, true, lr, de, pfr), Base64.NO_WRAP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			params.setWadh(wadh);
		}

		// A fresh CustOpts with an empty list is always attached, so the request has the element
		// even when the caller gave no options.
		CustOpts customOpts = new CustOpts();
		customOpts.setParams(new ArrayList<>());
		if (custOpts != null) {
			for (Param param : custOpts) {
				customOpts.getParams().add(param);
			}
		}

		//validate demographic data
		Demo demo = null;
		// The demographic XML is parsed to check it; a parse failure stops the capture before any
		// intent is sent.
		if (demoXml != null && !demoXml.isEmpty()) {
			try {
				demo = (Demo) parseXML(Demo.class, demoXml);
			} catch (Exception e) {
				returnErrorMessage("Invalid Demographic XML specified");
				return;
			}
		}

		PidOptions pidOptions = new PidOptions();
		pidOptions.setVer("1.0");
		pidOptions.setOpts(params);
		pidOptions.setCustOpts(customOpts);
		pidOptions.setDemo(demo == null ? new Demo() : demo);

		try {
			pidOpts = getXMLNoFormatting(pidOptions);
		} catch (Exception e) {
			returnErrorMessage(e.getMessage());
			return;
		}

		// With no indentation, the serializer writes empty elements as self-closing tags; these
		// replacements turn the two possibly empty elements into explicit open and close tags.
		pidOpts = pidOpts.replace("<CustOpts/>", "<CustOpts></CustOpts>");
		pidOpts = pidOpts.replace("<Demo/>", "<Demo></Demo>");

		i.putExtra("PID_OPTIONS", pidOpts);
		// Limits the request to one RD service app; without it, the system resolves the action
		// itself.
		if (packageName != null)
			i.setPackage(packageName);
		try {
			startActivityForResult(i, DEVICE_CAPTURE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			returnErrorMessage(deviceName + " Support not available. Please install and configure RD Services for your device from google playstore");
		}

	}

	/**
	 * Makes sure custOpts holds a txnId, reusing the caller's value or creating a random UUID, and
	 * always appends a language param. If the caller already supplied "language", the list ends up
	 * with two such entries.
	 */
	private void startCaptureFace() {
		String intentType = "in.gov.uidai.rdservice.face.CAPTURE";
		String pidOpts = "";

		if (custOpts == null)
			custOpts = new ArrayList<>();

		//Set custom options
		boolean txnExists = false;
		if (custOpts != null) {
			for (Param param : custOpts) {
				if (param.getName().equals("txnId")) {
					txnExists = true;
					txnId = param.getValue();
					break;
				}
			}
		}
		if (!txnExists) {
			//Set txnid
			txnId = UUID.randomUUID().toString();
			Param param = new Param();
			param.setName("txnId");
			param.setValue(txnId);
			custOpts.add(param);
		}

		Param param = new Param();
		param.setName("language");
		param.setValue(language);
		custOpts.add(param);

		Opts params = new Opts();

		Intent i = new Intent(intentType);

		params.setFormat(format);
		params.setPidVer(pidVer);
		params.setTimeout(timeOut);
		params.setPosh(posh);
		// Face capture fixes the count at one. Unlike startCapture, the environment is set on
		// PidOptions rather than on Opts.
		params.setpCount("1");

		if (otp != null)
			params.setOtp(otp);

		// Ra here is "P", or "OP" when an OTP is given, so the default hashed string is
		// "2.5PYYYY". The result is not stored in the wadh field.
		if (operation.equals("K")) {
			String faceWadh = null;
			try {
				faceWadh = Base64.encodeToString(getKycWadh(kycVer, false, false,
										otp != null, true, true, lr, de, pfr), Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.setWadh(faceWadh);
		}

		CustOpts customOpts = new CustOpts();
		customOpts.setParams(new ArrayList<>());
		if (custOpts != null) {
			for (Param param1 : custOpts) {
				customOpts.getParams().add(param1);
			}
		}

		//validate demographic data
		Demo demo = null;
		if (demoXml != null && !demoXml.isEmpty()) {
			try {
				demo = (Demo) parseXML(Demo.class, demoXml);
			} catch (Exception e) {
				returnErrorMessage("Invalid Demographic XML specified");
				return;
			}
		}

		PidOptions pidOptions = new PidOptions();
		pidOptions.setVer("1.0");
		pidOptions.setEnv(uidaiEnvironment);
		pidOptions.setOpts(params);
		pidOptions.setCustOpts(customOpts);
		pidOptions.setDemo(demo == null ? new Demo() : demo);

		try {
			pidOpts = getXMLNoFormatting(pidOptions);
		} catch (Exception e) {
			returnErrorMessage(e.getMessage());
			return;
		}

		pidOpts = pidOpts.replace("<CustOpts/>", "<CustOpts></CustOpts>");
		pidOpts = pidOpts.replace("<Demo/>", "<Demo></Demo>");

		// The face service takes the request under "request", not "PID_OPTIONS", and answers under
		// "response".
		i.putExtra("request", pidOpts);
		if (packageName != null)
			i.setPackage(packageName);
		try {
			startActivityForResult(i, FACE_CAPTURE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			returnErrorMessage("Face Support not available. Please install and configure RD Services for your device from google playstore");
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than RESULT_OK, including a user cancel (0), is reported as an
		// error that carries the code.
		if (resultCode != RESULT_OK) {
			returnErrorMessage("RD Service Error. Code : " + resultCode);
			return;
		}
		// Parse failures, and a null data intent, throw inside this block and are returned as the
		// exception message.
		try {
			if (requestCode == DEVICE_CAPTURE_REQUEST_CODE) {
				String pidData = data.getStringExtra("PID_DATA");
				if (pidData == null) {
					returnErrorMessage("Unable to capture fingerprint. pidData is Null");
					return;
				}

				Log.e("***DBG***", "PID_DATA received, length: " + pidData.length());
				PidData pd = (PidData) parseXML(PidData.class, pidData);
				if (pd.getResp() == null) {
					returnErrorMessage("Capture fingerprint failed. Resp is NULL");
					return;
				}
				// Only errCode "0" counts as success; anything else is reported together with the
				// service's errInfo text.
				if (!pd.getResp().getErrCode().equals("0")) {
					returnErrorMessage("Capture fingerprint failed. Reason: " + pd.getResp().getErrInfo());
					return;
				}

				Intent intent = new Intent();
				Bundle perameters = new Bundle();
				perameters.putString("PID_DATA", pidData);
				intent.putExtras(perameters);
				setResult(Activity.RESULT_OK, intent);
				finish();
				return;
			}
			if (requestCode == FACE_CAPTURE_REQUEST_CODE) {
				String pidData = data.getStringExtra("response");
				if (pidData == null) {
					returnErrorMessage("Unable to capture face. pidOption is Null");
					return;
				}
				PidData pd = (PidData) parseXML(PidData.class, pidData);
				if (pd.getResp() == null) {
					returnErrorMessage("Capture Face failed. Resp is NULL");
					return;
				}
				if (!pd.getResp().getErrCode().equals("0")) {
					returnErrorMessage("Capture face failed. Reason: " + pd.getResp().getErrInfo());
					return;
				}
				// A txnStatus param with any value other than PID_CREATED fails the capture; when
				// the param is missing, the capture is accepted.
				if (pd.getCustOpts() != null && pd.getCustOpts().getParams() != null) {
					for (Param param : pd.getCustOpts().getParams()) {
						if (param.getName().equals("txnStatus") && !param.getValue().equals("PID_CREATED")) {
							returnErrorMessage("Capture face failed. Reason: PID_NOT_CREATED");
							return;
						}
					}
				}

				Intent intent = new Intent();
				Bundle perameters = new Bundle();
				// Both paths return the raw PID XML under the same PID_DATA key, whichever key the
				// service used.
				perameters.putString("PID_DATA", pidData);
				intent.putExtras(perameters);
				setResult(Activity.RESULT_OK, intent);
				finish();
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			returnErrorMessage(e.getMessage());
			return;
		}

	}

	/**
	 * finish() does not stop the calling method, so each caller returns right after calling this.
	 */
	private void returnErrorMessage(String errorMessage) {
		Intent intent = new Intent();
		Bundle perameters = new Bundle();
		perameters.putString("ERROR_MESSAGE", errorMessage);
		intent.putExtras(perameters);
		setResult(RESULT_ERROR, intent);
		finish();
	}

	private String getXMLNoFormatting(Object obj) throws Exception {

		final StringWriter sourceWriter = new StringWriter();
		// An indent of 0 writes the XML on a single line with no added whitespace.
		Format f = new Format(0, Verbosity.LOW);

		final Serializer serializer = new Persister(f);
		try {
			serializer.write(obj, sourceWriter);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return sourceWriter.toString();
	}

	private Object parseXML(Class clazz, String xml) throws Exception {
		final Serializer serializer = new Persister();

		// The false argument turns off strict mode, so elements and attributes in the XML with no
		// matching field are ignored instead of failing the read.
		return serializer.read(clazz, new StringReader(xml), false);
	}

	/**
	 * Builds Ra from the flags in the fixed order F, I, O, P, and throws if Ra is empty or consent
	 * is false. The consent character is therefore always "Y". The method returns the 32-byte
	 * SHA-256 digest of the concatenated string.
	 */
	private byte[] getKycWadh(String kycOpt, boolean fCaptured, boolean iCaptured, boolean oCaptured, boolean pCaptured,
			boolean resConsent, boolean lr, boolean de, boolean pfr) throws Exception {
		String Ra = "";
		if (fCaptured)
			Ra += "F";
		if (iCaptured)
			Ra += "I";
		if (oCaptured)
			Ra += "O";
		if (pCaptured)
			Ra += "P";

		if (Ra.isEmpty())
			throw new Exception("Invalid value for Ra for generating Wadh");

		if (!resConsent)
			throw new Exception("Invalid Resident consent");

		String wadhString = kycOpt + Ra + (resConsent ? "Y" : "N") +
				(lr ? "Y" : "N") + (de ? "Y" : "N") + (pfr ? "Y" : "N");
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.reset();
		return md.digest(wadhString.getBytes());
	}

}
