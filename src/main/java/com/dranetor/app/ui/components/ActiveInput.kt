package com.dranetor.app.ui.components

/**
 * The private constructor makes typeDefault and typeAlternate the only possible values.
 */
@JvmInline
value class ActiveInput private constructor(val inputType: Int) {
    companion object {
        val typeDefault = ActiveInput(0)
        val typeAlternate = ActiveInput(1)
    }
}
