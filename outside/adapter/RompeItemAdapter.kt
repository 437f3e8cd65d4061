/*
 * Fills list rows for the items of a folio, gives totals over the whole list, and shows an item's
 * details in a dialog when its icon is tapped. newView stores a Holder in each inflated row's tag
 * and bindView casts it back, so rows must be created through newView. bindView decides which
 * prices to show and how to style them from up_precio, precio and the item's offer values.
 * totalCantidad and totalPrecio read the same objects list that the rows are bound from.
 */
package com.belviria.movil.movilpost.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.lib.Formato
import com.belviria.movil.movilpost.modelo.RompeFilasItem
import juno.util.Util

class RompeItemAdapter(context: Context) : BaseAdapter<RompeFilasItem.View>(context) {

    override fun newView(parent: ViewGroup): View {
        val convertView = inflater.inflate(R.layout.list_row_rompe_item, parent, false)
        val vh = Holder(convertView)
        convertView.tag = vh
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val item = objects[position]

        holder.icon.setImageResource(getImageResource(item))
        // The listener is replaced on every bind so a recycled row opens the details of its
        // current item.
        holder.icon.setOnClickListener { mostrarDetalles(item) }

        val descVaciar = Util.isEmpty(item.cat_desc)
        val ubicaVaciar = Util.isEmpty(item.cat_ubica)

        // With no description the code takes the main line and the secondary line is hidden, so
        // the code never shows twice.
        holder.codigo.text = if (descVaciar) item.codigo else item.cat_desc
        holder.cantidad.text = Formato.fnum(item.cantidad)

        val precioOferta = item.precio_oferta()
        holder.cat_precio.text = Formato.fmoneda(precioOferta)
        // El precio de oferta solo se muestra si se actualiza el precio y difiere del precio actual
        holder.cat_precio.visibility = if (item.up_precio == 1) View.VISIBLE else View.GONE
        // This second step can only hide the view, never show it. For example, with up_precio 1,
        // precio 10 and an offer price of 8, the view stays visible showing 8. With an offer price
        // of 10 it is hidden.
        holder.cat_precio.visibility = if (item.precio == precioOferta) View.GONE else holder.cat_precio.visibility

        // The current price gets the highlighted border only when the item has an offer that is
        // not already shown in its own view. Both branches set border and colour, so recycled rows
        // don't keep stale styling.
        if (item.cat_tieneOferta() && holder.cat_precio.visibility == View.GONE) {
            holder.precio.setBackgroundResource(R.drawable.rounded_border_primary)
            holder.precio.setTextColor(ContextCompat.getColor(context, R.color.colorText))
        } else {
            holder.precio.setBackgroundResource(R.drawable.rounded_border_default)
            holder.precio.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }
        holder.precio.text = Formato.fmoneda(item.precio)
        holder.cat_desc.text = item.codigo
        holder.cat_desc.visibility = if (descVaciar) View.GONE else View.VISIBLE

        holder.cat_ubica.text = item.cat_ubica
        holder.cat_ubica.visibility = if (ubicaVaciar) View.GONE else View.VISIBLE
    }

    /**
     * Sums cantidad over every loaded item, whether shown or not. An empty list gives 0.0.
     */
    fun totalCantidad(): Double {
        return objects.sumByDouble { it.cantidad }
    }

    fun totalPrecio(): Double {
        // Adds each item's precio_x_cant result. An empty list gives 0.0.
        return objects.sumByDouble { it.precio_x_cant() }
    }

    fun mostrarDetalles(obj: RompeFilasItem.View) {
        // The insertion-ordered map fixes the order of the lines in the dialog message.
        val map = linkedMapOf<String, Any>(
            "Descripción" to obj.cat_desc,
            "Unidad" to obj.cat_unidad,
            "Cantidad" to Formato.fnum(obj.cantidad),
            "Precio Default" to Formato.fmoneda(obj.precioDefault()),
            "Precio Cliente" to Formato.fmoneda(obj.cat_precio()),
            "Oferta" to Formato.fmoneda(obj.cat_oferta),
            "Ubicación" to obj.cat_ubica,
            "Observación" to obj.cat_obs,
            "Fecha de creación" to Formato.fechaHoraLarga(obj.fecha_creacion),
            "Fecha de actualización" to Formato.fechaHoraLarga(obj.fecha_actualizacion)
        )

        // The neutral button has a null listener, so tapping it only closes the dialog. Unlike the
        // folio dialog, this one stays cancelable.
        AlertDialog.Builder(context)
            .setIcon(R.mipmap.ic_caja_amarillo)
            .setTitle(obj.codigo)
            .setMessage(Formato.detalles(map))
            .setNeutralButton("Aceptar", null)
            .create()
            .show()
    }

    class Holder(convertView: View) {
        val icon = convertView.findViewById<ImageView>(R.id.icon)
        val codigo = convertView.findViewById<TextView>(R.id.txtCodigo)
        val cat_desc = convertView.findViewById<TextView>(R.id.txtDesc)
        val cat_ubica = convertView.findViewById<TextView>(R.id.txtUbicacion)
        val cantidad = convertView.findViewById<TextView>(R.id.txtCantidad)
        val precio = convertView.findViewById<TextView>(R.id.txtPrecio)
        val cat_precio = convertView.findViewById<TextView>(R.id.txtPrecioCat)
    }

    companion object {
        /**
         * Exposed as static for Java callers. A cat_id of 0 picks the red box icon, and any other
         * id picks the yellow one.
         */
        @JvmStatic
        fun getImageResource(item: RompeFilasItem.View): Int {
            return if (item.cat_id == 0L) R.mipmap.ic_caja_rojo else R.mipmap.ic_caja_amarillo
        }
    }
}
