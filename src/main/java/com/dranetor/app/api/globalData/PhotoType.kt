/*
 * String values naming photo kinds: receipt, both ID sides, passport front and selfie.
 */
package com.dranetor.app.api.globalData

object PhotoType {
    const val RECEIPT = "receipt"
    const val ID_FRONT = "id_front"
    const val ID_BACK = "id_back"
    const val PASSPORT_FRONT = "passport_front"
    const val SELFIE = "selfie"
}
