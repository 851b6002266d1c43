/*
 * Runs one biometric capture for a caller. It reads capture settings from the launching intent's
 * extras, builds a PidOptions XML request and sends it to an RD Service capture activity through
 * an implicit intent, then returns the PID data or an error message through setResult and finish.
 * onCreate fills the fields and calls startCapture(true). For the DeviceModel.Morpho and
 * DeviceModel.Secugen models, startCapture can first ask for device info. onActivityResult then
 * registers the device, trims custOpts or fails, and calls startCapture(false) or, after a delay,
 * startCapture(true), so the fields act as state shared across these passes.
 */
package com.torletec.rdlibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.torletec.rdlibrary.request.CustOpts;
import com.torletec.rdlibrary.request.Demo;
import com.torletec.rdlibrary.request.Opts;
import com.torletec.rdlibrary.request.Param;
import com.torletec.rdlibrary.request.PidOptions;
import com.torletec.rdlibrary.response.DeviceInfo;
import com.torletec.rdlibrary.response.PidData;
import com.torletec.rdlibrary.utils.DeviceModel;
import com.torletec.rdlibrary.utils.DeviceType;
import com.torletec.rdlibrary.utils.DeviceUtils;
import com.torletec.rdlibrary.utils.PidUtils;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.Verbosity;

public class ECSBioCaptureActivity extends Activity {

    /**
     * Only "K" makes startCapture compute and send a wadh; any other value skips it.
     */
    private String operation = "K";
    /**
     * "B" is resolved from the connected device on the first startCapture pass; afterwards only
     * "F" and "I" are accepted.
     */
    private String deviceType = "B";
    /**
     * bCount and bType go into either the finger or the iris count and type of Opts, depending on
     * the resolved device type.
     */
    private String bCount = "1";
    private String bType = "0";
    private String format = "0";
    private String pidVer = "2.0";
    private String kycVer = "2.1";
    private String timeOut = "10000";
    private String posh = "UNKNOWN";
    private String uidaiEnvironment = "P";
    /**
     * A non-null OTP is set on Opts, adds "O" to the wadh ra string and is masked in the request
     * log.
     */
    private String otp = null;
    private String demoXml = null;
    /**
     * lr, de and pfr become the last three Y/N flags of the hashed wadh string.
     */
    private boolean lr = true;
    private boolean de = true;
    private boolean pfr = true;
    /**
     * The caller's list is kept as is and may lose its "pass" entry in the DeviceModel.Secugen
     * device-info branch.
     */
    private List<Param> custOpts = null;
    private DeviceModel connectedDeviceModel = DeviceModel.Unknown;
    /**
     * Limits the DeviceModel.Morpho device-info step to once per activity instance, so the delayed
     * startCapture(true) after registration goes straight to capture instead of looping.
     */
    private boolean morphoRegistrationAttempted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // With an empty bundle every containsKey check fails, so all defaults above stay in force.
        if(bundle == null){//no extras given, keep the defaults
            bundle = new Bundle();
        }
        if(bundle.containsKey("OPERATION")){
            // Each string extra must be put as a String, or this cast throws and onCreate fails
            // before any capture starts.
            operation = (String) bundle.getSerializable("OPERATION");
        }
        if(bundle.containsKey("DEVICETYPE")){
            deviceType = (String) bundle.getSerializable("DEVICETYPE");
        }
        if(bundle.containsKey("BCOUNT")){
            bCount = (String) bundle.getSerializable("BCOUNT");
        }
        if(bundle.containsKey("BTYPE")){
            bType = (String) bundle.getSerializable("BTYPE");
        }
        if(bundle.containsKey("FORMAT")){
            format = (String) bundle.getSerializable("FORMAT");
        }
        if(bundle.containsKey("PIDVER")){
            pidVer = (String) bundle.getSerializable("PIDVER");
        }
        if(bundle.containsKey("KYCVER")){
            kycVer = (String) bundle.getSerializable("KYCVER");
        }
        if(bundle.containsKey("TIMEOUT")){
            timeOut = (String) bundle.getSerializable("TIMEOUT");
        }
        if(bundle.containsKey("POSH")){
            posh = (String) bundle.getSerializable("POSH");
        }
        if(bundle.containsKey("UIDAIENVIRONMENT")){
            uidaiEnvironment = (String) bundle.getSerializable("UIDAIENVIRONMENT");
        }
        if(bundle.containsKey("OTP")){
            otp = (String) bundle.getSerializable("OTP");
        }
        if(bundle.containsKey("DEMOXML")){
            demoXml = (String) bundle.getSerializable("DEMOXML");
        }
        if(bundle.containsKey("LR")){
            // The three flag extras must be Boolean values, since the cast result is unboxed into
            // a primitive field.
            lr = (Boolean) bundle.getSerializable("LR");
        }
        if(bundle.containsKey("DE")){
            de = (Boolean) bundle.getSerializable("DE");
        }
        if(bundle.containsKey("PFR")){
            pfr = (Boolean) bundle.getSerializable("PFR");
        }
        if(bundle.containsKey("CUSTPOTS")){
            custOpts = (List<Param>) bundle.getSerializable("CUSTPOTS");
        }
        // true lets the first pass divert to the device-info request for models that need it.
        startCapture(true);
    }

    /**
     * The two request codes tell onActivityResult which request a result belongs to.
     */
    private static int DEVICE_CAPTURE_REQUEST_CODE = 1;
    private static int DEVICE_INFO_REQUEST_CODE = 2;
    /**
     * -999 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell an error
     * from a plain cancel.
     */
    private static int RESULT_ERROR = -999;

    /**
     * deviceUsed only feeds messages; deviceTypeUsed is returned to the caller as
     * DEVICE_TYPE_USED.
     */
    private String deviceUsed = "Fingerprint";
    private String deviceTypeUsed = "FMR";

    /**
     * When checkIfRegistered is true it may send a device-info request and return without
     * capturing; onActivityResult then calls it again with false.
     */
    private void startCapture(boolean checkIfRegistered){
        String intentName = "in.gov.uidai.rdservice.fp.CAPTURE";
        boolean isIris = false;
        Opts opts = new Opts();
        // Re-read on every pass, so a retry reflects the device connected at that time.
        connectedDeviceModel = DeviceUtils.getConnectedDeviceModel(this);

        if(deviceType.equals("B")){//just in case device type is not specified
            // For example, a "B" request with an IIR model becomes "I"; the field keeps that
            // value, so later passes skip this resolution.
            deviceType = DeviceUtils.getDeviceType(connectedDeviceModel) == DeviceType.IIR ? "I" : "F";//if connected device is iris, use iris else use fingerprint
        }
        if(deviceType.equals("F")) {
            opts.setfCount(bCount);
            opts.setfType(bType);
            isIris = false;
            deviceUsed = "Fingerprint";
            intentName = "in.gov.uidai.rdservice.fp.CAPTURE";
            deviceTypeUsed = "FMR";
        }else if(deviceType.equals("I")){//iris
            opts.setiCount(bCount);
            opts.setiType(bType);
            isIris = true;
            deviceUsed = "Iris";
            intentName = "in.gov.uidai.rdservice.iris.CAPTURE";
            deviceTypeUsed = "IIR";
        }else{
            returnErrorMessage("Invalid Device Type specified. Supported values are I for Iris and F for Fingerprint");
            return;
        }

        Intent intentCapture = new Intent(intentName);
        PackageManager packageManager = getPackageManager();
        // Only activities in the DEFAULT category are counted, matching what
        // startActivityForResult can launch.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intentCapture, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = DeviceUtils.getPackageName(connectedDeviceModel);
        // With a known model, that vendor's package must be among the resolvers. Otherwise the
        // store listing is opened, first by the market scheme and then by the web URL when nothing
        // handles it, and the activity ends with an error.
        if(!packageName.equals("unknown")){
            boolean foundRDService = false;

            for (ResolveInfo rInfo : activities){
                if(rInfo.activityInfo.packageName.equals(packageName) ){
                    foundRDService = true;
                    break;
                }
            }

            if(!foundRDService){
                try {

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));

                }
                Toast.makeText(ECSBioCaptureActivity.this, "RD Service for " + connectedDeviceModel + " is not installed. Please install and try again!!!!", Toast.LENGTH_LONG).show();
                returnErrorMessage("RD Service for " + connectedDeviceModel + " is not installed");
                return;
            }

            // The model is checked here only after its package is found, so the device-info
            // request always targets an installed service.
            if(checkIfRegistered && connectedDeviceModel == DeviceModel.Morpho && !morphoRegistrationAttempted){
                morphoRegistrationAttempted = true;
                getDeviceInfo();
                return;
            }
        }

        // For an unknown model this is the only installation check; any resolver for the action is
        // accepted.
        boolean isIntentSafe = activities.size() > 0;
        if(!isIntentSafe){
            returnErrorMessage(deviceUsed + " Support not available. Please install and configure RD Services for your device from google playstore");
            return;
        }

        // Unlike the other model there is no flag here; the info result always calls back with
        // false, so this runs once per capture.
        if(checkIfRegistered && connectedDeviceModel == DeviceModel.Secugen){
            getDeviceInfo();
            return;
        }

        opts.setFormat(format);
        opts.setPidVer(pidVer);
        opts.setTimeout(timeOut);
        opts.setPosh(posh);
        opts.setEnv(uidaiEnvironment);

        if(otp != null) opts.setOtp(otp);

        // Example: with kycVer "2.1", fingerprint, no OTP and default flags, the hashed string is
        // "2.1FYYYY", whose SHA-256 is Base64 encoded without line breaks.
        if(operation.equals("K")){
            //generate wadh
            String wadh = null;
            try {
                wadh = Base64.encodeToString(getKycWadh(kycVer, !isIris, isIris, otp != null, true, lr, de, pfr), Base64.NO_WRAP);
            } catch (Exception ex){
                ex.printStackTrace();
            }
            opts.setWadh(wadh);
        }
        CustOpts customOpts = new CustOpts();
        // A fresh list is always set, so CustOpts is serialized even when the caller gave no
        // params.
        customOpts.setParams(new ArrayList<>());
        if(custOpts != null){
            for(Param p : custOpts) {
                customOpts.getParams().add(p);
            }
        }

        Demo demo = null;
        // An empty string is handled like null, and a parse failure ends the activity with an
        // error.
        if(demoXml != null && !demoXml.isEmpty()){
            try{
                demo = (Demo) parseXML(Demo.class, demoXml);
            }catch (Exception ex){
                returnErrorMessage("Invalid Demographic XML specified");
                return;
            }
        }

        PidOptions pidOptions = new PidOptions();
        pidOptions.setVer("1.0");
        pidOptions.setOpts(opts);
        pidOptions.setCustOpts(customOpts);
        // An empty Demo keeps the element present in the request when no demographic XML was
        // given.
        pidOptions.setDemo(demo == null ? new Demo() : demo);
        String pidOptXml = "";
        try {
            pidOptXml = getXMLNoFormatting(pidOptions);
        } catch (Exception ex){
            returnErrorMessage(ex.getMessage());
            return;
        }
        // The serializer writes empty CustOpts and Demo as self-closing tags; these replacements
        // turn them into explicit open and close pairs.
        pidOptXml = pidOptXml.replace("<CustOpts/>", "<CustOpts></CustOpts>");
        pidOptXml = pidOptXml.replace("<Demo/>", "<Demo></Demo>");
        //keep the OTP out of the log
        Log.d("PIDOptions", (otp != null && !otp.isEmpty()) ? pidOptXml.replace(otp, "****") : pidOptXml);
        intentCapture.putExtra("PID_OPTIONS", pidOptXml);
        // With a known model the capture goes to that vendor's package; otherwise the intent stays
        // implicit and any matching resolver may take it.
        if(packageName != null  && !packageName.equals("unknown")) {
            intentCapture.setPackage(packageName);
        }
        startActivityForResult(intentCapture, DEVICE_CAPTURE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result code for the capture ends the activity with the RD Service error; for the
        // device info, capture goes ahead.
        if(resultCode != RESULT_OK && requestCode != DEVICE_INFO_REQUEST_CODE){
            returnErrorMessage("RD Service Error. Code : " + resultCode);
            return;
        }

        try {

            if (requestCode == DEVICE_CAPTURE_REQUEST_CODE) {
                // A null data intent throws here and is reported through the catch below.
                String pidDataXML = data.getStringExtra("PID_DATA");
                if(pidDataXML == null) {
                    returnErrorMessage("Unable to capture " + deviceUsed + ". pidData is Null");
                    return;
                }
                // The full XML is logged only after PidUtils masking.
                Log.d("PIDData", PidUtils.maskPIDXml(pidDataXML));
                PidData pidData = (PidData) parseXML(PidData.class, pidDataXML);
                if(pidData.getResp() == null){
                    returnErrorMessage("Capture " + deviceUsed + " failed. Resp is NULL");
                    return;
                }

                // Only the error code "0" counts as success; any other code returns the service's
                // errInfo text.
                if(!pidData.getResp().getErrCode().equals("0")){
                    returnErrorMessage("Capture " + deviceUsed + " failed. Reason: " + pidData.getResp().getErrInfo());
                    return;
                }

                Intent intent = new Intent();
                Bundle b = new Bundle();
                // The raw XML string is returned rather than the parsed object, with the resolved
                // device type alongside it.
                b.putString("PID_DATA", pidDataXML);
                b.putString("DEVICE_TYPE_USED", deviceTypeUsed);
                intent.putExtras(b);
                setResult(RESULT_OK, intent);
                finish();
            } else if (requestCode == DEVICE_INFO_REQUEST_CODE) {
                // The first check skips device-info results, so a failed info request reaches here
                // and capture still proceeds.
                if (resultCode != RESULT_OK) {
                    startCapture(false);//continue with startCapture even if the deviceInfo fails
                    return;
                }
                Bundle b = data.getExtras();
                if (b == null) {
                    return;
                }
                // A missing DEVICE_INFO extra becomes an empty string, so logging and the checks
                // below still run.
                String deviceInfo = b.getString("DEVICE_INFO", "");
                Log.d("DEVINFO", deviceInfo);
                if(connectedDeviceModel == DeviceModel.Morpho){
                    String rdServiceInfo = b.getString("RD_SERVICE_INFO", "");
                    String dnc = b.getString("DNC", "");
                    String dnr = b.getString("DNR", "");
                    // A non-empty DNC ends with an error; otherwise a non-empty DNR triggers
                    // registration, and if both are empty capture starts at once.
                    if(!dnc.isEmpty()){
                        returnErrorMessage(dnc + dnr + "  " + deviceInfo + rdServiceInfo);
                    }else if(!dnr.isEmpty()){
                        Toast.makeText(ECSBioCaptureActivity.this, "Registering device now", Toast.LENGTH_LONG).show();
                        registerIfRequired("SCL-9999-8888-777");//dummy OTP sent to the Morpho RD Service
                    }else {
                        startCapture(false);
                    }
                }else if(connectedDeviceModel == DeviceModel.Secugen){
                    // A missing or empty DEVICE_INFO string makes parsing throw, which the catch
                    // turns into an error result.
                    DeviceInfo devInfo = (DeviceInfo) parseXML(DeviceInfo.class, deviceInfo);
                    if(devInfo.getAdditionalInfo() != null && devInfo.getAdditionalInfo().getParams() != null) {
                        boolean isDeviceLocked = false;
                        for (Param p : devInfo.getAdditionalInfo().getParams()) {
                            // Only the first "pass" param decides; the device counts as locked
                            // only when its value is exactly "Y".
                            if (p.getName().equals("pass")) {
                                isDeviceLocked = p.getValue().equals("Y");
                                break;
                            }
                        }
                        // When the device is not locked, the first "pass" entry is removed from
                        // the caller's options so it is not sent in the capture request; with no
                        // additional-info params nothing is removed.
                        if(!isDeviceLocked && custOpts != null){
                            int i = -1;
                            for(int j = 0; j < custOpts.size(); j++){
                                Param p = custOpts.get(j);
                                if (p.getName().equals("pass")) {
                                    i = j;
                                    break;
                                }
                            }
                            if(i != -1){
                                custOpts.remove(i);
                            }
                        }
                    }
                    // false stops this branch from requesting device info again.
                    startCapture(false);
                }

            }
        }catch (Exception ex) {
            ex.printStackTrace();
            returnErrorMessage(ex.getMessage());
        }
    }

    /**
     * Sends the OTP by broadcast to that model's package, then retries capture after 10000 ms on
     * the current thread's looper. Because morphoRegistrationAttempted is already set, the retry
     * skips the info step and captures.
     */
    private void registerIfRequired(String otp){
        //Morpho only
        Intent intent = new Intent("android.intent.action.SCL_RDSERVICE_OTP_RECIEVER");
        intent.putExtra("OTP",otp);
        intent.setPackage(DeviceUtils.getPackageName(DeviceModel.Morpho));
        try
        {
            sendBroadcast(intent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCapture(true);
                }
            },10000);
        }catch(Exception e){
            e.printStackTrace();
            returnErrorMessage("Morpho RD Service is not installed");
        }

    }

    /**
     * Always uses the fingerprint INFO action with the connected model's package; its result
     * returns under DEVICE_INFO_REQUEST_CODE.
     */
    private void getDeviceInfo() {
        String packageName = DeviceUtils.getPackageName(connectedDeviceModel);
        final Intent intent = new Intent();
        intent.setAction("in.gov.uidai.rdservice.fp.INFO");
        intent.setPackage(packageName);
        startActivityForResult(intent, DEVICE_INFO_REQUEST_CODE);

    }

    /**
     * Every failure path ends here, so the caller gets RESULT_ERROR with the text under
     * ERROR_MESSAGE, and the activity closes.
     */
    private void returnErrorMessage(String errorMessage){
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("ERROR_MESSAGE", errorMessage);
        intent.putExtras(b);
        setResult(RESULT_ERROR, intent);
        finish();
    }

    private String getXMLNoFormatting(Object input) throws Exception {
        StringWriter xml = new StringWriter();
        // An indent of 0 writes the XML on one line without pretty printing, as sent in the
        // PID_OPTIONS extra.
        Format format = new Format(0, Verbosity.LOW);
        Serializer serializer = new Persister(format);
        try {
            serializer.write(input, xml);
        }catch (Exception ex){
            ex.printStackTrace();
            // Rethrown so startCapture can return the exception message as the error.
            throw ex;
        }
        return xml.toString();
    }

    private Object parseXML(Class clazz, String xmlToParse) throws Exception{
        Serializer serializer = new Persister();
        Reader reader = new StringReader(xmlToParse);
        // false turns off strict mode, so elements and attributes with no matching field are
        // ignored rather than failing the parse.
        return serializer.read(clazz, reader, false);
    }

    private byte[] getKycWadh(String kycVersion,
                              boolean fingerprint,
                              boolean iris,
                              boolean otp,
                              boolean rc,
                              boolean lr,
                              boolean de,
                              boolean pfr) throws Exception {
        String ra = "";
        if (fingerprint) ra+="F";
        if (iris) ra+="I";
        if (otp) ra+="O";

        // With neither biometric nor OTP selected there is nothing to authorize, so no wadh is
        // produced.
        if(ra.isEmpty()) throw new Exception("Invalid value for Ra for generating Wadh");

        // Consent must be given, so the consent flag in the hashed string is always "Y".
        if(!rc) throw new Exception("Invalid Resident consent");

        String data = kycVersion + ra + (rc ? "Y":"N") + (lr ? "Y":"N") + (de ? "Y":"N") + (pfr ? "Y":"N");

        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        digest.reset();
        return digest.digest(data.getBytes());
    }
}
