/*
 * Returns deleteAccount bound to this viewModel as a suspend (String, Boolean) -> String value.
 */
package com.privinia.kopilca

import com.privinia.kopilca.ui.AppViewModel

private fun deleteAccountAction(viewModel: AppViewModel): suspend (String, Boolean) -> String =
    viewModel::deleteAccount
