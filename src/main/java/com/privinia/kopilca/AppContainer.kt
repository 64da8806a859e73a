/*
 * Builds and holds the app's shared objects: the API client, the entries repository, suggestions
 * and preferences. openLocal reads preferences to apply language and currency and to decide
 * whether to open a guest or account database, and the openLock mutex runs these calls one at a
 * time. A background coroutine started in init watches entries, open state and the not-counted
 * categories, then updates the month summary and the widget. accountOrNull picks the request owner
 * from the API login or from the owner recorded by openLocal.
 */
package com.privinia.kopilca

import android.content.Context
import android.os.Build
import android.util.Log
import com.privinia.kopilca.data.DataStorePrefs
import com.privinia.kopilca.data.EntriesRepository
import com.privinia.kopilca.data.Mode
import com.privinia.kopilca.data.api.HttpClients
import com.privinia.kopilca.data.api.KopilkaApi
import com.privinia.kopilca.data.api.ServerUrl
import com.privinia.kopilca.data.bank.SuggestionStore
import com.privinia.kopilca.data.local.KeystoreSealer
import com.privinia.kopilca.data.local.LocalStore
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Money
import com.privinia.kopilca.data.session.KeystoreRefreshTokenStore
import com.privinia.kopilca.ui.main.MonthModel
import com.privinia.kopilca.widget.KopilkaWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Простой DI-контейнер. Держит [api], репозитории и открывает локальную базу
 * ([openLocal]).
 *
 * [openLock] сериализует [openLocal].
 */
class AppContainer(context: Context) {

    /**
     * While false, log stays null and false is also passed to ServerUrl.normalize and
     * HttpClients.create.
     */
    private val debug = false

    private val log: ((String) -> Unit)? =
        if (debug) ({ line -> Log.d("KopilkaApi", line) }) else null

    /**
     * Plain http is allowed only in a [debug] build or for a server set through
     * [ServerUrl.PROPERTY]; normalize still accepts it only for its loopback and emulator hosts.
     */
    private val cleartext = debug || ServerUrl.override != null

    val prefs = DataStorePrefs(context)

    /**
     * Device label is "Android " plus the model with control characters removed, trimmed and
     * capped at 100 characters; a null model gives just "Android".
     */
    val api: KopilkaApi = KopilkaApi(
        ServerUrl.normalize(ServerUrl.current, cleartext),
        HttpClients.create(log = log, allowCleartext = cleartext),
        KeystoreRefreshTokenStore(context),
        ("Android " + (Build.MODEL ?: "").filter { !it.isISOControl() }).trim().take(100),
    )

    /**
     * The local store lives under filesDir and is sealed with a KeystoreSealer; the repository
     * also uses the api.
     */
    val entries = EntriesRepository(LocalStore(context.filesDir, KeystoreSealer()), api)

    /** Отложенное действие; null — нет действия. */
    val pendingAction = MutableStateFlow<String?>(null)

    // Владелец открытой локальной базы; null для гостя.
    @Volatile private var localAccount: String? = null

    @Volatile var bankNotificationsOn: Boolean = false

    val suggestions: SuggestionStore =
        SuggestionStore(
            context.filesDir,
            KeystoreSealer(),
        )

    private val openLock = Mutex()

    /** Открыть локальную/гостевую базу, если ещё не открыта. false — условия
     *  (соглашение, онбординг, режим) ещё не выполнены. */
    suspend fun openLocal(): Boolean = openLock.withLock {
        // Language and currency are applied on every call, even when the database is already open,
        // because this runs before the early returns.
        Lang.apply(prefs.language.first())
        Money.currency = prefs.currency.first()
        if (entries.opened.value) return@withLock true
        // Terms must be at least 1 and onboarding at least 2; below either, nothing is opened.
        if (prefs.termsAccepted() < 1) return@withLock false
        if (prefs.onboarded() < 2) return@withLock false   // онбординг не пройден
        when (prefs.mode()) {
            Mode.UNSET -> false
            // A guest clears localAccount, so accountOrNull returns null unless the API is logged
            // in.
            Mode.GUEST -> { localAccount = null; entries.open(null); true }
            Mode.ACCOUNT -> {
                val email = prefs.email()
                localAccount = email
                entries.open(email); true
            }
        }
    }

    init {
        // Следит за категориями «не считать» и обновляет сводку месяца и виджет.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // Emits whenever any of the three flows changes; entries and opened only act as
            // triggers, and just the uncounted set is passed on.
            combine(entries.entries, entries.opened, prefs.uncountedCategories) { _, _, uncounted -> uncounted }
                .collect { uncounted ->
                    MonthModel.uncounted = uncounted
                    // A failing widget refresh is caught so the collection keeps running.
                    runCatching { KopilkaWidget.refresh(context) }
                }
        }
    }

    /** Владелец для запросов: email вошедшего аккаунта, иначе локальный владелец. */
    fun accountOrNull(): String? = if (api.loggedIn) api.email.ifEmpty { localAccount } else localAccount
}
