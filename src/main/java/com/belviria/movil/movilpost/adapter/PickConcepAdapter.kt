/*
 * Lists picking concepts with a delete button on each row. Rows carry a Holder in their tag, as
 * bindView expects. Deleting asks for confirmation, then removes the record and the row, takes one
 * from the linked pickingItem's count and sets the activity result.
 */
package com.belviria.movil.movilpost.adapter

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.PickingConcepto
import com.belviria.movil.movilpost.modelo.PickingItem

class PickConcepAdapter(val activity: Activity) : BaseAdapter<PickingConcepto>(activity) {
    /**
     * Optional; while null, deleting a concept leaves no count to adjust.
     */
    var pickingItem:PickingItem? = null

    override fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.list_row_concepto_item, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj:PickingConcepto = objects[position]
        holder.description.text = obj.descripcion
        holder.concepto.text = obj.concepto
        holder.btnDelete.setOnClickListener { eliminaItem(obj) }
    }

    fun existeDesc(desc: String): Boolean {
        // Exact, case-sensitive match on descripcion; an empty list gives false.
        for (o in this) if (desc == o.descripcion) return true
        return false
    }

    private fun eliminaItem(obj: PickingConcepto) {
        AlertDialog.Builder(activity)
            .setTitle("Eliminar")
            .setIcon(android.R.drawable.ic_delete)
            .setMessage("¿Desea eliminar el registró '${obj.descripcion}'?")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                obj.delete()
                // Runs only on OK, after the record is deleted: parcial drops by one and is saved,
                // so 3 becomes 2. Cancel changes nothing.
                pickingItem?.let { it.parcial--; it.update() }
                removeItem(obj)
                // Set so the activity reports RESULT_OK once any concept has been deleted.
                activity.setResult(Activity.RESULT_OK)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    class Holder(convertView: View) {
        val description: TextView = convertView.findViewById(R.id.txtDesc)
        val concepto: TextView = convertView.findViewById(R.id.txtConcepto)
        val btnDelete: View = convertView.findViewById(R.id.btnDelete)
    }
}
