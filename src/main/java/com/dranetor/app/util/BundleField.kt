/*
 * Runtime marker for fields that BundleFieldHelper copies through a Bundle.
 */
package com.dranetor.app.util

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class BundleField
