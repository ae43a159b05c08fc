/*
 * Gson adapter that builds InstantAmountValue from a two-element JSON array and writes nothing
 * back.
 */
package com.dranetor.app.api.exchange

import android.graphics.Color
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class InstantAmountValueConverter : TypeAdapter<InstantAmountValue>() {

    override fun write(out: JsonWriter, value: InstantAmountValue) {
        // Values are always written as JSON null
        out.nullValue()
    }

    /**
     * Expects an array like [50, "#FF0000"], which gives amount 50 and the color int for red;
     * toInt truncates longs outside the Int range, and Color.parseColor throws
     * IllegalArgumentException on an unknown color string.
     */
    override fun read(reader: JsonReader): InstantAmountValue? {
        reader.beginArray()
        val amount = reader.nextLong().toInt()
        val color = Color.parseColor(reader.nextString())
        reader.endArray()
        return InstantAmountValue(amount, color)
    }
}
