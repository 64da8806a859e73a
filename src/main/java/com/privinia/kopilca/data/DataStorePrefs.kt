/*
 * Keeps app settings and user lists in one Preferences DataStore taken from the application
 * context. Each setting is exposed as a Flow that maps every new Preferences snapshot, plus a
 * suspend setter that writes through edit. When a key is absent, the read returns a default, so
 * the flows never emit null; only syncConsent can return null. Some string sets are appended to
 * inside a single edit, so the read and the write happen as one atomic step, while others are
 * replaced whole. Two flags take their default from marker entries among the custom categories.
 */
package com.privinia.kopilca.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Currencies
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one Preferences DataStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class DataStorePrefs(context: Context) : PrefsStore {
    /**
     * The dataStore property is read from applicationContext, and the constructor's context is not
     * kept as a field.
     */
    private val ds = context.applicationContext.dataStore
    internal val modeKey = stringPreferencesKey("mode")
    internal val emailKey = stringPreferencesKey("email")
    internal val themeKey = stringPreferencesKey("theme")
    internal val chartKey = stringPreferencesKey("chart")
    internal val currencyKey = stringPreferencesKey("currency")
    internal val languageKey = stringPreferencesKey("language")
    internal val bankNotifKey = booleanPreferencesKey("bank_notifications")

    internal val hiddenKey = stringSetPreferencesKey("hidden_categories")
    internal val customKey = stringSetPreferencesKey("custom_categories")
    internal val subsOnKey = booleanPreferencesKey("subcategories_on")

    internal val learnedKey = stringSetPreferencesKey("learned_categories")
    internal val importExcludedKey = stringSetPreferencesKey("import_excluded")
    internal val importAccountsKey = stringSetPreferencesKey("import_accounts")
    internal val goalsShownKey = booleanPreferencesKey("goals_shown")
    internal val goalsKey = stringSetPreferencesKey("spend_goals")
    internal val uncountedKey = stringSetPreferencesKey("uncounted_categories")
    internal val recurringKey = stringSetPreferencesKey("recurring")
    internal val disputedAskedKey = booleanPreferencesKey("disputed_asked")
    internal val termsKey = intPreferencesKey("terms_accepted")
    internal val welcomedKey = stringSetPreferencesKey("welcomed_profiles")
    internal val onboardedKey = intPreferencesKey("onboarded")
    internal val colorBlindKey = booleanPreferencesKey("color_blind")
    internal val animationsKey = booleanPreferencesKey("animations")

    /**
     * A missing key, or a stored key that matches no ThemeMode.key, falls back to SYSTEM.
     */
    override val theme: Flow<ThemeMode> = ds.data.map { p ->
        p[themeKey]?.let { k -> ThemeMode.entries.firstOrNull { it.key == k } } ?: ThemeMode.SYSTEM
    }

    /**
     * An absent key yields an empty set, never null.
     */
    val customKeysFlow: Flow<Set<String>> = ds.data.map { it[customKey] ?: emptySet() }
    val learnedKeysFlow: Flow<Set<String>> = ds.data.map { it[learnedKey] ?: emptySet() }
    val importExcludedFlow: Flow<Set<String>> = ds.data.map { it[importExcludedKey] ?: emptySet() }
    val importAccountsFlow: Flow<Set<String>> = ds.data.map { it[importAccountsKey] ?: emptySet() }

    override val hiddenCategories: Flow<Set<String>> = ds.data.map { it[hiddenKey] ?: emptySet() }
    override val customCategories: Flow<Set<String>> = ds.data.map { it[customKey] ?: emptySet() }
    override val learnedCategories: Flow<Set<String>> = ds.data.map { it[learnedKey] ?: emptySet() }
    override val importExcluded: Flow<Set<String>> = ds.data.map { it[importExcludedKey] ?: emptySet() }
    override val importAccounts: Flow<Set<String>> = ds.data.map { it[importAccountsKey] ?: emptySet() }
    /**
     * An explicit value always wins. Without one, the default is true unless some custom entry's
     * text before its first '|' is exactly "tip:budget". For example, "tip:budget|x" makes the
     * default false.
     */
    override val goalsShown: Flow<Boolean> = ds.data.map { p ->
        p[goalsShownKey] ?: !((p[customKey] ?: emptySet()).any { it.substringBefore('|') == "tip:budget" })
    }
    /**
     * This uses the same derived default as goalsShown, but the marker it looks for is
     * "tip:subcats".
     */
    override val subcategoriesOn: Flow<Boolean> = ds.data.map { p ->
        p[subsOnKey] ?: !((p[customKey] ?: emptySet()).any { it.substringBefore('|') == "tip:subcats" })
    }
    override val spendGoals: Flow<Set<String>> = ds.data.map { it[goalsKey] ?: emptySet() }
    override val recurring: Flow<Set<String>> = ds.data.map { it[recurringKey] ?: emptySet() }
    override val uncountedCategories: Flow<Set<String>> = ds.data.map { it[uncountedKey] ?: emptySet() }
    override val disputedAsked: Flow<Boolean> = ds.data.map { it[disputedAskedKey] ?: false }

    override val bankNotifications: Flow<Boolean> = ds.data.map { it[bankNotifKey] ?: false }

    override val language: Flow<String> = ds.data.map { it[languageKey] ?: "" }
    override val currency: Flow<String> = ds.data.map { it[currencyKey] ?: Currencies.DEFAULT }

    override val welcomed: Flow<Set<String>> = ds.data.map { it[welcomedKey] ?: emptySet() }

    override val colorBlind: Flow<Boolean> = ds.data.map { it[colorBlindKey] ?: false }
    /**
     * Unlike the other boolean flags here, animations default to true when never set.
     */
    override val animations: Flow<Boolean> = ds.data.map { it[animationsKey] ?: true }

    override suspend fun setTheme(theme: ThemeMode) {
        ds.edit { it[themeKey] = theme.key }
    }

    override suspend fun setHiddenCategories(keys: Set<String>) {
        ds.edit { it[hiddenKey] = keys }
    }

    override suspend fun addCustomCategory(encoded: String) {
        // The set is read and rewritten inside one edit, so two concurrent additions cannot
        // overwrite each other. Adding a string that is already present leaves the set unchanged.
        ds.edit { it[customKey] = (it[customKey] ?: emptySet()) + encoded }
    }

    override suspend fun setLearnedCategories(set: Set<String>) {
        ds.edit { it[learnedKey] = set }
    }

    override suspend fun setImportExcluded(keys: Set<String>) {
        ds.edit { it[importExcludedKey] = keys }
    }

    override suspend fun setImportAccounts(set: Set<String>) {
        ds.edit { it[importAccountsKey] = set }
    }

    override suspend fun setGoalsShown(on: Boolean) {
        ds.edit { it[goalsShownKey] = on }
    }

    override suspend fun setSubcategoriesOn(on: Boolean) {
        ds.edit { p ->
            p[subsOnKey] = on
            // при включване добавя подкатегориите по подразбиране, които още липсват
            if (on) {
                val customs = p[customKey] ?: emptySet()
                // Default subcategories are matched against existing entries by the key before
                // '|'. An entry the user has already saved under that key is therefore kept, and
                // no second copy is added. Turning the flag off removes nothing.
                val customKeys = customs.map { it.substringBefore('|') }.toSet()
                val toAdd = Categories.DEFAULT_SUBS
                    .filter { it.key !in customKeys }
                    .map { Categories.encode(it) }
                // The flag and the category list are written in the same edit, so observers never
                // see the flag on without the defaults added.
                p[customKey] = customs + toAdd
            }
        }
    }

    /**
     * This replaces the whole set, unlike addCustomCategory, which only appends one entry.
     */
    override suspend fun setCustomCategories(encoded: Set<String>) {
        ds.edit { it[customKey] = encoded }
    }

    override suspend fun setSpendGoals(encoded: Set<String>) {
        ds.edit { it[goalsKey] = encoded }
    }

    override suspend fun setRecurring(encoded: Set<String>) {
        ds.edit { it[recurringKey] = encoded }
    }

    override suspend fun setUncountedCategories(keys: Set<String>) {
        ds.edit { it[uncountedKey] = keys }
    }

    override suspend fun setDisputedAsked(on: Boolean) {
        ds.edit { it[disputedAskedKey] = on }
    }

    override suspend fun setBankNotifications(on: Boolean) {
        ds.edit { it[bankNotifKey] = on }
    }

    override suspend fun setLanguage(lang: String) {
        ds.edit { it[languageKey] = lang }
    }

    override suspend fun setCurrency(code: String) {
        ds.edit { it[currencyKey] = code }
    }

    override suspend fun setWelcomed(profile: String) {
        // Profiles are only ever added here and never removed, so each profile is welcomed at most
        // once.
        ds.edit { it[welcomedKey] = (it[welcomedKey] ?: emptySet()) + profile }
    }

    override suspend fun setColorBlind(on: Boolean) {
        ds.edit { it[colorBlindKey] = on }
    }

    override suspend fun setAnimations(on: Boolean) {
        ds.edit { it[animationsKey] = on }
    }

    /**
     * onboarded reads a single snapshot through first(), not a live flow, and returns 0 when
     * nothing has been stored.
     */
    override suspend fun onboarded(): Int = ds.data.first()[onboardedKey] ?: 0
    override suspend fun setOnboarded(version: Int) { ds.edit { it[onboardedKey] = version } }
    override suspend fun termsAccepted(): Int = ds.data.first()[termsKey] ?: 0
    override suspend fun acceptTerms(version: Int) { ds.edit { it[termsKey] = version } }
    override suspend fun setChart(key: String) { ds.edit { it[chartKey] = key } }

    /**
     * When no chart has been chosen, this emits "donut".
     */
    override val chart: Flow<String> = ds.data.map { it[chartKey] ?: "donut" }

    internal val consentEmailKey = stringPreferencesKey("sync_consent_email")
    internal val consentKey = booleanPreferencesKey("sync_consent")

    /**
     * The stored consent counts only for the email it was saved with. If consent was saved under
     * one email and asked for under another, the result is null. The result is also null when the
     * email argument is empty or no consent flag exists.
     */
    override suspend fun syncConsent(email: String): Boolean? {
        val p = ds.data.first()
        return if (email.isNotEmpty() && p[consentEmailKey] == email) p[consentKey] else null
    }

    override suspend fun setSyncConsent(email: String, on: Boolean) {
        // The email and the flag are written in one edit, so a snapshot never pairs one account's
        // email with another account's answer.
        ds.edit { it[consentEmailKey] = email; it[consentKey] = on }
    }

    /**
     * The raw stored value, which may be null, is taken from one snapshot and handed to Mode.of
     * unchanged.
     */
    override suspend fun mode(): Mode = Mode.of(ds.data.map { it[modeKey] }.first())

    override suspend fun email(): String = ds.data.map { it[emailKey] ?: "" }.first()

    /**
     * Mode and email are written together in one edit, so mode() and email() read afterwards
     * always come from the same call.
     */
    override suspend fun set(mode: Mode, email: String) {
        ds.edit { p ->
            p[modeKey] = mode.key
            p[emailKey] = email
        }
    }
}
