package com.dranetor.app.api

/**
 * A page of a list: next is null on the last page. count_all may be missing (null).
 */
data class PaginatedResponse<T>(
    val count_all: Int?,
    val count: Int,
    val next: String?,
    val previous: String?,
    val results: List<T>
)
