/*
 * Read-only delegate holding its value weakly; reads return null once it is collected.
 */
package com.dranetor.app.util

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

class WeakDelegate<T>(value: T) {

    private var referent = WeakReference(value)

    operator fun getValue(obj: Any, property: KProperty<*>) = referent.get()
}
