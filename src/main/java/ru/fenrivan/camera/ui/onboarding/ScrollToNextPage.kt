/*
 * Suspends while the pager animates from its current page to the next one, so it must be called
 * from a coroutine.
 */
package ru.fenrivan.camera.ui.onboarding

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
