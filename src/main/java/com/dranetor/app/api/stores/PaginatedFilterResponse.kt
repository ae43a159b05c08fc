/*
 * Holds one page of results with its counts and nullable next and previous page references.
 */
package com.dranetor.app.api.stores

data class PaginatedFilterResponse<T>(
    val count_all: Int,
    val count: Int,
    val next: String?,
    val previous: String?,
    val results: ArrayList<T>
)
