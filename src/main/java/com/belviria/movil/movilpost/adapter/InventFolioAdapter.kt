/*
 * Lists inventories by folio and description, with a timestamp from fecha_actualizacion and two
 * flag icons driven by por_sync and ctrl_grupo. porSync() tells whether any listed inventory has
 * por_sync set.
 */
package com.belviria.movil.movilpost.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.utils.Formato
import com.belviria.movil.movilpost.modelo.Inventario

public class InventFolioAdapter(context : Context) : BaseAdapter<Inventario>(context) {

    override fun newView(parent: ViewGroup): View {
        var view : View = this.inflater.inflate(R.layout.list_row_folio, parent, false)
        view.tag = Holder(view)
        return view
    }

    public fun porSync(): Boolean {
        for (inventario in this) {
            // Stops at the first match; an empty list gives false.
            if (inventario.por_sync) return true
        }
        return false
    }

    override fun bindView(position: Int, v: View) {

        var holder : Holder = v.tag as Holder
        var inventario : Inventario = objects[position]

        holder.icon.setBackgroundResource(R.mipmap.ic_inventario)
        // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned whether or not
        // the flag is shown.
        holder.notification.visibility = if (inventario.por_sync) View.VISIBLE else View.INVISIBLE
        holder.notification2.visibility = if (!inventario.ctrl_grupo) View.INVISIBLE else View.VISIBLE
        holder.title.text = inventario.folio
        holder.subtitle.text = inventario.descripcion
        holder.textR.text = Formato.fechaTag(inventario.fecha_actualizacion)
        // Entries that Formato.esDeHoy judges as updated today get the colorConsultaPrecios
        // resource color. Both branches set a color, so a recycled row never keeps the other one.
        if( Formato.esDeHoy(inventario.fecha_actualizacion) ) {
            holder.textR.setTextColor(context.getResources().getColor(R.color.colorConsultaPrecios))
        } else {
            holder.textR.setTextColor(Color.parseColor("#555555"))
        }
    }

    public class Holder(convertView: View) {

        public val icon: ImageView = convertView.findViewById(R.id.icon)
        public val notification: ImageView = convertView.findViewById(R.id.notification)
        public val notification2: ImageView = convertView.findViewById(R.id.notification2)
        public val title: TextView = convertView.findViewById(R.id.title)
        public val subtitle: TextView = convertView.findViewById(R.id.subtitle)
        public val textR: TextView = convertView.findViewById(R.id.textR)

    }
}
