/*
 * Binds each InfoList item to a row inflated from resourceId, setting its image from imageId and
 * its text from nameId.
 */
package com.velvilio.emulcustom.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.keyinfo.InfoList

class InfoListAdapter(context: Context, private val resourceId: Int, data: List<InfoList>) : ArrayAdapter<InfoList>(context, resourceId, data)
{
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated for every position; convertView is never reused.
        val itemView = LayoutInflater.from(context).inflate(resourceId, parent, false)

        val ivInfo: ImageView = itemView.findViewById(R.id.ivInfo)
        val tvInfo: TextView = itemView.findViewById(R.id.tvInfo)

        val listItem = getItem(position)
        // For a null item the row keeps the layout's own image and text.
        if(listItem !=null)
        {
            ivInfo.setImageResource(listItem.imageId)
            tvInfo.setText(listItem.nameId)
        }

        return itemView
    }

}
