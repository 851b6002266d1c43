/*
 * On a phone, startActivityForResult with no matching activity throws ActivityNotFoundException.
 * Here, unless the test turns on checkActivities, a request no installed service handles is
 * answered with RESULT_CANCELED and no data. Only the latest toast is reported, though Android
 * shows each one.
 */
package com.torletec.rdlibrary.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torletec.rdlibrary.request.Param;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * STAND-IN host, not the real thing: Robolectric stands in for the phone and the calling app. It
 * starts one of the library's activities with the caller's extras, answers every request the
 * activity sends with the installed RD service stand-ins, runs its delayed work, and reports how
 * it ended. Tests call start(); the README's run command runs run() with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** How an activity ended, and what it started and toasted on the way. */
	public static class Outcome {
		public boolean finished;
		public int resultCode;
		public Bundle extras = new Bundle();
		public final List<Intent> started = new ArrayList<>();
		public String toast;
	}

	public static Outcome start(Class<? extends Activity> type, Bundle extras, RdServiceStandIn... services) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		for (RdServiceStandIn service : services)
			service.install(app);
		Intent intent = new Intent(app, type);
		if (extras != null && !extras.isEmpty())
			intent.putExtras(extras);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Outcome outcome = new Outcome();
		// A capture may start from another thread or after a delay: wait until nothing is left to do.
		for (int quiet = 0; quiet < 100; quiet++) {
			looper.idle();
			for (Intent started; (started = shadow.getNextStartedActivity()) != null; )
				outcome.started.add(started);
			// Checked after collecting what it started, since it may finish in onCreate.
			if (activity.isFinishing())
				break;
			IntentForResult request = shadow.getNextStartedActivityForResult();
			// startActivity() is recorded with request code -1: nothing is sent back for it.
			if (request != null && request.requestCode >= 0) {
				ActivityResult answer = new ActivityResult(Activity.RESULT_CANCELED, null);
				for (RdServiceStandIn service : services) {
					if (service.handles(request.intent)) {
						answer = service.answer(request.intent);
						break;
					}
				}
				shadow.receiveResult(request.intent, answer.getResultCode(), answer.getResultData());
				quiet = 0;
			} else if (looper.getNextScheduledTaskTime().toMillis() > 0) {
				looper.runToNextTask();
				quiet = 0;
			} else {
				// Waiting is real time, 10 ms per quiet round, so background work gets only about
				// a second before the outcome is read; a phone sets no such limit.
				Thread.sleep(10);
			}
		}
		outcome.finished = activity.isFinishing();
		outcome.resultCode = shadow.getResultCode();
		if (shadow.getResultIntent() != null && shadow.getResultIntent().getExtras() != null)
			outcome.extras = shadow.getResultIntent().getExtras();
		outcome.toast = ShadowToast.getTextOfLatestToast();
		return outcome;
	}

	/**
	 * The extras a calling app puts, from "NAME=value" pairs, typed as onCreate reads them: Booleans
	 * for LR, DE, PFR and LOG, a list of Param for CUSTPOTS ("name:value,..."), Strings for the rest.
	 */
	public static Bundle extras(String... pairs) {
		Bundle extras = new Bundle();
		for (String pair : pairs) {
			String name = pair.substring(0, pair.indexOf('='));
			String value = pair.substring(pair.indexOf('=') + 1);
			if (name.matches("LR|DE|PFR|LOG")) {
				extras.putSerializable(name, Boolean.valueOf(value));
			} else if (name.equals("CUSTPOTS")) {
				ArrayList<Param> params = new ArrayList<>();
				for (String entry : value.split(",")) {
					Param param = new Param();
					param.setName(entry.substring(0, entry.indexOf(':')));
					param.setValue(entry.substring(entry.indexOf(':') + 1));
					params.add(param);
				}
				extras.putSerializable(name, params);
			} else {
				extras.putString(name, value);
			}
		}
		return extras;
	}

	/**
	 * -Dactivity=ECSBioCaptureActivity|ECSBioInfoActivity, -Dextra.NAME=value for each extra,
	 * -Dservices="package:modality,...[;field=value...] ..." for the RD service stand-ins and
	 * -Dusb=vendorId for the scanner plugged in.
	 */
	@Test
	public void run() throws Exception {
		List<String> extras = new ArrayList<>();
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("extra."))
				extras.add(key.substring(6) + "=" + System.getProperty(key));
		List<RdServiceStandIn> services = new ArrayList<>();
		for (String spec : System.getProperty("services", "").trim().split("\\s+")) {
			if (spec.isEmpty())
				continue;
			String[] parts = spec.split(";");
			RdServiceStandIn service = new RdServiceStandIn(parts[0].split(":")[0], parts[0].split(":")[1].split(","));
			for (int i = 1; i < parts.length; i++) {
				Field field = RdServiceStandIn.class.getField(parts[i].split("=")[0]);
				String value = parts[i].substring(parts[i].indexOf('=') + 1);
				field.set(service, field.getType() == boolean.class ? (Object) Boolean.valueOf(value) : value);
			}
			services.add(service);
		}
		if (System.getProperty("usb") != null)
			UsbScannerStandIn.plugIn(RuntimeEnvironment.getApplication(), Integer.decode(System.getProperty("usb")));
		Class<? extends Activity> type = Class.forName("com.torletec.rdlibrary." + System.getProperty("activity", "ECSBioCaptureActivity"))
				.asSubclass(Activity.class);

		Outcome outcome = start(type, extras(extras.toArray(new String[0])), services.toArray(new RdServiceStandIn[0]));
		for (Intent started : outcome.started)
			System.out.println("started: " + started.getAction() + (started.getData() == null ? "" : " " + started.getData())
					+ (started.getPackage() == null ? "" : " package=" + started.getPackage())
					+ (started.getExtras() == null ? "" : " " + started.getExtras()));
		for (RdServiceStandIn service : services)
			if (service.otpReceived != null)
				System.out.println("broadcast: " + service.packageName + " received OTP " + service.otpReceived);
		if (outcome.toast != null)
			System.out.println("toast: " + outcome.toast);
		if (!outcome.finished) {
			System.out.println("result: none, the activity is still open");
			return;
		}
		System.out.println("result: " + outcome.resultCode + (outcome.resultCode == Activity.RESULT_OK ? " (RESULT_OK)" : ""));
		for (String key : outcome.extras.keySet())
			System.out.println(key + "=" + outcome.extras.get(key));
	}
}
