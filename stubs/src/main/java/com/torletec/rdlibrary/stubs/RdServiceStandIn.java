/*
 * Answers RD service intents in Robolectric tests. install registers a matching activity and an
 * OTP receiver, handles checks a request's action and package, and answer builds the result, so
 * install has to run before intents can resolve to this service.
 */
package com.torletec.rdlibrary.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not the real thing: an RD service app, that is a fingerprint, iris or face device with
 * its vendor's UIDAI RD service, which can't be had here. Installed under a package name in
 * Robolectric's package manager, it handles the CAPTURE and INFO actions of its modalities ("fp",
 * "iris", "face") and answers each request from what the request holds: the counts and custom
 * options of the PidOptions it was sent are echoed in the PidData. Nothing is really captured: the
 * encrypted payload is random bytes. Its public fields set how it answers.
 */
public class RdServiceStandIn {

	public static final String OTP_ACTION = "android.intent.action.SCL_RDSERVICE_OTP_RECIEVER";

	public final String packageName;
	public String status = "READY";
	public String dpId = "STANDIN.RD";
	public String mi = "STANDIN";
	/** An errCode other than "0" answers as a failing device, with errInfo. */
	public String errCode = "0";
	public String errInfo = "Capture failed";
	/** The txnStatus a face capture reports. */
	public String txnStatus = "PID_CREATED";
	/** When set, DEVICE_INFO carries it as the additional_info param "pass" (as Secugen's does). */
	public String pass;
	/** Every request is answered with RESULT_CANCELED, as when the user backs out. */
	public boolean cancel;
	/** INFO adds DNR while unregistered; the OTP broadcast registers the device. */
	public boolean registered = true;
	/** INFO sends DNC instead of DEVICE_INFO while the device is not connected. */
	public boolean connected = true;
	public String otpReceived;

	private final IntentFilter filter = new IntentFilter();

	public RdServiceStandIn(String packageName, String... modalities) {
		this.packageName = packageName;
		for (String modality : modalities) {
			filter.addAction("in.gov.uidai.rdservice." + modality + ".CAPTURE");
			filter.addAction("in.gov.uidai.rdservice." + modality + ".INFO");
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
	}

	public void install(Context context) {
		ComponentName component = new ComponentName(packageName, packageName + ".RdService");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (packageName.equals(intent.getPackage())) {
					otpReceived = intent.getStringExtra("OTP");
					registered = true;
				}
			}
		}, new IntentFilter(OTP_ACTION), Context.RECEIVER_EXPORTED);
	}

	public boolean handles(Intent request) {
		return filter.matchAction(request.getAction())
				&& (request.getPackage() == null || request.getPackage().equals(packageName));
	}

	public ActivityResult answer(Intent request) throws Exception {
		if (cancel)
			return new ActivityResult(Activity.RESULT_CANCELED, null);
		Intent data = new Intent();
		String action = request.getAction();
		if (action.endsWith(".INFO")) {
			data.putExtra("RD_SERVICE_INFO", "<RDService status=\"" + status + "\" info=\"" + mi + " RD service\"/>");
			if (connected)
				data.putExtra("DEVICE_INFO", "<DeviceInfo dpId=\"" + dpId + "\" rdsId=\"" + dpId + ".RDS\" rdsVer=\"1.0\" mi=\"" + mi + "\">"
						+ (pass == null ? "" : "<additional_info><Param name=\"pass\" value=\"" + pass + "\"/></additional_info>")
						+ "</DeviceInfo>");
			else
				data.putExtra("DNC", "Device not connected");
			if (!registered)
				data.putExtra("DNR", "Device not registered");
		} else if (action.endsWith("face.CAPTURE")) {
			data.putExtra("response", pidData(request.getStringExtra("request"), "<Param name=\"txnStatus\" value=\"" + txnStatus + "\"/>"));
		} else {
			data.putExtra("PID_DATA", pidData(request.getStringExtra("PID_OPTIONS"), ""));
		}
		return new ActivityResult(Activity.RESULT_OK, data);
	}

	private String pidData(String pidOptions, String extraParams) throws Exception {
		StringBuilder params = new StringBuilder();
		Matcher param = Pattern.compile("<Param\\b[^>]*>").matcher(pidOptions);
		while (param.find())
			params.append("<Param name=\"").append(attribute(param.group(), "name")).append("\" value=\"")
					.append(attribute(param.group(), "value")).append("\"/>");
		String custOpts = "<CustOpts>" + params + extraParams + "</CustOpts>";
		if (!errCode.equals("0"))
			return "<PidData><Resp errCode=\"" + errCode + "\" errInfo=\"" + errInfo + "\"/>" + custOpts + "</PidData>";
		Matcher opts = Pattern.compile("<Opts\\b[^>]*>").matcher(pidOptions);
		String tag = opts.find() ? opts.group() : "";
		byte[] payload = new byte[64];
		byte[] sessionKey = new byte[32];
		new SecureRandom().nextBytes(payload);
		new SecureRandom().nextBytes(sessionKey);
		Base64.Encoder base64 = Base64.getEncoder();
		// Unlike a real RD service, Skey here is the raw random session key rather than one
		// encrypted for UIDAI, Hmac is a plain SHA-256 of the payload rather than an encrypted
		// hash of the PID block, and qScore is always 80.
		return "<PidData><Resp errCode=\"0\" errInfo=\"Success\" fCount=\"" + count(tag, "fCount")
				+ "\" iCount=\"" + count(tag, "iCount") + "\" pCount=\"" + count(tag, "pCount") + "\" qScore=\"80\"/>"
				+ "<DeviceInfo dpId=\"" + dpId + "\" mi=\"" + mi + "\"/>"
				+ "<Skey ci=\"20991231\">" + base64.encodeToString(sessionKey) + "</Skey>"
				+ "<Hmac>" + base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(payload)) + "</Hmac>"
				+ "<Data type=\"X\">" + base64.encodeToString(payload) + "</Data>" + custOpts + "</PidData>";
	}

	private static String count(String tag, String name) {
		String value = attribute(tag, name);
		return value.isEmpty() ? "0" : value;
	}

	private static String attribute(String tag, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : "";
	}
}
