/*
 * Screen where the user types a verification code for the phone number passed in the fragment
 * arguments. onViewCreated finds the parent PhoneVerificationView, moves the title below the
 * status bar and wires two handlers that call the auth API inside launchSafe: the resend link
 * calls resendCode, and the code field calls validateCode once it holds four characters. Results
 * appear in the shared tv_error view or are handed to the parent view.
 */
package com.dranetor.app.ui.phone_verification

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.error.ApiErrorType
import com.dranetor.app.api.error.errorResponse
import com.dranetor.app.ui.CoroutineAwareFragment
import com.dranetor.app.util.addTextChangedListener
import com.dranetor.app.util.getColorCompat
import com.dranetor.app.util.getStatusBarHeight
import com.dranetor.app.util.show
import retrofit2.HttpException
import java.util.HashMap

class VerificationCodeFragment : CoroutineAwareFragment() {

    override val layoutId: Int = R.layout.fragment_verification_code

    /**
     * Created lazily on the first findCachedView call and null until then.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Looks the id up in the current layout and stores the result; returns null before the view
     * exists. A null result is stored but looked up again next time, since only non-null entries
     * count as hits.
     */
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also {
            viewCache = it
        }
        var cached = cache[id]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById<View>(id)
            cache[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped here.
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val phoneVerificationView = findParent<PhoneVerificationView>()
        // With no arguments or no such key this yields the text "null", because toString on null
        // returns it.
        val phone = this.arguments?.get("phone_number").toString()

        view.findViewById<TextView>(R.id.title).apply {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            // Adds the status bar height to the margin from the layout; the cast throws if the
            // title's params are not margin params.
            params.topMargin += this@VerificationCodeFragment.requireActivity().getStatusBarHeight()
            layoutParams = params
        }

        findView<TextView>(R.id.resend_code).setOnClickListener {
            launchSafe {
                try {
                    ElipayApi.auth.resendCode(phone)
                    findView<TextView>(R.id.tv_error).show()
                    findView<TextView>(R.id.tv_error).setTextColor(
                        requireContext().getColorCompat(R.color.greenyBlue)
                    )
                    findView<TextView>(R.id.tv_error).text =
                        getString(R.string.code_resent)
                } catch (e: HttpException) {
                    val errorResponse = e.errorResponse()
                    // A THROTTLED error sends the parent to its code input; errors without a
                    // parsed body and all other error types are rethrown.
                    when {
                        errorResponse == null -> throw e
                        errorResponse.type == ApiErrorType.THROTTLED -> {
                            phoneVerificationView?.showCodeInput()
                        }
                        else -> throw e
                    }
                }
            }
        }

        // Every edit first hides the error text and resets the field colour to black.
        findView<EditText>(R.id.et_verification_code).addTextChangedListener {
            findView<TextView>(R.id.tv_error).visibility = View.GONE
            findView<EditText>(R.id.et_verification_code).setTextColor(Color.BLACK)
            // Only an exact length of 4 calls the API: typing "12345" fires once at "1234", and
            // deleting back to four characters fires again.
            if (it.length == 4) {
                launchSafe {
                    try {
                        ElipayApi.auth.validateCode(it)
                        phoneVerificationView?.showError()
                    } catch (e: Exception) {
                        findView<EditText>(R.id.et_verification_code).setTextColor(
                            requireContext().getColorCompat(R.color.dark_peach)
                        )
                        findView<TextView>(R.id.tv_error).setTextColor(
                            requireContext().getColorCompat(R.color.dark_peach)
                        )
                        findView<TextView>(R.id.tv_error).text =
                            getString(R.string.wrong_verification_code)
                        findView<TextView>(R.id.tv_error).show()
                    }
                }
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }
}
