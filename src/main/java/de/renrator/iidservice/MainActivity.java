/*
 * Lets the user configure a local REST service and start, stop and test it. The settings are the
 * reader interface type, the port type (USB, Bluetooth classic or BLE) with a chosen device, the
 * service port and an API key; they are stored in shared preferences and passed to the service as
 * intent extras. onStart binds to the service, and each connection runs checkServiceRunning, which
 * shows either the locked running panel or the editable settings panel and registers a callback
 * that mirrors request reports into the output view. A stored started flag makes a stopped service
 * restart automatically, and an automatic start closes the activity once the service runs. The
 * test buttons send HTTP requests to the local service on worker threads, while BLE scans add and
 * refresh device rows that mDeviceListObject keeps in step.
 */
package de.renrator.iidservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import de.renrator.iidservice.utils.LastRequestInformation;
import de.renrator.iidservice.utils.RestServiceBinder;
import de.renrator.iidservice.utils.UiLayoutFunctions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Shown in the title after the package version name.
     */
    protected static final String ReleaseDate = "2023-02";

    /**
     * Set by mConnection once the binding connects and cleared when the service disconnects.
     */
    private ForegroundRestService mBoundService = null;
    /**
     * True only when the start came from the stored started flag rather than the Start button; it
     * lets startService go on with stored settings and makes checkServiceRunning close the
     * activity once the service runs.
     */
    private boolean mIsAutoStarted;
    /**
     * Port name read from preferences in onStart; when device rows are built, the row whose name
     * equals it is preselected.
     */
    private String mLastDeviceName;

    TextView mTv_Title;
    ConstraintLayout mCl_ServiceParameters;
    ConstraintLayout mCl_Parameters;
    CheckBox mCb_UseApiKey;
    RadioGroup mRG_InterfaceType;
    RadioButton mRB_InterfaceHf;
    RadioButton mRB_InterfaceUhf;
    RadioGroup mRG_PortType;
    RadioButton mRB_PortUsb;
    RadioButton mRB_PortBt;
    RadioButton mRB_PortBle;
    ConstraintLayout mCl_BtDevices;
    TextView mTv_BtStatus;
    TextView mTv_BleLocationDisabled;
    ProgressBar mPb_Scanning;
    LinearLayout mLL_scrollRoot;
    EditText mEt_ServicePortNum;
    EditText mEt_ApiKeyValue;

    ConstraintLayout mCl_Running;
    Button mB_StartService;
    Button mB_StopService;
    Button mB_TestService;
    Button mB_TestReader;
    TextView mTv_ServiceStatus;
    TextView mTv_ServiceOutput;

    /**
     * Request codes handed to requestPermissions, one per permission that this activity asks for.
     */
    protected final static int PERMISSION_REQUEST_BT_SCAN = 0x1389;
    protected final static int PERMISSION_REQUEST_BT_CONNECT = 0x138A;
    protected final static int PERMISSION_REQUEST_FINE_LOCATION = 0x138B;

    /**
     * This holds one map per listed device, with the keys "Device Name", "MAC", "Selected" and,
     * for scanned BLE rows, "RSSI" and "CL". It is cleared whenever the rows are, so it holds
     * only the rows shown.
     */
    private final ArrayList<HashMap<String, Object>> mDeviceListObject = new ArrayList<>();

    /**
     * Holds the result of bindService, so onStart binds only once and onStop unbinds only what was
     * actually bound.
     */
    private boolean mIsServiceBound = false;
    /**
     * On connection the binder yields the service instance, and the screen is refreshed at once;
     * that refresh also registers the callback and may trigger an automatic start.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBoundService = ((RestServiceBinder) iBinder).getService();
            checkServiceRunning();
        }
        public void onServiceDisconnected(ComponentName componentName) {
            mBoundService = null;
        }
    };

    /**
     * Each method posts the text to the main looper, so the output view is only touched on the UI
     * thread whatever thread the service reports from; a null info leaves the view unchanged.
     */
    private final ForegroundRestService.RestServiceCallback mServiceCallback = new ForegroundRestService.RestServiceCallback() {
        @Override
        public void requestRunning(LastRequestInformation info) {
            if(info != null) {
                final String message = info.toString();
                new Handler(Looper.getMainLooper())
                        .post(() -> mTv_ServiceOutput.setText(message));
            }
        }

        @Override
        public void requestServiced(LastRequestInformation info) {
            if(info != null) {
                final String message = info.toString();
                new Handler(Looper.getMainLooper())
                        .post(() -> mTv_ServiceOutput.setText(message));
            }
        }
    };

    /**
     * Hands every result that carries a device to deviceBleFound, which filters by name and either
     * adds a row or updates the row with the same MAC.
     */
    final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if(result != null) {
                BluetoothDevice dev = result.getDevice();
                if(dev != null) {
                    // From Android 12 (S), without BLUETOOTH_CONNECT the device name cannot be
                    // read, so such scan results are dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if(result.getDevice().getName() != null)
                        Log.d("DEBUG", result.getDevice().getName());

                    // The name may still be null here; deviceBleFound ignores results without a
                    // name.
                    deviceBleFound(mLL_scrollRoot, dev.getName(),dev.getAddress(),result.getRssi(),result.getDevice());
                }
            }
        }
    };

    /**
     * Set only after startScan returns; stopBleScan acts only while it is set and clears it first,
     * so a second stop does nothing.
     */
    private volatile boolean mBleScanning = false;

    /**
     * Binds the views, sets the title and wires every listener, then leaves all settings controls
     * and Start disabled until checkServiceRunning, run after the service connects, enables the
     * right set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTv_Title = findViewById(R.id.settings_textViewTitle);
        mCl_ServiceParameters = findViewById(R.id.settings_layoutServiceParameters);
        mCl_Parameters = findViewById(R.id.settings_layoutParameters);
        mRG_InterfaceType = findViewById(R.id.settings_radioGroupInterfaceType);
        mRB_InterfaceHf = findViewById(R.id.settings_radioHf);
        mRB_InterfaceUhf = findViewById(R.id.settings_radioUhf);
        mRG_PortType = findViewById(R.id.settings_radioGroupPortType);
        mRB_PortUsb = findViewById(R.id.settings_radioUsb);
        mRB_PortBt = findViewById(R.id.settings_radioBtClassic);
        mRB_PortBle = findViewById(R.id.settings_radioBle);
        mCl_BtDevices = findViewById(R.id.settings_layoutBtDevices);
        mTv_BtStatus = findViewById(R.id.settings_textViewBtStatus);
        mTv_BleLocationDisabled = findViewById(R.id.settings_textLocationDisabled);
        mPb_Scanning = findViewById(R.id.settings_progressBarBleScan);
        mLL_scrollRoot = findViewById(R.id.settings_scrollBtDevicesRootLayout);
        mEt_ServicePortNum = findViewById(R.id.settings_editTextServicePortNumber);

        mCl_Running = findViewById(R.id.layoutRunning);
        mB_StartService = findViewById(R.id.buttonStart);
        mB_StopService = findViewById(R.id.buttonStop);
        mB_TestService = findViewById(R.id.buttonTestVersion);
        mB_TestReader = findViewById(R.id.buttonTestReader);
        mTv_ServiceStatus = findViewById(R.id.textViewServiceStatus);
        mTv_ServiceOutput = findViewById(R.id.textViewServiceOutput);

        mCb_UseApiKey = findViewById(R.id.settings_checkBoxUseApiKey);
        mEt_ApiKeyValue = findViewById(R.id.settings_editTextServiceApiKey);

        // If the package info cannot be found the version stays empty, and the title shows only
        // the separator and release date.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mTv_Title.setText(String.format("Version: %s | %s", versionName, ReleaseDate));

        // Choosing USB hides the device list and ends any running BLE scan, which also drops the
        // keep-screen-on flag.
        mRB_PortUsb.setOnCheckedChangeListener((button, isChecked) -> {
            if(isChecked)
            {
                mCl_BtDevices.setVisibility(View.GONE);
                mTv_BtStatus.setText("");
                stopBleScan();
            }
        });
        // Rows and map are cleared together so that row indices and map entries describe the same
        // devices; then only bonded devices are listed, with no scanning.
        mRB_PortBt.setOnCheckedChangeListener((button, isChecked) -> {
            if(isChecked)
            {
                mCl_BtDevices.setVisibility(View.VISIBLE);
                mTv_BtStatus.setText(getString(R.string.settings_btpaired));
                mTv_BleLocationDisabled.setVisibility(View.GONE);
                mPb_Scanning.setIndeterminate(false);
                mLL_scrollRoot.removeAllViews();
                mDeviceListObject.clear();
                stopBleScan();
                showBtClassicPairedDevices(mLL_scrollRoot, mLastDeviceName);
            }
        });

        // The panel only switches when the scan actually starts; bonded devices are listed first,
        // and later scan results with the same MAC update those entries instead of adding rows.
        mRB_PortBle.setOnCheckedChangeListener((button, isChecked) -> {
            if(isChecked)
            {
                if(startBleScan()) {
                    mCl_BtDevices.setVisibility(View.VISIBLE);
                    mTv_BtStatus.setText(getString(R.string.settings_blescan));
                    if(!isLocationServicesEnabled())
                        mTv_BleLocationDisabled.setVisibility(View.VISIBLE);
                    mLL_scrollRoot.removeAllViews();
                    mDeviceListObject.clear();
                    mPb_Scanning.setIndeterminate(true);

                    Window window = getWindow();
                    // Keeps the display on while scanning; stopBleScan clears the flag again.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    showBtLePairedDevices(mLL_scrollRoot, mLastDeviceName);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "BLE search is not possible", Toast.LENGTH_SHORT).show();
                    // Unchecking fires this listener again with isChecked false, which does
                    // nothing.
                    button.setChecked(false);
                }
            }
        });
        // Hidden at first; only the BLE branch shows it, and only when location services are off.
        mTv_BleLocationDisabled.setVisibility(View.GONE);
        // Clearing the flag makes an unsaveable setting block this start and keeps the activity
        // open after a successful one.
        mB_StartService.setOnClickListener(view -> {
            mIsAutoStarted = false;
            startService();
        });
        // setStarting(false) clears the stored started flag before the stop request, so
        // checkServiceRunning will not restart the service once it reports stopped.
        mB_StopService.setOnClickListener(view -> {
            if(mBoundService.isRunning()) {
                setStarting(false);
                if(mBoundService != null) {
                    mBoundService.stopExecution();
                }
            }
        });
        // Network calls run on a new thread because Android rejects network access on the main
        // thread; the collected text is posted back to the UI thread at the end.
        mB_TestService.setOnClickListener(view -> {
            mTv_ServiceOutput.setText("");
            new Thread(){
                public void run(){
                    StringBuilder output = new StringBuilder();
                    try
                    {
                        // Same default port as startRestService uses, so a missing preference
                        // still reaches the port the service was started with.
                        int pNum = 19813;
                        SharedPreferences sharedPref = MainActivity.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        pNum = sharedPref.getInt(getString(R.string.prefkey_serviceportnum), pNum);

                        java.net.URL url = new java.net.URL("http://localhost:" + Integer.toString(pNum) + "/api/iidservice/Version");
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("ApiKey", RESTfulServer.ApiKey);

                        output.append(url).append("\n");
                        // getResponseCode sends the request. For an error status getInputStream
                        // throws, the body is not read, and the output so far is shown.
                        output.append("\t").append("HTTP response code : ").append(conn.getResponseCode()).append("\n");
                        Log.d("DEBUG", "HTTP response code : " + conn.getResponseCode());

                        // The body is read line by line and indented with two tabs under its URL
                        // and status line.
                        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

                        String s;
                        while ((s = br.readLine()) != null) {
                            Log.d("DEBUG", s);
                            output.append("\t").append("\t").append(s).append("\n");
                        }
                        conn.disconnect();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    final String message = output.toString();
                    new Handler(Looper.getMainLooper())
                            .post(() -> mTv_ServiceOutput.setText(message));
                }
            }.start();
        });
        // Sends POST Initialize, GET ReaderInfo and POST Terminate in that order and shows all
        // three responses together.
        mB_TestReader.setOnClickListener(view -> {
            mTv_ServiceOutput.setText("");
            new Thread(){
                public void run(){
                    StringBuilder output = new StringBuilder();
                    try
                    {
                        // The service callback is detached for the duration, so its request
                        // reports do not overwrite the combined output while these three requests
                        // run.
                        mBoundService.setCallback(null);

                        int pNum = 19813;
                        SharedPreferences sharedPref = MainActivity.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        pNum = sharedPref.getInt(getString(R.string.prefkey_serviceportnum), pNum);

                        java.net.URL url = new java.net.URL("http://localhost:" + Integer.toString(pNum) + "/api/iidservice/doc/Initialize");
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("ApiKey", RESTfulServer.ApiKey);

                        output.append(url).append("\n");
                        output.append("\t").append("HTTP response code : ").append(conn.getResponseCode()).append("\n");
                        Log.d("DEBUG", "HTTP response code : " + conn.getResponseCode());
                        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                        String s;
                        while ((s = br.readLine()) != null) {
                            Log.d("DEBUG", s);
                            output.append("\t").append("\t").append(s).append("\n");
                        }
                        output.append("\n");
                        conn.disconnect();

                        // ReaderInfo has its own try block, so a failure there still lets
                        // Terminate run, while a failure in Initialize skips both later requests.
                        try
                        {
                            java.net.URL url2 = new java.net.URL("http://localhost:" + Integer.toString(pNum) + "/api/iidservice/doc/ReaderInfo");
                            java.net.HttpURLConnection conn2 = (java.net.HttpURLConnection) url2.openConnection();
                            conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            conn2.setRequestProperty("ApiKey", RESTfulServer.ApiKey);

                            output.append(url2).append("\n");
                            output.append("\t").append("HTTP response code : ").append(conn2.getResponseCode()).append("\n");
                            Log.d("DEBUG", "HTTP response code : " + conn2.getResponseCode());

                            BufferedReader br2 = new BufferedReader(new InputStreamReader((conn2.getInputStream())));

                            while ((s = br2.readLine()) != null) {
                                Log.d("DEBUG", s);
                                output.append("\t").append("\t").append(s).append("\n");
                            }
                            output.append("\n");
                            conn2.disconnect();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        java.net.URL url3 = new java.net.URL("http://localhost:" + Integer.toString(pNum) + "/api/iidservice/doc/Terminate");
                        java.net.HttpURLConnection conn3 = (java.net.HttpURLConnection) url3.openConnection();
                        conn3.setRequestMethod("POST");
                        conn3.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn3.setRequestProperty("ApiKey", RESTfulServer.ApiKey);

                        output.append(url3).append("\n");
                        output.append("\t").append("HTTP response code : ").append(conn3.getResponseCode()).append("\n");
                        Log.d("DEBUG", "HTTP response code : " + conn3.getResponseCode());
                        BufferedReader br3 = new BufferedReader(new InputStreamReader((conn3.getInputStream())));
                        while ((s = br3.readLine()) != null) {
                            Log.d("DEBUG", s);
                            output.append("\t").append("\t").append(s).append("\n");
                        }
                        conn3.disconnect();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        // Runs whether the requests succeed or fail, so the output view gets live
                        // reports again afterwards.
                        mBoundService.setCallback(mServiceCallback);
                    }
                    final String message =  output.toString();
                    new Handler(Looper.getMainLooper())
                            .post(() -> mTv_ServiceOutput.setText(message));
                }
            }.start();
        });

        // Everything stays locked until the bound service reports whether it is running.
        mCb_UseApiKey.setEnabled(false);
        mEt_ServicePortNum.setEnabled(false);
        UiLayoutFunctions.setEnabledChildren(mRG_InterfaceType, false);
        UiLayoutFunctions.setEnabledChildren(mRG_PortType, false);
        UiLayoutFunctions.setEnabledChildren(mLL_scrollRoot, false);
        mB_StartService.setEnabled(false);
    }

    /**
     * This does nothing if the service is already running, so a second start does not restart it
     * with new settings. A manual start whose settings cannot be saved does nothing either, while
     * an automatic restart goes on with the stored settings.
     */
    private void startService() {
        if(!mBoundService.isRunning()) {
            // With mIsAutoStarted true a failed save is ignored, and startRestService then sends
            // the values stored earlier.
            if(!saveSelectedSettings() && !mIsAutoStarted) {
                Toast.makeText(getApplicationContext(), "Settings could not be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            // Locks the controls and stores the started flag before the intent is sent.
            setStarting(true);
            startRestService();
        }
    }

    /**
     * Every extra comes from preferences rather than the views, so the service gets exactly what
     * saveSelectedSettings committed or, for an automatic start, what was stored before. Missing
     * values fall back to -1 for both types, 19813 for the port, true for using the key and
     * RESTfulServer.ApiKey for its value.
     */
    private void startRestService() {
        Context context = getApplicationContext();
        Intent serviceIntent = ForegroundRestService.getIntent(context);
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String sMac = sharedPref.getString(getString(R.string.prefkey_mac), "");
        serviceIntent.putExtra(getString(R.string.prefkey_mac), sMac);

        int iType = sharedPref.getInt(getString(R.string.prefkey_porttype), -1);
        serviceIntent.putExtra(getString(R.string.prefkey_porttype), iType);

        int rType = sharedPref.getInt(getString(R.string.prefkey_interfacetype), -1);
        serviceIntent.putExtra(getString(R.string.prefkey_interfacetype), rType);

        int pNum = 19813;
        pNum = sharedPref.getInt(getString(R.string.prefkey_serviceportnum), pNum);
        serviceIntent.putExtra(getString(R.string.prefkey_serviceportnum), pNum);

        boolean useApiKey = true;
        useApiKey = sharedPref.getBoolean(getString(R.string.prefkey_useApiKey), useApiKey);
        serviceIntent.putExtra(getString(R.string.prefkey_useApiKey), useApiKey);

        String sApiKey = RESTfulServer.ApiKey;
        sApiKey = sharedPref.getString(getString(R.string.prefkey_apiKeyValue), sApiKey);
        serviceIntent.putExtra(getString(R.string.prefkey_apiKeyValue), sApiKey);

        // From API 26 a service started from the background must be a foreground service, so
        // startForegroundService is used there and plain startService below.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }

    /**
     * Restores the stored settings into the views each time the activity becomes visible. Checking
     * a port button fires its listener, so a stored 5 starts a BLE scan and a stored 2 lists
     * bonded devices.
     */
    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        mLastDeviceName = sharedPref.getString(getString(R.string.prefkey_portname), "");
        boolean useApiKey = sharedPref.getBoolean(getString(R.string.prefkey_useApiKey), true);
        String sApiKey = sharedPref.getString(getString(R.string.prefkey_apiKeyValue), RESTfulServer.ApiKey);
        // Port type: 2 = Bluetooth classic, 4 = USB, 5 = Bluetooth LE
        int iType = sharedPref.getInt(getString(R.string.prefkey_porttype), 4);
        // Interface type: 868 = UHF, 1356 = HF
        int iInterface = sharedPref.getInt(getString(R.string.prefkey_interfacetype), 868);
        int servicePort = sharedPref.getInt(getString(R.string.prefkey_serviceportnum), 19813);

        // Any value other than 868 selects HF.
        if(iInterface == 868)
            mRB_InterfaceUhf.setChecked(true);
        else
            mRB_InterfaceHf.setChecked(true);

        // Any other stored value, including the default 4, selects USB.
        switch (iType) {
            case 2:
                mRB_PortBt.setChecked(true);
                break;
            case 5:
                mRB_PortBle.setChecked(true);
                break;
            default:
                mRB_PortUsb.setChecked(true);
                break;
        }

        mEt_ServicePortNum.setText(String.format(Locale.getDefault(), "%d", servicePort));
        mCb_UseApiKey.setChecked(useApiKey);
        mEt_ApiKeyValue.setText(sApiKey);

        // Both test buttons stay off until checkServiceRunning finds the service running.
        mB_TestService.setEnabled(false);
        mB_TestReader.setEnabled(false);

        if(!mIsServiceBound) {
            Intent serviceIntent = ForegroundRestService.getIntent(getApplicationContext());
            // BIND_AUTO_CREATE creates the service for the binding if it does not exist yet.
            mIsServiceBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        // Every exit from the foreground stops the scan and clears keep-screen-on.
        stopBleScan();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if(mIsServiceBound) {
            // Detached before unbinding so the service no longer posts into this activity's views
            // while it is stopped.
            if(mBoundService != null)
                mBoundService.setCallback(null);
            unbindService(mConnection);
            mIsServiceBound = false;
        }
        super.onStop();
    }

    /**
     * Puts the screen into a transitional state: every control is disabled and the status shows
     * starting or stopping, and the started flag is stored as the given value. For example,
     * pressing Stop stores false, and five seconds later checkServiceRunning finds the service
     * stopped, shows the settings and does not restart it.
     */
    private void setStarting(boolean start) {
        mCb_UseApiKey.setEnabled(false);
        mEt_ServicePortNum.setEnabled(false);
        UiLayoutFunctions.setEnabledChildren(mRG_InterfaceType, false);
        UiLayoutFunctions.setEnabledChildren(mRG_PortType, false);
        UiLayoutFunctions.setEnabledChildren(mLL_scrollRoot, false);
        mB_StartService.setEnabled(false);
        mB_StopService.setEnabled(false);
        mB_TestService.setEnabled(false);
        mB_TestReader.setEnabled(false);
        if(start)
            mTv_ServiceStatus.setText(R.string.status_starting);
        else {
            mTv_ServiceStatus.setText(R.string.status_stopping);
            mTv_ServiceOutput.setText("");
        }
        saveStartedState(start);
        Handler h = new Handler(getMainLooper());
        // The service reports its state asynchronously, so the screen is re-read after five
        // seconds. Until then every control stays disabled, and checkServiceRunning re-enables
        // either the running set or the settings set. A start that has not brought the service up
        // by then clears the started flag, so it is not retried and the settings stay open.
        h.postDelayed(() -> {
            if(start && mBoundService != null && !mBoundService.isRunning())
                saveStartedState(false);
            checkServiceRunning();
        }, 5000);
    }

    /**
     * Re-registers the callback and switches the screen on every call. A running service gets the
     * running panel with its host name and last request; otherwise the settings open and, if the
     * started flag is set, an automatic start begins. For example, reopening after the service
     * died with the flag still true starts it again, and if it is running five seconds later the
     * activity closes.
     */
    private void checkServiceRunning() {
        if(mBoundService != null) {
            mBoundService.setCallback(mServiceCallback);
            if(mBoundService.isRunning()) {
                mTv_ServiceStatus.setText(R.string.status_running);
                mTv_ServiceStatus.append("\n" + mBoundService.getHostName());
                LastRequestInformation info = mBoundService.getLastRequestInfo();
                if(info != null)
                    mTv_ServiceOutput.setText(info.toString());
                else
                    mTv_ServiceOutput.setText("");
                mCl_Parameters.setVisibility(View.GONE);
                mCl_ServiceParameters.setVisibility(View.GONE);
                mCl_Running.setVisibility(View.VISIBLE);
                mB_StopService.setEnabled(true);
                mB_TestService.setEnabled(true);
                mB_TestReader.setEnabled(true);
                // Only an automatic start closes the activity; a manual start keeps it open on the
                // running panel.
                if(mIsAutoStarted) {
                    Toast.makeText(this, "iID®service running...", Toast.LENGTH_SHORT).show();
                    this.finish();
                }
                return;
            }
        }
        // Reached when there is no bound service or it is not running.
        mTv_ServiceStatus.setText(R.string.status_stopped);
        mCl_Parameters.setVisibility(View.VISIBLE);
        mCl_ServiceParameters.setVisibility(View.VISIBLE);
        mCl_Running.setVisibility(View.GONE);
        mCb_UseApiKey.setEnabled(true);
        mEt_ServicePortNum.setEnabled(true);
        mB_StartService.setEnabled(true);
        UiLayoutFunctions.setEnabledChildren(mRG_InterfaceType, true);
        UiLayoutFunctions.setEnabledChildren(mRG_PortType, true);
        UiLayoutFunctions.setEnabledChildren(mLL_scrollRoot, true);

        // A failed automatic start has its flag cleared by setStarting's delayed check before that
        // check calls here, so it does not repeat every five seconds.
        if(getShouldBeRunning()) {
            mIsAutoStarted = true;
            startService();
        }
    }

    /**
     * Returns true when the GPS or network provider is enabled; from API 28 the global location
     * switch must also be on, and a missing LocationManager gives false. The result only controls
     * the notice; scanning does not depend on it.
     */
    private boolean isLocationServicesEnabled() {
        final LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if(locMgr != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return (locMgr.isLocationEnabled()
                        && (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
            }
            else {
                return (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            }
        }
        return false;
    }
    /**
     * Checks BLUETOOTH_CONNECT first and BLUETOOTH_SCAN second. From API 31 it requests the first
     * missing one and returns false, so the caller must be triggered again after the grant, and
     * each call asks for at most one permission. Below API 31 these runtime permissions do not
     * exist and are reported as not granted, so a missing CONNECT falls through to true.
     */
    private boolean isBtPermissionsEnabled() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_BT_CONNECT);
                } else {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_BT_CONNECT);
                }
                return false;
            }
        }
        else if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request; the rationale answer does not change what is
            // asked for.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_REQUEST_BT_SCAN);
                } else {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_REQUEST_BT_SCAN);
                }
                return false;
            }
        }

        return true;
    }
    /**
     * Lists bonded devices whose names contain either of two fixed substrings. Any exception
     * silently ends the listing, keeping whatever rows were already added.
     */
    @SuppressLint({"MissingPermission"})
    private void showBtClassicPairedDevices(LinearLayout root, String lastSelected) {
        try {
            if (!isBtPermissionsEnabled())
                return;

            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = null;

            if (bt != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                        return;
                }
                pairedDevices = bt.getBondedDevices();
            }

            // A null set from a missing adapter or an empty set adds no rows.
            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice bd : pairedDevices) {
                    String name = bd.getName();

                    if (name != null && !name.isEmpty()) {
                        if (name.contains("PEN") || name.contains("POCKET")) {
                            this.addNewPairedDevice(root, name, bd.getAddress(), lastSelected);
                        }
                    }
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Same flow as the classic list but with its own name filter. Rows added here have no RSSI or
     * CL entry, so a later scan result for the same MAC updates the map but has no view whose text
     * it can refresh.
     */
    @SuppressLint({"MissingPermission"})
    private void showBtLePairedDevices(LinearLayout root, String lastSelected) {
        try {
            if(!isBtPermissionsEnabled())
                return;

            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = null;

            if(bt != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                        return;
                }
                pairedDevices = bt.getBondedDevices();
            }

            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice bd : pairedDevices) {
                    String name = bd.getName();

                    if(name != null && !name.isEmpty()) {
                        if(name.contains("wearable") || name.contains("Wearable") || name.contains("PEN")) {
                            this.addNewPairedDevice(root, name, bd.getAddress(), lastSelected);
                        }
                    }
                }
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Inflates one bonded-device row and records its map entry; the row is preselected when its
     * name equals lastSelected.
     */
    @SuppressLint({"SetTextI18n"})
    private void addNewPairedDevice(LinearLayout root, String name, String mac, String lastSelected) {
        ConstraintLayout newCl = (ConstraintLayout) getLayoutInflater().inflate(R.layout.item_btpaireddevice, root, false);

        // Finds the first entry with the tapped row's name; if it is not yet selected, every other
        // selection is cleared and this row is highlighted. Tapping a selected row does nothing,
        // so a selection can only be moved to another row, not cleared.
        newCl.setOnClickListener(view -> {
            String paramName = name;
            if(mDeviceListObject.isEmpty())
                return;

            for(int i = 0; i < mDeviceListObject.size(); i++) {
                HashMap<String, Object> param = mDeviceListObject.get(i);

                String objName = (String)param.get("Device Name");
                if(objName != null && (objName.compareTo(paramName) == 0)) {
                    if(param.containsKey("Selected")) {
                        Object ok = param.get("Selected");
                        if (ok != null && !(boolean) ok) {
                            deselectAllDevices(root);

                            // A blue tint at alpha 20 of 255 marks the selected row, the same tint
                            // used for preselection.
                            view.setBackgroundColor(Color.argb(20,0,0,255));
                            param.put("Selected", true);
                        }
                    }
                    break;
                }
            }
        });

        TextView tvName = newCl.findViewById(R.id.btDevice_TextName);
        TextView tvMac = newCl.findViewById(R.id.btDevice_TextMac);
        tvName.setText(name);
        tvMac.setText(mac);

        HashMap<String, Object> newDevice = new HashMap<>();
        newDevice.put("Device Name", name);
        newDevice.put("MAC",mac);
        newDevice.put("Selected",false);

        // With an empty or null lastSelected every new row starts unselected.
        if(lastSelected != null && !lastSelected.isEmpty()) {
            boolean selected = lastSelected.compareTo(name) == 0;

            newDevice.put("Selected", selected);
            if(selected)
                newCl.setBackgroundColor(Color.argb(20,0,0,255));
        }
        // Row and map entry are added together, keeping their indices in step for
        // deselectAllDevices and saveSelectedSettings.
        mDeviceListObject.add(newDevice);

        root.addView(newCl);
    }

    /**
     * Needs location permission and both Bluetooth permissions; a missing one triggers a request
     * and returns false without scanning. A missing adapter or a scanner that is unavailable
     * throws, and the exception is swallowed, which also leaves false. The return value is the
     * flag itself, so a scan that was already running also counts as started.
     */
    @SuppressLint({"MissingPermission"})
    private boolean startBleScan() {
        try
        {
            if(isLocationPermissionEnabled() && isBtPermissionsEnabled())
            {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                        return false;
                }
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                ba.getBluetoothLeScanner().startScan(mScanCallback);
                mBleScanning = true;
            }
        }
        catch (Exception ignored){}
        return mBleScanning;
    }
    @SuppressLint({"MissingPermission"})
    private void stopBleScan() {
        if(mBleScanning) {
            // Cleared before stopping, so even if the permission check returns early or stopScan
            // throws, later calls do not try again.
            mBleScanning = false;
            try
            {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                        return;
                }
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                ba.getBluetoothLeScanner().stopScan(mScanCallback);
            }
            catch (Exception ignored){}

            // Undoes the keep-screen-on flag that the BLE branch in onCreate set.
            try
            {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            catch (Exception ignored){}
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so only newer versions check and
     * request fine location.
     */
    private boolean isLocationPermissionEnabled() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);

                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
                return false;
            }
        }
        return true;
    }

    private void deviceBleFound(LinearLayout root, String deviceName, String macAddress, int rssi, BluetoothDevice scannedDevice) {
        // Formats the RSSI as signed decimal text, for example -67 becomes "-67"; a width of 1
        // never adds padding.
        String sRssi = String.format(Locale.getDefault(),"%1d", rssi);
        deviceBleFound(root, deviceName, macAddress, sRssi, scannedDevice);
    }

    /**
     * Accepts only named devices whose name matches one of three substrings. A known MAC gets its
     * name and RSSI refreshed in place; an unknown one gets a new row, whose view is stored under
     * "CL" for later updates. For example, a first result for a MAC at -70 adds a row, and a later
     * one at -65 changes that row's RSSI text to -65.
     */
    @SuppressLint({"SetTextI18n"})
    private void deviceBleFound(LinearLayout root, String deviceName, String macAddress, String rssi, BluetoothDevice scannedDevice) {
        if(deviceName != null && (deviceName.contains("Wear") || deviceName.contains("wear") || deviceName.contains("PEN"))) {
            HashMap<String, Object> device = null;

            // Matching is by MAC, so repeated results from one device never add a second row.
            if(!mDeviceListObject.isEmpty()) {
                for (int i = 0; i < mDeviceListObject.size(); i++) {
                    HashMap<String, Object> param = mDeviceListObject.get(i);
                    if(param.containsKey("MAC")) {
                        Object paramMac = param.get("MAC");
                        if (paramMac != null && (((String) paramMac).compareTo(macAddress) == 0)) {
                            param.put("Device Name", deviceName);
                            param.put("RSSI", rssi);
                            device = param;
                            break;
                        }
                    }
                }
            }

            if(device == null) {
                device = new HashMap<>();
                device.put("Device Name", deviceName);
                device.put("MAC", macAddress);
                device.put("RSSI", rssi);
                device.put("Selected", false);

                // New BLE rows start unselected, even when their name equals the last stored
                // device.
                ConstraintLayout newCl = (ConstraintLayout) getLayoutInflater().inflate(R.layout.item_bledevice, root, false);
                // Same selection rule as bonded rows: the first entry with this name is selected
                // and all others are cleared, and tapping a selected row changes nothing.
                newCl.setOnClickListener(view -> {
                    String paramName = deviceName;
                    if(mDeviceListObject.isEmpty())
                        return;

                    for(int i = 0; i < mDeviceListObject.size(); i++) {
                        HashMap<String, Object> param = mDeviceListObject.get(i);

                        String objName = (String)param.get("Device Name");
                        if(objName != null && (objName.compareTo(paramName) == 0)) {
                            if(param.containsKey("Selected")) {
                                Object ok = param.get("Selected");
                                if (ok != null && !(boolean) ok) {
                                    deselectAllDevices(root);
                                    view.setBackgroundColor(Color.argb(20,0,0,255));
                                    param.put("Selected", true);
                                }
                            }
                            break;
                        }
                    }
                });
                TextView tvName = newCl.findViewById(R.id.bleDevice_TextName);
                TextView tvMac = newCl.findViewById(R.id.bleDevice_TextMac);
                TextView tvRssi = newCl.findViewById(R.id.bleDevice_TextRssi);
                tvName.setText(deviceName);
                tvMac.setText(macAddress);
                tvRssi.setText(rssi);
                device.put("CL", newCl);

                mDeviceListObject.add(device);
                root.addView(newCl);
            }
            else {
                // Entries that came from the bonded list have no stored view, so only their map
                // values change.
                ConstraintLayout cl = (ConstraintLayout)device.get("CL");
                if(cl != null) {
                    TextView tvName = cl.findViewById(R.id.bleDevice_TextName);
                    TextView tvMac = cl.findViewById(R.id.bleDevice_TextMac);
                    TextView tvRssi = cl.findViewById(R.id.bleDevice_TextRssi);
                    tvName.setText(deviceName);
                    tvMac.setText(macAddress);
                    tvRssi.setText(rssi);
                }
            }
        }
    }

    /**
     * Clears the highlight on every row and the Selected value in every entry, so at most one
     * device is selected afterwards.
     */
    private void deselectAllDevices(LinearLayout root) {
        // Each child is cast to ConstraintLayout, so the list must hold only device rows.
        for(int i = 0; i < root.getChildCount(); i++) {
            ((ConstraintLayout)root.getChildAt(i)).setBackgroundColor(Color.TRANSPARENT);
        }

        if(!mDeviceListObject.isEmpty()) {
            for(int i = 0; i < mDeviceListObject.size(); i++)
                mDeviceListObject.get(i).put("Selected", false);
        }
    }

    /**
     * This writes nothing and returns false when Bluetooth or BLE is chosen with no device
     * selected or the service port is not a number, so the previously stored settings stay in
     * effect. It commits synchronously and returns the commit result.
     */
    private boolean saveSelectedSettings() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Any state other than UHF checked stores 1356.
        if(mRB_InterfaceUhf.isChecked())
            editor.putInt(getString(R.string.prefkey_interfacetype), 868);
        else
            editor.putInt(getString(R.string.prefkey_interfacetype), 1356);

        // USB leaves the stored MAC untouched and stores a fixed port name.
        if(mRB_PortUsb.isChecked()) {
            editor.putInt(getString(R.string.prefkey_porttype), 4);
            editor.putString(getString(R.string.prefkey_portname), "USB");
        }
        else {
            // The first selected entry is used; saveSelectedSettings looks at no other.
            HashMap<String, Object> selected = null;
            if(!mDeviceListObject.isEmpty()) {
                for(int i = 0; i < mDeviceListObject.size(); i++) {
                    HashMap<String, Object> param = mDeviceListObject.get(i);
                    if(param != null && param.containsKey("Selected")) {
                        Object ok = param.get("Selected");
                        if (ok != null && (boolean)ok) {
                            selected = param;
                            break;
                        }
                    }
                }
            }
            // Edits already put on the editor are dropped here, because nothing is written until
            // commit.
            if(selected == null)
                return false;

            // Name and MAC come from the map entry, not from the row's text views.
            editor.putString(getString(R.string.prefkey_portname), (String) selected.get("Device Name"));
            editor.putString(getString(R.string.prefkey_mac), (String)selected.get("MAC"));

            // Any non-USB choice other than classic Bluetooth is stored as BLE.
            if(mRB_PortBt.isChecked())
                editor.putInt(getString(R.string.prefkey_porttype), 2);
            else
                editor.putInt(getString(R.string.prefkey_porttype), 5);
        }

        // The field must hold a plain integer. An empty or non-numeric value saves nothing.
        try {
            editor.putInt(getString(R.string.prefkey_serviceportnum), Integer.parseInt(mEt_ServicePortNum.getText().toString()));
        } catch (NumberFormatException e) {
            return false;
        }
        // The key text is stored as typed, including an empty string.
        editor.putBoolean(getString(R.string.prefkey_useApiKey), mCb_UseApiKey.isChecked());
        editor.putString(getString(R.string.prefkey_apiKeyValue), mEt_ApiKeyValue.getText().toString());

        // Writes synchronously and reports success, which startService uses to decide whether a
        // manual start may go ahead.
        return editor.commit();
    }

    /**
     * Stores whether the service should be running; getShouldBeRunning reads it back to decide on
     * automatic starts.
     */
    private boolean saveStartedState(boolean isStarted) {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.prefkey_serviceStarted), isStarted);
        return editor.commit();
    }

    /**
     * Defaults to false, so without a stored flag no automatic start happens.
     */
    private boolean getShouldBeRunning() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(getString(R.string.prefkey_serviceStarted), false);
    }
}
