/*
 * Shows a fixed list of language codes in a RecyclerView, one generic_list_item row each, labelled
 * with the language's name as given by Locale in the default display locale. Tapping a row passes
 * the raw code, such as "SL", to onLanguageSelected, which the owner sets; while it is null, taps
 * do nothing.
 */
package com.dranetor.app.ui.main.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.app.R
import com.dranetor.app.ui.main.MainViewHolder
import java.util.Locale

class LanguageAdapter : RecyclerView.Adapter<MainViewHolder>() {

    private val languageCodes: List<String> = listOf(
        "EN",
        "SL",
        "ES"
    )

    var onLanguageSelected: ((String) -> Unit)? = null

    companion object {
        /**
         * Same codes as languageCodes, but reachable without an adapter instance; binding here
         * reads languageCodes.
         */
        val languages = listOf(
            "EN",
            "SL",
            "ES"
        )
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val languageCode = languageCodes[position]
        val itemView = holder.itemView
        // Locale lowercases the code, so "SL" becomes "sl"; capitalize uppercases the first letter
        // in case the display name comes back lowercase.
        itemView.findViewById<TextView>(R.id.text).text =
            Locale(languageCode).displayLanguage.capitalize()
        itemView.setOnClickListener {
            onLanguageSelected?.let {
                it(languageCode)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return MainViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.generic_list_item, parent, false)
        )
    }

    override fun getItemCount() = languageCodes.size
}
