/*
 * Returns setSync bound to this viewModel as a suspend (Boolean, Boolean) -> String? value (null
 * when done, else the error text); HomeShell hands it to the settings.
 */
package com.privinia.kopilca

import com.privinia.kopilca.ui.AppViewModel

internal fun setSyncAction(viewModel: AppViewModel): suspend (Boolean, Boolean) -> String? =
    viewModel::setSync
