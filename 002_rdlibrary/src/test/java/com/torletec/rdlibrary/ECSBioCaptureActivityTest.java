/*
 * Runs ECSBioCaptureActivity with a scanner plugged in by vendor id through UsbScannerStandIn. It
 * checks that a known scanner routes the capture to its vendor's package, and that a missing
 * package sends the user to the store listing. It also checks the per-vendor steps before capture
 * (registration and the pass option), plus the DeviceUtils lookups and PidUtils masking directly.
 */
package com.torletec.rdlibrary;

import static com.torletec.rdlibrary.stubs.Launcher.extras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.torletec.rdlibrary.stubs.Launcher;
import com.torletec.rdlibrary.stubs.Launcher.Outcome;
import com.torletec.rdlibrary.stubs.RdServiceStandIn;
import com.torletec.rdlibrary.stubs.UsbScannerStandIn;
import com.torletec.rdlibrary.utils.DeviceModel;
import com.torletec.rdlibrary.utils.DeviceType;
import com.torletec.rdlibrary.utils.DeviceUtils;
import com.torletec.rdlibrary.utils.PidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ECSBioCaptureActivityTest {

	/**
	 * The RD service packages DeviceModel gives for vendor ids 0x225D and 0x1162.
	 */
	private static final String MORPHO = "com.scl.rdservice";
	private static final String SECUGEN = "com.secugen.rdservice";

	private static Outcome capture(Bundle extras, RdServiceStandIn... services) throws Exception {
		return Launcher.start(ECSBioCaptureActivity.class, extras, services);
	}

	/**
	 * Attaches a USB device with this vendor id where DeviceUtils.getConnectedDeviceModel finds
	 * it, as the 0x225D check in modelAndTypeRules shows.
	 */
	private static void plugIn(int vendorId) {
		UsbScannerStandIn.plugIn(RuntimeEnvironment.getApplication(), vendorId);
	}

	/**
	 * Success means RESULT_OK, the record type the activity reports it used, and PID_DATA whose
	 * Resp has errCode 0.
	 */
	private static void assertCaptured(String deviceTypeUsed, Outcome outcome) {
		assertEquals(Activity.RESULT_OK, outcome.resultCode);
		assertEquals(deviceTypeUsed, outcome.extras.getString("DEVICE_TYPE_USED"));
		assertTrue(outcome.extras.getString("PID_DATA").startsWith("<PidData><Resp errCode=\"0\""));
	}

	@Test
	public void irisScannerCapturesThroughItsVendorsService() throws Exception {
		plugIn(0x2C0F);
		// Both services handle iris, but the plugged 0x2C0F model must make the activity target
		// its own package explicitly.
		Outcome outcome = capture(extras("DEMOXML=<Demo lang=\"06\"><Pi ms=\"E\" name=\"Ravi\"/></Demo>"), new RdServiceStandIn("com.other.rd", "fp", "iris"),
				new RdServiceStandIn("com.mantra.mis100v2.rdservice", "iris"));

		assertEquals("in.gov.uidai.rdservice.iris.CAPTURE", outcome.started.get(0).getAction());
		assertEquals("com.mantra.mis100v2.rdservice", outcome.started.get(0).getPackage());
		assertTrue(outcome.started.get(0).getStringExtra("PID_OPTIONS").endsWith("<Demo lang=\"06\"><Pi ms=\"E\" name=\"Ravi\"/></Demo></PidOptions>"));
		assertCaptured("IIR", outcome);
		// No BCOUNT is given, so one iris is expected.
		assertTrue(outcome.extras.getString("PID_DATA").contains("iCount=\"1\""));
	}

	@Test
	public void missingVendorServiceOpensTheStoreListing() throws Exception {
		plugIn(0x1162);
		// The package for 0x1162 is not installed, so the only intent started is the store link
		// and the result is the error.
		Outcome outcome = capture(null, new RdServiceStandIn("com.other.rd", "fp"));

		assertEquals("market://details?id=" + SECUGEN, outcome.started.get(0).getDataString());
		assertEquals("RD Service for Secugen is not installed. Please install and try again!!!!", outcome.toast);
		assertEquals(-999, outcome.resultCode);
		assertEquals("RD Service for Secugen is not installed", outcome.extras.getString("ERROR_MESSAGE"));
	}

	@Test
	public void modelAndTypeRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(DeviceModel.Unknown, DeviceUtils.getConnectedDeviceModel(context));
		assertEquals("unknown", DeviceUtils.getPackageName(DeviceModel.Unknown));
		assertEquals(DeviceType.FMR, DeviceUtils.getDeviceType(DeviceModel.Secugen));
		// Nothing known plugged in: fingerprint, through whichever service answers.
		plugIn(0x1234);
		Outcome outcome = capture(null, new RdServiceStandIn("com.other.rd", "fp"));
		// A null package means the capture intent was implicit, and Launcher answers it with the
		// first service that handles it.
		assertNull(outcome.started.get(0).getPackage());
		assertCaptured("FMR", outcome);
		// No service is installed, yet the bad DEVICETYPE is what gets reported; this activity's
		// message lists no face option.
		outcome = capture(extras("DEVICETYPE=Z"));
		assertEquals(-999, outcome.resultCode);
		assertEquals("Invalid Device Type specified. Supported values are I for Iris and F for Fingerprint",
				outcome.extras.getString("ERROR_MESSAGE"));
		// Whether or not 0x1234 stays attached, it matches no model, so only 0x225D can give the
		// model asserted next.
		plugIn(0x225D);
		assertEquals(DeviceModel.Morpho, DeviceUtils.getConnectedDeviceModel(context));
		assertEquals(MORPHO, DeviceUtils.getPackageName(DeviceModel.Morpho));
	}

	@Test
	public void maskingKeepsPayloadAndKeysOutOfTheLog() {
		// Only the text inside Skey, Hmac and Data changes; their attributes and the self-closing
		// Resp stay as they were.
		assertEquals("<PidData><Resp errCode=\"0\"/><Skey ci=\"2099\">****</Skey><Hmac>****</Hmac><Data type=\"X\">****</Data></PidData>",
				PidUtils.maskPIDXml("<PidData><Resp errCode=\"0\"/><Skey ci=\"2099\">a+b=</Skey><Hmac>c/d</Hmac><Data type=\"X\">ef</Data></PidData>"));
	}

	@Test
	public void morphoRegistersAnUnregisteredDeviceThenCaptures() throws Exception {
		plugIn(0x225D);
		RdServiceStandIn morpho = new RdServiceStandIn(MORPHO, "fp");
		morpho.registered = false;
		// The clock is read first so the test can prove the capture waited at least 10000 ms after
		// registering. Launcher's runToNextTask moves Robolectric's clock forward rather than
		// waiting in real time.
		long start = SystemClock.uptimeMillis();
		Outcome outcome = capture(null, morpho);

		assertEquals("Registering device now", outcome.toast);
		// The unregistered device must have received exactly this OTP, and it must get an INFO
		// request before the CAPTURE.
		assertEquals("SCL-9999-8888-777", morpho.otpReceived);
		assertEquals("in.gov.uidai.rdservice.fp.INFO", outcome.started.get(0).getAction());
		assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", outcome.started.get(1).getAction());
		assertTrue(SystemClock.uptimeMillis() - start >= 10000);
		assertCaptured("FMR", outcome);
	}

	@Test
	public void morphoCapturesWhenRegisteredAndFailsWhenNotConnected() throws Exception {
		plugIn(0x225D);
		RdServiceStandIn morpho = new RdServiceStandIn(MORPHO, "fp");
		Outcome outcome = capture(null, morpho);
		// A registered device gets only INFO then CAPTURE, and no OTP.
		assertEquals(2, outcome.started.size());
		assertNull(morpho.otpReceived);
		assertCaptured("FMR", outcome);

		morpho.connected = false;
		outcome = capture(null, morpho);
		assertEquals(-999, outcome.resultCode);
		// The expected message is Device not connected, two spaces, then the RDService XML the
		// service returned.
		assertTrue(outcome.extras.getString("ERROR_MESSAGE").startsWith("Device not connected  <RDService status=\"READY\""));
	}

	@Test
	public void secugenDropsThePassOptionUnlessTheDeviceSaysY() throws Exception {
		plugIn(0x1162);
		RdServiceStandIn secugen = new RdServiceStandIn(SECUGEN, "fp");
		secugen.pass = "N";
		// With pass N, of the two pass params only the one with 5678 must reach CustOpts.
		Outcome outcome = capture(extras("CUSTPOTS=pass:1234,pass:5678"), secugen);
		assertEquals("in.gov.uidai.rdservice.fp.INFO", outcome.started.get(0).getAction());
		assertTrue(outcome.started.get(1).getStringExtra("PID_OPTIONS").contains("<CustOpts><Param name=\"pass\" value=\"5678\"/></CustOpts>"));
		assertCaptured("FMR", outcome);

		secugen.pass = "Y";
		outcome = capture(extras("CUSTPOTS=pass:1234"), secugen);
		assertTrue(outcome.started.get(1).getStringExtra("PID_OPTIONS").contains("<Param name=\"pass\" value=\"1234\"/>"));
	}
}
