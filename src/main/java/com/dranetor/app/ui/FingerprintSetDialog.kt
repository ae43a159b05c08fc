/*
 * Shows a password prompt and, on confirm, checks the typed password by calling the login endpoint
 * with the stored email, all on the main dispatcher. If login returns without throwing, the
 * password goes to the first ErrorCallback found among the parent fragment, the activity and the
 * context, and the dialog closes. A 400 response marks the field as an invalid password, and any
 * other failure shows a toast. Each login coroutine is a child of viewJob, which is cancelled in
 * onDestroyView so a pending request stops touching the view once it is gone.
 */
package com.dranetor.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.auth.LoginRequest
import com.dranetor.app.util.AppPrefs
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import retrofit2.HttpException
import timber.log.Timber

/**
 * Asks for the password and hands it to the parent once the login check accepts it
 */

class FingerprintSetDialog : DialogFragment(), CoroutineScope {
    /**
     * The context has no Job, so cancellation works only through the viewJob passed to each
     * launch.
     */
    override val coroutineContext = Dispatchers.Main

    /**
     * Only its children are cancelled on view destruction; the job itself stays active, so
     * launches after the view is recreated still run.
     */
    private val viewJob = SupervisorJob()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_fingerprint_set, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.input_confirm_button).setOnClickListener { launch(viewJob) {
            try {
                // The field is read when the button is tapped, not when the view is created.
                val password = view.findViewById<TextInputEditText>(R.id.password_input).text.toString()
                ElipayApi.auth.login(LoginRequest(AppPrefs.email, password))
                // Reached only after login returned normally, so the parent never gets a password
                // that the server rejected.
                findParentErrorCallback()?.onMessage(password)
                dismiss()
            } catch (e: Exception) {
                // Rethrowing lets a cancelled coroutine end quietly instead of showing an error
                // toast on a destroyed view.
                if (e is CancellationException) throw e
                Timber.e(e)
                // A 400 response is taken as a wrong password and shown inline on the layout;
                // every other failure gets the generic toast.
                if (e is HttpException && e.code() == 400)
                    view.findViewById<TextInputLayout>(R.id.password_layout).error = "Invalid password"
                else
                    Toast.makeText(context, "Unknown error", Toast.LENGTH_LONG).show()
            }
        } }
        view.findViewById<TextView>(R.id.input_cancel_button).setOnClickListener {
            // Cancelling reports a failure with a null argument.
            findParentErrorCallback()?.onFailure(null)
            dismiss()
        }
    }

    /**
     * The parent fragment, else the activity, else the context that implements ErrorCallback.
     */
    private fun findParentErrorCallback(): ErrorCallback? =
        parentFragment as? ErrorCallback ?: activity as? ErrorCallback ?: context as? ErrorCallback

    override fun onDestroyView() {
        // Cancels running logins before the view goes away, so none resumes and calls findViewById
        // on a dead view.
        viewJob.cancelChildren()
        super.onDestroyView()
    }
}
