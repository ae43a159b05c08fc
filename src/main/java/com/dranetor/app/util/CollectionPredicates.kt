/*
 * Returns true once some non-null element satisfies predicate, scanning in iteration order.
 */
package com.dranetor.app.util

fun <T> Collection<T>.contains(predicate: (T) -> Boolean) =
    firstOrNull { predicate(it) } != null
