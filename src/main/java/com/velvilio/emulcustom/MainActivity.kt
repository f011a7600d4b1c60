/*
 * Hosts the app's main screen and drives its Bluetooth LE link as a loop of status broadcasts:
 * status changes arrive as STATUS_UPDATE intents, the receiver reacts by asking for permissions,
 * enabling Bluetooth, scanning or connecting, and each of those steps reports back by broadcasting
 * the next status. The receiver is registered in onStart and unregistered in onStop, so this loop
 * only runs while the activity is started. The bound BluetoothLeService and DevManager do the
 * radio work, and the shared fields devStatus, connectTargetAddress and startAutoLink carry state
 * between broadcasts. HID reports built through HidReport and reportProcessInstance are written to
 * the service, and incoming GATT data is decoded the same way.
 */
package com.velvilio.emulcustom

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.VIBRATE
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.velvilio.emulcustom.ble.BleStatus
import com.velvilio.emulcustom.ble.BleStatusView
import com.velvilio.emulcustom.ble.BluetoothLeService
import com.velvilio.emulcustom.ble.GattInfo
import com.velvilio.emulcustom.dev.HidReport
import com.velvilio.emulcustom.hid.ReportType
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.hid.reportProcessInstance
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.keyinfo.PcType
import com.velvilio.emulcustom.ui.PortraitFragment
import com.velvilio.emulcustom.ui.ReportRecord
import com.velvilio.emulcustom.ui.SettingMenuFragment
import com.velvilio.emulcustom.utils.MyVibrator
import com.velvilio.emulcustom.utils.Prefiles
import com.google.android.material.snackbar.Snackbar
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("MissingSuperCall")
class MainActivity : AppCompatActivity() {
    val TAG = MainActivity::class.java.simpleName
    /**
     * Created in onCreate before the layout is set; every use is null-safe.
     */
    private var devManager: DevManager? = null
    lateinit var ivBackground: ImageView
    lateinit var drawerLayout: DrawerLayout
    /**
     * Working copy of the PC type while the drawer is open; it is compared with KeyStatus.pcType
     * and committed only when the drawer closes.
     */
    var newPcType: PcType = PcType.Windows

    private var ivBleStatusView:BleStatusView? = null
    /**
     * Last status acted on; the click listener chooses its action from this value, and the
     * receiver uses it to ignore repeated statuses.
     */
    var devStatus: BleStatus = BleStatus.STOP
    /**
     * Address to connect to, or null when any scanned device may be chosen; scans are started with
     * this value as their target.
     */
    var connectTargetAddress:String? = null
    /**
     * One-shot flag set by bleStartAuto and consumed by the next STOP status, so the automatic
     * connect runs once per start.
     */
    private var startAutoLink:Boolean = false
    /**
     * Time of the last back press that showed the exit hint, or 0 before any such press.
     */
    private var mExitTime : Long = 0

    /**
     * Null until the binding started in onCreate completes, and null again after a disconnect, so
     * every caller goes through a safe call.
     */
    var bleService: BluetoothLeService? = null
    private val bleServiceConnection: ServiceConnection = object: ServiceConnection{
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            val binder = (service as BluetoothLeService.LocalBinder)
            bleService = binder.getService()
        }
        override fun onServiceDisconnected(componentName: ComponentName) {
            bleService = null
        }
    }

    //define broadcast event for status change
    private val broadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Incoming GATT notifications; both extras are needed to find and run the matching
            // report decoder.
            if("emuldeck.ble.GATT_GETDATA" == action) {
                val uuid = intent.getStringExtra("emuldeck.ble.EXTRA_UUID")
                val byteArray = intent.getByteArrayExtra("emuldeck.ble.EXTRA_DATA")
                if(uuid == null || byteArray == null) {
                    Log.i(TAG,"Get Illegal Data !!")
                    return
                }
                if (!getReportData(uuid, byteArray)) {
                    Log.i(TAG,"Get Unknown Data !!")
                    return
                }
            }
            else if("emuldecks.ble.NOTIFY_DEVICE_EMULATE" == action) {
                // A missing extra counts as true.
                if(intent.getBooleanExtra("emulcustom.extra.para.value",true)){
                    if(GlobalSetting.emulDevice != null) getEmulDevice()
                }
            }
            else if("emuldeck.ble.STATUS_UPDATE" == action) {
                val str = intent.getStringExtra("emuldeck.ble.EXTRA_STATUS")
                if (str != null) {
                    // valueOf throws if the text is not a BleStatus constant name; statuses sent
                    // by bleStatusUpdate always use status.name.
                    val status = BleStatus.valueOf(str)
                    ivBleStatusView?.update(status)
                    // STOP is stored even when unchanged, so a repeated STOP can still start the
                    // pending auto link.
                    if(status == BleStatus.STOP){
                        devStatus = status
                        if(startAutoLink) {
                            startAutoLink = false
                            CoroutineScope(Dispatchers.Main).launch {
                                var count = 0
                                // The service binding may not be ready yet at start-up, so it is
                                // polled every 100 ms for at most 30 tries (about 3 s) before
                                // giving up with INVALID.
                                while(bleService == null && count < 30) {
                                    delay(100)
                                    count++
                                }
                                if(count < 30) {
                                    // The saved address may be null or blank; a null target makes
                                    // the later enable step fall back to scanning.
                                    connectTargetAddress = Prefiles.getString("STICK_ADDRESS")
                                    startWithPermission(Constants.REQ_DEFINED_BLUETOOTH)
                                }else bleStatusUpdate(BleStatus.INVALID)
                            }
                        }
                    }
                    else if(devStatus != status){
                        devStatus = status
                        startAutoLink = false
                        if(status == BleStatus.SCANSTOP) {
                            // A finished scan hands over to doBleConnect, which picks a device
                            // from the scan results.
                            doBleConnect()
                        }else if(status == BleStatus.CONNECTFAIL) {
                            // Restart Scan
                            connectTargetAddress = null
                            startWithPermission(Constants.REQ_DEFINED_BLESCAN)
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a tap on the status icon to the next step for the current devStatus: start over from
     * idle states, stop a running scan, pick or rescan when disconnected, or offer disconnect when
     * linked.
     */
    private val bleStatusClickListener = View.OnClickListener {
        when(devStatus){
            BleStatus.STOP,
            BleStatus.SCANSTOP,
            BleStatus.CONNECTFAIL,
            BleStatus.INVALID -> {
                connectTargetAddress = null
                startWithPermission(Constants.REQ_DEFINED_BLUETOOTH)
            }
            BleStatus.SCANNING -> {
                devManager?.stopscan(BleStatus.INVALID)
            }
            BleStatus.DISCONNECT -> {
                // The != false test is true for both an empty list and a null manager or list, so
                // both cases start a new scan.
                if(devManager?.devScanList?.isEmpty() != false){
                    // No Device on list
                    connectTargetAddress = null
                    startWithPermission(Constants.REQ_DEFINED_BLESCAN)
                }
                else showDialogBleDevice(devManager?.devScanList, false)
            }
            BleStatus.CONNECTING,
            BleStatus.DISCOVER,
            BleStatus.CONNECTED -> {
                val devlist = devManager?.getBleScanResultDeviceList()
                // After a direct connect there may be no scan results; the remembered target is
                // then shown alone so it can still be disconnected.
                if(devlist.isNullOrEmpty() && !connectTargetAddress.isNullOrEmpty())
                    showDialogBleDevice(listOf(connectTargetAddress!!), true)
                else showDialogBleDevice(devlist, true)
            }
        }
    }

    //get bluetooth enable permission
    private val requestBluetoothEnable = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if(result.resultCode == RESULT_OK) {
            // Registered as a property so it exists before the activity starts, as the Activity
            // Result API requires. With a target, a direct GATT connect is tried first; with no
            // target or a failed connect, a scan is started instead.
            if(connectTargetAddress == null || bleService?.gattConnect(connectTargetAddress!!) != true) {
                // Restart Scan
                connectTargetAddress = null
                startWithPermission(Constants.REQ_DEFINED_BLESCAN)
            }
        }else{
            bleStatusUpdate(BleStatus.INVALID)
            Snackbar.make(findViewById(R.id.container), getString(R.string.bluetoothdisable), Snackbar.LENGTH_LONG).show()
        }
    }

    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getStatusBarHeight(): Int {
        // Looks up the platform's status bar height resource by name; a missing resource gives 0.
        val identifier = resources.getIdentifier("status_bar_height","dimen","android");
        return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Start Ble service
        bindService(Intent(this, BluetoothLeService::class.java), bleServiceConnection, BIND_AUTO_CREATE)
        //Set Content
        devManager = DevManager(this)
        setContentView(R.layout.activity_main)
        // Fragments are only added on a fresh start; after recreation the fragment manager
        // restores them.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, PortraitFragment())
                .commitNow()
            supportFragmentManager.beginTransaction()
                .replace(R.id.menuframe, SettingMenuFragment())
                .commitNow()
        }
        //Set status bar margin
        val statusBarHeight = getStatusBarHeight()
        // With a height of 0 the spacer keeps its layout height.
        if (statusBarHeight > 0) {
            val view = findViewById<View>(R.id.spaceStatusBar)
            var lp = view?.layoutParams
            lp?.height = statusBarHeight
            view?.layoutParams = lp
        }
        ivBackground = findViewById(R.id.ivBackground)
        drawerLayout = findViewById(R.id.mainLayout)
        drawerLayout.closeDrawers()
        // The drawer stays locked closed, so it opens only from the menu item and is unlocked just
        // while open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) { }
            override fun onDrawerOpened(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                // Starts each drawer session from the current setting.
                newPcType = KeyStatus.pcType
            }
            override fun onDrawerClosed(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                // The change is saved and announced only if the PC type really differs, so closing
                // without a change sends nothing.
                if(KeyStatus.pcType != newPcType) {
                    KeyStatus.pcType = newPcType
                    Prefiles.putString("KB_PCTYPE", KeyStatus.pcType.name)
                    sendBroadcast( Intent("emulcustom.keyboard_pc_type"))
                }
            }
            override fun onDrawerStateChanged(newState: Int) { }
        })
        setSupportActionBar(drawerLayout.findViewById(R.id.toolbar))

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The vibrator helper is set up only when the VIBRATE permission is already granted.
        if (ActivityCompat.checkSelfPermission(this, VIBRATE)==PackageManager.PERMISSION_GRANTED)
            MyVibrator.init(this)

        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawers()
                } else {
                    // A second back press within 1500 ms of the hint ends the process; otherwise
                    // the hint is shown and the time is stored.
                    if (mExitTime != 0L && System.currentTimeMillis()-mExitTime < 1500) {
                        exitProcess(0)
                    }
                    Snackbar.make(findViewById(R.id.container), getString(R.string.exit), Snackbar.LENGTH_SHORT).show()
                    mExitTime = System.currentTimeMillis()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clean keyboard and mouse reports are sent before unbinding, while bleService is still
        // set, so the host can see keys and buttons released.
        sendCleanReport(ReportType.Keyboard)
        sendCleanReport(ReportType.Mouse)
        unbindService(bleServiceConnection)
    }

    override fun onStart() {
        super.onStart()
        // Register Ble broadcast receiver
        val intentFilter = IntentFilter(("emuldeck.ble.STATUS_UPDATE")).apply {
            addAction("emuldeck.ble.GATT_GETDATA")
            addAction("emuldecks.ble.NOTIFY_DEVICE_EMULATE")
        }
        // From API 33 a receiver must state whether it is exported; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(broadcastReceiver, intentFilter)
        // Auto connect from Prefiles address
        bleStartAuto()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
        // Any running scan is stopped with STOP when the activity leaves the foreground.
        devManager?.stopscan(BleStatus.STOP)
    }

    /**
     * A null name restores the default drawable; otherwise the URI is loaded on the main thread
     * after a 300 ms delay.
     */
    fun setBackgroundImage(filename : String?) {
        if(filename == null) ivBackground.setImageResource(R.drawable.backdefault)
        else {
            CoroutineScope(Dispatchers.Main).launch {
                delay(300)
                ivBackground.setImageURI(Uri.parse(filename))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        menuInflater.inflate(R.menu.topbar_menu, menu)
        if(menu != null) {
            val item = menu.findItem(R.id.menuBluetooth)
            // The status icon is set as the action view of the Bluetooth menu item and gets the
            // click listener above; the receiver updates it through ivBleStatusView.
            ivBleStatusView = layoutInflater.inflate(R.layout.item_blestatusview, null) as BleStatusView
            if (ivBleStatusView != null) {
                item.actionView = ivBleStatusView
                ivBleStatusView?.setOnClickListener(bleStatusClickListener)
            }
            val menuMain = menu.findItem(R.id.menuMain)
            menuMain.setOnMenuItemClickListener {
                drawerLayout.openDrawer(GravityCompat.END)
                true
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    @SuppressLint("MissingPermission")
    private fun showDialogBleDevice(devlist:List<String>?, disconnect:Boolean) {
        // Device entries get ids 1100 + index, so the third address (i = 2) gets 1102 and maps
        // back to devlist[2]; 100 and 101 are the rescan and disconnect entries.
        val popupMenu = PopupMenu(this, ivBleStatusView, Gravity.END)
        devlist?.forEachIndexed { i, it ->
            val name = Prefiles.getString(it, it)
            // The connected device is marked with a check mark.
            if(it == bleService?.getCurrentAddress())
                popupMenu.menu.add(0, 1100 + i, 0, "$name \u2713")
            else
                popupMenu.menu.add(0, 1100 + i, 0, name)
        }
        if(disconnect){
            popupMenu.menu.add(0,101,0,getString(R.string.menudisconnect))
        }else{
            popupMenu.menu.add(0,100,0,getString(R.string.menurescan))
        }
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener {
            when(it.itemId) {
                100 -> {
                    connectTargetAddress = null
                    startWithPermission(Constants.REQ_DEFINED_BLUETOOTH)
                }
                101 -> {
                    bleService?.gattDisconnectAll()
                }
                else -> {
                    // The id is checked against the list size before indexing; choosing the
                    // already connected device does nothing.
                    if(devlist != null && it.itemId - 1100 < devlist.size ){
                        val addr = devlist[it.itemId - 1100]
                        if(addr != bleService?.getCurrentAddress()) {
                            if(bleService?.gattConnect(devlist[it.itemId - 1100]) != true)
                                // A failed connect request is reported as INVALID.
                                bleStatusUpdate(BleStatus.INVALID)
                        }
                    }
                }
            }
            true
        }
    }

    /**
     * Publishes a status on the same action the receiver handles, so calling this feeds the state
     * machine rather than changing devStatus directly.
     */
    internal fun bleStatusUpdate(status: BleStatus) {
        val intent = Intent("emuldeck.ble.STATUS_UPDATE")
        intent.putExtra("emuldeck.ble.EXTRA_STATUS", status.name)
        sendBroadcast(intent)
    }

    /**
     * Sets the auto link flag and announces STOP, which makes the receiver start the connect
     * sequence with the saved STICK_ADDRESS as target.
     */
    private fun bleStartAuto() {
        val target = Prefiles.getString("STICK_ADDRESS", null)
        if(!target.isNullOrBlank()){
            // Auto Connect Last Connect Idx
            startAutoLink = true
            bleStatusUpdate(BleStatus.STOP)
        }
        else{
            // Define New Device
            startAutoLink = true
            bleStatusUpdate(BleStatus.STOP)
        }
    }

    // 403: connect permission, 404: scan permission
    @SuppressLint("MissingPermission")
    fun startWithPermission(requestCode: Int) {
        // Without BLE hardware the chain stops here with INVALID and a message.
        if(!this.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleStatusUpdate(BleStatus.INVALID)
            Snackbar.make(findViewById(R.id.container), getString(R.string.bleinvalid), Snackbar.LENGTH_LONG).show()
        }else {
            when (requestCode) {
                Constants.REQ_DEFINED_BLUETOOTH ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        ActivityCompat.requestPermissions(this, arrayOf(BLUETOOTH_CONNECT), requestCode)
                    else
                        ActivityCompat.requestPermissions(this, arrayOf(BLUETOOTH, BLUETOOTH_ADMIN), requestCode)
                Constants.REQ_DEFINED_BLESCAN ->
                    if(bleService?.checkBleConnectPermission() == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            ActivityCompat.requestPermissions(this, arrayOf(BLUETOOTH_SCAN), requestCode)
                        } else {
                            ActivityCompat.requestPermissions(this, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), requestCode)
                        }
                    }else startWithPermission(Constants.REQ_DEFINED_BLUETOOTH)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //After get permission
        if (grantResults.isEmpty() || grantResults.any{ it != PackageManager.PERMISSION_GRANTED } ){
            if(requestCode == Constants.REQ_DEFINED_BLUETOOTH)
                Snackbar.make(findViewById(R.id.container), getString(R.string.bluetoothinvalid), Snackbar.LENGTH_SHORT).show()
            if(requestCode == Constants.REQ_DEFINED_BLESCAN) {
                Snackbar.make(
                    findViewById(R.id.container),
                    getString(R.string.bleScanPermissionInvalid),
                    Snackbar.LENGTH_SHORT
                ).show()
                // Even without scan permission, doBleConnect still tries the existing scan results
                // or shows the device menu.
                doBleConnect()
            }
            return
        }
        when (requestCode) {
            Constants.REQ_DEFINED_BLUETOOTH -> {
                Prefiles.putBoolean("PERMISSION_ENABLE", true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    // On Android 12 and later the service's own check must agree before the enable
                    // prompt is shown; otherwise the chain stops silently.
                    if(bleService?.checkBleConnectPermission() != true) return
                // Ask to turn Bluetooth on
                val enableBtIntent = Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Shows the system prompt to turn Bluetooth on; the outcome is handled by
                // requestBluetoothEnable.
                requestBluetoothEnable.launch(enableBtIntent)
            }
            Constants.REQ_DEFINED_BLESCAN -> {
                // The scan gets the current target, which may be null.
                devManager?.startscan(connectTargetAddress)
            }
        }
    }

    /**
     * Chooses a device after a scan. A target that is in the results is connected; with no target
     * and exactly one result, that result is connected; a failed connect gives INVALID. In every
     * other case, including a target not found, the status becomes DISCONNECT and the device menu
     * is shown.
     */
    private fun doBleConnect(){
        val devlist = devManager?.getBleScanResultDeviceList()
        if(!devlist.isNullOrEmpty()) {
            if (connectTargetAddress != null) {
                val targetAddress = devlist.find { it == connectTargetAddress }
                if (targetAddress != null) {
                    if (bleService?.gattConnect(targetAddress) == true)
                        return
                    else bleStatusUpdate(BleStatus.INVALID)
                    return
                }
            } else if (devlist.size == 1) {
                //Auto Connect first item
                val targetAddress = devlist[0]
                if (bleService?.gattConnect(targetAddress) == true)
                    return
                else bleStatusUpdate(BleStatus.INVALID)
                return
            }
        }
        bleStatusUpdate(BleStatus.DISCONNECT)
        showDialogBleDevice(devlist,false)
    }

    /**
     * Report sink handed to other code: writes HID reports and commands to the GATT service.
     */
    val devble: DevBle = object : DevBle{
        override fun sendReport(type: ReportType?) {
            if(type == null) return
            val info = HidReport.getReportInfo(type)
            // Only report types in reportInType are sent; a null from make() sends nothing.
            if(info != null && info.type in HidReport.reportInType) {
                val process = reportProcessInstance[info]
                process?.make()?.let { data ->
                    bleService?.bleWriteDataReq(info.bleuuid,data)
                }
            }
        }
        override fun sendCommand(cmdarray: ByteArray) {
            bleService?.bleWriteDataReq(GattInfo.CLIENT_CHARACTERISTIC_COMMAND, cmdarray)
        }
        override fun sendDelay(t: Int) {
            // Queues t + 1 delay steps for t from 0 to 999, so t = 2 gives three; a negative t or
            // one of 1000 or more gives none.
            var i = t
            while(i >= 0 && i < 1000) {
                bleService?.bleWriteDelay()
                i--
            }
        }
    }

    // Send CleanReport means PullUpReport
    fun sendCleanReport(type: ReportType){
        val info = HidReport.getReportInfo(type)
        if(info != null) {
            // CustomIn reports are never cleared here, and the cleared report is only sent when
            // clear() returns true.
            if(info.type != ReportType.CustomIn && info.type in HidReport.reportInType) {
                val process = reportProcessInstance[info]
                if (process?.clear() == true) {
                    process?.make()?.let { data ->
                        bleService?.bleWriteDataReq(info.bleuuid,data)
                    }
                }
            }
        }
    }

    /**
     * Returns true when the UUID matches a known report and the data was handled; false makes the
     * receiver log the data as unknown.
     */
    fun getReportData(uuid: String, bytearray: ByteArray) : Boolean {
        //Check CustomOut Ids
        val decodeInfo = HidReport.getReportInfo(UUID.fromString(uuid),false)
        if(decodeInfo != null) {
            // CustomOut data counts as handled without being decoded.
            if(decodeInfo.type == ReportType.CustomOut ) return true
            val process = reportProcessInstance[decodeInfo]
            if(process?.decode(this,bytearray) == true) return true
        }
        return false
    }

    /**
     * Composite devices get a Scroll Lock sequence sent straight through devble; any active report
     * recording is told to stop first.
     */
    fun getEmulDevice (){
        GlobalSetting.emulDevice?.let { dev ->
            if(dev.isCompositeDevice()) {
                if (ReportRecord.isActive) sendBroadcast(Intent("emulcustom.notify_reocrd_stop"))

                // Press and release Scroll Lock twice
                val scrollLock = Usage.KB_ScrollLock
                // Each step clears the keyboard report or sets the key in it before sending, so
                // the host sees press, release, a delay, then press and release again.
                HidReport.clear(scrollLock.reportType)
                HidReport.setData(scrollLock)
                this.devble.sendReport(scrollLock.reportType)
                HidReport.clear(scrollLock.reportType)
                this.devble.sendReport(scrollLock.reportType)
                this.devble.sendDelay()
                HidReport.setData(scrollLock)
                this.devble.sendReport(scrollLock.reportType)
                HidReport.clear(scrollLock.reportType)
                this.devble.sendReport(scrollLock.reportType)

            }
        }
    }
}
