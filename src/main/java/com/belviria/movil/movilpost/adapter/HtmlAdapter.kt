/*
 * Shows each element as one line of the platform's simple list row, rendering its toString() as
 * HTML in one fixed text color.
 */
package com.belviria.movil.movilpost.adapter

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

public class HtmlAdapter<T>(context: Context) : BaseAdapter<T>(context) {

    override fun newView(parent: ViewGroup): View {
        var view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {

        var holder: Holder = v.tag as Holder
        var obj = objects[position]

        holder.text1.text = Html.fromHtml(obj.toString())
        // The color is set on every bind, so a recycled row carries no color over from elsewhere.
        holder.text1.setTextColor(Color.parseColor("#555555"))
    }

    public class Holder(convertView: View) {

        public val text1: TextView = convertView.findViewById(android.R.id.text1)

    }
}
