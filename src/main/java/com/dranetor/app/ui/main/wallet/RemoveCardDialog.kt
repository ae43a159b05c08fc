/*
 * Confirmation dialog for deleting a saved card: keep_button and close_icon dismiss, remove_button
 * starts removeCard, and close_button asks the nearest RefreshListener to refresh before
 * dismissing. removeCard runs in launchSafe and locks the three controls. It then deletes the
 * first cached card token through the deposit API, clears and reloads the cached tokens, and swaps
 * the title, icon and buttons into a removed state. On failure it unlocks the controls and
 * rethrows, so the dialog stays as it was.
 */
package com.dranetor.app.ui.main.wallet

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dranetor.app.R
import com.dranetor.app.api.ElipayApi
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.api.deposit.CardToken
import com.dranetor.app.ui.CoroutineAwareDialog
import com.dranetor.app.util.hide
import com.dranetor.app.util.show

import kotlinx.coroutines.Job

/**
 * Диалог удаления карты
 *
 * Показывает интерфейс удаления карты пополнения
 *
 * @property layoutId ID разметки диалога
 */
class RemoveCardDialog() : CoroutineAwareDialog() {
    private val layoutId: Int = R.layout.dialog_remove_card

    override fun initView(view: View, savedInstanceState: Bundle?) {

        view.findViewById<TextView>(R.id.keep_button).setOnClickListener {
            dismiss()
        }
        view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            dismiss()
        }
        view.findViewById<TextView>(R.id.remove_button).setOnClickListener {
            removeCard()
        }
        view.findViewById<TextView>(R.id.close_button).setOnClickListener {
            // Ищем слушателя среди родительских фрагментов, затем в activity или context
            var fragment: Fragment? = parentFragment
            var listener: Any? = fragment
            // Same search as in NoCardDialog, but for RefreshListener: parent fragments first,
            // then the activity, then the context.
            while (listener !is RefreshListener) {
                fragment = fragment?.parentFragment
                listener = fragment
                if (listener is RefreshListener || fragment?.parentFragment != null) continue
                listener = activity as? RefreshListener ?: context as? RefreshListener
                break
            }
            (listener as RefreshListener?)?.refresh()
            dismiss()
        }
    }

    override val viewLayoutId get() = layoutId

    override fun releaseViews() {}

    /**
     * Удаляет первую сохранённую карту и показывает экран подтверждения
     *
     * @return Корутина обработки запроса
     */
    private fun removeCard(): Job = launchSafe {


        // Locking clicks stops a second delete or a dismiss while the request is running.
        val removeButton = innerView.findViewById<TextView>(R.id.remove_button)
        removeButton.isClickable = false

        val keepButton = innerView.findViewById<TextView>(R.id.keep_button)
        keepButton.isClickable = false

        val closeIcon = innerView.findViewById<ImageView>(R.id.close_icon)
        closeIcon.isClickable = false


        try {
            // first() throws on an empty token list, which takes the catch path like a failed
            // request; only the first token is ever removed.
            val token: CardToken = GlobalStorage.getCardTokens().first()

            ElipayApi.deposit.deleteCardToken(GlobalStorage.keyPart, token.id)
        } catch (e: Exception) {
            // The controls are unlocked before rethrowing so the user can retry or close after an
            // error.
            removeButton.isClickable = true
            keepButton.isClickable = true
            closeIcon.isClickable = true
            throw e
        }
        // Runs only after a successful delete, so the cache is not cleared when the request fails.
        GlobalStorage.clear("cardTokens")
        // Перезагружаем список карт после очистки кэша
        GlobalStorage.getCardTokens()

        closeIcon.isClickable = true
        // Rebinding close_icon replaces its plain dismiss, so closing after a removal also
        // triggers a refresh.
        closeIcon.setOnClickListener {
            // Ищем слушателя среди родительских фрагментов, затем в activity или context
            var fragment: Fragment? = parentFragment
            var listener: Any? = fragment
            while (listener !is RefreshListener) {
                fragment = fragment?.parentFragment
                listener = fragment
                if (listener is RefreshListener || fragment?.parentFragment != null) continue
                listener = activity as? RefreshListener ?: context as? RefreshListener
                break
            }
            (listener as RefreshListener?)?.refresh()
            dismiss()
        }
        // Title and icon switch to the removed state.
        val titleAccount = innerView.findViewById<TextView>(R.id.title_text)
        titleAccount.text =
            getString(R.string.card_removed)
        innerView.findViewById<ImageView>(R.id.coin_icon)
            .setImageResource(R.drawable.ic_card_removed)
        // Switches to the confirmation view: keep and remove buttons fade out and close_button
        // fades in.
        innerView.findViewById<TextView>(R.id.keep_button).hide(animation = true)
        innerView.findViewById<TextView>(R.id.remove_button).hide(animation = true)
        innerView.findViewById<TextView>(R.id.close_button).show(animation = true)
    }

}
