/*
 * Lists the onboarding pages in the order they are shown, each with title and subtitle string ids
 * and an image drawable id. The pager uses each entry's ordinal as its position and
 * `values().size` as the page count.
 */
package com.dranetor.app.ui.onboarding

import com.dranetor.app.R

enum class OnboardingPage(val titleRes: Int, val subtitleRes: Int, val imageRes: Int) {

    FIRST(R.string.onboarding_title_1, R.string.onboarding_subtitle_1, R.drawable.pay_onboarding_img),
    SECOND(R.string.onboarding_title_2, R.string.onboarding_subtitle_2, R.drawable.soon_onboarding_img),
    THIRD(R.string.onboarding_title_3, R.string.onboarding_subtitle_3, R.drawable.refferal_onboarding_img),
    FOURTH(R.string.onboarding_title_4, R.string.onboarding_subtitle_4, R.drawable.tokenback_onboarding_img)

}
