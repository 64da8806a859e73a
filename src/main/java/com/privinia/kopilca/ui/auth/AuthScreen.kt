/*
 * Draws the sign-in form from the state held by AuthViewModel and passes every user action back to
 * it, so the screen itself keeps no state. Each new state value redraws the form. state.tab
 * decides which fields, which button label and which link appear. Every field edit goes to a
 * matching view model setter. Submitting goes to vm.submit, either from the main button or from
 * the Done key on the last password field. While state.busy is set, the inputs, the tab switch and
 * the skip button are disabled, and the button shows a spinner. PasswordField wraps SoftField to
 * add masking and a show/hide toggle.
 */
package com.privinia.kopilca.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.kopilca.R
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.Segmented
import com.privinia.kopilca.ui.theme.SoftField

/**
 * Sign-in screen: login, registration and password reset, with an option to
 * continue without an account.
 */
@Composable
fun AuthScreen(
    vm: AuthViewModel,
    /** Continues without an account. */
    onSkip: () -> Unit,
    /** When set, a back button replaces the skip button and the skip hint. */
    onBack: (() -> Unit)?,
) {
    // The state is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED. Every state the view model emits replaces this value and redraws the screen.
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = KopilkaTheme.colors

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .safeDrawingPadding()
            // Keeps the scrollable form clear of the keyboard.
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column scrolls because the register tab stacks email, name and two password fields
        // plus the message and button, which can exceed the height left once the keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Top bar with two slots spread to the edges: a back button on the left, or a skip
            // button on the right when there is no back button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                if (onBack != null) {
                    TextButton(onClick = onBack) { Text(Ru.DONE) }
                } else {
                    // The 1 dp spacer fills the left slot so that SpaceBetween pushes the skip
                    // button to the right edge. With a single child, SpaceBetween would leave it
                    // at the start.
                    Spacer(Modifier.size(1.dp))
                }
                if (onBack == null) {
                    // Skip is disabled while a request is running. The back button above has no
                    // such check.
                    TextButton(onClick = onSkip, enabled = !state.busy) {
                        Text(Ru.SKIP)
                    }
                }
            }

            // Logo mark and app name side by side above the card.
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_logo),
                    // Decorative beside the name it precedes.
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                )
                Spacer(Modifier.size(12.dp))
                Text(Ru.APP, style = MaterialTheme.typography.headlineSmall)
            }

            Card(
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = colors.card,
                ),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Forgot-password shows a title instead of the
                    // login/register switch.
                    if (state.tab != AuthTab.FORGOT) {
                        // The switch only offers LOGIN and REGISTER. This branch runs only when
                        // the tab is not FORGOT, so the selected value is always one of the two
                        // options. Picking one calls vm.tab.
                        Segmented(
                            options = listOf(AuthTab.LOGIN, AuthTab.REGISTER),
                            selected = state.tab,
                            onSelect = vm::tab,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                        ) { Text(it.label) }
                    } else {
                        Text(Ru.FORGOT, style = MaterialTheme.typography.titleMedium)
                    }

                    // Email is the one field shown on all three tabs. ImeAction.Next moves focus
                    // to the next field, whether that is name, password or nothing on FORGOT.
                    SoftField(
                        value = state.email,
                        onValueChange = vm::email,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        label = { Text(Ru.EMAIL) },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                    )

                    // The name field exists only on REGISTER, between email and password.
                    if (state.tab == AuthTab.REGISTER) {
                        SoftField(
                            value = state.name,
                            onValueChange = vm::name,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                            label = { Text(Ru.NAME) },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            singleLine = true,
                        )
                    }

                    if (state.tab != AuthTab.FORGOT) {
                        // On LOGIN the password is the last field, so the keyboard shows Done and
                        // pressing it calls vm.submit. On REGISTER, last is false, so the key is
                        // Next and moves focus to the confirm field. There, Done submits.
                        PasswordField(
                            value = state.password,
                            onChange = vm::password,
                            label = Ru.PASSWORD,
                            show = state.showPassword,
                            onToggle = vm::toggleShow,
                            enabled = !state.busy,
                            last = state.tab == AuthTab.LOGIN,
                            onDone = vm::submit,
                        )
                    }

                    if (state.tab == AuthTab.REGISTER) {
                        // The confirm field reads the same showPassword flag and calls the same
                        // toggleShow, so tapping show on either field reveals both passwords at
                        // once.
                        PasswordField(
                            value = state.password2,
                            onChange = vm::password2,
                            label = Ru.PASSWORD_AGAIN,
                            show = state.showPassword,
                            onToggle = vm::toggleShow,
                            enabled = !state.busy,
                            last = true,
                            onDone = vm::submit,
                        )
                    }

                    // The message area appears only when state.message is not empty.
                    // errorFlag picks the expense colour for errors and the income colour
                    // otherwise, for example after a reset link is sent.
                    if (state.message.isNotEmpty()) {
                        Text(
                            state.message,
                            color = if (state.errorFlag) colors.expense else colors.income,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // The button and the keyboard Done key both call vm.submit. Disabling the
                    // button while busy stops repeated taps from starting another request.
                    Button(
                        onClick = vm::submit,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !state.busy,
                    ) {
                        if (state.busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // This when is an argument value, so it must cover every AuthTab case.
                            // Adding a tab makes this line fail to compile until it is given a
                            // label.
                            Text(
                                when (state.tab) {
                                    AuthTab.LOGIN -> Ru.SIGN_IN
                                    AuthTab.REGISTER -> Ru.CREATE_ACCOUNT
                                    AuthTab.FORGOT -> Ru.SEND_LINK
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    // The link under the button moves between LOGIN and FORGOT in both directions.
                    // REGISTER maps to Unit so that the when still covers every tab and shows
                    // nothing there.
                    when (state.tab) {
                        AuthTab.LOGIN -> TextButton(
                            onClick = { vm.tab(AuthTab.FORGOT) },
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            enabled = !state.busy,
                        ) { Text(Ru.FORGOT) }

                        AuthTab.FORGOT -> TextButton(
                            onClick = { vm.tab(AuthTab.LOGIN) },
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            enabled = !state.busy,
                        ) { Text(Ru.BACK) }

                        AuthTab.REGISTER -> Unit
                    }
                }
            }

            // The skip hint follows the skip button. Both show only when onBack is null.
            if (onBack == null) {
                Text(
                    Ru.SKIP_HINT,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    color = colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Single-line password input. show switches between plain text and PasswordVisualTransformation,
 * and the trailing text button calls onToggle. The keyboard type is Password with autocorrect off.
 * last chooses between Done and Next on the keyboard.
 */
@Composable
private fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    show: Boolean,
    onToggle: () -> Unit,
    enabled: Boolean,
    /** The last field shows Done on the keyboard instead of Next. */
    last: Boolean,
    onDone: () -> Unit,
) {
    // Only onDone is handled. When last is false the key is Next, onDone never fires, and focus
    // moves to the next field instead. The toggle button reads no enabled value, so the enabled
    // flag does not reach it.
    SoftField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = {
            TextButton(onClick = onToggle) { Text(if (show) Ru.HIDE else Ru.SHOW) }
        },
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
    )
}
