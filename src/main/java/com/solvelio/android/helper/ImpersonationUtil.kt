package com.solvelio.android.helper

import com.solvelio.android.model.Session

/**
 * When impersonation is enabled, replaces the session's user id, token and e-mail with fixed values.
 */

object ImpersonationUtil {

    const val userId = 0
    const val authToken = "auth_token"
    const val email = "john.doe@example.com"
    @JvmStatic
    var isImpersonation: Boolean = false

    /**
     * Mutates and returns the same session; null in gives null out.
     */
    @JvmStatic
    fun impersonate(session: Session?): Session? {
        // The flag is copied even when off, so every session records whether it was impersonated.
        session?.isImpersonation = ImpersonationUtil.isImpersonation
        if (ImpersonationUtil.isImpersonation) {
            session?.data?.id = ImpersonationUtil.userId
            session?.data?.attributes?.auth_token = ImpersonationUtil.authToken
            session?.data?.attributes?.email = ImpersonationUtil.email
        }
        return session
    }
}
