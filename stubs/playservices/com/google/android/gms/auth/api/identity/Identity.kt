// Stand-in for Google's authorization service (Play services Identity), a sign-in service that no
// JVM host has: it grants every request at once and hands the app an access token for the scopes
// asked, which the local YouTube stub server accepts (see README).
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.util.UUID

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
    class Builder {
        private var scopes = listOf<Scope>()
        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun build() = AuthorizationRequest(scopes)
    }

    companion object {
        fun builder() = Builder()
    }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution(): Boolean = pendingIntent != null
}

class AuthorizationClient internal constructor() {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = Task(runCatching {
        require(request.requestedScopes.isNotEmpty()) { "Keine Berechtigung angefragt." }
        AuthorizationResult("standin-" + UUID.randomUUID(), null)
    })

    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
        AuthorizationResult(intent?.getStringExtra("accessToken"), null)
}

object Identity {
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient()
}
