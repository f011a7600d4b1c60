/*
 * Builds the drawer settings menu: the app version, the connected dongle's alias and serial
 * number, shop and website links, and controls for PC type, mouse sensitivity, vibration strength
 * and sound. onCreateView inflates the layout and wires the option controls once, while initInfo
 * fills the dongle rows again on every resume and whenever the receiver sees the device-emulate
 * broadcast. The receiver is registered in onStart and unregistered in onStop, so refreshes by
 * broadcast happen only while the fragment is started. Option changes go into GlobalSetting and
 * are persisted through Prefiles; the PC type choice is only handed to MainActivity.newPcType.
 */
package com.velvilio.emulcustom.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.velvilio.emulcustom.Constants
import com.velvilio.emulcustom.GlobalSetting
import com.velvilio.emulcustom.MainActivity
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.keyinfo.InfoList
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.keyinfo.PcType
import com.velvilio.emulcustom.utils.BtnSound
import com.velvilio.emulcustom.utils.MyVibrator
import com.velvilio.emulcustom.utils.Prefiles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.math.abs

class SettingMenuFragment : Fragment()
{
    /**
     * Set by casting the host activity in onCreateView, so hosting this fragment in any other
     * activity throws ClassCastException there.
     */
    private lateinit var mainActivity : MainActivity
    /**
     * Root view inflated in onCreateView; initInfo looks up every row through it, so
     * updateDeviceInfo must not run before the view exists or the lateinit access throws.
     */
    private lateinit var layout     : View
    /**
     * Created for each view in onCreateView and released in onDestroy; the sound switch plays it
     * when sound is turned on.
     */
    private lateinit var btnSound   : BtnSound
    
    /**
     * Amplitude picked during a vibration-slider drag; it is copied into GlobalSetting only when
     * the drag ends and the value differs.
     */
    private var vibAmp : Int = 0
    
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        mainActivity = activity as MainActivity
        layout = inflater.inflate(R.layout.fragment_drawermenu, container, false)
        // The spacer is sized to the status bar height so the menu content starts below the status
        // bar; a height of zero or less leaves the spacer's layout size unchanged.
        val statusbarheight = mainActivity.getStatusBarHeight()

        // set StatusBar Space size
        if(statusbarheight > 0) {
            // Safe calls keep this from failing if the layout has no spacer view or the spacer has
            // no layout params.
            layout.findViewById<View>(R.id.spaceStatusBar)?.also {
                val params = it.layoutParams
                params?.height = statusbarheight
                it.layoutParams = params
            }
        }

        val textViewAppVer = layout.findViewById<TextView>(R.id.tvAppVer)
        // Returning true consumes every touch on the version text, so those touches are not passed
        // on to other handlers.
        textViewAppVer.setOnTouchListener { _, _ -> true }

        // On API 28 and above the label reads the app name, " v" and the package versionName;
        // below that only the app name is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val version = mainActivity.packageManager.getPackageInfo(mainActivity.packageName, 0)
                .versionName
            textViewAppVer?.setText(getString(R.string.app_name) + " v" + version)
        }
        else {
            textViewAppVer?.setText(R.string.app_name)
        }

        btnSound = BtnSound(requireContext())
        btnSound.setfile(null)
        
        val systemConfig = layout.findViewById<ViewGroup>(R.id.groupOptionConfig)
        initOptionConfig(systemConfig)

        return layout
    }

    override fun onStart()
    {
        super.onStart()

        // The action string must match the one tested in broadcastReceiver, or received intents
        // are ignored.
        val intentFilter = IntentFilter("emuldecks.ble.NOTIFY_DEVICE_EMULATE")
        
        // From API 33 registerReceiver needs an export flag; RECEIVER_EXPORTED lets broadcasts
        // sent by other apps reach this receiver as well.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        }
        else {
            activity?.registerReceiver(broadcastReceiver, intentFilter)
        }
    }

    override fun onDestroy() 
    {
        super.onDestroy()
        btnSound.release()
    }

    override fun onResume() 
    {
        super.onResume()
        // The receiver is unregistered while the fragment is stopped, so the dongle rows are
        // rebuilt on resume to catch connection changes missed in that time.
        updateDeviceInfo()
    }

    override fun onStop()
    {
        super.onStop()
        // Paired with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so these two calls must stay balanced.
        activity?.unregisterReceiver(broadcastReceiver)
    }

    fun updateDeviceInfo() 
    {
        initInfo()
    }

    /**
     * Fills each info row from the current BLE device. Calling it again replaces the click
     * listeners instead of adding more, so the broadcast and onResume can both call it freely.
     */
    private fun initInfo() 
    {
        // get layout handle
        val groupItems = layout.findViewById<ViewGroup>(R.id.groupDongleInfo)
        
        val macAddressView = groupItems.findViewById<TextView>(R.id.tvAddress)
        val deviceNameView = groupItems.findViewById<ViewGroup>(R.id.itemDongleInfo1)
        val serialidView   = groupItems.findViewById<ViewGroup>(R.id.itemDongleInfo2)
        val dongleinfo3    = groupItems.findViewById<ViewGroup>(R.id.itemDongleInfo3)
        val dongleinfo4    = groupItems.findViewById<ViewGroup>(R.id.itemDongleInfo4)
        val ledSwitchView  = groupItems.findViewById<ViewGroup>(R.id.itemLedSwitch)
        val shopLinkView   = groupItems.findViewById<ViewGroup>(R.id.itemBuyLink)
        val webLinkView    = groupItems.findViewById<ViewGroup>(R.id.itemWebLink)

        // The service, its device or the device's systemid can each be null; deviceAddress is
        // non-null only when all three exist, and that decides which rows become editable.
        val device        = mainActivity.bleService?.currentDevice()
        var deviceAddress = if (device?.systemid == null) null else device.device.address
        
        if (device?.systemid == null) {
            macAddressView.visibility = View.GONE
        }

        // Device Detail Info
        macAddressView.visibility = View.GONE

        // Device Name
        deviceNameView.findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.emulstickalias))
        
        val deviceNameTextView = deviceNameView.findViewById<TextView>(R.id.tvInfo)
        val deviceNameEditView = deviceNameView.findViewById<ImageView>(R.id.ivEdit)
        
        if (deviceAddress == null) {
            deviceNameEditView.visibility = View.GONE
            deviceNameTextView.setText("--")
        }
        else {
            deviceNameEditView.visibility = View.VISIBLE

            // stored alias, the address by default
            var spName    = Prefiles.getString(deviceAddress, deviceAddress)
            
            deviceNameTextView.setText(spName)

            // The click lambda captures the local spName var, so a rename done in one dialog
            // becomes the hint of the next dialog opened from this listener.
            deviceNameView.findViewById<ViewGroup>(R.id.vgInformation).setOnClickListener{
                
                val view = layoutInflater.inflate(R.layout.dialog_rename, null)

                view.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(R.drawable.svg_custom)
                view.findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.dialog_info_rename)
                view.findViewById<TextView>(R.id.tvNamed).text = getString(R.string.emulstickmac) + ":  " + deviceAddress
                
                val userinput = view.findViewById<EditText>(R.id.etInput)
                // The field starts empty with the current name as hint, so pressing OK without
                // typing takes the empty branch below and resets the alias.
                userinput.hint = spName
                
                val dialog = AlertDialog.Builder(mainActivity)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel) { di, _ -> di.dismiss() }
                    .setPositiveButton(android.R.string.ok) { di, _ ->
                        val keyentry = userinput.text.toString()

                        // Empty input restores the address as the shown name and passes null as
                        // the stored value; input equal to the current name writes nothing.
                        if (keyentry.isEmpty()) {
                            // restore default
                            spName = deviceAddress
                            deviceNameTextView.setText(deviceAddress)
                            Prefiles.putString(deviceAddress, null)
                        }
                        else if (keyentry != spName) {
                            // name changed
                            spName = keyentry
                            deviceNameTextView.setText(spName)
                            Prefiles.putString(deviceAddress, spName)
                        }

                        di.dismiss()
                    }
                    .create()

                // Hiding the keyboard is posted to the main dispatcher so it runs after the
                // current dismissal work, using whatever view has focus in the activity at that
                // time.
                dialog.setOnDismissListener {
                    CoroutineScope(Dispatchers.Main).launch {
                        val inputMethodManager = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(mainActivity.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                }

                dialog.show()
            }
        }

        // Serial ID
        serialidView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.emulsticksn)
        serialidView.findViewById<ImageView>(R.id.ivEdit).visibility = View.GONE
        
        val serialNumberTextView = serialidView.findViewById<TextView>(R.id.tvInfo)
        if (deviceAddress == null) {
            serialNumberTextView.setText("--")
        }
        else {
            // device is non-null here because deviceAddress is set only when device and its
            // systemid are non-null, so the !! cannot fail on this branch.
            serialNumberTextView.setText(device!!.serialnumber)
        }

        // hidden items
        dongleinfo3.visibility = View.GONE
        dongleinfo4.visibility = View.GONE
        ledSwitchView.visibility = View.GONE

        // Shop Link
        shopLinkView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.wheretobuy)
        shopLinkView.findViewById<ImageView>(R.id.ivEdit).visibility = View.VISIBLE
        shopLinkView.findViewById<TextView>(R.id.tvInfo).text = getString(R.string.shoplinkname)
        
        shopLinkView.findViewById<ViewGroup>(R.id.vgInformation).setOnClickListener{
            val keyNamed  = "SHOP_LINK"
            // The link is read from preferences under a fixed key with a built-in fallback; the !!
            // relies on getString returning non-null when a default is given.
            val keyvalue  = Prefiles.getString(keyNamed, "https://shop.example/item.htm?id=000000000000")!!

            var view     = layoutInflater.inflate(R.layout.dialog_confirm, null)

            view.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(android.R.drawable.ic_menu_send)
            view.findViewById<TextView>(R.id.tvTitleText).setText(getString(R.string.go))
            view.findViewById<TextView>(R.id.tvMessage).setText(keyvalue)

            val dialog = AlertDialog.Builder(mainActivity)
                .setView(view)
                .setNegativeButton(android.R.string.cancel) { di, _ -> di.dismiss() }
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    di.dismiss()
                    // The dialog is dismissed first, then the link opens in whichever app handles
                    // the view intent.
                    openWebPage(keyvalue)
                }
                .create()

            dialog.show() 
        }
        
        // Web Link
        webLinkView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.website)
        webLinkView.findViewById<ImageView>(R.id.ivEdit)?.visibility = View.VISIBLE
        webLinkView.findViewById<TextView>(R.id.tvInfo).text = getString(R.string.websitename)
        
        webLinkView.findViewById<ViewGroup>(R.id.vgInformation).setOnClickListener{
            var view = layoutInflater.inflate(R.layout.dialog_confirm, null)

            view.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(android.R.drawable.ic_menu_send)
            view.findViewById<TextView> (R.id.tvTitleText).setText(getString(R.string.go))
            view.findViewById<TextView> (R.id.tvMessage).text = getString(R.string.websitelink)
            
            AlertDialog.Builder(mainActivity)
                .setView(view)
                .setNegativeButton(android.R.string.cancel) { di, _ -> di.dismiss() }
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    di.dismiss()
                    openWebPage(getString(R.string.websitelink))
                }
                .create()
                
                .show()
        }
    }

    private fun openWebPage(url: String)
    {
        // startActivity throws ActivityNotFoundException when no installed app can handle this
        // URL.
        val webPage = Uri.parse(url)
        val intent  = Intent(Intent.ACTION_VIEW, webPage)
        startActivity(intent)
    }

    /**
     * Wires the option controls once for each created view; each control loads its starting state
     * from KeyStatus or GlobalSetting and writes changes back as the user acts.
     */
    private fun initOptionConfig(group: ViewGroup)
    {
        // default value
        val infoList  = listOf(
            InfoList(R.string.setting_pctype_win, R.drawable.svg_windows),
            InfoList(R.string.setting_pctype_mac, R.drawable.svg_apple))

        // init option menu item
        mainActivity.newPcType = KeyStatus.pcType

        // Pc type Option
        val pctypeItem = group.findViewById<ViewGroup>(R.id.itemPctype)
        pctypeItem.findViewById<TextView>(R.id.tvTitle)?.setText(getString(R.string.setting_pctype))
        
        val pctypeTextView = pctypeItem.findViewById<TextView>(R.id.tvInfo)
        pctypeTextView.setGravity(Gravity.CENTER)
        pctypeTextView.setText(KeyStatus.pcType.name)
        
        pctypeItem.findViewById<ImageView>(R.id.ivEdit)?.visibility = View.VISIBLE
        
        pctypeItem.findViewById<ViewGroup>(R.id.vgInformation).setOnClickListener{
            val view = layoutInflater.inflate(R.layout.dialog_list, null)

            view.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(R.drawable.svg_pc)
            view.findViewById<TextView>(R.id.tvTitleText).setText(getString(R.string.setting_pctype))

            val listLayout = view.findViewById<ListView>(R.id.listLayout)
            // The adapter rows follow infoList order, which the item handler relies on: position 0
            // maps to Windows and any other valid position to macOS.
            listLayout.adapter = InfoListAdapter(activity as Context, R.layout.item_listcell, infoList)

            val dialog = AlertDialog.Builder(mainActivity).setView(view).create()

            // A tap outside the list range changes nothing, but every tap dismisses the dialog.
            listLayout.setOnItemClickListener { _, _, position, _ ->
                if (position < infoList.size) {
                    mainActivity.newPcType = if (position == 0) PcType.Windows else PcType.macOS
                    pctypeTextView.setText(infoList[position].nameId)
                }

                dialog.dismiss()
            }
            dialog.show()
        }

        // Mouse Sensitive Option
        val mousesensItem = group.findViewById<ViewGroup>(R.id.itemMouseSens)
        mousesensItem.findViewById<TextView>(R.id.tvTitle)?.setText(getString(R.string.setting_mousesenc))

        val seekBar = mousesensItem.findViewById<SeekBar>(R.id.sbValue)

        seekBar.max = Constants.sensitivityMax
        seekBar.progress = GlobalSetting.sensMouse
        // Stops the drawer from taking horizontal drags meant for the slider; returning false
        // still lets the SeekBar handle the touch itself.
        seekBar.setOnTouchListener { _, _ ->
            (activity as MainActivity).drawerLayout.requestDisallowInterceptTouchEvent(true)
            false
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?)
            {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
            {
                if (fromUser && seekBar != null) {
                    // Only user drags are clamped; a progress below sensitivityMin is raised to
                    // it, and since seekBar.max equals sensitivityMax the upper clamp guards the
                    // same bound.
                    var value = progress

                    // Min (10%)
                    if (value < Constants.sensitivityMin ) {
                        value = Constants.sensitivityMin
                    }

                    // Max (100%)
                    if (value > Constants.sensitivityMax ) {
                        value = Constants.sensitivityMax
                    }

                    // The global value follows the slider live during the drag, but it is
                    // persisted only when the drag ends.
                    GlobalSetting.sensMouse = value
                }
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?)
            {
                // Written on every release, even when the value did not change.
                Prefiles.putInt("KB_SENS_MOUSE", GlobalSetting.sensMouse)
            }
        })
        
        // Set Vibration Strength
        val vibrationItem = group.findViewById<ViewGroup>(R.id.itemVibAmp)
        vibrationItem.findViewById<TextView>(R.id.tvTitle)?.setText(getString(R.string.setting_vibration))
        
        vibAmp = GlobalSetting.vibrationAmplitude
        
        val seekBarMotor = vibrationItem.findViewById<SeekBar>(R.id.sbValue)
        
        seekBarMotor.max = Constants.amplitudeMax
        seekBarMotor.progress = vibAmp
        seekBarMotor.setOnTouchListener { _, _ ->
            (activity as MainActivity).drawerLayout.requestDisallowInterceptTouchEvent(true)
            false
        }

        seekBarMotor.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?)
            {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
            {
                if (fromUser && seekBar != null) {
                    if (seekBar.progress in 0..Constants.amplitudeMax) {
                        // A new position is accepted only when it differs from the last accepted
                        // one by more than 16. Example: with vibAmp 100, progress 110 is ignored
                        // and 120 becomes the new vibAmp, so the saved value can lag the thumb by
                        // up to 16.
                        if (abs(vibAmp - seekBar.progress) > 16)
                        {
                            vibAmp = seekBar.progress
                        }
                    }
                }
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?)
            {
                if(seekBar != null)
                {
                    // Stores, saves and runs a test vibration only when the drag changed the
                    // accepted amplitude, so a release with no change does nothing.
                    if(GlobalSetting.vibrationAmplitude != vibAmp) {
                        GlobalSetting.vibrationAmplitude = vibAmp
                        Prefiles.putInt("KB_VIBRATE_AMPLITUDE", GlobalSetting.vibrationAmplitude)
                        
                        MyVibrator.run()
                    }
                }
            }
        })

        // Sound Option
        val soundItem = group.findViewById<ViewGroup>(R.id.itemSoundEnable)
        soundItem.findViewById<TextView>(R.id.tvTitle)?.setText(getString(R.string.setting_sound))

        val switch = soundItem.findViewById<Switch>(R.id.swOnOff)
        // The checked state is set before the listener is attached, so loading the saved value
        // neither saves it again nor plays the sound.
        switch.isChecked = GlobalSetting.soundenable
        switch.setOnCheckedChangeListener { _, state: Boolean ->
            GlobalSetting.soundenable = state
            Prefiles.putBoolean("KB_SOUND_ENBALE", state)

            // The sample plays only when sound is switched on, giving audible feedback; switching
            // it off is silent.
            if (state) {
                btnSound.play()
            }
        }
    }

    /**
     * Registered only between onStart and onStop; onReceive runs on the main thread, so it can
     * rebuild the dongle rows directly when the emulate-device notification arrives.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent)
        {
            when (intent.action)
            {
                "emuldecks.ble.NOTIFY_DEVICE_EMULATE" ->
                {
                    updateDeviceInfo()
                }
            }
        }
    }

} // end of SettingMenuFragment class
