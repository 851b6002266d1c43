/*
 * Starts ECSBioInfoActivity with no extras and checks the DEVICE_INFOS JSON it returns. The JSON
 * has one entry per installed RdServiceStandIn that passes every check; with none installed, the
 * result is -999 with ERROR_MESSAGE.
 */
package com.torletec.rdlibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.torletec.rdlibrary.stubs.Launcher;
import com.torletec.rdlibrary.stubs.Launcher.Outcome;
import com.torletec.rdlibrary.stubs.RdServiceStandIn;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECSBioInfoActivityTest {

	/**
	 * mi is derived from dpId so each expected name is predictable: dpId A gives A - A-M, which is
	 * dpId, then space, dash, space, then mi.
	 */
	private static RdServiceStandIn service(String packageName, String modality, String dpId) {
		RdServiceStandIn service = new RdServiceStandIn(packageName, modality);
		service.dpId = dpId;
		service.mi = dpId + "-M";
		return service;
	}

	private static Set<?> infos(Outcome outcome) {
		assertEquals(Activity.RESULT_OK, outcome.resultCode);
		// Gson turns the JSON array into maps, and the set makes the comparison ignore the order
		// the services are listed in.
		return new HashSet<>(new Gson().fromJson(outcome.extras.getString("DEVICE_INFOS"), List.class));
	}

	@Test
	public void listsEveryInstalledReadyService() throws Exception {
		Outcome outcome = Launcher.start(ECSBioInfoActivity.class, null, service("com.a.rd", "fp", "A"), service("com.b.rd", "iris", "B"));

		// fp services are expected as FMR and iris services as IIR.
		assertEquals(Set.of(Map.of("name", "A - A-M", "deviceType", "FMR", "packageName", "com.a.rd"),
				Map.of("name", "B - B-M", "deviceType", "IIR", "packageName", "com.b.rd")), infos(outcome));
	}

	@Test
	public void dropsServicesThatAreNotReadyCancelOrSendNoDeviceInfo() throws Exception {
		Outcome outcome = Launcher.start(ECSBioInfoActivity.class, null);
		assertEquals(-999, outcome.resultCode);
		assertEquals("No Fingerprint or Iris RD Services installed on this device", outcome.extras.getString("ERROR_MESSAGE"));

		RdServiceStandIn notReady = service("com.notready.rd", "fp", "N");
		notReady.status = "NOTREADY";
		RdServiceStandIn cancelled = service("com.cancel.rd", "iris", "C");
		cancelled.cancel = true;
		RdServiceStandIn noDeviceInfo = service("com.nodevice.rd", "iris", "D");
		noDeviceInfo.connected = false;
		// Each of the three failing services breaks one check (NOTREADY status, a cancelled reply
		// or connected false), and the ready one placed among them must still be listed.
		outcome = Launcher.start(ECSBioInfoActivity.class, null, notReady, service("com.ok.rd", "fp", "OK"), cancelled, noDeviceInfo);

		assertEquals(Set.of(Map.of("name", "OK - OK-M", "deviceType", "FMR", "packageName", "com.ok.rd")), infos(outcome));
	}
}
