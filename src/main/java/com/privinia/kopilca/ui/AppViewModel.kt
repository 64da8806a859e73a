/*
 * Drives which screen the app shows, from stored preferences and API session results, and
 * publishes it as a StateFlow. Startup runs once from init: the onboarding checks come first, then
 * route picks auth, guest or account by the stored mode. Every path that switches user calls open
 * to bind the repository before it publishes a Main screen. Account screens then settle cloud-sync
 * consent, and Main carries askSync and guestRecords flags that the UI answers through
 * answerSync and answerAdopt. setSync and deleteAccount suspend so that callers get an error text
 * or null.
 */
package com.privinia.kopilca.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.Mode
import com.privinia.kopilca.data.PrefsStore
import com.privinia.kopilca.data.api.ApiError
import com.privinia.kopilca.data.api.KopilkaApi
import com.privinia.kopilca.data.local.LocalStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Состояние приложения: текущий экран и переходы между экранами. */
class AppViewModel(
    private val prefs: PrefsStore,
    private val api: KopilkaApi,
    private val repo: EntriesRepository,
    private val onProfile: (String) -> Unit = {},
) : ViewModel() {

    // Holds Loading until start has read the preferences.
    private val _screen = MutableStateFlow<Screen>(Screen.Loading)
    val screen = _screen.asStateFlow()

    init {
        viewModelScope.launch { start() }
    }

    /**
     * Привязать данные к пользователю и передать профиль аватара
     * (для гостя, email=null, — пустую строку).
     */
    private suspend fun open(email: String?) {
        repo.open(email)
        // For a guest the null email gives an empty profile through orEmpty.
        val profile = email?.let { LocalStore.profileOf(it) }.orEmpty()
        withContext(Dispatchers.IO) { onProfile(profile) }
    }

    private suspend fun start() {
        // Either value below its threshold, terms 1 or onboarded 2, shows Onboarding and skips
        // routing. finishOnboarding writes exactly these values.
        if (prefs.termsAccepted() < TERMS_VERSION) { _screen.value = Screen.Onboarding; return }
        if (prefs.onboarded() < ONBOARDING_VERSION) { _screen.value = Screen.Onboarding; return }
        route()
    }

    /** Завершение онбординга: принять условия, отметить пройденным и перейти дальше. */
    fun finishOnboarding() = viewModelScope.launch {
        prefs.acceptTerms(TERMS_VERSION); prefs.setOnboarded(ONBOARDING_VERSION)
        route()
    }

    private suspend fun route() {
        when (prefs.mode()) {
            Mode.UNSET -> _screen.value = Screen.Auth()
            Mode.GUEST -> { open(null); _screen.value = Screen.Main(null) }
            Mode.ACCOUNT -> {
                val email = prefs.email()
                open(email)
                // Ошибка API не считается концом сессии.
                val ok = try { api.restore(email) } catch (_: ApiError) { true }
                if (ok) openAccount(email)
                else {
                    // Switches to guest and rebinds the repository before showing Auth, so the
                    // data is no longer tied to the ended account.
                    prefs.set(Mode.GUEST); open(null)
                    _screen.value = Screen.Auth(Ru.SESSION_ENDED)
                }
            }
        }
    }

    /** «Без аккаунта» — осознанный выход из auth → подверждённый гость. */
    fun skip() = viewModelScope.launch {
        prefs.set(Mode.GUEST); open(null); _screen.value = Screen.Main(null)
    }

    /** После входа/регистрации. Email берём у сервера, если он пуст — введённый. */
    fun loggedIn(email: String) = viewModelScope.launch {
        val account = api.email.ifEmpty { email }
        prefs.set(Mode.ACCOUNT, account)
        open(account)
        // Passes the guest record count so Main can offer adoption. The restore path in route uses
        // the default 0, so the prompt follows only a fresh login.
        openAccount(account, repo.guestCount())
    }

    private suspend fun openAccount(email: String, guestRecords: Int = 0) {
        // Согласие на облако: null — ещё не спрашивали.
        val consent = prefs.syncConsent(email)
        // A null consent blocks sync and sets askSync. For example, null gives
        // allowSync(false), askSync true and no trySync.
        repo.allowSync(consent == true)
        _screen.value = Screen.Main(email, askSync = consent == null, guestRecords = guestRecords)
        if (consent == true) repo.trySync()
    }

    /** Ответ на промпт усыновления. */
    fun answerAdopt(move: Boolean) = viewModelScope.launch {
        // Sync runs after adoption only if the repository reports syncOn.
        if (move) { repo.adoptGuest(); if (repo.syncOn.value) repo.trySync() }
        // Нулевой счётчик закрывает промпт усыновления.
        _screen.update { if (it is Screen.Main) it.copy(guestRecords = 0) else it }
    }

    fun answerSync(on: Boolean) = viewModelScope.launch {
        val email = api.email
        prefs.setSyncConsent(email, on)
        repo.allowSync(on)
        // If the screen is not Main, it is replaced with Main for the API email.
        _screen.update { if (it is Screen.Main) it.copy(askSync = false) else Screen.Main(email) }
        if (on) repo.trySync()
    }

    /** Управление согласием из профиля. Возвращает текст ошибки или null. */
    suspend fun setSync(on: Boolean, wipeServer: Boolean): String? {
        // The server wipe happens only when turning sync off. On failure the error detail returns
        // before consent changes.
        if (!on && wipeServer) {
            try { api.deleteServerEntries() } catch (e: ApiError) { return e.detail }
            repo.forgetServerCopy()
        }
        prefs.setSyncConsent(api.email, on)
        repo.allowSync(on)
        // Sync is launched without waiting, so null returns before it finishes.
        if (on) viewModelScope.launch { repo.trySync() }
        return null
    }

    /** Из «Гостя» — на экран входа поверх. */
    fun openAuth() { _screen.value = Screen.Auth(canGoBack = true) }
    fun backToMain() = viewModelScope.launch {
        _screen.value = Screen.Main(if (api.loggedIn) api.email else null)
    }

    /** Null — успех (вышли в гостя). Иначе текст ошибки. */
    suspend fun deleteAccount(password: String, wipe: Boolean): String? {
        // On failure the error detail returns with nothing local changed.
        try { api.deleteAccount(password) } catch (e: ApiError) { return e.detail }
        repo.detachAccount(wipe)
        withContext(Dispatchers.IO) { onProfile("") }
        prefs.set(Mode.GUEST)
        _screen.value = Screen.Main(null)
        return null
    }

    fun logout() = viewModelScope.launch {
        // Sync is turned off before the API logout and the switch to guest.
        repo.allowSync(false)
        api.logout(); prefs.set(Mode.GUEST); open(null); _screen.value = Screen.Main(null)
    }
}
