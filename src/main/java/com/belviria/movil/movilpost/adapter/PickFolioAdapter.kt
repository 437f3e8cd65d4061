/*
 * Lists picking folios with the client, a last-update tag and a status box icon. The box color
 * comes from getImageResource, which compares pieces (pl) against the scanned count, and the icon
 * shows only if the key check made at construction was active. Rows updated today get a
 * highlighted date color.
 */
package com.belviria.movil.movilpost.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.utils.ImageUtils
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.utils.Formato
import com.belviria.movil.movilpost.utils.KeyGen
import com.belviria.movil.movilpost.modelo.Picking

class PickFolioAdapter(context: Context) : BaseAdapter<Picking.View>(context) {
    /**
     * Read once when the adapter is built; a later change is not seen by its rows until a new
     * adapter is made.
     */
    val llave_activa:Boolean = KeyGen.get().llave_activa()

    override fun newView(parent: ViewGroup): View {
        val convertView = inflater.inflate(R.layout.list_row_folio, parent, false)
        convertView.tag = Holder(convertView)
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj = objects[position]
        holder.icon.setBackgroundResource(R.mipmap.ic_picking)
        holder.title.text = obj.folio
        holder.subtitle.text = obj.cliente
        holder.textR.text = Formato.fechaTag(obj.fecha_actualizacion)
        holder.notification2.setImageBitmap(ImageUtils.getRoundedCornerBitmap(ImageUtils.bitmap(getImageResource(obj)), 100))
        holder.notification2.background = null
        // The status icon is still built on every bind; it is only hidden when the key is
        // inactive.
        holder.notification2.visibility = if(llave_activa) View.VISIBLE else View.GONE
        // Both branches set the color, because a recycled row may still carry the other one.
        if (Formato.esDeHoy(obj.fecha_actualizacion)) {
            holder.textR.setTextColor(context.resources.getColor(R.color.colorConsultaPrecios))
        } else {
            holder.textR.setTextColor(Color.parseColor("#555555"))
        }
    }

    class Holder(convertView: View) {
        val icon: ImageView = convertView.findViewById(R.id.icon)
        val title: TextView = convertView.findViewById(R.id.title)
        val subtitle: TextView = convertView.findViewById(R.id.subtitle)
        val textR: TextView = convertView.findViewById(R.id.textR)
        val notification2: ImageView = convertView.findViewById(R.id.notification2)
    }

    companion object {
        @JvmStatic
        fun getImageResource(item:Picking.View):Int {
            // Counts are passed on as floats; for example, pl 10 with 10 scanned gives green, with
            // 12 scanned blue, and with 4 scanned yellow.
            return getImageResource(item.pl.toFloat(), item.escaneados.toFloat())
        }

        // Icono de caja según la relación entre piezas (pl) y escaneados (es)
        @JvmStatic
        fun getImageResource(pl:Float, es:Float):Int {
            // Order matters: a pl of zero is checked first, so pl 0 with 5 scanned is red, not
            // blue; only after that does zero scanned give white.
            return when {
                pl == 0f -> R.mipmap.ic_caja_rojo
                es == 0f -> R.mipmap.ic_caja_blanca
                pl == es -> R.mipmap.ic_caja_verde
                es > pl -> R.mipmap.ic_caja_azul
                pl > es -> R.mipmap.ic_caja_amarillo
                else -> android.R.drawable.ic_delete
            }
        }
    }
}
