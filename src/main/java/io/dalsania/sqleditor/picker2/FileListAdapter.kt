/*
 * Binds a directory's FileEntry items to rows that show an icon, the name, permissions,
 * modification time and a file or folder label. Tapping a folder passes its name to the
 * PickerPagerAdapter instance. Tapping a file builds its absolute path under currentDir and opens
 * it through SqlEditorUtils.openSqlFile. setDirectory swaps the directory and the list together,
 * so paths built on a tap match the rows on screen.
 */
package io.dalsania.sqleditor.picker2

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.utils.RootFileUtils.FileEntry
import io.dalsania.sqleditor.utils.SqlEditorUtils
import java.io.File

@Suppress("DEPRECATION")
@SuppressLint("SdCardPath", "SetTextI18n")
class FileListAdapter(val context: Context,
                      currentDir:String?,
                      private var fileList: ArrayList<FileEntry>) : RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {

    /**
     * Readable from outside but changed only through setDirectory, together with fileList.
     */
    var currentDir: String? = currentDir
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val row = LayoutInflater.from(parent.context).inflate(R.layout.piece_picker_directorylist_recyclerview_row, parent, false)
        return FileViewHolder(row)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val fileInfo =fileList[position]
        val icon = if (fileInfo.isFile) R.drawable.icon_file else R.drawable.icon_folder
        val fileType = if (fileInfo.isFile) context.getString(R.string.file) else context.getString(R.string.folder)
        val row = holder.itemView
        row?.findViewById<ImageView>(R.id.piece_picker_directorylist_recyclerview_icon)?.setImageResource(icon)
        row?.findViewById<TextView>(R.id.piece_picker_directorylist_recyclerview_filename)?.text = fileInfo.fileName
        row?.findViewById<TextView>(R.id.piece_picker_directorylist_recyclerview_permissions)?.text = fileInfo.permissions
        row?.findViewById<TextView>(R.id.piece_picker_directorylist_recyclerview_date)?.text = fileInfo.modified
        row?.findViewById<TextView>(R.id.piece_picker_directorylist_recyclerview_type)?.text = fileType
        // The listener captures this position's fileInfo, so it is set again on each bind when a
        // recycled row shows another entry.
        row?.setOnClickListener{
            if(!fileInfo.isFile){
                // Only the bare folder name is passed. If getInstance returns null, the tap does
                // nothing.
                PickerPagerAdapter.getInstance()?.enterFolder(fileInfo.fileName)
            }
            else{
                // Needs currentDir to be non-null when a file is tapped; for example, directory
                // /data/db and name a.db give /data/db/a.db.
                val path = File(currentDir!!,fileInfo.fileName).absolutePath
                SqlEditorUtils.openSqlFile(context,path,null)
            }
        }
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    fun setDirectory(currentDir: String,newList : ArrayList<FileEntry>){
        this.currentDir = currentDir
        this.fileList = newList
        // Rebinds every row because the whole list may have changed.
        notifyDataSetChanged()
    }

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
