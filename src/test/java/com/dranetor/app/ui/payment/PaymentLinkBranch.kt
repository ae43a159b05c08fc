package com.dranetor.app.ui.payment

import android.app.Activity
import android.net.Uri
import io.branch.referral.Branch
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Branch's service answering initSession for a plain (non-Branch) link: no `~feature`, no error. */
@Implements(Branch::class)
class PaymentLinkBranch {
    @Implementation
    fun initSession(callback: Branch.BranchReferralInitListener?, data: Uri?, activity: Activity?): Boolean {
        callback?.onInitFinished(JSONObject().put("+clicked_branch_link", false), null)
        return true
    }
}
