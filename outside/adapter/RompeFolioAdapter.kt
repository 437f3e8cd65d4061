/*
 * Fills list rows with folio records and opens a read-only details dialog when a row's icon is
 * tapped. newView inflates the row layout once and stores a Holder in the view's tag. bindView
 * reads that tag back, so a row must come from newView before it is bound. bindView fills each row
 * from the item at the given position in objects, hides optional lines that come out empty, and
 * wires the icon to verDetalles with that same item.
 */
package com.belviria.movil.movilpost.adapter

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.lib.Formato
import com.belviria.movil.movilpost.modelo.RompeFilas
import juno.util.Util

class RompeFolioAdapter(context: Activity) : BaseAdapter<RompeFilas.View>(context) {

    override fun newView(parent: ViewGroup): View {
        val convertView = inflater.inflate(R.layout.list_row_folio, parent, false)
        val holder = Holder(convertView)
        convertView.tag = holder
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        // The cast depends on newView having set the tag, so a view built any other way fails here
        // with a ClassCastException.
        val holder = v.tag as Holder
        val item = objects[position]

        holder.icon.setBackgroundResource(R.mipmap.ic_rompe_filas)
        // The lambda captures this position's item, so a recycled view gets its listener replaced
        // on every bind.
        holder.icon.setOnClickListener { verDetalles(item) }
        holder.title.text = "${item.id}"
        // Uses the business name first, then the RFC, then an empty string, which the next line
        // turns into a hidden subtitle.
        holder.subtitle.text = Util.ifEmpty(item.cli_razon_social, Util.ifEmpty(item.cli_rfc, ""))
        holder.subtitle.visibility = if (Util.isNotEmpty(holder.subtitle.text)) View.VISIBLE else View.GONE

        holder.header.text = item.alm_nombre
        holder.header.visibility = if (Util.isNotEmpty(holder.header.text)) View.VISIBLE else View.GONE
        holder.textR.text = Formato.fechaTag(item.fecha_actualizacion)
        // Resalta los folios actualizados hoy
        if (Formato.esDeHoy(item.fecha_actualizacion)) {
            holder.textR.setTextColor(context.resources.getColor(R.color.colorConsultaPrecios))
        } else {
            // Reset explicitly so a recycled row that was highlighted before doesn't keep the
            // colour.
            holder.textR.setTextColor(Color.parseColor("#555555"))
        }
    }

    fun verDetalles(rf: RompeFilas.View){
       // A linked map keeps insertion order, so the dialog lists fields exactly as written here. A
       // client code of 0 is shown as N/A instead of the number.
       val mapa = linkedMapOf<String, Any>(
            "Código del cliente" to if (rf.cli_codigo == 0L) "N/A" else rf.cli_codigo,
            "Razón Social del cliente" to Util.ifEmpty(rf.cli_razon_social, "N/A"),
            "RFC del cliente" to Util.ifEmpty(rf.cli_rfc, "N/A"),
             "Tipo precio" to rf.cli_columna_precio,
            "Fecha de creación" to Formato.fechaHoraLarga(rf.fecha_creacion),
            "Fecha de actualización" to Formato.fechaHoraLarga(rf.fecha_actualizacion)
        )

        // Not cancelable, so back and outside taps are ignored and only the Cerrar button closes
        // it.
        AlertDialog.Builder(context)
            .setIcon(R.mipmap.ic_rompe_filas)
            .setTitle("Folio:${rf.id}")
            .setMessage(Formato.detalles(mapa))
            .setCancelable(false)
            .setNegativeButton("Cerrar") { dlg, _ -> dlg.dismiss() }
            .create().show()
    }

    class Holder(convertView: View) {
        val icon = convertView.findViewById<ImageView>(R.id.icon)
        val title = convertView.findViewById<TextView>(R.id.title)
        val subtitle = convertView.findViewById<TextView>(R.id.subtitle)
        val textR = convertView.findViewById<TextView>(R.id.textR)
        val header = convertView.findViewById<TextView>(R.id.header)
    }
}
