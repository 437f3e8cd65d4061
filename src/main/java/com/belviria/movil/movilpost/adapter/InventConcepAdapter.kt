/*
 * Lists inventory concepts with their description and concept text, and gives each row a delete
 * button that opens a confirmation dialog. Confirming deletes the concept, lowers the count of the
 * optional inventarioItem by one and saves it, removes the row, and marks the host activity's
 * result as OK. The caller must set inventarioItem before any deletion for that count to follow.
 */
package com.belviria.movil.movilpost.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.InventarioConcepto
import com.belviria.movil.movilpost.modelo.InventarioItem

public class InventConcepAdapter(public val activity:Activity) : BaseAdapter<InventarioConcepto>(activity) {

    override fun newView(parent: ViewGroup): View {
        var view: View = inflater.inflate(R.layout.list_row_concepto_item, parent, false)
        view.tag = Holder(view)
        return view
    }

    /**
     * When null, deleting a concept leaves no item count to adjust.
     */
    public var inventarioItem: InventarioItem? = null

    override fun bindView(position: Int, v: View) {
        var holder: Holder = v.tag as Holder
        var obj: InventarioConcepto = objects[position]

        holder.description.text = obj.descripcion
        holder.concepto.text = obj.concepto
        // Set on every bind so that a recycled row's button acts on the concept now shown at this
        // position.
        holder.btnDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                eliminaItem(obj)
            }
        })
    }

    public fun existeDesc(desc:String) : Boolean {

        for (concepto in this ) {
            // Exact, case-sensitive match on the description; an empty list yields false.
            if( desc.equals(concepto.descripcion) ) { return true }
        }

        return false
    }

    private fun eliminaItem(obj: InventarioConcepto) {
        var builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle("Eliminar")
            .setIcon(android.R.drawable.ic_delete)
            .setMessage("¿Desea eliminar el registró '" + obj.descripcion + "'?")
            .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {

                    obj.delete()

                    if( inventarioItem != null ) {
                        inventarioItem!!.cantidad = inventarioItem!!.cantidad - 1
                        inventarioItem!!.update()
                    }

                    removeItem(obj)
                    // Only the result is set; the activity stays open until it is finished
                    // elsewhere.
                    activity.setResult( Activity.RESULT_OK )
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create().show()
    }

    public class Holder(convertView: View) {
        public val description: TextView = convertView.findViewById(R.id.txtDesc)
        public val concepto: TextView = convertView.findViewById(R.id.txtConcepto)
        public val btnDelete: View = convertView.findViewById(R.id.btnDelete)

    }
}
