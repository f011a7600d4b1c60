/*
 * Shows one user-defined control page: it resolves the page record from the id in its arguments,
 * locks the screen orientation and builds one view per stored button id inside the pad container,
 * placing each with percent sizes and biases. While the menu is expanded, a long press on a button
 * puts it in edit mode. The overlay frame is then laid over that button, and its touch listener
 * moves or resizes it. A short tap on the overlay or the pad ends editing and writes the button's
 * fractional position back through DataManager. bandingView holds the button being edited and
 * pageMenuExp decides whether touches edit or pass through. Menu items open dialogs for zip
 * export, page settings, background image and new buttons, and broadcasts received while the
 * fragment is started add or refresh buttons by id.
 */
package com.velvilio.emulcustom.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.children
import androidx.fragment.app.Fragment

import com.velvilio.emulcustom.ChoosePhotoContract
import com.velvilio.emulcustom.Constants
import com.velvilio.emulcustom.MainActivity
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.data.DataManager
import com.velvilio.emulcustom.keyinfo.CstLocal
import com.velvilio.emulcustom.keyinfo.CstPageInfo
import com.velvilio.emulcustom.keyinfo.divLsH
import com.velvilio.emulcustom.keyinfo.divLsV
import com.velvilio.emulcustom.keyinfo.divPrH
import com.velvilio.emulcustom.keyinfo.divPrV
import com.velvilio.emulcustom.ui.cstbtn.CstDpadButton
import com.velvilio.emulcustom.ui.cstbtn.CstKeyButton
import com.velvilio.emulcustom.ui.cstbtn.CstKnobButton
import com.velvilio.emulcustom.ui.cstbtn.CstMousePad
import com.velvilio.emulcustom.ui.cstbtn.CstSliderButton
import com.velvilio.emulcustom.ui.cstbtn.CustomButton
import com.velvilio.emulcustom.utils.ZipUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipOutputStream

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CustomPageFragment : Fragment() {

    //自定义页面
    private var pageMenuExp = true                   //功能菜单展开标识
    private lateinit var tvPageName: TextView           //页面名称
    private lateinit var ivMenuExp: ImageView           //展开按钮
    private lateinit var groupMenu: LinearLayout
    private lateinit var frameCustomPad: ViewGroup      //自定义按钮容器

    /**
     * Working copy edited by the settings dialog and the background chooser; its values reach
     * cstPageInfo only when the settings dialog is confirmed.
     */
    private lateinit var tempInfo: CstPageInfo
    /**
     * Assigned only when a page with a nonzero id is found in onCreateView, so every method that
     * reads it relies on that branch having run.
     */
    lateinit var cstPageInfo: CstPageInfo              //自定义页面信息
    private val cstViewList = ArrayList<View>()         //自定义按钮控件列表

    /**
     * Folder named after the page id under the app's files dir, created on demand; the chosen
     * background is written there as bg.png.
     */
    private lateinit var dirPath: File                   //自定义页面数据文件夹

    private lateinit var cstEditLayout: ViewGroup       //自定义按钮编辑布局
    /**
     * Reset on each overlay press and set by any nonzero rounded move, so ACTION_UP can tell a tap
     * from a drag or resize.
     */
    private var isModified = false
    private var isSizeEdit = false                      //自定义按钮尺寸编辑标识
    private lateinit var ivCtlDelete: ImageView         //编辑控制按钮
    private lateinit var ivCtlEdit: ImageView
    private lateinit var ivCtlSize: ImageView
    private lateinit var ivSetBackground: ImageView     //设置背景按钮

    private lateinit var scaleAnimMin: Animation
    private lateinit var scaleAnimMax: Animation

    /**
     * Pending long-press job of the latest button press; ACTION_UP cancels it if the finger lifts
     * before the long-click interval.
     */
    internal var longClickCoroutine: CoroutineScope? = null
    /**
     * Entries 0..3 fill the first row of the new-button dialog and the rest fill the second row.
     */
    private val actionButtons = listOf(
        ActionButton(R.drawable.svg_cst_simple, R.string.card_type_simplebutton),
        ActionButton(R.drawable.svg_cst_macro, R.string.card_type_macrobutton),
        ActionButton(R.drawable.svg_cst_slider, R.string.card_type_slider),
        ActionButton(R.drawable.svg_cst_knob, R.string.card_type_knob),
        ActionButton(R.drawable.svg_cst_dpad, R.string.card_type_cross),
        ActionButton(R.drawable.svg_cst_mouse, R.string.card_type_mousepad)
    )

    /**
     * Button currently in edit mode, or null when none; set by cstBtnEditStart and cleared by
     * cstBtnEditEnd.
     */
    internal var bandingView: CustomButton? = null
    private lateinit var thisView: View

    companion object {
        /**
         * Stores the page id under "custompage_id"; onCreateView resolves it against
         * DataManager.customPageList.
         */
        fun newInstance(customId: Int): CustomPageFragment {
            val fg = CustomPageFragment()
            val arg = Bundle()
            arg.putInt("custompage_id", customId)
            fg.arguments = arg
            return fg
        }
    }

    /**
     * Without a usable page (no argument, no match, or id 0) only the bare view is returned with
     * name, menu and background cleared, no buttons are loaded and cstPageInfo stays
     * uninitialized.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Null when arguments are missing, the key is absent, or no page in the list has that id.
        val info: CstPageInfo? = arguments?.takeIf {
            it.containsKey("custompage_id")
        }?.let {
            val id = it.getInt("custompage_id")
            DataManager.customPageList.firstOrNull {
                it.id == id
            }
        }
        scaleAnimMin = AnimationUtils.loadAnimation(context, R.anim.anim_scale_min)
        scaleAnimMax = AnimationUtils.loadAnimation(context, R.anim.anim_scale_max)
        thisView = inflater.inflate(R.layout.fragment_cstpage, container, false)
        tvPageName = thisView.findViewById(R.id.tvPageName)
        ivMenuExp = thisView.findViewById(R.id.ivMenuExp)
        ivMenuExp.setOnClickListener { expMenu(true) }
        groupMenu = thisView.findViewById(R.id.groupMenu)
        groupMenu.setOnClickListener { expMenu(false) }
        // Menu children are wired by position, so the child order in the layout decides which of
        // export, settings and new button each one starts.
        groupMenu.getChildAt(1).setOnClickListener { dialogExport() }
        groupMenu.getChildAt(2).setOnClickListener { dialogPageSetting() }
        groupMenu.getChildAt(3).setOnClickListener { dialogNewButton() }
        frameCustomPad = thisView.findViewById(R.id.frameCustomPad)
        // Touching empty pad space in edit mode ends editing of the bound button and saves it,
        // then collapses the menu; every touch also asks for the keyboard to close and is
        // consumed.
        frameCustomPad.setOnTouchListener { _, _ ->
            if (pageMenuExp) {
                bandingView?.let {
                    cstBtnEditEnd()
                    cstSaveAndReload(it)
                }
                expMenu(false)
            }
            activity?.sendBroadcast(Intent("emulcustom.notify_close_keyboard"))
            true
        }
        cstEditLayout = thisView.findViewById(R.id.frameCustomEdit)
        cstEditLayout.setOnTouchListener(cstEditFrameOnTouchListener)
        cstEditLayout.visibility = View.GONE
        ivCtlDelete = thisView.findViewById(R.id.ivCtlDelete)
        ivCtlEdit = thisView.findViewById(R.id.ivCtlEdit)
        ivCtlSize = thisView.findViewById(R.id.ivCtlSize)
        ivCtlDelete.visibility = View.GONE
        ivCtlEdit.visibility = View.GONE
        ivCtlSize.visibility = View.GONE
        // An id of 0 is treated the same as a missing page.
        if (info!=null&&info.id!=0) {
            cstPageInfo = info
            dirPath = File(activity?.filesDir, "${cstPageInfo.id}")
            if (!dirPath.exists()) {
                dirPath.mkdir()
            }
            // The page's landscape flag fixes the orientation and also picks the grid divisions
            // used in cstButtonSetLocation.
            activity?.requestedOrientation =
                if (cstPageInfo.landscape) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            // Collapsing first leaves pageMenuExp false, so buttons start in normal use rather
            // than edit mode.
            expMenu(false)
            ivCtlDelete.setOnClickListener(ctlDeleteOnClickListener)
            ivCtlEdit.setOnClickListener(ctlEditOnClickListener)
            cstShowUpdate()
            initCustomButtons()
        } else {
            tvPageName.visibility = View.GONE
            groupMenu.visibility = View.GONE
            ivMenuExp.visibility = View.GONE
            (activity as? MainActivity)?.setBackgroundImage(null)
        }
        return thisView
    }

    /**
     * Removes views from any earlier load before rebuilding, so calling it again does not
     * duplicate buttons.
     */
    private fun initCustomButtons() {
        cstViewList.forEach {
            frameCustomPad.removeView(it)
        }
        cstViewList.clear()
        if (cstPageInfo.cstButtonIDs.isNotEmpty()) {
            //遍历副本，加载失败的ID会从原列表中移除
            cstPageInfo.cstButtonIDs.toList().forEach { id ->
                if (!loadCustomButton(id)) {
                    cstPageInfo.cstButtonIDs.remove(id)
                    // Saved once per failed id, leaving the stored page without ids that cannot be
                    // loaded.
                    DataManager.savePageInfo(cstPageInfo)
                }
            }
        }
    }

    /**
     * Returns false when the button info is missing or construction throws; an unknown type yields
     * no view yet still returns true, so that id is kept.
     */
    fun loadCustomButton(btnId:Int):Boolean{
        val btnInfo = DataManager.loadCstBtnInfo(cstPageInfo.id, btnId) ?: return false
        try {
            // "Simple" and "Macro" are both built as CstKeyButton.
            val cstButton: CustomButton? = when(btnInfo.type){
                "Simple" ->{
                    CstKeyButton(requireActivity(), btnInfo, cstPageInfo.id)
                }
                "Slider" ->{
                    CstSliderButton(requireActivity(), btnInfo, cstPageInfo.id)
                }
                "MousePad" ->{
                    CstMousePad(requireActivity(), btnInfo, cstPageInfo.id)
                }
                "Dpad" ->{
                    CstDpadButton(requireActivity(), btnInfo, cstPageInfo.id)
                }
                "Knob" ->{
                    CstKnobButton(requireActivity(), btnInfo, cstPageInfo.id)
                }
                "Macro" ->{
                    CstKeyButton(requireActivity(), btnInfo, cstPageInfo.id)
                }
                else -> null
            }
            if (cstButton!=null){
                cstButton.initUi()
                // This cast requires the host activity to be MainActivity.
                cstButton.devble = (activity as MainActivity).devble
                // The view is added before its location is set because cstButtonSetLocation gives
                // it ConstraintLayout params constrained to R.id.frameCustomPad.
                frameCustomPad.addView(cstButton)
                cstButtonSetLocation(cstButton, btnInfo.local)
                cstViewList.add(cstButton)
                cstButton.setOnTouchListener(cstButtonOnTouchListener)
            }
        }catch (e:Exception){
            return false
        }
        return true
    }

    //自定义按钮触摸事件
    private val cstButtonOnTouchListener =
        View.OnTouchListener { view: View, event: MotionEvent ->
            if (pageMenuExp) {
                // Editing is possible only while the menu is expanded: a press records its time
                // and starts a delayed job that, after the long-click interval, saves any
                // previously bound button and makes this one the bound button.
                if(view is CustomButton) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN->{
                            view.setTag(R.id.tag_view_touchdown_time, event.eventTime)
                            // Each press gets its own main-thread scope, stored so ACTION_UP can
                            // cancel it.
                            val coroutine = CoroutineScope(Dispatchers.Main)
                            longClickCoroutine = coroutine
                            coroutine.launch {
                                try {
                                    delay(Constants.TOUCH_LONGCLICK_INTERVAL)
                                }catch (e: Throwable){
                                    longClickCoroutine = null
                                    return@launch
                                }
                                try {
                                    bandingView?.let {
                                        cstSaveAndReload(it)
                                    }
                                    cstBtnEditStart((view))
                                }catch (e: Throwable){
                                }
                                longClickCoroutine = null
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // Only a lift earlier than the interval after the recorded press
                            // cancels the job; a later lift finds the job already run.
                            if(event.eventTime - (view.getTag(R.id.tag_view_touchdown_time) as Long) < Constants.TOUCH_LONGCLICK_INTERVAL){
                                longClickCoroutine?.cancel()
                            }
                        }
                    }
                }
            }else{
                if (view is CustomButton&&event.action== MotionEvent.ACTION_DOWN) {
                    if (pageMenuExp) {
                        expMenu(false)
                    }
                    // With the menu collapsed, a button press only broadcasts a request to close
                    // the keyboard.
                    activity?.sendBroadcast(Intent("emulcustom.notify_close_keyboard"))
                }
            }
            // Returning false lets the button's own touch handling still see every event.
            false
        }

    /**
     * Asks for confirmation; on OK the button captured at click time loses its id in the page
     * list, the page is saved, the view is removed and edit mode ends.
     */
    private val ctlDeleteOnClickListener = View.OnClickListener {
        bandingView?.let {
            val viewDg = layoutInflater.inflate(R.layout.dialog_confirm, null).also {
                it.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(
                    R.drawable.svg_custom
                )
                it.findViewById<TextView>(R.id.tvTitleText).text =
                    getString(R.string.dialog_btn_delete)
                it.findViewById<TextView>(R.id.tvMessage).visibility =
                    View.GONE
            }
            AlertDialog.Builder(requireActivity())
                .setView(viewDg)
                .setNegativeButton(android.R.string.cancel) { dg, _ ->
                    dg.dismiss()
                }
                .setPositiveButton(getString(android.R.string.ok)) { dg, _ ->
                    cstPageInfo.cstButtonIDs.remove(it.cstBtnInfo.id)
                    DataManager.savePageInfo(cstPageInfo)
                    cstViewList.remove(it)
                    frameCustomPad.removeView(it)
                    if (bandingView!=null) {
                        cstBtnEditEnd()
                    }
                    dg.dismiss()
                }
                .create()
                .show()
        }
    }

    /**
     * Opens the button editor for the bound button over R.id.layoutCustom, on the back stack so
     * Back returns to this page.
     */
    private val ctlEditOnClickListener = View.OnClickListener {
        bandingView?.let { btn ->
            requireActivity().supportFragmentManager.beginTransaction().also {
                it.add(R.id.layoutCustom, CustomButtonFragment.newInstance(cstPageInfo, btn.cstBtnInfo.id))
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    /**
     * Drives editing on the overlay, which covers the bound button. A press within 30dp of the
     * bottom-right corner resizes and anything else moves: with a 200x100 px overlay at density 2,
     * 30dp is 60 px, so only presses with x > 140 and y > 40 resize.
     */
    private val cstEditFrameOnTouchListener = View.OnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                v.setTag(R.id.tag_view_touchdown_time, event.eventTime)
                v.setTag(R.id.tag_view_location_x, event.x)
                v.setTag(R.id.tag_view_location_y, event.y)
                // Each gesture starts unmodified so a still tap can end editing on release.
                isModified = false
                val isBottomEnd = event.x > (v.width - dpToPx(30f)) && event.y > (v.height - dpToPx(
                    30f
                ))
                bandingView?.let {
                    if (isBottomEnd) {
                        it.resizeStart(frameCustomPad)
                        isSizeEdit = true
                    } else {
                        isSizeEdit = false
                    }
                }
                return@OnTouchListener true
            }
            MotionEvent.ACTION_MOVE -> {
                // Rounding means jitter under half a pixel counts as no movement and does not mark
                // the gesture modified.
                val x = (event.x -  v.getTag(R.id.tag_view_location_x) as Float).roundToInt()
                val y = (event.y -  v.getTag(R.id.tag_view_location_y) as Float).roundToInt()
                bandingView?.let {
                    if (x!=0||y!=0) {
                        isModified = true
                        if (isSizeEdit) {
                            // In resize mode the reference point is not updated, so x and y are
                            // totals since the press; the edit and size icons follow the scaled
                            // right and bottom edges.
                            it.resizeRule(x, y)
                            ivCtlEdit.translationX = it.lastTx + (it.scaleX - 1) * it.width
                            ivCtlEdit.translationY = it.lastTy
                            ivCtlSize.translationX = it.lastTx + (it.scaleX - 1) * it.width
                            ivCtlSize.translationY = it.lastTy + (it.scaleY - 1) * it.height
                        } else {
                            // In move mode the reference point is reset after each step, so
                            // moveRun gets only the delta since the last event and the three icons
                            // take the button's translation.
                            it.moveRun(frameCustomPad, x, y)
                            v.setTag(R.id.tag_view_location_x, event.x)
                            v.setTag(R.id.tag_view_location_y, event.y)
                            ivCtlDelete.translationX = it.translationX
                            ivCtlEdit.translationX = it.translationX
                            ivCtlSize.translationX = it.translationX
                            ivCtlDelete.translationY = it.translationY
                            ivCtlEdit.translationY = it.translationY
                            ivCtlSize.translationY = it.translationY
                        }
                    }
                }
                return@OnTouchListener true
            }
            MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL -> {
                // Elapsed time since the press tag set on ACTION_DOWN.
                val dCurTime = event.eventTime - v.getTag(R.id.tag_view_touchdown_time) as Long
                // A release with no movement and under TOUCH_CLICK_INTERVAL counts as a tap:
                // editing ends and the button is saved and relaid out.
                if(!isModified&&dCurTime<Constants.TOUCH_CLICK_INTERVAL){
                    bandingView?.let {
                        cstBtnEditEnd()
                        cstSaveAndReload(it)
                    }
                }else{
                    if (isSizeEdit) {
                        bandingView?.let {
                            // After a resize the overlay takes the new size and the button's
                            // top/left margins so it keeps covering the button, which stays in
                            // edit mode until a later tap saves it.
                            val params = it.resizeEnd()
                            val layoutLp = ConstraintLayout.LayoutParams(params.width, params.height)
                            layoutLp.topToTop = R.id.frameCustomPad
                            layoutLp.startToStart = R.id.frameCustomPad
                            layoutLp.topMargin = it.top
                            layoutLp.marginStart = it.left
                            v.layoutParams = layoutLp
                            v.x = it.x
                            v.y = it.y
                            ivCtlEdit.translationX = v.translationX
                            ivCtlEdit.translationY = v.translationY
                            ivCtlSize.translationX = v.translationX
                            ivCtlSize.translationY = v.translationY
                        }
                    } else {
                        bandingView?.let {
                            // After a drag the overlay jumps to the button's final position.
                            v.x = it.x
                            v.y = it.y
                        }
                    }
                }
                // Cleared so the next gesture is a move unless it starts in the corner.
                isSizeEdit = false
                return@OnTouchListener true
            }
        }
        return@OnTouchListener false
    }

    /**
     * Clamps the fractional location in place, mutating the caller's CstLocal, then turns it into
     * ConstraintLayout percent size and bias relative to the pad.
     */
    private fun cstButtonSetLocation(view: View, local: CstLocal){
        //参数过限修正
        if (local.top < 0 || local.top>=1) {
            // An out-of-range origin is reset to 0 rather than clamped to the nearest edge.
            local.top = 0f
        }
        if (local.left < 0|| local.left>=1) {
            local.left = 0f
        }
        //最小宽度占比，2/16 or 2/30
        val columns = if (cstPageInfo.landscape) divLsH else divPrH
        //最小高度占比，2/28 or 2/14
        val rows = if (cstPageInfo.landscape) divLsV else divPrV
        // The minimum size is two grid cells: with columns = 16 the minimum width is 0.125, so a
        // stored 0.05 becomes 0.125.
        if (local.width < 2f / columns || local.width > 1f) {
            local.width = 2f / columns
        }
        if (local.height < 2f / rows|| local.height > 1f) {
            local.height = 2f / rows
        }
        // Runs after the size clamp so the view stays inside the pad: left 0.9 with width 0.2
        // becomes left 0.8.
        if (local.left + local.width > 1f) {
            local.left = 1 - local.width
        }
        if (local.top + local.height > 1f) {
            local.top = 1 - local.height
        }
        //布局参数
        val layoutLp = ConstraintLayout.LayoutParams(0, 0)
        layoutLp.topToTop = R.id.frameCustomPad
        layoutLp.bottomToBottom = R.id.frameCustomPad
        layoutLp.startToStart = R.id.frameCustomPad
        layoutLp.endToEnd = R.id.frameCustomPad
        //已知比例，Width 0
        layoutLp.matchConstraintPercentHeight = local.height
        layoutLp.matchConstraintPercentWidth = local.width
        //verticalBias = top / (1 - height)
        if (local.height < 1) {
            // With fraction h taken, the free space is 1 - h and bias b puts the top edge at b *
            // (1 - h), so b = top / (1 - h); top 0.3, height 0.4 gives bias 0.5. A full-height
            // view takes bias 0 to avoid dividing by zero.
            layoutLp.verticalBias = local.top / (1 - local.height)
        } else {
            layoutLp.verticalBias = 0f
        }
        //horizontalBias = left / (1 - width)
        if (local.width < 1) {
            layoutLp.horizontalBias = local.left / (1 - local.width)
        } else {
            layoutLp.horizontalBias = 0f
        }
        view.layoutParams = layoutLp
        // Clears translation and scale left by moveRun or resizeRule so the layout params alone
        // decide the position.
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
    }

    /**
     * Shows or hides the page name and sets the host background to files/<id>/bg.png only when the
     * flag is on and the file exists; otherwise the background is cleared.
     */
    private fun cstShowUpdate() {
        if (cstPageInfo.showName) {
            tvPageName.visibility = View.VISIBLE
            tvPageName.text = cstPageInfo.name
        } else {
            tvPageName.visibility = View.GONE
        }
        if (cstPageInfo.background) {
            val pngFile = File(File(activity?.filesDir, "${cstPageInfo.id}"), "bg.png")
            if (pngFile.exists()) {
                (activity as? MainActivity)?.setBackgroundImage(pngFile.absolutePath)
                return
            }
        }
        (activity as? MainActivity)?.setBackgroundImage(null)
    }

    //展开 收缩
    private fun expMenu(exp: Boolean) {
        // The animation and visibility swap run only on a real state change, while pageMenuExp is
        // always set; true means button touches edit instead of being used.
        if (exp) {
            if (pageMenuExp != exp) {
                groupMenu.startAnimation(scaleAnimMax)
                groupMenu.visibility = View.VISIBLE
                ivMenuExp.visibility = View.GONE
            }
        } else {
            if (pageMenuExp != exp) {
                groupMenu.startAnimation(scaleAnimMin)
                groupMenu.visibility = View.GONE
                ivMenuExp.visibility = View.VISIBLE
            }
        }
        pageMenuExp = exp
    }

    /**
     * Each action opens the button editor with button id 0 and the action's index from
     * actionButtons.
     */
    private fun dialogNewButton() {
        val viewDg = layoutInflater.inflate(R.layout.dialog_actionbtn, null).also {
            it.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(
                R.drawable.svg_custom
            )
            it.findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.card_add_cstbutton)
        }
        val actionGroup1 = viewDg.findViewById<LinearLayout>(R.id.actionGroup1)
        val actionGroup2 = viewDg.findViewById<LinearLayout>(R.id.actionGroup2)
        //dialog
        val adb = AlertDialog.Builder(requireActivity())
        val dg = adb.setView(viewDg).create()
        // actionGroup1 needs at least four children, since elementAt throws on a missing index.
        for (i in 0..3) {
            val action = actionGroup1.children.elementAt(i)
            action.findViewById<ImageView>(R.id.ivBtn).setImageResource(actionButtons[i].res)
            action.findViewById<TextView>(R.id.tvBtn).setText(actionButtons[i].title)
            action.setOnClickListener{
                // The dialog is dismissed before the editor fragment is added on top.
                dg.dismiss()
                requireActivity().supportFragmentManager.beginTransaction().let {
                    // The position in actionButtons is what gets passed on, so reordering it
                    // changes which type a slot creates.
                    it.add(R.id.layoutCustom, CustomButtonFragment.newInstance(cstPageInfo, 0, i))
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
        for (i in 4 until actionButtons.size) {
            // actionGroup2 needs at least actionButtons.size - 4 children.
            val action = actionGroup2.children.elementAt(i - 4)
            action.findViewById<ImageView>(R.id.ivBtn).setImageResource(actionButtons[i].res)
            action.findViewById<TextView>(R.id.tvBtn).setText(actionButtons[i].title)
            action.setOnClickListener{
                dg.dismiss()
                requireActivity().supportFragmentManager.beginTransaction().let {
                    it.add(R.id.layoutCustom, CustomButtonFragment.newInstance(cstPageInfo, 0, i))
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
        dg.show()
    }

    //导出页面为zip文件
    private fun dialogExport() {
        val viewDg = layoutInflater.inflate(R.layout.dialog_rename, null).also {
            it.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(
                R.drawable.svg_custom
            )
            it.findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.dialog_title_expfile)
        }
        val adb = AlertDialog.Builder(requireActivity())
        viewDg.findViewById<TextView>(R.id.tvNamed).visibility = View.GONE
        viewDg.findViewById<EditText>(R.id.etInput).visibility = View.GONE
        adb.setView(viewDg).setPositiveButton(android.R.string.ok) { d, _ ->
            d.dismiss()
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/zip"
                // Suggested name for the save picker, e.g. emuldeck-7.zip for page 7; the user may
                // change it.
                putExtra(Intent.EXTRA_TITLE, "emuldeck-${cstPageInfo.id}.zip")
            }
            requestSaveZipFile.launch(intent)
        }.setNegativeButton(android.R.string.cancel) { d, _: Int ->
            d.dismiss()
        }.create().show()
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private val requestSaveZipFile =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                result.data!!.data?.run {
                    try {
                        // Zips the page folder files/<id> into the chosen document with entries
                        // under the id prefix; only IOException is caught and printed.
                        requireContext().contentResolver?.let { resolver ->
                            resolver.openFileDescriptor(this, "w")?.use {
                                val cstPageID = "${cstPageInfo.id}"
                                FileOutputStream(
                                    it.fileDescriptor
                                ).apply {
                                    ZipOutputStream(this).use { zipOS: ZipOutputStream ->
                                        ZipUtils.zipFiles(
                                            zipOS,
                                            File(activity?.filesDir, cstPageID),
                                            cstPageID
                                        )
                                        zipOS.closeEntry()
                                        zipOS.close()
                                    }
                                }
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

    //编辑自定义页面
    private fun dialogPageSetting() {
        // The dialog edits a copy, so Cancel leaves the page unchanged.
        tempInfo = cstPageInfo.copy()
        val viewDg = layoutInflater.inflate(R.layout.dialog_cstpage, null).also {
            it.findViewById<TextView>(R.id.tvTitleText).text =
                getString(R.string.dialog_title_setdeck)
        }
        val etCstName = viewDg.findViewById<EditText>(R.id.etCstName)
        etCstName.setText(tempInfo.name)
        val cbCstName = viewDg.findViewById<CheckBox>(R.id.cbCstName)
        cbCstName.isChecked = tempInfo.showName
        val groupOrientation = viewDg.findViewById<ViewGroup>(R.id.groupOrientation)
        // Orientation is hidden here, so it cannot change after the page is created.
        groupOrientation.visibility = View.GONE
        ivSetBackground = viewDg.findViewById(R.id.ivBackground)
        // Full opacity means a background is set, half opacity means none.
        ivSetBackground.alpha = if(tempInfo.background) 1f else 0.5f
        ivSetBackground.setOnClickListener {
            dialogChooseBackImage()
        }
        val adb = AlertDialog.Builder(requireActivity())
        adb.setView(viewDg)
        adb.setPositiveButton(android.R.string.ok) { d, _ ->
            d.dismiss()
            //保存到文件
            tempInfo.name = etCstName.text.toString()
            // A blank name becomes "ID" plus the id and is hidden: page 7 becomes "ID7" with
            // showName false.
            if (tempInfo.name.length == 0) {
                tempInfo.name = "ID" + tempInfo.id
                tempInfo.showName = false
            } else {
                tempInfo.showName = cbCstName.isChecked
            }
            cstPageInfo = tempInfo.copy()
            val cstList = DataManager.customPageList
            // Replaces the page with the same id in the shared list so other screens see the edit
            // without reloading.
            for(i in cstList.indices) {
                if (cstList[i].id == cstPageInfo.id) {
                    cstList[i] = cstPageInfo
                    break
                }
            }
            DataManager.savePageInfo(cstPageInfo)
            // Announces the page change, then reapplies name and background here.
            activity?.sendBroadcast(Intent("emulcustom.notify_cstlist_update"))
            cstShowUpdate()
        }
        adb.setNegativeButton(android.R.string.cancel) { d, _ ->
            d.dismiss()
        }
        adb.create().show()
    }

    /**
     * The album button starts the picker. The reset button appears only for a saved page that
     * already has a background, and only clears tempInfo's flag, which applies when settings are
     * confirmed.
     */
    private fun dialogChooseBackImage(){
        val viewDg = layoutInflater.inflate(R.layout.dialog_confirm, null).also {
            it.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(
                R.drawable.svg_custom
            )
            it.findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.dialog_title_set_background)
            it.findViewById<TextView>(R.id.tvMessage).visibility =
                View.GONE
        }
        //dialog
        val adb = AlertDialog.Builder(requireActivity())
        adb.setView(viewDg)
        //选择背景
        adb.setNeutralButton(R.string.dialog_btn_goto_album) { d, _ -> 
            d.dismiss()
            registerChooseImage.launch(Unit)
        }
        if (tempInfo.id != 0) {
            if (tempInfo.background) {
                adb.setNegativeButton(R.string.dialog_btn_reset_background) { d,_->
                    d.dismiss()
                    tempInfo.background = false
                    ivSetBackground.alpha = 0.5f
                }
            }
        }
        // The positive slot carries the Cancel label and only closes the dialog.
        adb.setPositiveButton(android.R.string.cancel) { d, _ ->
            d.dismiss()
        }
        adb.create().show()
    }

    //打开相册选择背景
    private val registerChooseImage =
        registerForActivityResult(ChoosePhotoContract()) { uri: Uri? ->
            if (uri != null) {
                try {
                    val tmpImageView = ImageView(context).also {
                        it.setImageURI(uri)
                    }
                    val drawable = tmpImageView.drawable as BitmapDrawable
                    val file = File(dirPath, "bg.png")
                    val fileOutputStream: FileOutputStream
                    if (!file.exists()) {
                        file.createNewFile()
                    } else {
                        file.setWritable(true)
                    }
                    fileOutputStream = FileOutputStream(file)
                    if (drawable.toBitmap().compress(
                            Bitmap.CompressFormat.PNG,
                            100,
                            fileOutputStream
                        )
                    ) {
                        fileOutputStream.flush()
                    }
                    fileOutputStream.close()
                    // Only the working copy is marked; the page record changes when the settings
                    // dialog is confirmed.
                    tempInfo.background = true
                    ivSetBackground.alpha = 1f

                } catch (e: Exception) {
                    tempInfo.background = false
                    ivSetBackground.alpha = 0.5f
                    e.printStackTrace()
                }
            }
        }

    /**
     * Paired with onStop, so buttons are added or refreshed only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        IntentFilter().let {
            it.addAction("emulcustom.ui.append_custom_button")
            it.addAction("emulcustom.ui.update_custom_button")
            // From API 33 a runtime receiver must declare whether it is exported, and this one is
            // registered as exported.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                activity?.registerReceiver(broadcastReceiver,it, Context.RECEIVER_EXPORTED)
            }else{
                activity?.registerReceiver(broadcastReceiver,it)
            }
        }

    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(broadcastReceiver)
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "emulcustom.ui.append_custom_button") {
                // The id defaults to 0 when the extra is absent, in which case loadCustomButton
                // finds no info and returns false; the result is ignored and the page's id list is
                // not changed here.
                val insertId = intent.getIntExtra("emulcustom.extra.para.value", 0)
                loadCustomButton(insertId)
            }else if(intent.action == "emulcustom.ui.update_custom_button"){
                val updateId = intent.getIntExtra("emulcustom.extra.para.value", 0)
                val btnInfo = DataManager.loadCstBtnInfo(cstPageInfo.id,updateId)
                if (btnInfo!=null) {
                    val btn =
                        cstViewList.firstOrNull { (it as CustomButton).cstBtnInfo.id == updateId } as? CustomButton
                    btn?.cstBtnInfo = btnInfo
                    btn?.initUi()
                }
            }
        }
    }

    //单位换算
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, resources.displayMetrics)
    }

    /**
     * Pins the button and the overlay to one absolute-pixel params object at the button's current
     * size and top/left, replacing the percent layout so moves and resizes work in pixels. The
     * button must already be laid out for its size and edges to be meaningful.
     */
    internal fun cstBtnEditStart(cstButton: CustomButton) {
        cstEditLayout.visibility = View.VISIBLE
        ivCtlDelete.visibility = View.VISIBLE
        ivCtlEdit.visibility = View.VISIBLE
        ivCtlSize.visibility = View.VISIBLE

        ivCtlDelete.translationX = 0f
        ivCtlDelete.translationY = 0f
        ivCtlEdit.translationX = 0f
        ivCtlEdit.translationY = 0f
        ivCtlSize.translationX = 0f
        ivCtlSize.translationY = 0f

        cstEditLayout.translationX = 0f
        cstEditLayout.translationY = 0f

        val layoutLp = ConstraintLayout.LayoutParams(cstButton.width, cstButton.height)
        layoutLp.topToTop = R.id.frameCustomPad
        layoutLp.startToStart = R.id.frameCustomPad
        layoutLp.topMargin = cstButton.top
        layoutLp.marginStart = cstButton.left

        cstEditLayout.layoutParams = layoutLp
        cstButton.layoutParams = layoutLp
        bandingView = cstButton
    }

    /**
     * Does nothing when no button is bound; it does not save, so callers capture the button first
     * and then call cstSaveAndReload.
     */
    private fun cstBtnEditEnd() {
        bandingView?.let {
            ivCtlDelete.visibility = View.GONE
            ivCtlEdit.visibility = View.GONE
            ivCtlSize.visibility = View.GONE
            cstEditLayout.visibility = View.GONE
            bandingView = null
        }
    }

    /**
     * Converts the button's current pixel position, which includes any translation, and its
     * laid-out size into fractions of the pad, passes them to aligning for the page orientation,
     * saves them and reapplies the percent layout. On a 1000x500 pad, x 250 and width 100 become
     * left 0.25 and width 0.1.
     */
    internal fun cstSaveAndReload(cstBtn: CustomButton) {
        val btnInfo = cstBtn.cstBtnInfo
        //布局可视范围
        val layY = frameCustomPad.height.toFloat()
        val layX = frameCustomPad.width.toFloat()
        val y = cstBtn.y
        val x = cstBtn.x
        btnInfo.local.left = x / layX
        btnInfo.local.width = cstBtn.width / layX
        btnInfo.local.top = y / layY
        btnInfo.local.height = cstBtn.height / layY
        btnInfo.local.aligning(cstPageInfo.landscape)
        DataManager.saveCstBtnInfo(cstPageInfo.id, btnInfo)
        cstButtonSetLocation(cstBtn, btnInfo.local)
        cstBtn.initUi()
    }



}
