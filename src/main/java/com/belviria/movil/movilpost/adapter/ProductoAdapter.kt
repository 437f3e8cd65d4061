/*
 * Shows catalog products as list rows with code, description and price, and opens a detail dialog
 * when the row icon is tapped. newView inflates the row and stores a Holder of its child views as
 * the tag, which bindView reads back for the product at the position. The detail dialog drops the
 * price list according to AppConfigs.
 */
package com.belviria.movil.movilpost.adapter

import android.app.AlertDialog
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.config.AppConfigs
import com.belviria.movil.movilpost.utils.Formato
import com.belviria.movil.movilpost.modelo.Producto

import juno.util.Util

class ProductoAdapter constructor(context: Context): BaseAdapter<Producto>(context) {

    /**
     * The views are looked up once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    class Holder(convertView: View) {
        val icon = convertView.findViewById<ImageView>(R.id.icon)
        val title = convertView.findViewById<TextView>(R.id.title)
        val subtitle = convertView.findViewById<TextView>(R.id.subtitle)
        val textR = convertView.findViewById<TextView>(R.id.textR)
    }

    override fun newView(parent: ViewGroup): View {
        val convertView = inflater.inflate(R.layout.list_row_folio, parent, false)
        convertView.tag = Holder(convertView)
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        // The cast holds only for views from newView, which set the Holder tag.
        val h = v.tag as Holder
        val obj = objects[position]

        h.icon.setBackgroundResource(R.mipmap.ic_catalogo)
        // The listener is replaced on every bind, so a recycled row shows details for its current
        // product.
        h.icon.setOnClickListener { mostrarDetalles(obj) }
        // Util.ifEmpty chooses between codigo and codigo_interno for the title.
        h.title.text = Util.ifEmpty(obj.codigo, obj.codigo_interno)
        h.subtitle.text = obj.descripcion
        h.textR.text = Formato.fmoneda(obj.precio)
        h.textR.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        // Only strike-through is toggled, clearing one left by a recycled row and keeping the other flags.
        h.textR.paintFlags = if(obj.tieneOferta()) h.textR.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else h.textR.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }

    fun mostrarDetalles(obj: Producto) {
        // The map is mutable and keeps insertion order, so the dialog lists fields in this order
        // and one entry can be removed afterward.
        val m = mutableMapOf(
                "Código Interno" to obj.codigo_interno
                , "Producto" to obj.descripcion
                , "Observación" to obj.observacion
                , "Unidad" to obj.unidad
                , "Precio" to Formato.fmoneda(obj.precio)
                , "Oferta" to Formato.fmoneda(obj.oferta)
                , "Precios" to obj.precios.joinToString { Formato.fmoneda(it) }
                , "Ubicación" to obj.ubicacion
                , "Origen" to obj.origen
                , "Estado" to obj.estado
                , "Fecha de creación" to Formato.fechaHoraLarga(obj.fecha_creacion)
                , "Fecha de actualización" to Formato.fechaHoraLarga(obj.fecha_actualizacion)
        )
        // Removing the entry after building the map keeps the other fields in place when the price
        // list is turned off.
        if(!AppConfigs.inst.cat_ver_precios_lista){
            m.remove("Precios")
        }
        AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_catalogo)
                .setTitle(obj.codigo)
                .setMessage(Formato.detalles(m))
                .setNeutralButton("Aceptar", null)
                .create()
                .show()
    }
}
