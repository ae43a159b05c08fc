/*
 * Holds one process-wide Stack of strings, shared by every caller through this object.
 */
package com.dranetor.app

import java.util.Stack

object ScreenStack {
    val stack = Stack<String>()
}
