/*
 * Returns deleteAccount bound to this viewModel as a suspend (String, Boolean) -> String? value
 * (null when done, else the error text); HomeShell hands it to the settings.
 */
package com.privinia.kopilca

import com.privinia.kopilca.ui.AppViewModel

internal fun deleteAccountAction(viewModel: AppViewModel): suspend (String, Boolean) -> String? =
    viewModel::deleteAccount
