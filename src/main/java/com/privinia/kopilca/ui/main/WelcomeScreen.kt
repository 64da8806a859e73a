/*
 * Renders a scrollable onboarding screen with a gradient header, three tappable step cards that
 * each call their own callback, an optional guest note and a close button. WelcomeScreen builds
 * the cards from a list of icon, title/hint and callback triples and passes each to WelcomeStep,
 * which draws one row. All cards share one MutableTransitionState, so they enter from a single
 * trigger with staggered delays. System back and the bottom button both end in onClose.
 */
package com.privinia.kopilca.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.privinia.kopilca.ui.Ru
import com.privinia.kopilca.ui.theme.CategoryIcons
import com.privinia.kopilca.ui.theme.KopilkaIcons
import com.privinia.kopilca.ui.theme.KopilkaTheme
import com.privinia.kopilca.ui.theme.Glyph
import com.privinia.kopilca.ui.theme.livingGradient
import com.privinia.kopilca.ui.theme.LocalAnimations

/**
 * Экран знакомства с приложением: три первых шага, каждый уводит в свою форму.
 *
 * [guest] — показать под шагами подсказку для гостя. [onClose] — выход
 * кнопкой внизу и системной «назад».
 */
@Composable
fun WelcomeScreen(
  guest: Boolean,
  onPositions: () -> Unit,
  onStatement: () -> Unit,
  onExpense: () -> Unit,
  onClose: () -> Unit,
) {
  val c = KopilkaTheme.colors
  // While this screen is in composition, system back is consumed here and routed to onClose
  // instead of the default back behaviour.
  BackHandler(onBack = onClose)
  // Карточки въезжают лесенкой; без анимаций состояние сразу видимое.
  val animations = LocalAnimations.current
  // With animations on, the state starts false and the target true starts the enter transition.
  // With them off, it starts already true, so the cards appear with no animation. remember keeps
  // the state across recompositions, so the entrance plays only once.
  val appear = remember { MutableTransitionState(!animations).apply { targetState = true } }
  Box(Modifier.fillMaxSize().background(c.bg), contentAlignment = Alignment.TopStart) {
    // The bar insets are applied before verticalScroll and the inner padding after it. So the
    // scrolling area stays clear of the system bars, and the 20/24 dp padding scrolls together
    // with the content.
    Column(
      Modifier.fillMaxSize()
        .statusBarsPadding()
        .navigationBarsPadding()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 24.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Column(
        Modifier.fillMaxWidth()
          .clip(MaterialTheme.shapes.large)
          .livingGradient()
          .padding(24.dp),
      ) {
        Text(
          text = Ru.WELCOME_TITLE,
          style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
          text = Ru.WELCOME_TEXT,
          color = c.muted,
        )
      }
      Text(
        text = Ru.WELCOME_START,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
      )
      // The list order sets both the on-screen order and each card's delay. Each Triple is
      // destructured into the icon, the title/hint Pair and the callback passed as onClick.
      listOf(
        Triple(
          CategoryIcons.of("deposits"),
          Ru.WELCOME_POSITIONS to Ru.WELCOME_POSITIONS_HINT,
          onPositions,
        ),
        Triple(
          CategoryIcons.of("statement"),
          Ru.WELCOME_STATEMENT to Ru.WELCOME_STATEMENT_HINT,
          onStatement,
        ),
        Triple(
          CategoryIcons.of("food"),
          Ru.WELCOME_EXPENSE to Ru.WELCOME_EXPENSE_HINT,
          onExpense,
        ),
      ).forEachIndexed { index, (icon, text, route) ->
        // Каждая следующая карточка стартует с задержкой.
        val delayMs = index * 120
        // For indexes 0, 1 and 2 the delays are 0, 120 and 240 ms, each with a 350 ms run, so the
        // last card settles at 590 ms. The lambda receives the card's full height, so each card
        // starts one third of its height below its final place.
        AnimatedVisibility(
          visibleState = appear,
          enter = fadeIn(tween(350, delayMs)) +
            slideInVertically(tween(350, delayMs)) { it / 3 },
        ) {
          WelcomeStep(icon = icon, title = text.first, hint = text.second, onClick = route)
        }
      }
      // Only guests see this note, placed between the step cards and the close button.
      if (guest) {
        Text(
          text = Ru.WELCOME_GUEST,
          color = c.muted,
          style = MaterialTheme.typography.bodySmall,
          modifier = Modifier.padding(horizontal = 4.dp),
        )
      }
      // Align comes from the outer Column's scope, which centres only this button while the other
      // children keep their start alignment.
      TextButton(
        onClick = onClose,
        modifier = Modifier.align(Alignment.CenterHorizontally),
      ) { Text(Ru.WELCOME_LATER, fontWeight = FontWeight.SemiBold) }
    }
  }
}

/**
 * Draws one onboarding step as a full-width rounded row that is clickable anywhere. Clipping comes
 * before background and clickable, so both the fill and the press ripple follow the rounded shape.
 * Padding comes after clickable, so the touch area includes the padding.
 */
@Composable
private fun WelcomeStep(
  icon: ImageVector,
  title: String,
  hint: String,
  onClick: () -> Unit,
) {
  val c = KopilkaTheme.colors
  Row(
    Modifier.fillMaxWidth()
      .clip(MaterialTheme.shapes.large)
      .background(c.card)
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier.size(44.dp).clip(CircleShape).background(c.bg),
      contentAlignment = Alignment.Center,
    ) {
      // The content description is null because the title and hint text beside the icon carry the
      // meaning.
      Icon(icon, null, Modifier.size(22.dp), tint = c.muted)
    }
    Spacer(Modifier.width(12.dp))
    // A weight of 1f gives the text column all leftover width, which pushes the chevron to the
    // trailing edge and lets long hints wrap instead of overlapping it.
    Column(Modifier.weight(1f)) {
      Text(title, fontWeight = FontWeight.SemiBold)
      Text(hint, color = c.muted, style = MaterialTheme.typography.bodySmall)
    }
    Glyph(KopilkaIcons.chevronRight, 24, c.muted)
  }
}
