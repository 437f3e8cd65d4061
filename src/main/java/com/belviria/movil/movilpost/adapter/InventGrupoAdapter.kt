/*
 * Lists inventory groups with name, item count, last update date and total, and sums items and
 * totals over the whole list. Tapping a row's icon opens a dialog with that group's details, and
 * the sub icon is hidden in every row.
 */
package com.belviria.movil.movilpost.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.utils.Formato
import com.belviria.movil.movilpost.modelo.InventarioGrupo

public class InventGrupoAdapter(context: Context) : BaseAdapter<InventarioGrupo.View>(context) {

    override fun newView(parent: ViewGroup): View {
        var view: View = inflater.inflate(R.layout.list_row_inv_item, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {

        var holder: Holder = v.tag as Holder
        var obj: InventarioGrupo.View = objects[position]

        holder.icon.setImageResource(R.mipmap.ic_cajas)
        // Each bind replaces the listener, so a recycled row's icon opens the group now at this
        // position.
        holder.icon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mostrarDetalles(obj)
            }
        })
        // GONE frees the space of the unused sub icon, unlike INVISIBLE.
        holder.subIcon.visibility = View.GONE
        holder.txtDesc.text = obj.nombre
        holder.txtCodigo.text = "Items: " + obj.items
        holder.txtUbicacion.text = Formato.fechaCorta(obj.fecha_actualizacion)
        holder.txtCantidad.text = "Total: " + Formato.fnum(obj.total)

    }

    public fun mostrarDetalles(o: InventarioGrupo.View) {
        // mutableMapOf keeps insertion order, so the entries reach Formato.detalles as name,
        // items, total, then the creation and update dates.
        var datos = mutableMapOf<String, Any>()
        datos.put("Nombre", o.nombre)
        datos.put("Items", o.items)
        datos.put("Total", o.total)
        datos.put("Fecha de creación", Formato.fechaHoraLarga(o.fecha_creacion))
        datos.put("Fecha de actualización", Formato.fechaHoraLarga(o.fecha_actualizacion))

        var detalles = Formato.detalles(datos)
        // Uses the adapter's context; showing an AlertDialog needs one tied to an activity.
        var builder = AlertDialog.Builder(this.context)
        builder.setIcon(R.mipmap.ic_cajas)
            .setTitle(o.nombre)
            .setMessage(detalles)
            .setNeutralButton("Aceptar", null)
            .create().show()
    }

    /**
     * Sums items over every group; an empty list yields 0, and groups with 3 and 5 items give 8.
     */
    public fun totalItems(): Int {
        var total: Int = 0
        for (view in this) {
            total += view.items
        }
        return total
    }

    /**
     * Sums total as a Double, giving 0.0 for an empty list.
     */
    public fun totalCantidad(): Double {
        var total: Double = 0.0
        for (view in this) {
            total += view.total
        }
        return total
    }

    public class Holder(convertView: View) {

        public val icon: ImageView = convertView.findViewById(R.id.icon)
        public val subIcon: ImageView = convertView.findViewById(R.id.subIcon)
        public val txtDesc: TextView = convertView.findViewById(R.id.txtDesc)
        public val txtUbicacion: TextView = convertView.findViewById(R.id.txtUbicacion)
        public val txtCodigo: TextView = convertView.findViewById(R.id.txtCodigo)
        public val txtCantidad: TextView = convertView.findViewById(R.id.txtCantidad)

    }
}
