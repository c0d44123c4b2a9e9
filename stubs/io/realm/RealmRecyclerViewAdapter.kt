// Stand-in for Realm's RecyclerView adapter (io.realm.RealmRecyclerViewAdapter, of Realm's adapters
// library): with autoUpdate it refreshes when a committed transaction is delivered while attached.
package io.realm

import androidx.recyclerview.widget.RecyclerView

abstract class RealmRecyclerViewAdapter<T : RealmObject, VH : RecyclerView.ViewHolder>(
        private val data: RealmResults<T>?,
        private val autoUpdate: Boolean) : RecyclerView.Adapter<VH>() {

    /**
     * Every commit redraws the whole list, whereas Realm's adapter reports the exact inserted,
     * removed and changed ranges.
     */
    private val listener: () -> Unit = { notifyDataSetChanged() }

    override fun getItemCount() = data?.size ?: 0

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (autoUpdate) data?.store?.listeners?.add(listener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        data?.store?.listeners?.remove(listener)
    }
}
