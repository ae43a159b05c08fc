package com.dranetor.app.ui.components

/**
 * Which input of CryptoInputDisplay is active: typeDefault (0, crypto) or typeAlternate (1, fiat).
 */
@JvmInline
value class ActiveInput private constructor(val inputType: Int) {
    companion object {
        const val typeDefault = 0
        const val typeAlternate = 1

        fun of(inputType: Int) = ActiveInput(inputType)
    }
}
