/*
 * Shows picking lines as list rows whose box icon encodes the scanned quantity against PL, and
 * highlights the most recently updated line. newView caches a row's child views in a Holder tag,
 * and bindView fills that holder from the item at the position. notifyDataSetChanged picks current
 * before the base refresh, so rebound rows see the new highlight. The companion's icon rule also
 * decides pickingCompleto and itemCompleto.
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
import com.belviria.movil.movilpost.modelo.PickingItem
import com.belviria.movil.movilpost.modelo.Producto

import juno.util.Util

class PickItemAdapter constructor(context: Context) : BaseAdapter<PickingItem.View>(context) {

    class Holder(convertView: View) {
        val icon = convertView.findViewById<ImageView>(R.id.icon)
        val subIcon = convertView.findViewById<ImageView>(R.id.subIcon)
        val codigo = convertView.findViewById<TextView>(R.id.txtCodigo)
        val pl = convertView.findViewById<TextView>(R.id.txtPL)
        val es = convertView.findViewById<TextView>(R.id.txtES)
        val cat_desc = convertView.findViewById<TextView>(R.id.txtDesc)
        val cat_ubica = convertView.findViewById<TextView>(R.id.txtUbicacion)

        /**
         * Must run after the texts are set: it hides description and location when blank, so a
         * recycled row keeps no stale empty lines.
         */
        fun validar(){
            cat_desc.visibility = if (Util.isBlank(cat_desc.text)) View.GONE else View.VISIBLE
            cat_ubica.visibility = if (!Util.isBlank(cat_ubica.text)) View.VISIBLE else View.GONE
        }
    }

    override fun newView(parent: ViewGroup): View {
        val convertView = inflater.inflate(R.layout.list_row_pick_item, parent, false)
        convertView.tag = Holder(convertView)
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        val h = v.tag as Holder
        val obj = objects[position]

        h.icon.setImageResource(PickItemAdapter.getImageResource(obj))
        // The listener is replaced on each bind, so a recycled row opens details for its current
        // item.
        h.icon.setOnClickListener { mostrarDetalles(obj) }
        h.subIcon.visibility = if(obj.ctrl_serie) View.VISIBLE else View.GONE
        h.codigo.text = obj.codigo

        // Only the item equal to current turns green; every other case uses the same dark gray.
        if (current == null) {
            h.codigo.setTextColor(Color.parseColor("#333333"))
        } else if (obj == current) {
            h.codigo.setTextColor(Color.parseColor("#138D75"))
        } else {
            h.codigo.setTextColor(Color.parseColor("#333333"))
        }

        h.cat_desc.text = obj.cat_desc
        // This shows scanned over PL, while the es field shows the parcial amount.
        h.pl.text = "${Formato.fnum(obj.escaneados())} / ${Formato.fnum(obj.pl)}"
        h.es.text = Formato.fnum(obj.parcial)
        h.cat_ubica.text = obj.cat_ubica

        h.validar()
    }

    var current: PickingItem? = null

    companion object {
        protected val DATE_COMPARATOR: java.util.Comparator<PickingItem> = java.util.Comparator { lhs, rhs ->
            lhs.fecha_actualizacion.compareTo(rhs.fecha_actualizacion)
        }

        @JvmStatic
        fun getImageResource(item: PickingItem): Int {
            return getImageResource(item.pl.toFloat(), item.escaneados().toFloat())
        }

        // Box color by scan state: red without PL, white nothing scanned, green complete,
        // blue over the PL, yellow partial
        @JvmStatic
        private fun getImageResource(pl: Float, es: Float): Int {
            // The order of checks matters: pl 0 is red even if something was scanned, and es 0 is
            // tested before equality. For example, pl 10 with es 4 is yellow, with es 10 green and
            // with es 12 blue, while pl 5 with es 0 is white. The else branch is reached only when
            // a value is NaN, where every comparison is false.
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

    override fun notifyDataSetChanged() {
        // current is only updated here, so it is stale until this runs after objects change; an
        // empty list gives null, which means no highlight.
        current = if (isEmpty) null else java.util.Collections.max(objects, DATE_COMPARATOR)
        super.notifyDataSetChanged()
    }

    fun totalPL() = objects.sumByDouble { it.pl }

    fun totalES() = objects.sumByDouble { it.es }

    /**
     * Unlike totalES, this adds each item's parcial to its es.
     */
    fun totalEscaneados() = objects.sumByDouble { it.es + it.parcial }

    fun totalParcial() = objects.sumByDouble { it.parcial }

    /**
     * True when no item is yellow or white, so red, green and blue lines all count as done; an
     * empty list gives true.
     */
    fun pickingCompleto(): Boolean = objects.all {
        val i = PickItemAdapter.getImageResource(it)
        !(i == R.mipmap.ic_caja_amarillo || i == R.mipmap.ic_caja_blanca)
    }

    /**
     * True only if some item with that code has scanned exactly its PL.
     */
    fun itemCompleto(codigo: String?): Boolean = objects.any {
        it.codigo.equals(codigo) && getImageResource(it) == R.mipmap.ic_caja_verde
    }

    /**
     * The map keeps insertion order, so the dialog lists the fields in this order.
     */
    fun mostrarDetalles(obj: PickingItem.View) {
        val m = mapOf(
                "Descripción" to obj.cat_desc
                , "Unidad" to obj.cat_unidad
                , "PL" to Formato.fnum(obj.pl)
                , "ES" to Formato.fnum(obj.es)
                , "Ubicación" to obj.cat_ubica
                , "Observación" to obj.cat_obs
                , "Fecha de creación" to Formato.fechaHoraLarga(obj.fecha_creacion)
                , "Fecha de actualización" to Formato.fechaHoraLarga(obj.fecha_actualizacion)
        )
        AlertDialog.Builder(context)
                .setIcon(PickItemAdapter.getImageResource(obj))
                .setTitle(obj.codigo)
                .setMessage(Formato.detalles(m))
                .setNeutralButton("Aceptar", null)
                .create()
                .show()
    }

    /**
     * Only the first matching item is checked: if its flag is true the answer is true at once;
     * otherwise, or when no item matches, the product catalog decides.
     */
    fun tieneCtrlSerie(codigo: String): Boolean {
        for (item in this) {
            if (codigo.equals(item.codigo)) {
                return if(item.ctrl_serie) true
                        else Producto.tieneCtrlSerie(codigo)
            }
        }
        return Producto.tieneCtrlSerie(codigo)
    }
}
