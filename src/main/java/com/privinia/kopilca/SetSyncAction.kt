/*
 * Returns setSync bound to this viewModel as a suspend (Boolean, Boolean) -> String value.
 */
package com.privinia.kopilca

import com.privinia.kopilca.ui.AppViewModel

private fun setSyncAction(viewModel: AppViewModel): suspend (Boolean, Boolean) -> String =
    viewModel::setSync
