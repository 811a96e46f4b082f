/*
 * Runs a short first-launch introduction: three fixed slides in a horizontal pager, with one
 * full-width button under them. Swipes and button taps both move the same pager state, so the
 * current page alone decides the button label and what a tap does. Before the last slide a tap
 * scrolls forward; on the last slide it ends the flow.
 */
package ru.fenrivan.camera.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.ui.components.FenrivanButton
import ru.fenrivan.camera.ui.components.FenrivanButtonStyle
import ru.fenrivan.camera.ui.theme.monoEyebrow

/**
 * Slides in display order. The page count and the last-slide check are both derived from this
 * list's size, so adding or removing an entry needs no other change.
 */
private val slides = listOf(
    OnboardingSlide(
        eyebrow = "КАМЕРА",
        title = "Старый телефон — новая камера",
        subtitle = "Поставьте запасной телефон в комнату, и он будет присматривать за домом.",
    ),
    OnboardingSlide(
        eyebrow = "ПРЯМОЙ ЭФИР",
        title = "Смотрите, что происходит",
        subtitle = "Видео и звук с камеры в реальном времени на вашем основном телефоне.",
    ),
    OnboardingSlide(
        eyebrow = "ДВИЖЕНИЕ",
        title = "Узнавайте первыми",
        subtitle = "Камера замечает движение, сохраняет ролик и присылает уведомление.",
    ),
)

/**
 * "Далее" pages through the slides; on the last one the button marks onboarding as shown, so the
 * next start goes straight to login, and calls [onFinish].
 */
@Composable
fun OnboardingScreen(
    appPreferences: AppPreferences,
    onFinish: () -> Unit,
) {
    // The page count is passed as a lambda over slides.size, and the state is remembered, so the
    // current page survives recomposition.
    val pagerState = rememberPagerState { slides.size }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from currentPage. With three slides it is true only on
    // page 2, so swiping to the end also switches the button to the finish action.
    val last = pagerState.currentPage == slides.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp, vertical = 32.dp),
    ) {
        // weight(1f) gives the pager all the height the button leaves free, which keeps the button
        // pinned at the bottom.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            val slide = slides[page]
            // Each page centres its text block vertically inside the full page area.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(slide.eyebrow, color = MaterialTheme.colorScheme.primary, style = monoEyebrow)
                Spacer(Modifier.height(12.dp))
                Text(
                    slide.title,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.displaySmall,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    slide.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        FenrivanButton(
            text = if (last) "Начать" else "Далее",
            onClick = {
                if (last) {
                    // The flag is written before onFinish so it is recorded even if onFinish
                    // removes this screen straight away.
                    appPreferences.markOnboardingShown()
                    onFinish()
                } else {
                    // Scrolling is a suspend call, so it runs in the composition-bound scope,
                    // which is cancelled if the screen leaves composition mid-scroll.
                    scope.launch { scrollToNextPage(pagerState) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            style = FenrivanButtonStyle.PRIMARY,
        )
    }
}
