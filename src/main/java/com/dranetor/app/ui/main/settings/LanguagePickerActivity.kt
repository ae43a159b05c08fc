/*
 * Shows a list of languages; choosing one saves it to AppPrefs, clears the "categories" and
 * "countries" entries in GlobalStorage, and closes the screen.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.dranetor.app.R
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.BaseActivity
import com.dranetor.app.util.AppPrefs
import kotlinx.android.synthetic.main.activity_language_picker.*

class LanguagePickerActivity : BaseActivity() {

    private val languageAdapter = LanguageAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_language_picker)

        language_list.adapter = languageAdapter
        language_list.layoutManager = LinearLayoutManager(this)
        // The adapter passes the chosen language string to this callback.
        languageAdapter.onLanguageSelected = { language -> languageSelected(language) }
    }

    private fun languageSelected(language: String) {
        AppPrefs.language = language

        // Both entries are cleared on every selection, even when the saved language does not
        // change.
        GlobalStorage.clear("categories")
        GlobalStorage.clear("countries")

        finish()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LanguagePickerActivity::class.java))
        }
    }
}
