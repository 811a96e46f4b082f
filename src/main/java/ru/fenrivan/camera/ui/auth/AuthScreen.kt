/*
 * Builds the Compose sign-in screen: it collects the view model's state with the lifecycle, draws
 * a column of sign-in buttons over a tinted radial background, and lets the e-mail button expand a
 * form whose edits and submit go straight back to the view model. The login/register mode and
 * whether the form is open live in local saveable state, while the field text, loading flag, error
 * and success flag come from the view model. Errors come back as snackbars and are then consumed,
 * and a success flag triggers the onAuthSuccess callback.
 */
package ru.fenrivan.camera.ui.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.fenrivan.camera.ui.components.FenrivanButton
import ru.fenrivan.camera.ui.components.FenrivanButtonStyle
import ru.fenrivan.camera.ui.components.FenrivanLogo

/**
 * Auth flow landing.
 *
 * The provider buttons (Telegram, Google, Yandex, Mail.ru, e-mail, phone) are shown
 * in a single column. Only e-mail is functional; the rest show "скоро будет" snackbars.
 *
 * After a successful login / register we invoke [onAuthSuccess].
 */
@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    initialMode: AuthMode,
    onAuthSuccess: () -> Unit,
) {
    // The collection runs only while the lifecycle is at least STARTED, so state changes made in
    // the background show up once the screen resumes.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so pending snackbars are dropped after a configuration
    // change.
    val snackbar = remember { SnackbarHostState() }
    // Click handlers are not coroutines, and showSnackbar suspends, so the provider buttons launch
    // it in this composition-bound scope.
    val scope = rememberCoroutineScope()
    // initialMode is read only when this state is first created or restored; a different
    // initialMode passed on a later recomposition is ignored.
    var mode by rememberSaveable { mutableStateOf(initialMode) }
    var emailFormOpen by rememberSaveable { mutableStateOf(false) }

    // Keyed on the flag, so the callback fires when success turns true, or at once if it is
    // already true when the screen enters composition, and not again on ordinary recompositions.
    LaunchedEffect(state.success) {
        if (state.success) onAuthSuccess()
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, so consumeError runs
    // only afterwards. A new message changes the key, cancels this effect and shows the new one.
    // If the screen leaves composition first, consumeError is skipped and the same error is shown
    // again on return.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let {
            snackbar.showSnackbar(it)
            viewModel.consumeError()
        }
    }

    // Captured by the drawBehind lambda below, so the glow uses the colours of the composition
    // that built it.
    val scheme = MaterialTheme.colorScheme

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = scheme.background,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .drawBehind {
                    // Soft primary-tinted radial glow centred at ~22% from the top.
                    val cx = size.width / 2f
                    // Modifier order matters: padding is applied before drawBehind, so size is the
                    // padded area. For a 1080×2400 area the centre is (540, 528).
                    val cy = size.height * 0.22f
                    // minDimension is the smaller side, so the radius is 0.55 × 1080 = 594 in the
                    // example, and the glow scales with the narrow side in either orientation.
                    val r = size.minDimension * 0.55f
                    // Without an explicit size the rect covers the whole draw area, and beyond the
                    // radius the gradient's last stop, transparent, fills the rest.
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                scheme.primary.copy(alpha = 0.10f),
                                Color.Transparent,
                            ),
                            center = Offset(cx, cy),
                            radius = r,
                        ),
                    )
                },
        ) {
            // fillMaxSize sizes the scroll viewport; verticalScroll then measures the content with
            // unbounded height, so the expanded form scrolls instead of clipping. Padding comes
            // after the scroll, so it scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(32.dp))
                FenrivanLogo(size = 56.dp)
                Spacer(Modifier.height(20.dp))

                // Depends on the local mode, which only the switch link inside the e-mail form
                // changes.
                val title = if (mode == AuthMode.LOGIN) "С возвращением" else "Создать аккаунт"
                Text(
                    text = title,
                    style = MaterialTheme.typography.displaySmall,
                    color = scheme.onBackground,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                val subtitle = if (mode == AuthMode.LOGIN) {
                    "Войдите, чтобы продолжить"
                } else {
                    "Зарегистрируйтесь, чтобы продолжить"
                }
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = scheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(28.dp))

                // ── Provider list ────────────────────────────────────────────
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The only PRIMARY button in the list. SnackbarHostState shows one snackbar at
                    // a time, so repeated taps on the provider buttons queue their messages.
                    FenrivanButton(
                        text = "Войти через Telegram",
                        onClick = { scope.launch { snackbar.showSnackbar("Telegram-вход — скоро будет") } },
                        icon = { ProviderIcon(androidx.compose.material.icons.Icons.Default.Language) },
                        modifier = Modifier.fillMaxWidth(),
                        style = FenrivanButtonStyle.PRIMARY,
                    )
                    FenrivanButton(
                        text = "Войти через Google",
                        onClick = { scope.launch { snackbar.showSnackbar("Google-вход — скоро будет") } },
                        icon = { ProviderIcon(androidx.compose.material.icons.Icons.Default.Language) },
                        modifier = Modifier.fillMaxWidth(),
                        style = FenrivanButtonStyle.SECONDARY,
                    )
                    FenrivanButton(
                        text = "Войти через Яндекс",
                        onClick = { scope.launch { snackbar.showSnackbar("Яндекс-вход — скоро будет") } },
                        icon = { ProviderIcon(androidx.compose.material.icons.Icons.Default.Language) },
                        modifier = Modifier.fillMaxWidth(),
                        style = FenrivanButtonStyle.SECONDARY,
                    )
                    FenrivanButton(
                        text = "Войти через Mail.ru",
                        onClick = { scope.launch { snackbar.showSnackbar("Mail.ru-вход — скоро будет") } },
                        icon = { ProviderIcon(androidx.compose.material.icons.Icons.Default.Language) },
                        modifier = Modifier.fillMaxWidth(),
                        style = FenrivanButtonStyle.SECONDARY,
                    )
                    // Only toggles local state and makes no view-model call; the label reflects
                    // whether the form is open.
                    FenrivanButton(
                        text = if (emailFormOpen) "Скрыть форму e-mail" else "Войти через e-mail",
                        onClick = { emailFormOpen = !emailFormOpen },
                        icon = { ProviderIcon(androidx.compose.material.icons.Icons.Default.MailOutline) },
                        modifier = Modifier.fillMaxWidth(),
                        style = FenrivanButtonStyle.SECONDARY,
                    )
                    // When hidden, the form leaves composition after its exit animation. Typed
                    // text survives collapsing because it is held in the view model's state, not
                    // in the form.
                    AnimatedVisibility(
                        visible = emailFormOpen,
                        enter = fadeIn() + expandVertically(),
                        exit = fadeOut() + shrinkVertically(),
                    ) {
                        EmailForm(
                            state = state,
                            mode = mode,
                            onEmailChange = viewModel::onEmailChange,
                            onPasswordChange = viewModel::onPasswordChange,
                            onPasswordConfirmChange = viewModel::onPasswordConfirmChange,
                            onSubmit = { if (mode == AuthMode.LOGIN) viewModel.login() else viewModel.register() },
                            onSwitchMode = {
                                mode = if (mode == AuthMode.LOGIN) AuthMode.REGISTER else AuthMode.LOGIN
                            },
                        )
                    }
                    // Placed after the AnimatedVisibility, so the form expands between the e-mail
                    // and phone buttons.
                    FenrivanButton(
                        text = "Войти по номеру телефона",
                        onClick = { scope.launch { snackbar.showSnackbar("Вход по телефону — скоро будет") } },
                        icon = { ProviderIcon(androidx.compose.material.icons.Icons.Default.CallMade) },
                        modifier = Modifier.fillMaxWidth(),
                        style = FenrivanButtonStyle.SECONDARY,
                    )
                }

                Spacer(Modifier.height(24.dp))
                // Plain text with no click target.
                Text(
                    text = "Продолжая, вы соглашаетесь с условиями использования и политикой конфиденциальности",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * contentDescription is null because the button text already names the sign-in method.
 */
@Composable
private fun ProviderIcon(icon: ImageVector) {
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp))
}

/** Internal, as AuthScreenVisibilityContent calls it too. */
@Composable
internal fun EmailForm(
    state: AuthUiState,
    mode: AuthMode,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordConfirmChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onSwitchMode: () -> Unit,
) {
    // background comes before padding, so the surface colour and large shape cover the 16.dp inset
    // as well.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = state.email,
            onValueChange = onEmailChange,
            label = { Text("E-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.password,
            onValueChange = onPasswordChange,
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only register mode shows the confirm field; its state value is still passed around in
        // login mode and is simply not displayed.
        if (mode == AuthMode.REGISTER) {
            OutlinedTextField(
                value = state.passwordConfirm,
                onValueChange = onPasswordConfirmChange,
                label = { Text("Пароль ещё раз") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // isLoading drives both the loading indicator and the disabled state of the submit button.
        FenrivanButton(
            text = if (mode == AuthMode.LOGIN) "Войти" else "Зарегистрироваться",
            onClick = onSubmit,
            loading = state.isLoading,
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
            style = FenrivanButtonStyle.PRIMARY,
        )
        // clickable is disabled while loading, so the mode, and with it which call onSubmit makes,
        // cannot flip during a request.
        Text(
            text = if (mode == AuthMode.LOGIN) "Нет аккаунта? Зарегистрироваться" else "Уже есть аккаунт? Войти",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !state.isLoading, onClick = onSwitchMode),
        )
    }
}
