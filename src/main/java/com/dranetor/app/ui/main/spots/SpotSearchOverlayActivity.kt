/*
 * Runs a full-screen search overlay for a fragment: once the query is longer than two characters,
 * it fetches organisation suggestions from ElipayApi.stores and lists them. Every exit returns
 * result code 9 with a "query" extra. That extra holds an empty string on back or close, the typed
 * text on the keyboard search action, or the tapped suggestion. Entry and exit use fade
 * transitions, and onStart forces the keyboard open after a short delay.
 */
package com.dranetor.app.ui.main.spots

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.ui.CoroutineAwareActivity
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.hideSoftKeyboard
import kotlinx.android.synthetic.main.activity_spot_search_overlay.*

class SpotSearchOverlayActivity : CoroutineAwareActivity() {
    companion object {
        /**
         * The activity is opened with request code 8, and searchQuery prefills the search bar.
         */
        fun start(fragment: Fragment, searchView: EditText, searchQuery: String) {
            Intent(fragment.activity, SpotSearchOverlayActivity::class.java)
                    .putExtra("query", searchQuery)
                    .also { fragment.startActivityForResult(it, 8) }
        }
    }

    // The list and all listeners share this adapter, and its results and query are assigned before
    // each notifyDataSetChanged.
    val adapter = SpotSearchAdapter()

    private var currentQuery: String = ""
    suspend fun fetchAutofill(query: String): List<String> {
        return ElipayApi.stores.getOrganisationAutofill(query)
    }

    // Back sends an empty query under the same result code 9 as a real search, so the caller sees
    // a cleared search rather than a cancellation. overridePendingTransition after finish applies
    // the fade to the exit.
    override fun onBackPressed() {
        val intent = getIntent()
        intent.putExtra("query", "")
        setResult(9, intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_spot_search_overlay)
        window.statusBarColor = getColorCompat(R.color.whiteFour)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        rv_search_result.apply {
            setAdapter(this@SpotSearchOverlayActivity.adapter)
            layoutManager = LinearLayoutManager(this@SpotSearchOverlayActivity)
            addItemDecoration(DividerItemDecoration(this@SpotSearchOverlayActivity, DividerItemDecoration.VERTICAL))
        }
        // Besides clearing the text, this empties the results directly; the text change also runs
        // the blank branch below.
        clear_search.setOnClickListener {
            search_bar.setText("")
            no_results.visibility = View.GONE
            adapter.results = arrayListOf()
            adapter.notifyDataSetChanged()
        }
        currentQuery = intent?.getStringExtra("query").toString()
        search_bar.apply {
            setText(currentQuery)
            requestFocus()

            // The cursor is placed after the prefilled text; for example, "cafe" puts it at
            // position 4.
            val length = text.length
            setSelection(length)
            addTextChangedListener { query ->
                if (query.isNotBlank()) {
                    clear_search.visibility = View.VISIBLE
                    search_message.visibility = View.GONE
                    rv_search_result.visibility = View.VISIBLE
                    no_results.visibility = View.GONE
                    launchSafe {
                        // Only queries of three or more characters reach the network, and for one
                        // or two characters the list is just redrawn with its previous results.
                        if (query.length > 2) {
                            val suggestions = fetchAutofill(query)
                            // Drops stale responses: if the bar reads "cafe" when the reply for
                            // "caf" arrives, that reply is ignored so it cannot overwrite newer
                            // suggestions.
                            if (search_bar.text.toString() != query) return@launchSafe
                            adapter.results = suggestions
                            adapter.query = query
                            // The label is only shown here; it is hidden again at the start of the
                            // next non-blank edit.
                            if (adapter.results.isEmpty()) {
                                no_results.visibility = View.VISIBLE
                            }
                            adapter.notifyDataSetChanged()
                        } else {
                            adapter.notifyDataSetChanged()
                        }
                    }
                } else {
                    no_results.visibility = View.GONE
                    clear_search.visibility = View.GONE
                    search_message.visibility = View.VISIBLE
                    adapter.results = arrayListOf()
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Returning true consumes every editor action, but only the search action ends the
        // activity with the typed text.
        search_bar.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val intent1 = getIntent()
                intent1.putExtra("query", search_bar.text.toString())
                setResult(9, intent1)
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                hideSoftKeyboard()
            }
            true
        }

        // A tapped suggestion is returned as the query, in the same form as a typed search.
        adapter.onResultClick = { result ->
            val intent = getIntent()
            intent.putExtra("query", result)
            setResult(9, intent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        }
        close_button.setOnClickListener {
            onBackPressed()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The 100 ms post lets the window finish showing before SHOW_FORCED opens the keyboard for
        // the search bar focused in onCreate.
        search_bar.postDelayed({
            val inputMethodManager: InputMethodManager = ContextCompat.getSystemService(this, InputMethodManager::class.java)!!
            inputMethodManager.toggleSoftInputFromWindow(main_container.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
        }, 100)
    }
}
