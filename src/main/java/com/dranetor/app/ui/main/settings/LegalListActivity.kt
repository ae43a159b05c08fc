/*
 * Lists legal documents in a RecyclerView and, when one is tapped, opens it through
 * WebViewActivity.launch.
 */
package com.dranetor.app.ui.main.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.dranetor.app.R
import com.dranetor.app.ui.BaseActivity
import com.dranetor.app.ui.WebViewActivity
import kotlinx.android.synthetic.main.activity_legal_list.*

class LegalListActivity : BaseActivity() {

    private val documentAdapter = LinksAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_legal_list)

        document_list.adapter = documentAdapter
        document_list.layoutManager = LinearLayoutManager(this)
        // The adapter hands over the tapped document's URL string resource.
        documentAdapter.clickListener = { index -> WebViewActivity.launch(this, index) }
    }

    companion object {
        /**
         * Starts the screen from any Context with a plain explicit intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, LegalListActivity::class.java))
        }
    }
}
