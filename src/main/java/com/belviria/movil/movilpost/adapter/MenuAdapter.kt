/*
 * Fills a grid of menu entries, each showing a title above an image with a background color and an
 * icon. No holder is kept, so bindView looks up both views on every call.
 */
package com.belviria.movil.movilpost.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R

class MenuAdapter(context: Context) : BaseAdapter<MenuAdapter.GridItem>(context) {

    override fun newView(parent: ViewGroup): View {
        return inflater.inflate(R.layout.grid_item_view, parent, false)
    }

    override fun bindView(position: Int, v: View) {
        val item = getItem(position)
        v.findViewById<TextView>(R.id.titulo).text = item.titulo
        v.findViewById<ImageView>(R.id.imagen).run {
            setBackgroundResource(item.colorResource)
            setImageResource(item.iconResource)
        }
    }

    /**
     * Color and icon are resource ids; actionClass may be null.
     */
    class GridItem(val titulo:String, val colorResource:Int, val iconResource:Int, val actionClass: Class<*>?)
}
