/*
 * Shows inventory items as list rows and reports on them. newView inflates a row and stores a
 * Holder in its tag, which bindView casts back, so every row passed to bindView must come from
 * newView. bindView fills the Holder's views and then calls validar, which colors the code by
 * state and hides empty texts. Tapping a row's icon opens a detail dialog, while totalCantidad and
 * tieneCtrlSerie read the same backing list.
 */
package com.belviria.movil.movilpost.adapter

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.utils.Formato
import com.belviria.movil.movilpost.modelo.InventarioItem
import com.belviria.movil.movilpost.modelo.Producto
import juno.util.Util

class InventItemAdapter(context: Context) : BaseAdapter<InventarioItem.View>(context) {

    override fun newView(parent: ViewGroup): View {
        val convertView = inflater.inflate(R.layout.list_row_inv_item, parent, false)
        convertView.tag = Holder(convertView)
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj:InventarioItem.View = objects[position]
        // Set on every bind so a recycled row's icon opens the item it now shows, not the one it
        // held first.
        holder.icon.setOnClickListener { mostrarDetalles(obj) }
        holder.subIcon.visibility = if (obj.ctrl_serie) View.VISIBLE else View.GONE
        holder.codigo.text = Util.ifEmpty(obj.codigo, obj.cat_cod_int)
        holder.cantidad.text = Formato.fnum(obj.cantidad)
        holder.cat_desc.text = obj.cat_desc
        holder.cat_ubica.text = obj.cat_ubica
        // Must run after the texts above are set, since validar hides the description and location
        // based on what those views already hold.
        holder.validar(obj)
    }

    fun totalCantidad():Double {
        var total = 0.0
        // Plain sum over the whole list; an empty list yields 0.0.
        for (o in objects) { total += o.cantidad }
        return total
    }

    fun mostrarDetalles(o:InventarioItem.View) {
        // A linked map keeps insertion order, so the dialog lists the fields exactly in this
        // order.
        val detalles:LinkedHashMap<String,String> = linkedMapOf(
            "Código Interno" to o.cat_cod_int,
            "Descripción" to o.cat_desc,
            "Unidad" to o.cat_unidad,
            "Cantidad" to Formato.fnum(o.cantidad),
            "Ubicación" to o.cat_ubica,
            "Observación" to o.cat_obs,
            "Origen" to o.cat_origen,
            "Estado" to o.cat_estado,
            "Fecha de creación" to Formato.fechaHoraLarga(o.fecha_creacion),
            "Fecha de actualización" to Formato.fechaHoraLarga(o.fecha_actualizacion)
        )
        // The title uses codigo alone, unlike the row text, which also passes cat_cod_int; the
        // neutral button has no listener and only closes the dialog.
        AlertDialog.Builder(context)
            .setIcon(R.mipmap.ic_caja_amarillo)
            .setTitle(o.codigo)
            .setMessage(Formato.detalles(detalles))
            .setNeutralButton("Aceptar", null)
            .create().show()
    }

    fun tieneCtrlSerie(codigo:String):Boolean {
        for (o in this) {
            if (codigo == o.codigo) {
                // The first item with a matching code decides, but its own flag can only answer
                // true; otherwise Producto answers. For example, a listed item with ctrl_serie
                // false still yields true if Producto says so.
                return if (o.ctrl_serie) true else Producto.tieneCtrlSerie(codigo)
            }
        }
        return Producto.tieneCtrlSerie(codigo)
    }

    class Holder(convertView: View) {
        val icon: ImageView = convertView.findViewById(R.id.icon)
        val subIcon: ImageView = convertView.findViewById(R.id.subIcon)
        val codigo: TextView = convertView.findViewById(R.id.txtCodigo)
        val cantidad: TextView = convertView.findViewById(R.id.txtCantidad)
        val cat_desc: TextView = convertView.findViewById(R.id.txtDesc)
        val cat_ubica: TextView = convertView.findViewById(R.id.txtUbicacion)

        fun validar(obj: InventarioItem.View) {
            // Exact string match on the state: only "Válido" and "Por Validar" get their own
            // colors, and any other value, including a differently spelled one, gets the third
            // color.
            when (obj.cat_estado) {
                "Válido" -> codigo.setTextColor(Color.parseColor("#555555"))
                "Por Validar" -> codigo.setTextColor(Color.parseColor("#999999"))
                else -> codigo.setTextColor(Color.parseColor("#DC3545"))
            }
            cat_desc.visibility = if(Util.isBlank(cat_desc.text)) View.GONE else View.VISIBLE
            cat_ubica.visibility = if(Util.isBlank(cat_ubica.text)) View.GONE else View.VISIBLE
        }

    }
}
