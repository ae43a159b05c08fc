/*
 * Copies fields marked with BundleField between an object and a Bundle by reflection, using each
 * field's name as the key. saveFields writes each value with the put method matching its runtime
 * type, and restoreFields reads the same keys back into the same fields. Only fields declared on
 * the object's own class are found, not inherited ones.
 */
package com.dranetor.app.util

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object BundleFieldHelper {

    @Suppress("unchecked_cast")
    fun restoreFields(data: Any, bundle: Bundle) {
        data.javaClass.declaredFields.filter { it.isAnnotationPresent(BundleField::class.java) }.forEach { field ->
            val accessible = field.isAccessible
            field.isAccessible = true
            // A key missing from the bundle yields null, which is then written into the field.
            field.set(data, bundle[field.name])
            field.isAccessible = accessible
        }
    }

    @Suppress("unchecked_cast")
    fun saveFields(data: Any, bundle: Bundle) {
        data.javaClass.declaredFields.filter { it.isAnnotationPresent(BundleField::class.java) }.forEach { field ->
            val key = field.name
            val accessible = field.isAccessible
            field.isAccessible = true
            val value = field.get(data)
            field.isAccessible = accessible
            // The first matching branch wins, so Int, Double and String get their typed puts
            // before the Serializable check; values of other types, and null, are not written.
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Double -> bundle.putDouble(key, value)
                is String -> bundle.putString(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                is java.util.ArrayList<*> -> {
                    if (value.isEmpty() || value[0] is Parcelable) {
                        bundle.putParcelableArrayList(key, value as java.util.ArrayList<out Parcelable>)
                    }
                }
            }
        }
    }
}
