/*
 * Runs ECSBioCaptureActivity under Robolectric through Launcher.start, with caller extras and zero
 * or more RdServiceStandIn services, then checks the intent it started and the result it set. Each
 * test reads started.get(0) as the capture request. Success is RESULT_OK with PID_DATA; failure is
 * -999 with ERROR_MESSAGE. Fields changed on one RdServiceStandIn carry into every later capture
 * in the same test, and the failure test builds on that.
 */
package com.torletec.rdlibrary;

import static com.torletec.rdlibrary.stubs.Launcher.extras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.torletec.rdlibrary.stubs.Launcher;
import com.torletec.rdlibrary.stubs.Launcher.Outcome;
import com.torletec.rdlibrary.stubs.RdServiceStandIn;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ECSBioCaptureActivityTest {

	private static Outcome capture(Bundle extras, RdServiceStandIn... services) throws Exception {
		return Launcher.start(ECSBioCaptureActivity.class, extras, services);
	}

	/**
	 * Builds the exact attribute text expected in PID_OPTIONS: SHA-256 of the input's bytes in the
	 * platform charset, then standard Base64, in wadh quotes. For the all-ASCII inputs here the
	 * charset makes no difference.
	 */
	private static String wadh(String input) throws Exception {
		return "wadh=\"" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(input.getBytes())) + "\"";
	}

	private static void assertError(String message, Outcome outcome) {
		assertEquals(-999, outcome.resultCode);
		assertEquals(message, outcome.extras.getString("ERROR_MESSAGE"));
	}

	@Test
	public void irisCaptureSendsTheOptionsAndReturnsPidData() throws Exception {
		// BCOUNT=2 is expected as iCount="2", and the DEMOXML is expected back unchanged at the
		// end of PID_OPTIONS, after an empty CustOpts. No WADH is given, so the activity must
		// derive one from 2.5IOYYYY.
		Outcome outcome = capture(extras("DEVICETYPE=I", "BCOUNT=2", "OTP=123456", "DEMOXML=<Demo lang=\"06\"><Pi ms=\"E\" name=\"Ravi\"/></Demo>"), new RdServiceStandIn("com.example.rd", "fp", "iris"));

		assertEquals("in.gov.uidai.rdservice.iris.CAPTURE", outcome.started.get(0).getAction());
		String options = outcome.started.get(0).getStringExtra("PID_OPTIONS");
		assertTrue(options, options.contains("iCount=\"2\"") && options.contains("otp=\"123456\"") && options.contains(wadh("2.5IOYYYY"))
				&& options.endsWith("<CustOpts></CustOpts><Demo lang=\"06\"><Pi ms=\"E\" name=\"Ravi\"/></Demo></PidOptions>"));
		assertEquals(Activity.RESULT_OK, outcome.resultCode);
		assertTrue(outcome.extras.getString("PID_DATA").startsWith("<PidData><Resp errCode=\"0\" errInfo=\"Success\" fCount=\"0\" iCount=\"2\""));
	}

	@Test
	public void faceCaptureKeepsTheCallersTxnIdAndChecksTheStatus() throws Exception {
		// Face sends its XML in an extra named request, not PID_OPTIONS. The caller's txnId param
		// must come before the language param the activity adds, and the successful PID_DATA must
		// still carry txnId.
		Outcome outcome = capture(extras("DEVICETYPE=FACE", "CUSTPOTS=txnId:T-1", "DEMOXML=<Demo><Pa ms=\"E\" pc=\"560001\"/></Demo>"), new RdServiceStandIn("com.example.face", "face"));

		String request = outcome.started.get(0).getStringExtra("request");
		assertTrue(request, request.contains("pCount=\"1\"") && request.contains("<Param name=\"txnId\" value=\"T-1\"/><Param name=\"language\" value=\"en\"/>")
				&& request.contains("<Demo><Pa ms=\"E\" pc=\"560001\"/></Demo>"));
		assertEquals(Activity.RESULT_OK, outcome.resultCode);
		assertTrue(outcome.extras.getString("PID_DATA").contains("<Param name=\"txnId\" value=\"T-1\"/>"));
	}

	@Test
	public void kycWadhHashesVersionRaAndFlags() throws Exception {
		RdServiceStandIn first = new RdServiceStandIn("com.first.rd", "fp", "face");
		RdServiceStandIn chosen = new RdServiceStandIn("com.chosen.rd", "fp");

		// Both services handle fp, so only PACKAGE_NAME can make the second one the target. With
		// KYCVER=2.1 and LR=false, the expected hash input becomes 2.1FYNYY.
		Outcome outcome = capture(extras("PACKAGE_NAME=com.chosen.rd", "KYCVER=2.1", "LR=false"), first, chosen);
		assertEquals("com.chosen.rd", outcome.started.get(0).getPackage());
		assertTrue(outcome.started.get(0).getStringExtra("PID_OPTIONS").contains(wadh("2.1FYNYY")));
		// Face always derives its own, even when the caller gives one.
		outcome = capture(extras("DEVICETYPE=FACE", "OTP=1", "WADH=mine"), first);
		assertTrue(outcome.started.get(0).getStringExtra("request").contains(wadh("2.5OPYYYY")));
		outcome = capture(extras("WADH=mine"), first);
		assertTrue(outcome.started.get(0).getStringExtra("PID_OPTIONS").contains("wadh=\"mine\""));
		// OPERATION=A with no WADH must leave the wadh attribute out and still write empty
		// CustOpts and Demo elements.
		outcome = capture(extras("OPERATION=A"), first);
		String options = outcome.started.get(0).getStringExtra("PID_OPTIONS");
		assertTrue(options, !options.contains("wadh=") && options.endsWith("<CustOpts></CustOpts><Demo></Demo></PidOptions>"));
	}

	@Test
	public void failuresEndWithTheActivitysErrorMessage() throws Exception {
		// As on a phone, starting an intent that nothing handles throws.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Without checkActivities, Robolectric lets an intent start with no handler, so the
		// no-service messages below could not be reached.
		assertError("Fingerprint Support not available. Please install and configure RD Services for your device from google playstore",
				capture(extras("DEVICETYPE=F")));
		assertError("Face Support not available. Please install and configure RD Services for your device from google playstore",
				capture(extras("DEVICETYPE=FACE")));
		RdServiceStandIn service = new RdServiceStandIn("com.example.rd", "fp", "face");
		// A PACKAGE_NAME that is not installed fails like having no service at all, even though
		// another fp service is installed.
		assertError("Fingerprint Support not available. Please install and configure RD Services for your device from google playstore",
				capture(extras("PACKAGE_NAME=com.absent.rd"), service));
		assertError("Invalid Device Type specified. Supported values are I for Iris or F for Fingerprint or FACE for Face Authentication",
				capture(extras("DEVICETYPE=X"), service));
		assertError("Invalid Demographic XML specified", capture(extras("DEMOXML=<Demo"), service));
		// A non-zero errCode must surface as the errInfo text, worded per modality.
		service.errCode = "720";
		service.errInfo = "Device not ready";
		assertError("Capture fingerprint failed. Reason: Device not ready", capture(extras("BTYPE=0"), service));
		assertError("Capture face failed. Reason: Device not ready", capture(extras("DEVICETYPE=FACE"), service));
		// errCode goes back to 0 so that only txnStatus can make this face capture fail.
		service.errCode = "0";
		service.txnStatus = "PID_NOT_CREATED";
		assertError("Capture face failed. Reason: PID_NOT_CREATED", capture(extras("DEVICETYPE=FACE"), service));
		// A cancelled capture reports its result code, RESULT_CANCELED, which is 0.
		service.cancel = true;
		assertError("RD Service Error. Code : 0", capture(extras("BTYPE=0"), service));
	}
}
