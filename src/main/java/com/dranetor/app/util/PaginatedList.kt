/*
 * Presents a read-only List backed by an ArrayList that grows page by page from the suspend
 * loadItems function. Reading near the tail through get calls loadNextPage. loadNextPage launches
 * a coroutine in the held scope and fetches pages until it has a full page of new items or reaches
 * the last page. It then appends them and reports them through onPageLoaded. The loading,
 * endReached and currentPage fields are shared by get, loadNextPage and clear, and clear cancels
 * any running load and resets them.
 */
package com.dranetor.app.util

import com.dranetor.app.api.PaginatedResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PaginatedList<T>(
    coroutineScope: CoroutineScope,
    val loadItems: suspend (offset: Int) -> PaginatedResponse<T>
) : List<T> {
    private val coroutineScope by WeakDelegate(coroutineScope)
    private val internalList = ArrayList<T>()
    var currentPage = 0
    var loading = false

    @Volatile
    var endReached = false

    var prefetchDistance = 5
    var pageSize = 10
    private var loadJob: Job? = null
    var onPageLoaded: ((startPosition: Int, loadedItems: List<T>) -> Unit)? = null

    override val size: Int
        get() = internalList.size

    var onError: ((Exception) -> Unit)? = null

    override fun get(index: Int): T {
        // Prefetch next page when approaching the end of loaded data
        if (index > size - prefetchDistance && !endReached) {
            // With size 10 and prefetchDistance 5, reading index 6 to 9 starts a load, but the
            // value is still read from the items loaded so far.
            loadNextPage()
        }
        return internalList[index]
    }

    override fun isEmpty(): Boolean = internalList.isEmpty()

    override fun contains(element: T): Boolean = internalList.contains(element)

    override fun iterator(): Iterator<T> = internalList.iterator()

    override fun containsAll(elements: Collection<T>): Boolean = internalList.containsAll(elements)

    override fun indexOf(element: T): Int = internalList.indexOf(element)

    override fun lastIndexOf(element: T): Int = internalList.lastIndexOf(element)

    override fun listIterator(): ListIterator<T> = internalList.listIterator()

    override fun listIterator(index: Int): ListIterator<T> = internalList.listIterator(index)

    override fun subList(fromIndex: Int, toIndex: Int): List<T> = internalList.subList(fromIndex, toIndex)

    fun loadNextPage() {
        if (loading) return
        if (endReached) return
        loading = true

        loadJob = coroutineScope?.launch {
            // Save current page before loading for rollback on cancellation
            val startPage = currentPage
            val startSize = size

            // Accumulate all items for this page before updating the list
            val pageItems = mutableListOf<T>()
            try {
                // Fetches until pageSize unseen items are gathered, skipping items already in the
                // list; with pageSize 10 and currentPage 2 the offset is 20.
                while (pageItems.size < pageSize) {
                    val offset = currentPage * pageSize
                    val response = loadItems(offset)
                    for (item in response.results) {
                        if (!internalList.contains(item)) {
                            pageItems.add(item)
                        }
                    }
                    currentPage++

                    // Stop loading if we've reached the end of available data
                    if (response.next == null) {
                        endReached = true
                        break
                    }
                }

                loading = false

                internalList.addAll(pageItems)
                // startSize is the size before the append, so listeners get the index where the
                // new items begin.
                onPageLoaded?.invoke(startSize, pageItems)
            } catch (e: CancellationException) {
                // clear() nulls loadJob after cancelling, so a cancellation from clear leaves
                // currentPage at 0 instead of rolling it back.
                if (loadJob === coroutineContext[Job]) currentPage = startPage
            } catch (e: Exception) {
                // Items gathered in this call are dropped, while currentPage keeps the pages
                // already fetched.
                onError?.invoke(e)
            } finally {
                loading = false
            }
        }
    }

    fun clear() {
        loadJob?.cancel()
        loadJob = null
        // Clear existing items and pagination state
        internalList.clear()
        loading = false
        endReached = false
        currentPage = 0
    }

    fun removeItem(item: T) {
        internalList.remove(item)
    }

    fun replaceItem(index: Int, item: T) {
        internalList[index] = item
    }
}
