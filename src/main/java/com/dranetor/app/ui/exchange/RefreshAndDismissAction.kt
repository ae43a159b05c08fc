/*
 * Resets whichever parent views exist: SellFlowView shows card entry, ExchangeView clears inputs.
 */
package com.dranetor.app.ui.exchange

class RefreshAndDismissAction(private val sellFlowView: SellFlowView?, private val exchangeView: ExchangeView?) : () -> Unit {
    override fun invoke() {
        sellFlowView?.showCardEntry()
        exchangeView?.clearInputs()
    }

}
