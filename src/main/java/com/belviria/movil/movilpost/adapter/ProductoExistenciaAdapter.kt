/*
 * Shows per-product stock figures as read-only list rows: codigo, entradas, salidas, salidas_rf,
 * existencias and cat_desc. newView inflates the row and tags it with a Holder, and bindView
 * copies the item at the position into it, formatting each quantity with Formato.fnum.
 */
package com.belviria.movil.movilpost.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.utils.Formato
import com.belviria.movil.movilpost.modelo.ProductoExistencia

class ProductoExistenciaAdapter(context: Context) : BaseAdapter<ProductoExistencia.View>(context) {

    /**
     * Caches the row's text views so each rebind avoids new findViewById lookups.
     */
    class Holder(convertView: View) {
        val codigo = convertView.findViewById<TextView>(R.id.txtCodigo)
        val entradas = convertView.findViewById<TextView>(R.id.txtE)
        val salidas = convertView.findViewById<TextView>(R.id.txtS)
        val salidas_rf = convertView.findViewById<TextView>(R.id.txtSF)
        val existencia = convertView.findViewById<TextView>(R.id.txtExistencia)
        val cat_desc = convertView.findViewById<TextView>(R.id.txtDesc)
    }

    override fun newView(parent: ViewGroup): View {
        val convertView = inflater.inflate(R.layout.list_row_existencias_item, parent, false)
        convertView.tag = Holder(convertView)
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        // The cast works only on views from newView, whose tag holds the Holder; these rows have
        // no click handling.
        val h = v.tag as Holder
        val obj = objects[position]

        h.codigo.text = obj.codigo
        h.entradas.text = Formato.fnum(obj.entradas)
        h.salidas.text = Formato.fnum(obj.salidas)
        h.salidas_rf.text = Formato.fnum(obj.salidas_rf)
        h.existencia.text = Formato.fnum(obj.existencias)
        h.cat_desc.text = obj.cat_desc
    }
}
