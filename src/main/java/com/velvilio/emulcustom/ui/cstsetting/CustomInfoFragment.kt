/*
 * Base fragment for editing one custom button: it copies a picked image or sound into a folder for
 * the page and key under the app's files directory, and runs key recording through broadcasts.
 * Each dialog records which slot is being edited and launches a picker. The picker callback writes
 * the file, flags the slot in cstBtnInfo.ui and calls an open update hook that subclasses
 * override. Recording is driven by start, finish and stop broadcasts handled while the fragment is
 * started, with the shared ReportRecord state holding progress between them. cstBtnInfo must be
 * assigned before any dialog, picker result or broadcast is handled.
 */
package com.velvilio.emulcustom.ui.cstsetting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import com.velvilio.emulcustom.ChoosePhotoContract
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.ui.ReportRecord
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

abstract class CustomInfoFragment : Fragment() {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var cstBtnInfo : CstButtonInfo
    /**
     * First path segment of every folder built here, so page 3 and key 7 share the folder
     * "3/Key-7".
     */
    var cstPageId : Int = 0

    /**
     * Set by dialogChooseImage and read later by the picker callback: 0 is the background and 1 to
     * 4 are the foreground images.
     */
    private var imageIndex : Int = 0
    private val registerChooseImage = registerForActivityResult(
        ChoosePhotoContract()
    ) { imageUri ->
        imageUri?.let {
            // Any exception in this block is only printed, so a failed pick leaves the slot flag
            // unchanged.
            try {
                // The Uri is loaded through a throwaway ImageView so its drawable can be turned
                // into a Bitmap.
                val imageView = ImageView(context)
                imageView.setImageURI(imageUri)
                val bitmapDrawable = imageView.drawable as BitmapDrawable

                // This folder is not created here, so createNewFile below only succeeds if it
                // already exists.
                val fileDir = File(activity?.filesDir, "$cstPageId${File.separator}Key-${cstBtnInfo.id}")

                // With imageIndex 2 the file is "2.png", and picking again for that slot
                // overwrites it.
                val file = File(fileDir, "${imageIndex}.png")

                if (!file.exists()) {
                    file.createNewFile()
                } else {
                    file.setWritable(true)
                }

                val fos = FileOutputStream(file)
                val captureBmp: Bitmap = bitmapDrawable.toBitmap()
                // PNG is lossless, so the quality value 100 has no effect.
                if (captureBmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    fos.flush()
                }
                fos.close()
                // The flag is set only after the file has been written and closed, so an exception
                // raised earlier leaves the slot unflagged.
                when(imageIndex) {
                    0 -> cstBtnInfo.ui.backImage = true
                    1 -> cstBtnInfo.ui.foreImage1 = true
                    2 -> cstBtnInfo.ui.foreImage2 = true
                    3 -> cstBtnInfo.ui.foreImage3 = true
                    4 -> cstBtnInfo.ui.foreImage4 = true
                }
                // Slot 0 refreshes the background item. Every other index, even one above 4,
                // refreshes the foreground items.
                if (imageIndex == 0) updateBackItem() else updateForeItem()
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }
    }

    private val registerChooseSound =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let {
                try {
                    // return@registerForActivityResult leaves the callback quietly when no
                    // resolver or descriptor is available.
                    val resolver = requireContext().contentResolver ?: return@registerForActivityResult
                    val pfd = resolver.openFileDescriptor(uri, "r") ?: return@registerForActivityResult
                    // use closes the descriptor and both streams even if the copy throws.
                    pfd.use {
                        val fileDir = File(activity?.filesDir, "$cstPageId${File.separator}Key-${cstBtnInfo.id}")
                        // The sound is stored as a single file with no extension, replacing any
                        // earlier one.
                        val file = File(fileDir, "sound")
                        FileInputStream(pfd.fileDescriptor).use { input ->
                            FileOutputStream(file).use { output ->
                                input.copyTo(output)
                            }
                        }
                        // Runs only after the copy completes, because an exception skips it.
                        updateSoundItem()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("emulcustom.notify_reocrd_start" == intent.action) {
                // Missing extras fall back to index 0 and false for both flags.
                ReportRecord.index = intent.getIntExtra("emulcustom.extra.para.value", 0)
                ReportRecord.isMacro = intent.getBooleanExtra("emulcustom.extra.para.status", false)
                ReportRecord.isSingleKey = intent.getBooleanExtra("emulcustom.extra.para.third", false)
                // The buffer is cleared before isActive is set, so a new recording never starts
                // with data left over from the previous one.
                ReportRecord.clear()
                ReportRecord.isActive = true
                recordButtonSet(ReportRecord.index)


                activity?.sendBroadcast(Intent("emulcustom.notify_open_keyboard"))

            } else if ("emulcustom.notify_reocrd_finish" == intent.action) {
                // Indexes 0 to 3 save into report0 to report3. Any other index saves nothing, but
                // makeNote still runs.
                val index = ReportRecord.index
                when(index) {
                    // toList makes a new list, so the saved report survives the ReportRecord.clear
                    // call below.
                    0 -> cstBtnInfo.report0 = ReportRecord.data.toList()
                    1 -> cstBtnInfo.report1 = ReportRecord.data.toList()
                    2 -> cstBtnInfo.report2 = ReportRecord.data.toList()
                    3 -> cstBtnInfo.report3 = ReportRecord.data.toList()
                }
                cstBtnInfo.makeNote()

                // The button is reset before clear runs, which keeps the order used in the start
                // branch.
                recordButtonReset(ReportRecord.index)
                ReportRecord.clear()
                ReportRecord.isActive = false

                activity?.sendBroadcast(Intent("emulcustom.notify_close_keyboard"))

            } else if ("emulcustom.notify_reocrd_stop" == intent.action) {
                // A stop discards the recorded data without storing it in cstBtnInfo.
                recordButtonReset(ReportRecord.index)
                ReportRecord.clear()
                ReportRecord.isActive = false

                activity?.sendBroadcast(Intent("emulcustom.notify_close_keyboard"))
            }
        }
    }

    /**
     * Only sends the start broadcast. The recording state changes when the receiver handles it,
     * which happens only while it is registered between onStart and onStop.
     */
    open fun startRecordKey(idx : Int, isMacro : Boolean = false, isSingleKey : Boolean = false) {
        val intent = Intent("emulcustom.notify_reocrd_start").apply {
            putExtra("emulcustom.extra.para.value", idx)
            putExtra("emulcustom.extra.para.status", isMacro)
            putExtra("emulcustom.extra.para.third", isSingleKey)
        }
        activity?.sendBroadcast(intent)
    }

    /**
     * These hooks do nothing by default, and subclasses override them to refresh their own views.
     */
    open fun recordButtonSet(idx : Int = 0) { }
    open fun recordButtonReset(idx : Int) { }
    open fun updateBackItem() { }
    open fun updateForeItem() { }
    open fun updateSoundItem() { }


    fun dialogChooseImage(idx : Int) {
        // Stored before the picker launches, because the result callback reads it to choose the
        // file name and flag.
        imageIndex = idx
        val customView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        customView.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(R.drawable.svg_custom)
        customView.findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.dialog_title_set_background)
        customView.findViewById<TextView>(R.id.tvMessage).visibility = View.GONE

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(customView)
        builder.setNeutralButton(R.string.dialog_btn_goto_album) { di, i ->
            di.dismiss()
            // The picker contract takes Unit as its input.
            registerChooseImage.launch(Unit)
        }
        builder.setPositiveButton(android.R.string.cancel) { di, i ->
            di.dismiss()
        }
        builder.create().show()
    }

    fun dialogChooseSound() {
        val customView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        customView.findViewById<ImageView>(R.id.ivTitleImage).setImageResource(R.drawable.svg_custom)
        customView.findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.dialog_select_sound)
        customView.findViewById<TextView>(R.id.tvMessage).visibility = View.GONE


        val fileDir = File(activity?.filesDir, "$cstPageId${File.separator}Key-${cstBtnInfo.id}")
        val file = File(fileDir, "sound")

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(customView)
        // The delete button appears only if a sound file exists when the dialog is built.
        if (file.exists()) {
            builder.setNeutralButton(R.string.dialog_delete_sound) { di, i ->
                di.dismiss()
                file.delete()
                updateSoundItem()
            }
        }
        builder.setPositiveButton(R.string.dialog_select_sound) { di, i ->
            di.dismiss()
            registerChooseSound.launch("audio/*")
        }
        builder.setNegativeButton(android.R.string.cancel) { di, i ->
            di.dismiss()
        }
        builder.create().show()
    }


    /**
     * Registering here and unregistering in onStop pairs every registration with exactly one
     * removal.
     */
    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter("emulcustom.notify_reocrd_start")
        intentFilter.addAction("emulcustom.notify_reocrd_finish")
        intentFilter.addAction("emulcustom.notify_reocrd_stop")
        // On API 33 and above the platform flag is passed directly, and ContextCompat handles
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity?.let {
                ContextCompat.registerReceiver(it, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(broadcastReceiver)
    }
}

/**
 * Tints the text and each non-null compound drawable. SRC_IN replaces the drawable's colors but
 * keeps its alpha shape.
 */
fun Button.setForeColor(color : Int) {
    this.setTextColor(color)
    for (drawable in this.compoundDrawables) {
        drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
