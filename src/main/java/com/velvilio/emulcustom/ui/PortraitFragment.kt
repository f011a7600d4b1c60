/*
 * Hosts a custom deck page in layoutCustom and a four-page ViewPager2 overlay of input pads, which
 * a row of four action-bar buttons opens, switches and hides. The overlay's visibility and
 * showKeyboard are kept in step: -1 whenever the overlay is hidden, otherwise the index of the
 * page shown. Between onStart and onStop a receiver handles three broadcasts: load a deck by id,
 * open the keyboard and close the keyboard. A zero deck id offers to create a new deck or import a
 * zip. Creating a deck swaps the deck fragment directly, while importing sends a load broadcast
 * that this receiver then handles. onConfigurationChanged rearranges the bar and overlay between a
 * vertical and a horizontal layout.
 */
package com.velvilio.emulcustom.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.velvilio.emulcustom.GlobalSetting
import com.velvilio.emulcustom.MainActivity
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.data.DataManager
import com.velvilio.emulcustom.keyinfo.CstPageInfo
import com.velvilio.emulcustom.keyinfo.PadType
import com.velvilio.emulcustom.utils.Prefiles
import com.velvilio.emulcustom.utils.ZipUtils

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipInputStream

class PortraitFragment : Fragment() {
    /**
     * Records which of setProtrait or setLandscape was last applied, so onConfigurationChanged
     * re-lays out only when the orientation actually flips.
     */
    private var orient_protrait = true
    private lateinit var thisView: View
    private lateinit var viewpager: ViewPager2
    private lateinit var layoutMain: LinearLayout
    private lateinit var layoutCustom: FrameLayout
    private lateinit var layoutViewpager: ViewGroup
    private lateinit var groupActionBar: LinearLayout
    /**
     * Index of the visible viewpager page, or -1 while layoutViewpager is hidden; each place that
     * changes the overlay's visibility updates this value too.
     */
    private var showKeyboard = -1
    /**
     * The CustomPageFragment currently added into layoutCustom; every swap removes it with
     * commitNow before adding the replacement.
     */
    private var cstFragment: Fragment? = null

    /**
     * Icon and title for each action-bar child, looked up by the child's position in onCreateView,
     * so the bar must not have more children than this list has entries.
     */
    private val btnActionInfo = listOf(
            ActionButton(R.drawable.svg_keyboard, R.string.action_keyboard),
            ActionButton(R.drawable.svg_keypad, R.string.action_keypad),
            ActionButton(R.drawable.svg_mouse, R.string.action_mouse),
            ActionButton(R.drawable.svg_custom, R.string.action_custom)
    )

    /**
     * Shows the overlay at the tapped page when it is hidden, hides it when the tapped page is
     * already shown, and otherwise switches pages. Example: with the keypad (1) shown, tapping
     * mouse (2) switches to page 2; tapping mouse again hides the overlay and sets showKeyboard to
     * -1.
     */
    private val actionButtonClickListener = View.OnClickListener {
        // The index comes from the tag set in onCreateView; a missing or non-Int tag yields -1,
        // and the click is ignored.
        val indx = it?.getTag(R.id.tag_view_index) as? Int ?: -1
        if (indx >= 0 && indx < groupActionBar.childCount) {
            if (layoutViewpager.visibility != View.VISIBLE) {
                showKeyboard = indx
                layoutViewpager.visibility = View.VISIBLE
                // Passing false jumps straight to the page without a scroll animation.
                viewpager.setCurrentItem(showKeyboard, false)
            } else {
                if (indx == viewpager.currentItem) {
                    showKeyboard = -1
                    layoutViewpager.visibility = View.GONE
                } else {
                    showKeyboard = indx
                    viewpager.setCurrentItem(showKeyboard, false)
                }
            }
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A non-zero id loads that deck only if it is present in customPageList, while a zero
            // id opens the create-or-import dialog; in both cases the overlay is hidden
            // afterwards.
            if (intent.action == "emulcustom.notify_load_cstpage") {
                val id = intent.getIntExtra("emulcustom.extra.para.value", 0)
                if (id != 0) {
                    //load the page with this id
                    for (pageInfo in DataManager.customPageList) {
                        if (pageInfo.id == id) {
                            // The old deck is removed synchronously with commitNow, so it is gone
                            // before the queued add of the new one runs.
                            if (cstFragment != null) {
                                requireActivity().supportFragmentManager.beginTransaction()
                                    .remove(cstFragment!!)
                                    .commitNow()
                            }
                            cstFragment = CustomPageFragment.newInstance(id)                            //add fragment
                            requireActivity().supportFragmentManager.beginTransaction().add(
                                    R.id.layoutCustom,
                                    cstFragment!!
                            ).commit()
                            // The search stops at the first matching id; an id not found in the
                            // list leaves the current deck in place.
                            break
                        }
                    }
                } else {
                    //ask whether to create a new deck or load one
                    val layout = layoutInflater.inflate(R.layout.dialog_confirm, null)
                    layout.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(R.drawable.svg_custom)
                    layout.findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.dialog_title_newdeck)
                    layout.findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
                    // Create goes straight to createCstPage, while load opens the document picker,
                    // whose result arrives in requestLoadZipFile.
                    val alertDialog = AlertDialog.Builder(requireActivity())
                        .setView(layout)
                        .setPositiveButton(R.string.dialog_deck_create) { dialog, _ ->
                            dialog.dismiss()
                            createCstPage()
                        }.setNeutralButton(R.string.dialog_deck_load) { dialog, _ ->
                            dialog.dismiss()
                            //load zip file
                            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                            // CATEGORY_OPENABLE limits the picker to documents that can be opened
                            // as a stream, which the result handler needs in order to read the
                            // zip.
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.type = "application/zip"
                            intent.putExtra(Intent.EXTRA_TITLE, "*.zip")
                            requestLoadZipFile.launch(intent)
                        }.create()
                    alertDialog.show()
                }
                //hide viewpager
                layoutViewpager.visibility = View.GONE
                showKeyboard = -1
            } else if (intent.action == "emulcustom.notify_open_keyboard") {
                if (layoutViewpager.visibility != View.VISIBLE) {
                    showKeyboard = 0
                    viewpager.setCurrentItem(showKeyboard, false)
                    layoutViewpager.visibility = View.VISIBLE
                } else if (showKeyboard > 2) {
                    showKeyboard = 0
                    viewpager.setCurrentItem(showKeyboard, false)
                }
            } else if (intent.action == "emulcustom.notify_close_keyboard") {
                // Closing only acts when the overlay is visible, so a repeated close request
                // changes nothing.
                if (layoutViewpager.visibility == View.VISIBLE) {
                    layoutViewpager.visibility = View.GONE
                    showKeyboard = -1
                }
            }
        }
    }

    /**
     * Registered in a property initializer, so the launcher exists before the fragment is created,
     * as registerForActivityResult requires.
     */
    private val requestLoadZipFile =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.also { fileuri ->
                    try {
                        // The document is read through a file descriptor; use closes the
                        // descriptor and the zip stream even if unzipping throws.
                        val pfd = requireContext().contentResolver?.openFileDescriptor(fileuri, "r")
                        if (pfd != null) {
                            pfd.use { descriptor ->
                                ZipInputStream(FileInputStream(descriptor.fileDescriptor)).use {
                                    val filesDirPath = requireContext().filesDir.absolutePath
                                    // Extracts the archive into the app's files directory and
                                    // returns the deck id it found; zero means no deck, and then
                                    // nothing further happens.
                                    val id = ZipUtils.unzipFiles(it, filesDirPath)
                                    it.closeEntry()
                                    if (id != 0) {
                                        val pageInfo = DataManager.loadPageInfo(id)
                                        // The imported deck is accepted only if its saved info
                                        // loads and carries the same id that the unzip reported.
                                        if (pageInfo != null && pageInfo.id == id) {
                                            //find info if exist
                                            var index = -1
                                            // An existing entry with the same id is replaced in
                                            // place; otherwise the deck is inserted at the front.
                                            // Either way the list is saved.
                                            for ((indx,item) in DataManager.customPageList.withIndex()) {
                                                if (item.id == id) {
                                                    index = indx
                                                    break
                                                }
                                            }
                                            if (index >= 0) {
                                                DataManager.customPageList[index] = pageInfo
                                                DataManager.saveCstPageList()
                                            } else {
                                                DataManager.customPageList.add(0,pageInfo)
                                                DataManager.saveCstPageList()
                                            }
                                            // The imported deck becomes the default deck and is
                                            // persisted under the same key that createCstPage
                                            // uses.
                                            GlobalSetting.cstPageId = id
                                            Prefiles.putInt("EMULCUSTOM_DECK_ID_DEFAULT", GlobalSetting.cstPageId)
                                            //Notify File List refresh
                                            activity?.also { act -> act.sendBroadcast(Intent("emulcustom.notify_cstlist_update")) }
                                            //Notify Load Page
                                            val loadIntent = Intent("emulcustom.notify_load_cstpage")
                                            loadIntent.putExtra("emulcustom.extra.para.value", GlobalSetting.cstPageId)
                                            // Rather than swapping fragments here, the load is
                                            // requested by broadcast, so the receiver above does
                                            // the remove-and-add and hides the overlay.
                                            activity?.sendBroadcast(loadIntent)
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: FileNotFoundException) {
                        // A failed open or read is only printed, and the import is dropped without
                        // a message to the user.
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        thisView = inflater.inflate(R.layout.fragment_portrait, container, false)
        // The version label is filled in only on API 28 and above; on older releases it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val pInfo: PackageInfo = requireActivity().packageManager.getPackageInfo(
                requireActivity().packageName,
                0
            )
            val version = pInfo.versionName
            thisView.findViewById<TextView>(R.id.tvAppVersion).text = version
        } else {
            thisView.findViewById<TextView>(R.id.tvAppVersion).visibility = View.GONE
        }
        //fix orientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The activity is pinned to portrait, and the flag matches, so a later configuration
        // change to landscape triggers setLandscape.
        orient_protrait = true
        //Main Layout
        layoutMain = thisView.findViewById(R.id.LayoutMain)
        layoutCustom = thisView.findViewById(R.id.layoutCustom)
        // Any touch that reaches the deck area closes an open pad overlay; returning false leaves
        // the touch unconsumed.
        layoutCustom.setOnTouchListener { _, _ ->
            if (showKeyboard >= 0) {
                layoutViewpager.visibility = View.GONE
                showKeyboard = -1
            }
            false
        }
        layoutViewpager = thisView.findViewById(R.id.layoutViewpager)
        layoutViewpager.setBackgroundResource(R.drawable.backround540_a75)
        viewpager = thisView.findViewById(R.id.vpMainPad)
        //Action Bar
        groupActionBar = thisView.findViewById(R.id.groupActionBar)
        val n = groupActionBar.childCount
        // Each bar child gets its own index as a tag for the shared click listener, plus the icon
        // and title at the same index in btnActionInfo.
        for (i in 0 until n) {
            val v = groupActionBar.children.elementAt(i)
            v.setTag(R.id.tag_view_index, i)
            v.setOnClickListener(actionButtonClickListener)
            v.findViewById<ImageView>(R.id.ivBtn).setImageResource(btnActionInfo[i].res)
            v.findViewById<TextView>(R.id.tvBtn).setText(btnActionInfo[i].title)
        }
        viewpager.let {
            // Keeps one page on each side of the current one alive, so switching between
            // neighbouring pads does not recreate them.
            it.offscreenPageLimit = 1
            it.isUserInputEnabled = false   //can not use swipe
            it.adapter = SectionsStateAdapter(this)
        }
        layoutViewpager.visibility = View.GONE
        showKeyboard = -1
        //create custom deck view, unless the fragment manager has restored the deck on a recreation
        cstFragment = requireActivity().supportFragmentManager.fragments.find { it is CustomPageFragment }
        // A new deck page is added only when none was restored, GlobalSetting.cstPageId is found
        // in the list and that id is non-zero.
        if (cstFragment == null && DataManager.customPageList.isNotEmpty()) {
            for (page in DataManager.customPageList) {
                if (page.id == GlobalSetting.cstPageId) {
                    //create view
                    if (GlobalSetting.cstPageId != 0) {
                        cstFragment = CustomPageFragment.newInstance(GlobalSetting.cstPageId)
                        //add fragment
                        requireActivity().supportFragmentManager.beginTransaction().add(
                                R.id.layoutCustom,
                                cstFragment!!
                        ).commit()
                    }
                    break
                }
            }
        }
        return thisView
    }

    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }

    private fun setProtrait() {
        // 60dp is both the bar height and the overlay's bottom margin, so the overlay sits just
        // above the bar; at density 2.0 this is 120px.
        val btnWidth = dpToPx(60f).toInt()
        orient_protrait = true
        layoutMain.orientation = LinearLayout.VERTICAL
        //Custom
        layoutCustom.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        )
        //LayoutAction
        groupActionBar.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                btnWidth
        )
        groupActionBar.orientation = LinearLayout.HORIZONTAL
        val n = groupActionBar.childCount
        for (i in 0 until n) {
            val v = groupActionBar.children.elementAt(i)
            v.layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f
            )
        }
        //layoutViewPager
        val params = ConstraintLayout.LayoutParams(layoutViewpager.layoutParams)
        // Pins the overlay to the bottom, start and end of LayoutMain with a 1:1 ratio, which
        // makes it a full-width square above the bar.
        params.apply {
            bottomToBottom = R.id.LayoutMain
            startToStart = R.id.LayoutMain
            endToEnd = R.id.LayoutMain
            bottomMargin = btnWidth
            dimensionRatio = "1:1"
        }
        layoutViewpager.layoutParams = params
    }

    private fun setLandscape() {
        val btnWidth = dpToPx(60f).toInt()
        orient_protrait = false
        layoutMain.orientation = LinearLayout.HORIZONTAL
        layoutCustom.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
        )
        groupActionBar.layoutParams = LinearLayout.LayoutParams(
                btnWidth,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        groupActionBar.orientation = LinearLayout.VERTICAL
        val n = groupActionBar.childCount
        for (i in 0 until n) {
            val v = groupActionBar.children.elementAt(i)
            v.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f
            )
        }
        //layoutViewPager
        val params =
                ConstraintLayout.LayoutParams(layoutViewpager.layoutParams)
        // Pins the overlay to the top, bottom and end of LayoutMain with a 1.333:1 width-to-height
        // ratio, with a margin of the bar's width on the right.
        params.apply {
            topToTop = R.id.LayoutMain
            bottomToBottom = R.id.LayoutMain
            endToEnd = R.id.LayoutMain
            rightMargin = btnWidth
            dimensionRatio = "1.333:1"
        }
        layoutViewpager.layoutParams = params
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val displayMetrics = resources.displayMetrics
        val heightPixels = displayMetrics.heightPixels
        val widthPixels = displayMetrics.widthPixels

        // Orientation is judged from the display size rather than from newConfig: height less than
        // width counts as landscape. The flag check skips re-layout when nothing changed.
        if (heightPixels < widthPixels) {
            if (orient_protrait) setLandscape()
        } else {
            if (!orient_protrait) setProtrait()
        }
    }

    override fun onStart() {
        super.onStart()
        //register broadcast
        val intentFilter = IntentFilter("emulcustom.notify_load_cstpage").also {
            it.addAction("emulcustom.notify_open_keyboard")
            it.addAction("emulcustom.notify_close_keyboard")
        }
        // The receiver is registered as not exported, so other apps cannot deliver these actions
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.also { act -> act.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED) }
        } else {
            activity?.also { act ->
                ContextCompat.registerReceiver(act, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        //unregister broadcast
        activity?.also { act -> act.unregisterReceiver(broadcastReceiver) }
    }

    //create custom page
    private fun createCstPage() {

        // A random id masked to the low 30 bits, so it is never negative.
        val cstPage = CstPageInfo((Math.random() * Int.MAX_VALUE).toInt() and 0x3fffffff)
        val layout = layoutInflater.inflate(R.layout.dialog_cstpage, null)
        //Title
        layout.findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.dialog_title_createdeck)
        //Name
        val etName = layout.findViewById<EditText>(R.id.etCstName)
        etName.hint = getString(R.string.dialog_info_name)
        val cbName = layout.findViewById<CheckBox>(R.id.cbCstName)
        cbName.isChecked = false
        val orientation = layout.findViewById<ViewGroup>(R.id.groupOrientation)
        val ivPortrait = orientation.findViewById<ImageView>(R.id.ivPortrait)
        val ivLandscape = orientation.findViewById<ImageView>(R.id.ivLandscape)
        // Portrait is preselected, and the full alpha marks the chosen orientation; each tap
        // updates both icons and cstPage.landscape.
        ivPortrait.alpha = 1.0f
        ivLandscape.alpha = 0.5f
        ivPortrait.setOnClickListener {
            ivPortrait.alpha = 1.0f
            ivLandscape.alpha = 0.5f
            cstPage.landscape = false
        }
        ivLandscape.setOnClickListener {
            ivPortrait.alpha = 0.5f
            ivLandscape.alpha = 1.0f
            cstPage.landscape = true
        }
        //Hide background
        layout.findViewById<ViewGroup>(R.id.groupBackground).visibility = View.GONE
        AlertDialog.Builder(requireActivity())
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                //set name
                cstPage.name = etName.text.toString()
                // An empty name falls back to the id, with the name hidden regardless of the
                // checkbox; for example, id 12345 becomes "ID12345".
                if (cstPage.name.isNullOrEmpty()) {
                    cstPage.name = "ID${cstPage.id}"
                    cstPage.showName = false
                } else {
                    cstPage.showName = cbName.isChecked
                }
                dialog.dismiss()
                //save page
                DataManager.customPageList.add(0,cstPage)
                DataManager.savePageInfo(cstPage)
                DataManager.saveCstPageList()
                GlobalSetting.cstPageId = cstPage.id
                Prefiles.putInt("EMULCUSTOM_DECK_ID_DEFAULT", GlobalSetting.cstPageId)
                //Notify File List refresh
                activity?.also { act -> act.sendBroadcast(Intent("emulcustom.notify_cstlist_update")) }
                if (cstFragment != null) {
                    requireActivity().supportFragmentManager.beginTransaction().remove(cstFragment!!).commitNow()
                }
                cstFragment = CustomPageFragment.newInstance(cstPage.id)
                //add fragment
                requireActivity().supportFragmentManager.beginTransaction().add(R.id.layoutCustom, cstFragment!!).commit()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    inner class SectionsStateAdapter(fragment: Fragment) :
        FragmentStateAdapter(fragment) {
        /**
         * Four pages, matching the four action-bar buttons whose indexes select them: 0 keyboard,
         * 1 keypad, 2 mouse, 3 custom list.
         */
        override fun getItemCount() = 4
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> KeyboardFragment.newInstance(PadType.ABC)
                1 -> KeyboardFragment.newInstance(PadType.PAD)
                // The mouse pad is handed the devble value from the host, which is cast to
                // MainActivity.
                2 -> MousePadFragment().also { it.devble = (activity as MainActivity).devble }
                else -> CustomListFragment()
            }
        }
    }

}
