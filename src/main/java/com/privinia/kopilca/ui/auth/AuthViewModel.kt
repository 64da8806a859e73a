/*
 * Drives the sign-in screen's three tabs (login, registration, password recovery) from a single
 * immutable AuthState held in a StateFlow. Field setters and tab switches rewrite that state, and
 * submit validates the current tab, then hands the network call to run. Run keeps the busy flag
 * and any ApiError message in the state, and only a successful login calls onLoggedIn.
 */
package com.privinia.kopilca.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privinia.kopilca.data.api.ApiError
import com.privinia.kopilca.data.api.KopilkaApi
import com.privinia.kopilca.ui.Ru
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A plausible email: something@domain.tld, no spaces; the server has the last word. */
internal val EMAIL_RE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/**
 * Вход / регистрация / восстановление пароля.
 * После успешного входа вызывается [onLoggedIn] с email пользователя.
 */
class AuthViewModel(
    private val api: KopilkaApi,
    private val onLoggedIn: (email: String) -> Unit,
    initialMessage: String = "",
) : ViewModel() {

    /**
     * The state starts with initialMessage, so text passed in at construction is visible on first
     * render.
     */
    private val _state = MutableStateFlow(
        AuthState(
            message = initialMessage,
        ),
    )
    val state: StateFlow<AuthState> = _state.asStateFlow()

    fun tab(t: AuthTab) {
        // Email and name are kept across tab switches, but both passwords and any message are
        // cleared.
        _state.update { it.copy(tab = t, password = "", password2 = "", message = "") }
    }

    /**
     * Input past the limit is cut, not rejected: a 300-character email keeps only its first 254.
     */
    fun email(v: String) = _state.update { it.copy(email = v.take(254)) }
    fun password(v: String) = _state.update { it.copy(password = v.take(128)) }
    fun password2(v: String) = _state.update { it.copy(password2 = v.take(128)) }
    fun name(v: String) = _state.update { it.copy(name = v.take(100)) }
    fun toggleShow() = _state.update { it.copy(showPassword = !it.showPassword) }

    /** Сабмит текущей вкладки. */
    fun submit() {
        val s = _state.value
        // While a request is in flight, further submits are ignored.
        if (s.busy) return
        val em = s.email.trim().lowercase()
        when (s.tab) {
            AuthTab.LOGIN -> {
                if (em.isEmpty() || s.password.isEmpty()) return error(Ru.ENTER_EMAIL_PASSWORD)
                run {
                    val login = api.login(em, s.password)
                    _state.update { it.copy(password = "") }
                    // If the server returns an empty email, the typed address is used instead.
                    onLoggedIn(login.email.ifEmpty { em })
                }
            }
            AuthTab.REGISTER -> {
                // Checks run in order, and only the first failure is shown.
                if (!EMAIL_RE.matches(em)) return error(Ru.BAD_EMAIL)
                if (s.password.isEmpty()) return error(Ru.ENTER_EMAIL_PASSWORD)
                if (s.password != s.password2) return error(Ru.PASSWORDS_DIFFER)
                run {
                    val message = api.register(em, s.password, s.name.trim())
                    _state.update {
                        it.copy(
                            tab = AuthTab.LOGIN,
                            password = "",
                            password2 = "",
                            message = message,
                            errorFlag = false,
                        )
                    }
                }
            }
            AuthTab.FORGOT -> {
                if (!EMAIL_RE.matches(em)) return error(Ru.ENTER_EMAIL)
                run {
                    val message = api.forgotPassword(em)
                    _state.update { it.copy(tab = AuthTab.LOGIN, message = message, errorFlag = false) }
                }
            }
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun error(text: String) {
        _state.update { it.copy(message = text, errorFlag = true) }
    }

    /**
     * Busy is set before the coroutine launches, so a second submit is already blocked. An
     * ApiError becomes an error message, and the finally block always clears busy.
     */
    private fun run(block: suspend () -> Unit) {
        _state.update { it.copy(busy = true, message = "") }
        viewModelScope.launch {
            try {
                block()
            } catch (e: ApiError) {
                error(e.detail)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
