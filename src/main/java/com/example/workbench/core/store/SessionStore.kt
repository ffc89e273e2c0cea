/*
 * Keeps the access and refresh tokens in the app's shared preferences, so a session outlives a
 * restart of the app.
 */
package com.example.workbench.core.store

import android.content.Context
import com.example.workbench.data.TokenResponse

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun isLoggedIn(): Boolean = accessToken() != null

    fun save(tokens: TokenResponse) {
        prefs.edit()
            .putString(KEY_ACCESS, tokens.accessToken)
            .putString(KEY_REFRESH, tokens.refreshToken)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    fun accessToken(): String? = prefs.getString(KEY_ACCESS, null)

    fun refreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
