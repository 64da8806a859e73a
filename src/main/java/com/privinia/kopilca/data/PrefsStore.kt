/*
 * Declares the app's persisted settings as a contract. Most preferences are exposed as a Flow to
 * observe and are paired with a suspend setter that writes them. A few values are read once by
 * suspend calls instead of being observed: the accepted terms version, the onboarding version, the
 * mode, the email and the per-email sync consent.
 */
package com.privinia.kopilca.data

import kotlinx.coroutines.flow.Flow

interface PrefsStore {
    /** Версия принятой Политики. */
    suspend fun termsAccepted(): Int
    /**
     * Counterpart of termsAccepted(), which reads the version this stores.
     */
    suspend fun acceptTerms(version: Int)

    val currency: Flow<String>
    val theme: Flow<ThemeMode>
    /** Цветовая схема графика. */
    val chart: Flow<String>
    /** Режим для дальтоников. */
    val colorBlind: Flow<Boolean>
    /** Анимации интерфейса. */
    val animations: Flow<Boolean>
    val bankNotifications: Flow<Boolean>
    val language: Flow<String>
    /**
     * The set-valued preferences hold encoded strings, and their setters take strings that are
     * already encoded, so the caller owns the format.
     */
    val spendGoals: Flow<Set<String>>
    val customCategories: Flow<Set<String>>
    val recurring: Flow<Set<String>>
    val learnedCategories: Flow<Set<String>>
    /**
     * Read once instead of observed, and setOnboarded writes this value.
     */
    suspend fun onboarded(): Int
    val importAccounts: Flow<Set<String>>
    val importExcluded: Flow<Set<String>>
    val disputedAsked: Flow<Boolean>
    val uncountedCategories: Flow<Set<String>> // категории, не учитываемые в сводке
    val hiddenCategories: Flow<Set<String>> // скрытые категории
    val subcategoriesOn: Flow<Boolean>
    val goalsShown: Flow<Boolean>
    val welcomed: Flow<Set<String>>
    /** Согласие на синхронизацию, данное для этой почты. */
    suspend fun syncConsent(email: String): Boolean?
    /**
     * Consent is keyed by email, so each address keeps its own flag.
     */
    suspend fun setSyncConsent(email: String, on: Boolean)

    /** Выбранный режим. */
    suspend fun mode(): Mode
    /**
     * Read together with mode(), and set() writes both at once.
     */
    suspend fun email(): String

    /** Сохраняет режим и почту. */
    suspend fun set(mode: Mode, email: String = "")
    suspend fun setLanguage(lang: String)
    suspend fun setCurrency(code: String)
    suspend fun setTheme(theme: ThemeMode)
    suspend fun setChart(key: String)
    suspend fun setColorBlind(on: Boolean)
    suspend fun setAnimations(on: Boolean)
    suspend fun setBankNotifications(on: Boolean)
    suspend fun setOnboarded(version: Int)
    suspend fun setSpendGoals(encoded: Set<String>)
    suspend fun setCustomCategories(encoded: Set<String>)
    /**
     * Adds one encoded category, while setCustomCategories replaces the whole set.
     */
    suspend fun addCustomCategory(encoded: String)
    suspend fun setRecurring(encoded: Set<String>)
    suspend fun setLearnedCategories(set: Set<String>)
    suspend fun setImportAccounts(set: Set<String>)
    suspend fun setImportExcluded(keys: Set<String>)
    suspend fun setDisputedAsked(on: Boolean)
    suspend fun setUncountedCategories(keys: Set<String>)
    suspend fun setHiddenCategories(keys: Set<String>)
    suspend fun setSubcategoriesOn(on: Boolean)
    suspend fun setGoalsShown(on: Boolean)
    /**
     * Takes a single profile, unlike the set-based setters that replace the whole set.
     */
    suspend fun setWelcomed(profile: String)
}
