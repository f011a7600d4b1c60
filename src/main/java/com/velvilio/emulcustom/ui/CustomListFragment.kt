/*
 * Lists the decks held in DataManager.customPageList and opens one on tap. The adapter reads that
 * list directly, so the whole list is redrawn in onStart and whenever a NOTIFY_CSTLIST_UPDATE
 * broadcast arrives while the fragment is started. A tap on a real deck records its id in
 * GlobalSetting and in the settings store before broadcasting NOTIFY_LOAD_CSTPAGE. The add entry
 * (id 0) sends only the broadcast. The receiver is registered in onStart and removed in onStop, so
 * those two calls must stay paired.
 */
package com.velvilio.emulcustom.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvilio.emulcustom.Constants
import com.velvilio.emulcustom.GlobalSetting
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.data.DataManager
import com.velvilio.emulcustom.utils.Prefiles

/**
 * The deck list page: the saved decks and, last, the entry to add one (id 0). Tapping an entry
 * asks PortraitFragment to open that deck, or to create or import one.
 */
class CustomListFragment : Fragment() {
    /**
     * Created once with the fragment and kept when the view is rebuilt, so onCreateView only
     * attaches it to the new RecyclerView.
     */
    private val adapter = PageAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.card_list, container, false)
        view.findViewById<RecyclerView>(R.id.rvList).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        return view
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("NotifyDataSetChanged")
        override fun onReceive(context: Context, intent: Intent) {
            // Updates may change, add or remove any entry, so the adapter redraws every row rather
            // than tracking positions.
            adapter.notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onStart() {
        super.onStart()
        // Updates sent while the fragment was stopped were missed because the receiver was
        // unregistered, so the list is refreshed before the receiver is registered again.
        adapter.notifyDataSetChanged()
        // Because the flag is RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered
        // to this receiver.
        ContextCompat.registerReceiver(
            requireActivity(), broadcastReceiver, IntentFilter(Constants.NOTIFY_CSTLIST_UPDATE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // depends on onStart having run first.
        requireActivity().unregisterReceiver(broadcastReceiver)
    }

    private fun open(id: Int) {
        // Id 0 is the add entry, so it never becomes the current or the last-opened deck.
        if (id != 0) {
            GlobalSetting.cstPageId = id
            Prefiles.putInt(Constants.PREFS_LASTDECK_ID, id)
        }
        // If the fragment is detached, activity is null and nothing is sent.
        activity?.sendBroadcast(Intent(Constants.NOTIFY_LOAD_CSTPAGE).putExtra(Constants.EXTRA_VALUEPARA, id))
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIco: ImageView = view.findViewById(R.id.ivIco)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    private inner class PageAdapter : RecyclerView.Adapter<Holder>() {
        /**
         * The count is read live, so the list must not change without a notify call that follows.
         */
        override fun getItemCount() = DataManager.customPageList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_custompage, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val page = DataManager.customPageList[position]
            holder.tvTitle.text = page.name
            holder.ivIco.setImageResource(
                when {
                    // The id is tested before orientation, so the add entry shows the new-button
                    // icon whatever its landscape flag holds.
                    page.id == 0 -> R.drawable.svg_newbtn
                    page.landscape -> R.drawable.svg_landscape
                    else -> R.drawable.svg_portrait
                }
            )
            // The listener captures the id at bind time, so a recycled row is given a new listener
            // each time it is bound.
            holder.itemView.setOnClickListener { open(page.id) }
        }
    }
}
