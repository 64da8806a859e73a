/*
 * Renders a four-page first-run flow: acceptance of terms, theme, access and currency choices, a
 * preview of the default categories with a subcategory switch, and a summary of ways to enter
 * operations with a bank-notification toggle. OnboardingScreen holds none of the flow's state. The
 * current step, the acceptance flag and every setting arrive as parameters, and each change goes
 * back through its callback, so the caller must store the new value and recompose before anything
 * moves. OnboardingScreen picks the page for the step and frames it with a back button, step dots
 * and a forward button. The page composables only draw and forward their own callbacks.
 */
package com.privinia.kopilca.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

import com.privinia.kopilca.R
import com.privinia.kopilca.data.ThemeMode
import com.privinia.kopilca.data.model.Categories
import com.privinia.kopilca.data.model.Currencies
import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.main.Access
import com.privinia.kopilca.ui.main.AccessSettings
import com.privinia.kopilca.ui.main.BankNotificationsSetting
import com.privinia.kopilca.ui.theme.CategoryIcons
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.KopilkaColors
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.SoftSwitch
import com.privinia.kopilca.ui.theme.categoryColor

/**
 * Number of step dots drawn. The forward button treats STEPS - 1 as the last index; the page switch
 * lists its pages by index, so changing the step count means updating it as well.
 */
private const val STEPS = 4

/**
 * Онбординг: четыре шага — приветствие с согласием, тема и валюта, категории, способы ввода операций.
 */
@Composable
fun OnboardingScreen(
    theme: ThemeMode, onTheme: (ThemeMode) -> Unit,
    currency: String, onCurrency: (String) -> Unit,
    access: Access,
    onDone: () -> Unit,
    step: Int, onStep: (Int) -> Unit,
    accepted: Boolean, onAccept: (Boolean) -> Unit,
    subsOn: Boolean, onSubs: (Boolean) -> Unit,
    bankNotif: Boolean, onBankNotif: (Boolean) -> Unit,
) {
    val c = KopilkaTheme.colors
    // Intercepts system back only from step 1 onward, moving one step back through onStep. On step
    // 0 the handler is disabled, so the back press passes on to the other handlers in the
    // dispatcher.
    BackHandler(enabled = step > 0) { onStep(step - 1) }
    Column(
        Modifier.fillMaxSize().background(c.bg).safeDrawingPadding().padding(horizontal = 24.dp)
    ) {
        // «← Назад» — сверху
        Box(Modifier.fillMaxWidth().height(60.dp)) {
            // Does the same move as the system back handler and is hidden on the first step. The
            // 60 dp box keeps its height even when empty, so the content below does not jump
            // between steps.
            if (step > 0) {
                TextButton(
                    onClick = { onStep(step - 1) },
                    modifier = Modifier.align(Alignment.CenterStart).height(52.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text(Ru.BACK) }
            }
        }

        // weight(1f) gives this column all the height left after the back row, the dots and the
        // button, which keeps those pinned in place. The scroll lets a page taller than that space
        // scroll inside it.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
        ) {
            // Any step of 3 or more shows the input page, so out-of-range values still render
            // something. This code never produces a negative step, because back is offered only
            // above 0.
            when (step) {
                0 -> Welcome(accepted, onAccept)
                1 -> ThemeStep(theme, onTheme, access, currency, onCurrency)
                2 -> CategoriesStep(subsOn, onSubs)
                else -> InputStep(bankNotif, onBankNotif)
            }
        }

        // Точки шагов
        Row(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            // The dot whose index equals step uses the primary color and the rest use a faded
            // muted color. For step 2, the third dot is highlighted.
            repeat(STEPS) { i ->
                Box(
                    Modifier.padding(horizontal = 4.dp).size(8.dp).clip(CircleShape)
                        .background(if (i == step) MaterialTheme.colorScheme.primary else c.muted.copy(alpha = 0.3f))
                )
            }
        }
        // Forward calls onStep(step + 1) on steps 0 to 2 and onDone on step 3. On step 0 it is
        // enabled only while accepted is true, so unticking the box after returning to step 0
        // disables it again. Later steps never check the flag.
        Button(
            onClick = { if (step < STEPS - 1) onStep(step + 1) else onDone() },
            enabled = step > 0 || accepted, // без согласия с условиями — не дальше
            modifier = Modifier.fillMaxWidth().height(54.dp),
        ) {
            // The label follows the same split: start on step 0, done on step 3, next in between.
            Text(
                if (step == 0) Ru.START else if (step == STEPS - 1) Ru.DONE else Ru.NEXT,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** 0 — приветствие и согласие с условиями. */
@Composable
private fun Welcome(accepted: Boolean, onAccept: (Boolean) -> Unit) {
    val c = KopilkaTheme.colors
    // Read during composition so the link listeners below can hand their addresses to the platform
    // URI handler.
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.ic_logo), null, modifier = Modifier.size(120.dp))
        Spacer(Modifier.height(20.dp))
        Text(Ru.APP, style = MaterialTheme.typography.headlineMedium)
        Text(Ru.TAGLINE, color = c.muted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(48.dp))
        val linkStyles = TextLinkStyles(
            SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)
        )
        // Builds one sentence from a prefix, the terms link, the joining words and the privacy
        // link. Each link is a Clickable annotation with its own tag and the shared underline
        // style, and its listener passes a fixed URI to the handler.
        val text = buildAnnotatedString {
            append(Ru.ACCEPT_PREFIX)
            // Ссылки на условия и политику прямо в тексте согласия.
            withLink(
                LinkAnnotation.Clickable(
                    "terms",
                    styles = linkStyles,
                    linkInteractionListener = LinkInteractionListener { uriHandler.openUri("https://app.example/terms") },
                )
            ) { append(Ru.TERMS) }
            append(Ru.ACCEPT_AND)
            withLink(
                LinkAnnotation.Clickable(
                    "privacy",
                    styles = linkStyles,
                    linkInteractionListener = LinkInteractionListener { uriHandler.openUri("https://app.example/privacy") },
                )
            ) { append(Ru.PRIVACY_GENITIVE) }
        }
        // Only the checkbox toggles acceptance. The row and the text have no click handler, so
        // tapping the sentence outside the links does nothing, and tapping a link opens a page
        // without changing accepted.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The new checked value goes straight to the caller, and the box shows whatever
            // accepted the caller passes back.
            Checkbox(checked = accepted, onCheckedChange = onAccept)
            Spacer(Modifier.width(4.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 2 — стандартные категории и подкатегории. */
@Composable
private fun CategoriesStep(subsOn: Boolean, onSubs: (Boolean) -> Unit) {
    val c = KopilkaTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Text(Ru.ONB_CATEGORIES_TITLE, style = MaterialTheme.typography.headlineSmall)
        Text(Ru.ONB_CATEGORIES_HINT, color = c.muted, modifier = Modifier.padding(top = 8.dp, bottom = 16.dp))
        // Превью стандартного набора категорий.
        listOf(
            Ru.EXPENSE to Categories.EXPENSE,
            Ru.INCOME to Categories.INCOME,
        ).forEach { (title, list) ->
            Text(title, color = c.muted, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp, top = 8.dp))
            // Chips wrap onto new lines with 8 dp gaps in both directions, so a long category list
            // does not overflow the screen width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                list.forEach { cat ->
                    val col = categoryColor(cat.key)
                    // The same category color is used twice: at 14 percent alpha for the chip
                    // background and at full strength behind the white icon, so each chip reads as
                    // one hue. The chips are a preview only and have no click handler.
                    Row(
                        Modifier
                            .clip(MaterialTheme.shapes.large)
                            .background(col.copy(alpha = 0.14f))
                            .padding(start = 8.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(26.dp).clip(CircleShape).background(col),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                CategoryIcons.of(cat.key),
                                null,
                                Modifier.size(16.dp),
                                tint = Color.White,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(cat.title, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        // Иллюстрация: можно добавить свою категорию.
        Row(Modifier.padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(Ru.ONB_OWN, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(12.dp))
            // A decorative chip tilted by -6 degrees through graphicsLayer, which rotates only the
            // drawing and not the layout bounds. It has no click handler.
            Row(
                Modifier
                    .graphicsLayer { rotationZ = -6f }
                    .clip(MaterialTheme.shapes.large)
                    .border(1.dp, c.income, MaterialTheme.shapes.large)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Glyph(KopilkaIcons.add, 18, c.income)
                Spacer(Modifier.width(8.dp))
                Text(Ru.CATEGORY_NEW_CHIP, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The only control on this page. The switch shows subsOn and reports changes through
        // onSubs. The label column takes the remaining width, so the switch sits at the end.
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp).clip(MaterialTheme.shapes.large)
                .background(c.card).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(Ru.SUBCATEGORIES_ON)
                Text(Ru.SUBCATEGORIES_ON_HINT, color = c.muted, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(16.dp))
            SoftSwitch(subsOn, onSubs)
        }
    }
}

/** 1 — тема приложения, доступ и валюта. */
@Composable
private fun ThemeStep(
    theme: ThemeMode, onTheme: (ThemeMode) -> Unit,
    access: Access,
    currency: String, onCurrency: (String) -> Unit,
) {
    val c = KopilkaTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Text(Ru.THEME_TITLE, style = MaterialTheme.typography.headlineSmall)
        Text(Ru.THEME_HINT, color = c.muted, modifier = Modifier.padding(top = 8.dp, bottom = 16.dp))
        Column(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(c.card)) {
            // Each theme option is a whole selectable row with the radio-button role, so a tap
            // anywhere on the row calls onTheme with that mode.
            listOf(ThemeMode.LIGHT to Ru.THEME_LIGHT, ThemeMode.DARK to Ru.THEME_DARK, ThemeMode.SYSTEM to Ru.THEME_AUTO)
                .forEach { (mode, title) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = theme == mode, onClick = { onTheme(mode) }, role = Role.RadioButton)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(title, modifier = Modifier.weight(1f))
                        // onClick is null, so the radio button itself takes no clicks and the row
                        // stays the single touch target.
                        RadioButton(selected = theme == mode, onClick = null)
                    }
                }
        }
        // Доступ и валюта — в одной карточке.
        Column(
            Modifier.fillMaxWidth().padding(top = 12.dp)
                .clip(MaterialTheme.shapes.large).background(c.card).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The access setting and the currency picker share one card with 12 dp between them.
            // The access object is passed through unchanged.
            AccessSettings(access)
            CurrencyDropdown(currency, onCurrency)
        }
    }
}

/**
 * Выпадающий список выбора валюты.
 */
@Composable
fun CurrencyDropdown(currency: String, onCurrency: (String) -> Unit) {
    val c = KopilkaTheme.colors
    // Menu visibility is local to this composable. Plain remember keeps it across recompositions
    // but not across a configuration change, after which the menu starts closed.
    var open by remember { mutableStateOf(false) }
    // Looks up the stored code to show its symbol and title in the closed row.
    val current = Currencies.byCode(currency)
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .clickable { open = true }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Ru.CURRENCY_TITLE, modifier = Modifier.weight(1f))
            // Symbol and title are separated by two spaces, the same format the menu items use.
            Text("${current.symbol}  ${current.title}", color = c.muted)
            Glyph(KopilkaIcons.dropDown, 22, c.muted)
        }
        // The menu anchors to the enclosing Box. Tapping outside it or pressing back closes it
        // without changing the currency.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an item reports the currency code, not the display text, and closes the
            // menu in the same click.
            Currencies.ALL.forEach { cur ->
                DropdownMenuItem(
                    text = { Text("${cur.symbol}  ${cur.title}") },
                    onClick = { onCurrency(cur.code); open = false },
                )
            }
        }
    }
}

/** 3 — способы ввода операций и уведомления банков. */
@Composable
private fun InputStep(bankNotif: Boolean, onBankNotif: (Boolean) -> Unit) {
    val c = KopilkaTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Text(Ru.ONB_INPUT_TITLE, style = MaterialTheme.typography.headlineSmall)
        Column(
            Modifier.fillMaxWidth().padding(top = 16.dp)
                .clip(MaterialTheme.shapes.large).background(c.card).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Three input ways are drawn as rows. Only the statement row passes an extra slot,
            // which adds one bordered badge after the title for each entry in the supported-format
            // list.
            Way(c, KopilkaIcons.keyboard, Ru.ONB_WAY_TEXT)
            Way(c, KopilkaIcons.mail, Ru.ONB_WAY_SMS)
            Way(c, KopilkaIcons.document, Ru.ONB_WAY_STATEMENT) {
                // Плашки поддерживаемых форматов выписки
                Ru.STATEMENT_FORMATS.forEach { f ->
                    Text(
                        f,
                        modifier = Modifier.padding(start = 8.dp)
                            .clip(MaterialTheme.shapes.small)
                            .border(1.dp, c.muted.copy(alpha = 0.5f), MaterialTheme.shapes.small)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // Настройка чтения уведомлений банков.
        Column(
            Modifier.fillMaxWidth().padding(top = 12.dp)
                .clip(MaterialTheme.shapes.large).background(c.card).padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The bank-notification setting sits in its own card, with the state and callback
            // passed through from the caller unchanged.
            BankNotificationsSetting(bankNotif, onBankNotif, false)
        }
    }
}

/**
 * One row of the input list. The icon sits in a 40 dp circle filled with the screen background
 * color, which contrasts with the card behind it.
 */
@Composable
private fun Way(c: KopilkaColors, icon: ImageVector, title: String, extra: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(c.bg), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(22.dp), tint = c.income)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) stretches the title across the free width and pushes any extra content to the
        // right edge. extra defaults to an empty lambda, so plain rows draw nothing there.
        Text(title, modifier = Modifier.weight(1f))
        extra()
    }
}
