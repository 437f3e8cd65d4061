/*
 * Lists files in rows that show an icon for the file kind, the name, a date from lastModified and
 * the extension. While KeyGen reports no active key, it also tags each file whose name is missing
 * from the formatos.free.txt asset list with a PRO label. The key state is read once in init, and
 * the free list is loaded there only when the key is inactive. With an active key the list stays
 * empty and free() falls back to true for every name.
 */
package com.belviria.movil.movilpost.adapter

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.App
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.lib.Formato
import com.belviria.movil.movilpost.lib.keygen.KeyGen
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

public class FormatosAdapter(public val context: Context) : BaseAdapter<File>(context) {

    public val formatosfree: ArrayList<String> = ArrayList<String>()
    public var llave_activa: Boolean = false

    init {
        this.llave_activa = KeyGen.get().llave_activa()
        if (!this.llave_activa) {
            this.loadFormatosFree()
        }
    }

    override fun newView(parent: ViewGroup): View {
        var view: View = inflater.inflate(R.layout.list_row_formato, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {

        var holder: Holder = v.tag as Holder

        var obj: File = objects[position] as File
        // A path that is neither a file nor a directory, such as one that no longer exists, gets a
        // plain white background instead of an icon.
        if (obj.isFile) {
            holder.icon.setBackgroundResource(R.drawable.ic_action_file_dark)
        } else if (obj.isDirectory) {
            holder.icon.setBackgroundResource(R.drawable.ic_action_folder_dark)
        } else {
            holder.icon.setBackgroundColor(Color.WHITE)
        }

        var subtitle: String = obj.extension
        // With the key inactive, free() is true only on a name match. With the list holding
        // "a.txt", a file "b.txt" gets subtitle "txt" plus the PRO tag, while "A.TXT" keeps just
        // "txt".
        if (!this.llave_activa && !this.free(obj)) {
            subtitle = obj.extension + " <font color=\"#D50000\"><b>PRO</b></font>"
        }

        holder.text1.text = obj.name
        holder.text3.text = Formato.fechaCorta(obj.lastModified())
        holder.text2.text = Html.fromHtml(subtitle)
    }

    // Asset with the names of the formats usable without an active key
    public fun formatosFreeTxt(): InputStream {
        val context = App.context()
        // Reads through App.context() rather than the adapter's constructor context; open throws
        // if the asset is missing.
        var reader: InputStream = context.getAssets().open("formatos.free.txt")
        return reader
    }

    public fun formatosFreeList(): List<String> {
        var inStream: InputStream = this.formatosFreeTxt()
        var br: BufferedReader = BufferedReader(InputStreamReader(inStream))
        // use closes the reader even on the early return, and every line, blank ones included,
        // becomes one entry.
        br.use { `in` ->
            var list = ArrayList<String>()
            do {
                var str: String? = `in`.readLine()
                if (str != null) {
                    list.add(str)
                } else {
                    return list
                }
            } while (true)
        }
    }

    public fun loadFormatosFree() {
        try {
            // The list is cleared before the read, so if reading fails it stays empty and, with
            // the key inactive, every file is tagged PRO.
            this.formatosfree.clear()
            this.formatosfree.addAll(this.formatosFreeList())
            Log.e("ImpMarbeteForma", "formatosfree:" + this.formatosfree)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public fun free(file: String): Boolean {
        for (free in this.formatosfree) {
            // Compares the whole name, extension included, ignoring case.
            if (free.equals(file, true)) {
                return true
            }
        }
        return this.llave_activa
    }

    public fun free(file: File): Boolean {
        return this.free(file.name)
    }

    public class Holder(convertView: View) {

        public val icon: ImageView = convertView.findViewById(R.id.icon) as ImageView
        public val text1: TextView = convertView.findViewById(R.id.text1) as TextView
        public val text2: TextView = convertView.findViewById(R.id.text2) as TextView
        public val text3: TextView = convertView.findViewById(R.id.text3) as TextView

    }


}
