/*
 * Asks every installed fingerprint and iris RD service for its device info, sending one
 * startActivityForResult per handling package. It returns the devices that answered with a name as
 * JSON. numRequests issues request numbers and counts the replies still pending. Each request code
 * is 100 plus its number, which keys the entry in deviceInfos. When the count reaches zero,
 * ProcessDeviceInfoCompletion filters the entries, serializes them and finishes the activity.
 */
package com.torletec.rdlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.torletec.rdlibrary.response.DeviceDescription;
import com.torletec.rdlibrary.response.DeviceInfo;
import com.torletec.rdlibrary.response.RDService;
import com.google.gson.Gson;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ECSBioInfoActivity extends Activity {

	/**
	 * Entries are added before each request is sent, so a service that fails still leaves an
	 * entry, just without a name.
	 */
	private HashMap<Integer, DeviceDescription> deviceInfos = new HashMap<>();
	private static int DEVICE_INFO_REQUEST_CODE = 100;
	private static int RESULT_ERROR = -999;
	/**
	 * All increments happen inside onCreate, before any result can arrive, so the numbers 1..n are
	 * distinct. Each reply then decrements the count exactly once.
	 */
	private AtomicInteger numRequests = new AtomicInteger(0);
	private boolean log = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle parameters = getIntent().getExtras();
		if (parameters != null) {
			if (parameters.containsKey("LOG"))
				log = parameters.getBoolean("LOG");
		}

		GetDeviceInfos();
	}

	private void GetDeviceInfos() {

		int numFinger = getDeviceInfos("in.gov.uidai.rdservice.fp.INFO", "FMR");
		int numIris = getDeviceInfos("in.gov.uidai.rdservice.iris.INFO", "IIR");
		if (log)
			Log.e("***DBG***","Number of Requests: " + numRequests.get());
		// With no services, the activity ends with an error. Otherwise nothing more happens here,
		// and completion is driven by the replies.
		if (numFinger == 0 && numIris == 0) {
			returnErrorMessage("No Fingerprint or Iris RD Services installed on this device");
			return;
		}
	}

	/**
	 * Returns how many requests were launched. For example, two fingerprint packages and one iris
	 * package give codes 101 and 102 (FMR) and 103 (IIR).
	 */
	private int getDeviceInfos(String action, String deviceType) {

		Intent i = new Intent(action);
		List<ResolveInfo> rs = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo r : rs) {
			Intent compIntent = new Intent(action);
			compIntent.setPackage(r.activityInfo.packageName);
			//Create the device info entry so that we can associate the entry with the request
			Integer numReq = numRequests.incrementAndGet();
			DeviceDescription deviceInfo = new DeviceDescription();
			deviceInfo.setDeviceType(deviceType);
			deviceInfo.setPackageName(r.activityInfo.packageName);
			deviceInfos.put(numReq, deviceInfo);
			if (log)
				Log.e("***DBG***", "Calling getDeviceInfo on package " + r.activityInfo.packageName);
			startActivityForResult(compIntent, DEVICE_INFO_REQUEST_CODE + numReq);
		}

		return rs.size();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (log)
			Log.e("***DBG***", "OnActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
		
		super.onActivityResult(requestCode, resultCode, data);
		//Calculate the request associated with the current response
		Integer requestId = requestCode - DEVICE_INFO_REQUEST_CODE;

		if (resultCode != RESULT_OK) {
			Integer pending = numRequests.decrementAndGet();
			if (log)
				Log.e("***DBG***","Number of Requests pending: " + pending);
			if (pending == 0)
				ProcessDeviceInfoCompletion();
			return;
		}
		try {
			String serviceInfoXML = data.getStringExtra("RD_SERVICE_INFO");
			if (serviceInfoXML == null) {
				if (log)
					Log.e("***DBG***", "OnActivityResult - serviceInfoXML is NULL");
				Integer pending = numRequests.decrementAndGet();
				if (log)
					Log.e("***DBG***","Number of Requests pending: " + pending);
				if (pending == 0)
					ProcessDeviceInfoCompletion();
				return;
			}
			if (log)
				Log.e("***DBG***", "OnActivityResult - serviceInfoXML: " + serviceInfoXML);
			
			RDService rdService = (RDService)parseXML(RDService.class, serviceInfoXML);
			// Only a READY service that also sends DEVICE_INFO gets a name, built as "dpId - mi",
			// for example "A - B".
			boolean serviceReady = rdService.getStatus().equals("READY");
			if (serviceReady) {
				String deviceInfoXML = data.getStringExtra("DEVICE_INFO");
				if (deviceInfoXML != null) {
					if (log)
						Log.e("***DBG***", "OnActivityResult - deviceInfoXML: " + deviceInfoXML);
					DeviceInfo info = (DeviceInfo)parseXML(DeviceInfo.class, deviceInfoXML);
					String deviceName = info.getDpId() + " - " + info.getMi();
					// An unknown requestId gives a null entry here; the resulting exception is
					// caught below and still counts the reply as done.
					deviceInfos.get(requestId).setName(deviceName);
					if (log)
						Log.e("***DBG***", "OnActivityResult - deviceInfo added");
				}
			}
			//Decrement the pending count
			Integer pending = numRequests.decrementAndGet();
			if (log)
				Log.e("***DBG***","Number of Requests pending: " + pending);
			
			if (pending != 0)
				return;
			//All responses received, serialize the collected device infos
			ProcessDeviceInfoCompletion();
			return;
			
		} catch (Exception e) {
			e.printStackTrace();
			Integer pending = numRequests.decrementAndGet();
			if (log)
				Log.e("***DBG***","Number of Requests pending: " + pending);

			if (pending == 0)
				ProcessDeviceInfoCompletion();
			return;
		}
	}

	/**
	 * Keeps only the named entries. HashMap iteration order is unspecified, so the order of the
	 * JSON array is too. If no entry has a name, the result is still RESULT_OK with "[]".
	 */
	private void ProcessDeviceInfoCompletion() {
		if (log) {
			Log.e("***DBG***", "Processing ProcessDeviceInfoCompletion - Num DeviceInfos = " + deviceInfos.values().size());
		}
		
		List<DeviceDescription> finalInfos = new ArrayList<DeviceDescription>();
		for (DeviceDescription deviceInfo : deviceInfos.values()) {
			if (log) {
				Log.e("***DBG***", "Processing ProcessDeviceInfoCompletion - " + deviceInfo.getPackageName());
			}

			if (deviceInfo.getName() == null) {
				if (log) {
					Log.e("***DBG***", "Processing ProcessDeviceInfoCompletion - " + deviceInfo.getPackageName() + " - DeviceInfo is NULL");
				}
			} else {
				finalInfos.add(deviceInfo);
			}
		}
		if (log)
			Log.e("***DBG***", "ProcessDeviceInfoCompletion - Serializing DeviceInfos");
		try {
			if (log)
				Log.e("***DBG***", "ProcessDeviceInfoCompletion - DeviceInfos is " + new Gson().toJson(finalInfos));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent();
		Bundle perameters = new Bundle();
		perameters.putString("DEVICE_INFOS", new Gson().toJson(finalInfos));
		intent.putExtras(perameters);
		setResult(RESULT_OK, intent);
		finish();
		if (log)
			Log.e("***DBG***", "ProcessDeviceInfoCompletion - DeviceInfos sent to calling app");
	}
	
	private void returnErrorMessage(String errorMessage) {
		Intent intent = new Intent();
		Bundle perameters = new Bundle();
		perameters.putString("ERROR_MESSAGE", errorMessage);
		intent.putExtras(perameters);
		setResult(RESULT_ERROR, intent);
		finish();
	}

	private Object parseXML(Class clazz, String xml) throws Exception {
		final Serializer serializer = new Persister();

		// Non-strict reading ignores elements and attributes in the service XML that have no
		// matching field.
		return serializer.read(clazz, new StringReader(xml), false);
	}
		
}
