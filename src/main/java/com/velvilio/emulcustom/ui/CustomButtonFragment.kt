/*
 * Shows the screen for adding or editing one custom button of a custom page, with a settings
 * fragment for that button's type inside it. newInstance puts the page id, button id and type
 * index in the arguments; onCreateView finds the page, then either loads the button or creates a
 * new one with a random id and a files folder. It then places the matching CustomInfoFragment in
 * layoutCstInfo and hands it this fragment's cstBtnInfo. OK saves through DataManager and
 * broadcasts an add or update; OK and Cancel both end in editingFinish, which removes the settings
 * fragment and pops the back stack.
 */
package com.velvilio.emulcustom.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.data.DataManager
import com.velvilio.emulcustom.keyinfo.CstBtnType
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.keyinfo.CstPageInfo
import com.velvilio.emulcustom.ui.cstsetting.CstDpadInfoFragment
import com.velvilio.emulcustom.ui.cstsetting.CstKeyInfoFragment
import com.velvilio.emulcustom.ui.cstsetting.CstKnobInfoFragment
import com.velvilio.emulcustom.ui.cstsetting.CstMacroInfoFragment
import com.velvilio.emulcustom.ui.cstsetting.CstMousepadInfoFragment
import com.velvilio.emulcustom.ui.cstsetting.CstSliderInfoFragment
import com.velvilio.emulcustom.ui.cstsetting.CustomInfoFragment
import java.io.File

class CustomButtonFragment : Fragment()
{
    companion object
    {
        // cstPageInfo is set on the field, and its id is kept in the Bundle so that a recreated
        // fragment finds the page again. A btnId of 0 selects add mode.
        fun newInstance(pageInfo: CstPageInfo, btnId: Int = 0, typeIndex: Int = 0) : CustomButtonFragment
        {
            val instance = CustomButtonFragment()
            instance.cstPageInfo = pageInfo

            val bundle = Bundle()
            bundle.putInt("custompage_id", pageInfo.id)
            bundle.putInt("custom_button_id", btnId)
            bundle.putInt("custom_button_type_index", typeIndex)

            instance.arguments = bundle

            return instance
        }
    }

    lateinit var cstPageInfo: CstPageInfo
    lateinit var cstBtnInfo: CstButtonInfo
    /**
     * Selects the OK path: only a new button is appended to the page's id list and announced as
     * added.
     */
    private var isNewBtn: Boolean = false

    private lateinit var layout: View
    /**
     * Stays null when building the settings fragment fails, so editingFinish has nothing to
     * remove.
     */
    private var subFragment: Fragment?  = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_cstbutton, container, false)
        val title = layout.findViewById<TextView>(R.id.tvTitle)
        val layoutOpt = layout.findViewById<LinearLayout>(R.id.layoutBtn)
        val optCancel = layoutOpt.findViewById<Button>(R.id.btnCancel)
        val optOK = layoutOpt.findViewById<Button>(R.id.btnOk)

        var btnType = CstBtnType.Simple
        // After a recreation the field is unset, so the page is found by the saved id; first
        // throws NoSuchElementException if no page in DataManager.customPageList has that id.
        if (!::cstPageInfo.isInitialized) {
            cstPageInfo = DataManager.customPageList.first { it.id == requireArguments().getInt("custompage_id") }
        }

        // newInstance always sets this key, so one of the two branches runs and cstBtnInfo is set
        // before the listeners below read it.
        arguments?.takeIf { it.containsKey("custom_button_id") }?.let {
            val cstBtnID = it.getInt("custom_button_id")
            if(cstBtnID!=0)
            {
                // Edit
                title.setText(getString(R.string.card_edit_cstbutton))
                optCancel.visibility = View.GONE
                optOK.setText(getString(R.string.back))
                isNewBtn = false

                // If nothing is loaded, btnType stays Simple, and a blank Simple button is edited
                // under the same id.
                cstBtnInfo = CstButtonInfo(id = cstBtnID, type = btnType.name)
                cstBtnInfo.local.init(cstPageInfo.landscape, btnType)
                DataManager.loadCstBtnInfo(cstPageInfo.id, cstBtnID)?.let{
                    cstBtnInfo=it

                    // valueOf throws IllegalArgumentException if the stored type string is not a
                    // CstBtnType name.
                    btnType = CstBtnType.valueOf(cstBtnInfo.type)
                }
            }
            else
            {
                // Add
                title.setText(getString(R.string.card_add_cstbutton))

                // A missing index falls back to 0, the first entry of CstBtnTypeList (Simple).
                val cstBtnTypeIndex = arguments?.takeIf { args -> args.containsKey("custom_button_type_index") }
                    ?.getInt("custom_button_type_index") ?: 0
                optCancel.visibility = View.VISIBLE
                optCancel.setText(getString(android.R.string.cancel))
                optOK.setText(getString(android.R.string.ok))

                isNewBtn = true

                cstBtnInfo = CstButtonInfo()
                // Math.random is in [0, 1), so the product is below Int.MAX_VALUE and the mask
                // keeps the low 30 bits. For example 0.75 gives 1610612735 (0x5FFFFFFF), masked to
                // 536870911 (0x1FFFFFFF).
                cstBtnInfo.id = (Math.random() * Int.MAX_VALUE).toInt() and 0x3fffffff

                // Type
                if(cstBtnTypeIndex>=0 && cstBtnTypeIndex <CstBtnTypeList.count())
                {
                    btnType = CstBtnTypeList[cstBtnTypeIndex].type
                    cstBtnInfo.type = btnType.name
                    cstBtnInfo.local.init(cstPageInfo.landscape, btnType)

                    title.setText(getString(CstBtnTypeList[cstBtnTypeIndex].nameId))
                }

                // The path is filesDir/<pageId>/Key-<btnId>; mkdir creates only the last level, so
                // the page folder must already exist, and its result is not checked.
                val folder = File(activity?.filesDir, "${cstPageInfo.id}${File.separator}Key-${cstBtnInfo.id}")
                if(!folder.exists())
                {
                    folder.mkdir()
                }
            }
        }

        // subFragment
        try {
            // Every branch must be a CustomInfoFragment, because of the casts below. Any exception
            // leaves subFragment null, so editingFinish skips removing it. On a recreation the
            // sub fragment restored by the fragment manager is kept and given the button again.
            subFragment = savedInstanceState?.let { requireActivity().supportFragmentManager.findFragmentById(R.id.layoutCstInfo) } ?: when(btnType)
            {
                CstBtnType.Simple -> CstKeyInfoFragment()
                CstBtnType.Macro -> CstMacroInfoFragment()
                CstBtnType.Slider -> CstSliderInfoFragment()
                CstBtnType.Knob -> CstKnobInfoFragment()
                CstBtnType.Dpad -> CstDpadInfoFragment()
                CstBtnType.MousePad -> CstMousepadInfoFragment()
            }

            (subFragment as CustomInfoFragment).cstPageId = cstPageInfo.id
            (subFragment as CustomInfoFragment).cstBtnInfo = cstBtnInfo
            // The settings fragment holds the same cstBtnInfo object, so any change it makes to
            // that object is what OK saves below.
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.layoutCstInfo, subFragment!!).commit()
        }
        catch (e: Exception)
        {
            subFragment = null
        }


        layout.findViewById<Button>(R.id.btnOk).setOnClickListener{
            if(isNewBtn)
            {
                // Save custom button info
                DataManager.saveCstBtnInfo(cstPageInfo.id, cstBtnInfo)

                // The page's list of button ids ties the button to the page; saving the page
                // afterwards persists the new entry.
                cstPageInfo.cstButtonIDs.add(cstBtnInfo.id)
                DataManager.savePageInfo(cstPageInfo)

                // notify that a button was added
                val intnt = Intent("emulcustom.ui.append_custom_button")
                // Receivers get the button id in this extra and can find the button by it.
                intnt.putExtra("emulcustom.extra.para.value", cstBtnInfo.id)
                activity?.sendBroadcast(intnt)
            }
            else
            {
                // Save custom button info
                DataManager.saveCstBtnInfo(cstPageInfo.id, cstBtnInfo)

                // notify that the button info was updated
                val intnt = Intent("emulcustom.ui.update_custom_button")
                intnt.putExtra("emulcustom.extra.para.value", cstBtnInfo.id)
                activity?.sendBroadcast(intnt)
            }

            editingFinish()
        }

        layout.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            editingFinish()
        }

        return layout
    }

    private fun editingFinish()
    {
        // remove Subfragment
        if(subFragment != null)
        {
            // commitNow removes the settings fragment at once, before the back stack pop, which
            // runs later.
            requireActivity().supportFragmentManager.beginTransaction().remove(subFragment!!).commitNow()
        }

        // return to the previous screen
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * Pairs a button type with the string resource used as the screen title in add mode.
     */
    data class TypeItem(val type: CstBtnType, val nameId: Int)

    /**
     * The position in this list is the type index passed to newInstance, from 0 for Simple to 5
     * for MousePad.
     */
    private val CstBtnTypeList = listOf(
        TypeItem(CstBtnType.Simple, R.string.card_type_simplebutton),
        TypeItem(CstBtnType.Macro, R.string.card_type_macrobutton),
        TypeItem(CstBtnType.Slider, R.string.card_type_slider),
        TypeItem(CstBtnType.Knob, R.string.card_type_knob),
        TypeItem(CstBtnType.Dpad, R.string.card_type_cross),
        TypeItem(CstBtnType.MousePad, R.string.card_type_mousepad)
    )
}
