/*
 * Peeks without throwing: returns null on an empty Stack instead of raising EmptyStackException.
 */
package com.dranetor.app

import java.util.Stack

fun <T> Stack<T>.peekSafe(): T? {
    return if (isEmpty()) null else peek()
}
