package com.lorvotix.mobile1c.core.session

import com.lorvotix.mobile1c.core.model.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the logged-in session for the app's lifetime; every screen after login reads it here. */
class SessionManager {
    private val state = MutableStateFlow<Session?>(null)

    val session: StateFlow<Session?> = state.asStateFlow()

    val current: Session?
        get() = state.value

    fun set(session: Session) {
        state.value = session
    }

    fun clear() {
        state.value = null
    }
}
