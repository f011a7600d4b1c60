/*
 * Shows an on-screen keyboard grid for one pad type and keeps its keys in step with broadcasts
 * from the rest of the app. onCreateView picks a layout from the pad type in the arguments, then
 * initView clears seven row containers and fills them from LayoutInfo.load, building a KeyButton
 * or a Space for each cell and sorting the buttons into lists by key type. The broadcast receiver,
 * registered only between onStart and onStop, uses those lists to rebuild the grid, redraw key
 * labels, mirror hold and shift state and show lock LEDs.
 */
package com.velvilio.emulcustom.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velvilio.emulcustom.MainActivity
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.keyinfo.LayoutInfo
import com.velvilio.emulcustom.keyinfo.PadType
import com.velvilio.emulcustom.keyinfo.PcType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class KeyboardFragment : Fragment() {
    private lateinit var layout: View
    private var padType = PadType.ABC
    /**
     * Every KeyButton in the grid, in row and column order; the lists below are filtered from it
     * once a load finishes.
     */
    private var keyBtnList = ArrayList<KeyButton>()
    /**
     * Subsets of keyBtnList by key-type flag, each null from the start of initView until its load
     * completes.
     */
    private var keyNumLockList: List<KeyButton>? = null
    private var keyCapsList: List<KeyButton>? = null
    private var keyShiftList: List<KeyButton>? = null
    private var keyAltGrList: List<KeyButton>? = null
    private var keyHoldList: List<KeyButton>? = null
    /**
     * Lock keys whose LED is shown, set only when the key type has ledEnable; null when the loaded
     * layout has no such key.
     */
    private var keyCapslock: KeyButton? = null
    private var keyNumlock: KeyButton? = null
    private var keyScrolllock: KeyButton? = null
    private var keyWireless: KeyButton? = null
    /**
     * The coroutine filling the grid, kept so that a later initView can cancel it.
     */
    private var loadJob: Job? = null

    companion object {
        /**
         * The pad type travels as its enum name under "keyboard_type" and is parsed back in
         * onCreateView.
         */
        fun newInstance(padType: PadType): KeyboardFragment {
            val fragment = KeyboardFragment()

            val args = Bundle()
            args.putString("keyboard_type", padType.name)
            fragment.arguments = args

            return fragment
        }
    }

    //**********************************************************************************************
    // レイアウト
    //**********************************************************************************************
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Missing arguments or a missing key fall through to the blank layout; a name that is not
        // a PadType makes valueOf throw.
        arguments?.takeIf { it.containsKey("keyboard_type") }
            ?.let { bundle->
                bundle.getString("keyboard_type")
            }?.let {
                PadType.valueOf(it)
            }?.let { type ->
                padType = type
                // Only PAD and ABC have a key grid; any other type returns a blank view before
                // layout is assigned, so layout stays uninitialized and initView never runs.
                layout = when (type) {
                    PadType.PAD -> {
                        inflater.inflate(R.layout.card_keyboard_pad, container, false)
                    }

                    PadType.ABC -> {
                        inflater.inflate(R.layout.card_keyboard_abc, container, false)
                    }

                    else -> {
                        return inflater.inflate(R.layout.layout_blank, container, false)
                    }
                }
                initView()
                return layout
            }

        return inflater.inflate(R.layout.layout_blank, container, false)
    }

    //**********************************************************************************************
    // キーボード初期化
    //**********************************************************************************************
    fun initView() {
        // The inflated layout must hold all seven row containers, whatever number of rows the
        // loaded layout has.
        val rowLayouts = listOf<ViewGroup>(
            layout.findViewById(R.id.layoutRow1),
            layout.findViewById(R.id.layoutRow2),
            layout.findViewById(R.id.layoutRow3),
            layout.findViewById(R.id.layoutRow4),
            layout.findViewById(R.id.layoutRow5),
            layout.findViewById(R.id.layoutRow6),
            layout.findViewById(R.id.layoutRow7)
        )
        // Emptying the rows and the state first lets initView run again, as on a PC-type change,
        // without doubling keys.
        for (rowLayout in rowLayouts) {
            rowLayout.removeAllViews()
        }

        keyBtnList.clear()
        keyNumLockList = null
        keyCapsList = null
        keyShiftList = null
        keyAltGrList = null
        keyHoldList = null
        keyCapslock = null
        keyNumlock = null
        keyScrolllock = null
        keyWireless = null

        // The grid fills in asynchronously, and the key lists stay null until loading finishes, so
        // receivers use ?. and skip. If load returns null, the rows stay empty. A load still
        // pending from an earlier call is cancelled, and so is one pending when the view goes.
        loadJob?.cancel()
        // The Main dispatcher is used because views are created, added and changed inside this
        // block.
        loadJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // キーボードレイアウトのロード
            LayoutInfo.load(padType)
                ?.let { rowList ->
                    for ((rowIndex, rowLayout) in rowLayouts.withIndex()) {
                        // Loaded rows map by index onto the seven containers; containers past the
                        // end of the loaded list are made invisible, which keeps their space.
                        if (rowList.size > rowIndex) {
                            val row = rowList[rowIndex]
                            for (rowbtn in row) {
                                val info = rowbtn.usage.keyInfo

                                var view: View? = null
                                // A cell with undefined usage or no key info becomes an empty
                                // Space with the same weight, leaving a gap.
                                if (rowbtn.usage == Usage.Undefined || info == null) {
                                    view = Space(activity)
                                    rowLayout.addView(view)
                                } else {
                                    // The host activity must be MainActivity, since the cast
                                    // supplies each key's devble.
                                    val key = KeyButton(requireActivity(), rowLayout, info)
                                    key.devble = (activity as MainActivity).devble
                                    // Cells wider than 1.2 units stretch: 1.5 or 2.0 does, while
                                    // 1.0 and 1.2 do not.
                                    if (rowbtn.width > 1.2) {
                                        key.stretchEnable = true
                                    }
                                    key.initView()
                                    view = key.view
                                    // Only LED-capable keys are kept as lock keys, so the LED
                                    // broadcast can reach them directly.
                                    if (info.keytype.ledEnable) {
                                        when (info.usage) {
                                            Usage.KB_CapsLock -> keyCapslock = key
                                            Usage.KP_NumLock_and_Clear -> keyNumlock = key
                                            Usage.KB_ScrollLock -> keyScrolllock = key
                                            else -> {}
                                        }
                                    }
                                    if (info.usage == Usage.GD_Wireless_Button) {
                                        keyWireless = key
                                    }
                                    keyBtnList.add(key)
                                    rowLayout.addView(view)
                                }
                                // The width is a layout weight shared within one container: cells
                                // of 1.0, 1.0 and 2.0 get a quarter, a quarter and half.
                                val width = rowbtn.width.toFloat()
                                // The last container stacks its cells vertically, so the weight
                                // sets height there; every other container lays cells out across,
                                // so the weight sets width.
                                if (rowIndex == rowLayouts.size - 1) {
                                    view.layoutParams =
                                        LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            0,
                                            width
                                        )
                                } else {
                                    view.layoutParams =
                                        LinearLayout.LayoutParams(
                                            0,
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            width
                                        )
                                }
                            }
                        } else {
                            rowLayout.visibility = View.INVISIBLE
                        }
                    }

                    // The filters run after every row is built, so each list covers the whole
                    // grid.
                    keyShiftList = keyBtnList.filter { it.info.keytype.shiftEnable }
                    keyAltGrList = keyBtnList.filter { it.info.keytype.altGrEnable }
                    keyNumLockList = keyBtnList.filter { it.info.keytype.numKey }
                    keyCapsList = keyBtnList.filter { it.info.keytype.capsKey }
                    keyHoldList = keyBtnList.filter { it.info.keytype.holdKey }

                    // Labels are drawn once all keys exist.
                    setKeyUi()
                }
        }
    }

    //**********************************************************************************************
    // メインプログラムからのメッセージ受信時の処理
    //**********************************************************************************************
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // キーボードのタイプ（Win/macOS）が変更された時
                "emulcustom.keyboard_pc_type" -> {
                    // A blank view has no grid to rebuild.
                    if (::layout.isInitialized) initView()
                }

                // キーのUIタイプの変更要求受信時
                "emulcustom.change_keybtn_uitype" -> {
                    // Redraws every key's labels; before a load finishes keyBtnList is empty and
                    // nothing happens.
                    setKeyUi()
                }

                // ホールドキーの状態変更要求受信時
                "emulcustom.key_action_pressshift" -> {
                    // A missing status reads as released; a missing or unknown usage name ends
                    // handling quietly, because runCatching turns the valueOf failure into null.
                    intent.getBooleanExtra("emulcustom.extra.para.status", false)
                        .let { status ->
                            intent.getStringExtra("emulcustom.extra.para.value")
                                ?.let { runCatching { Usage.valueOf(it) }.getOrNull() }
                                ?.let { usage ->
                                    //..............................................................
                                    // Hold状態の押下キーのUIを変更
                                    //..............................................................
                                    (keyHoldList?.filter {
                                        (it.isHold != status) && (it.info.usage == usage)
                                    })?.forEach {
                                        // Only hold keys of that usage whose state differs are
                                        // toggled, so a repeated broadcast with the same status
                                        // changes nothing.
                                        it.onHoldPress(status)
                                    }
                                    //..............................................................
                                    // Shift/AltGrキーの押下状態に従い、表示文字を変更
                                    //..............................................................
                                    when (usage) {
                                        Usage.KB_LeftShift, Usage.KB_RightShift -> {
                                            keyShiftList?.forEach { it.onShiftChange() }
                                            // Shift refreshes only shift-aware labels, and return
                                            // leaves onReceive, skipping the AltGr refresh.
                                            return
                                        }
                                        Usage.KB_LeftGUI, Usage.KB_RightGUI -> {
                                            // GUI keys change AltGr labels only when the PC type
                                            // is macOS; otherwise handling ends here.
                                            if (KeyStatus.pcType != PcType.macOS) {
                                                return
                                            }
                                        }
                                        else -> {}
                                    }
                                    // Every other usage, and GUI on macOS, refreshes the
                                    // AltGr-aware labels.
                                    keyAltGrList?.forEach { it.onShiftChange() }
                                }
                        }
                }

                // PC側のLED状態受信時
                "emulcustom.get.ledstatus" -> {
                    // Each set bit only picks which lock to refresh, while the on or off state
                    // comes from KeyStatus; for example 0x05 refreshes num lock and scroll lock,
                    // and a missing extra reads as 0 and refreshes nothing.
                    intent.getIntExtra("emulcustom.extra.para.value", 0)
                        .let { value ->
                            if (value and 0x01 != 0) {
                                keyNumlock?.onLedOn(KeyStatus.numlockLed())
                                keyNumLockList?.forEach { it.onNumlock(KeyStatus.numlockLed()) }
                            }
                            if (value and 0x02 != 0) {
                                keyCapslock?.onLedOn(KeyStatus.capslockLed())
                                keyCapsList?.forEach { it.onCapslock(KeyStatus.capslockLed()) }
                            }
                            if (value and 0x04 != 0) {
                                keyScrolllock?.onLedOn(KeyStatus.scrlockLed())
                            }
                        }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The filter lists the four actions handled in onReceive.
        IntentFilter("emulcustom.keyboard_pc_type").also { filter ->
            filter.addAction("emulcustom.change_keybtn_uitype")
            filter.addAction("emulcustom.key_action_pressshift")
            filter.addAction("emulcustom.get.ledstatus")
            // From API 33 a runtime receiver must declare whether it is exported; this one takes
            // no broadcasts from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity?.registerReceiver(
                    broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                activity?.registerReceiver(broadcastReceiver, filter)
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Pairs with onStart, so broadcasts are handled only while the fragment is started; those
        // sent while it is stopped are missed and not replayed.
        activity?.unregisterReceiver(broadcastReceiver)
    }

    //**********************************************************************************************
    // 各キーのテキスト表示形式の変更要求
    //**********************************************************************************************
    fun setKeyUi() {
        // Runs after each load and on the UI-type broadcast.
        keyBtnList.forEach { it.initUi() }
    }
}
