/*
 * Shows the items of a PaginatedList in a RecyclerView, followed by one extra row that is a
 * loading spinner or, once the list has ended empty, a footer. When a page arrives, loadItem runs
 * for each new item concurrently, the non-null results are stored by list index, and the whole
 * list is redrawn. The first page is requested when the adapter is attached, and refresh empties
 * both the list and the stored extra data before requesting it again. Subclasses supply item
 * holders, binding and an optional footer layout.
 */
package com.dranetor.app.util

import android.os.Handler
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.api.PaginatedResponse
import com.dranetor.app.ui.main.MainViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

abstract class PaginatedAdapter<T>(coroutineScope: CoroutineScope, itemCallback: suspend (Int) -> PaginatedResponse<T>) : RecyclerView.Adapter<MainViewHolder>() {
    val dataSource = PaginatedList(coroutineScope, itemCallback)
    /**
     * Keyed by the item's index in dataSource; only items whose loadItem returned non-null have an
     * entry, so lookups for the rest give null.
     */
    private val loadedItems = SparseArray<Any?>()

    init {
        // For every loaded page, fetch the extra data of each new item in parallel before refreshing the list
        dataSource.onPageLoaded = { _, addedItems ->
            coroutineScope.launch {
                if (addedItems.isEmpty()) {
                    notifyDataSetChanged()
                } else {
                    addedItems.map { item ->
                        coroutineScope.async {
                            item to loadItem(item)
                        }
                    }.awaitAll().forEach {
                        it.second?.also { loadedItem ->
                            loadedItems.put(dataSource.indexOf(it.first), loadedItem)
                        }
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    fun refresh() {
        dataSource.clear()
        loadedItems.clear()
        notifyDataSetChanged()
        // Posted to the current thread's Looper, so the next page is requested only after refresh
        // has returned.
        Handler().post { dataSource.loadNextPage() }
    }

    // Extra data for an item, handed to bindItem; none by default
    open suspend fun loadItem(item: T): Any? {
        return null
    }

    /**
     * Any exception from the list lookup, such as an index past the end, gives null.
     */
    fun getItem(position: Int): T? {
        return try {
            dataSource[position]
        } catch (exception: Exception) {
            null
        }
    }

    abstract fun bindItem(holder: MainViewHolder, item: T, position: Int, loadedItem: Any?)

    abstract fun createItemViewHolder(inflater: LayoutInflater, parent: ViewGroup): MainViewHolder

    abstract fun getFooterLayoutId(): Int?

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        // Negative view types are the spinner and footer rows, which have no item to bind.
        if (holder.itemViewType < 0) return
        bindItem(holder, dataSource[position], position, loadedItems.get(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_FOOTER -> {
                // Only reached when getItemViewType picked the footer, which requires a non-null
                // layout id.
                EmptyStateViewHolder(inflater.inflate(getFooterLayoutId()!!, parent, false))
            }
            VIEW_TYPE_LOADER -> {
                MainItemViewHolder(inflater.inflate(R.layout.lazy_loader_spinner, parent, false))
            }
            else -> createItemViewHolder(inflater, parent)
        }
    }

    // One extra row for the loading spinner, or for the footer when the list ended up empty
    override fun getItemCount(): Int {
        val count = dataSource.size
        // With endReached true the middle test is always false, so the extra row is dropped only
        // for a non-empty list or one without a footer: 5 items not ended gives 6, 5 items ended
        // gives 5, 0 items ended with a footer gives 1.
        return if (dataSource.endReached && (dataSource.isNotEmpty() || !dataSource.endReached || getFooterLayoutId() == null)) count else count + 1
    }

    override fun getItemViewType(position: Int) = when (position) {
        // The row just past the last item is the extra row.
        dataSource.size -> if (dataSource.isEmpty() && dataSource.endReached && getFooterLayoutId() != null) VIEW_TYPE_FOOTER else VIEW_TYPE_LOADER
        else -> VIEW_TYPE_ITEM
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Starts loading the first page as soon as the list is shown.
        dataSource.loadNextPage()
        super.onAttachedToRecyclerView(recyclerView)
    }

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_LOADER = -1
        private const val VIEW_TYPE_FOOTER = -2
    }
}
