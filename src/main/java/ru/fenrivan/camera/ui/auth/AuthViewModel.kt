/*
 * Holds the sign-in and sign-up form as one StateFlow of AuthUiState, replaced through copy on
 * each change. The screen sends field edits and calls login or register. authenticate checks the
 * form locally, sets isLoading and calls the repository in viewModelScope. Success sets success; a
 * failure becomes a message through humanError.
 */
package ru.fenrivan.camera.ui.auth

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.fenrivan.camera.data.api.dto.ApiException
import ru.fenrivan.camera.data.repo.AuthRepository

/**
 * E-mail sign-in and sign-up. The form is checked here before any request; a refused request
 * ends in [AuthUiState.errorMessage], a successful one in [AuthUiState.success].
 */
class AuthViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * update applies the copy atomically to the current value.
     */
    fun onEmailChange(value: String) = _state.update { it.copy(email = value) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value) }
    fun onPasswordConfirmChange(value: String) = _state.update { it.copy(passwordConfirm = value) }
    /**
     * Until this is called, the same message stays in the state.
     */
    fun consumeError() = _state.update { it.copy(errorMessage = null) }

    fun login() = authenticate(register = false)

    fun register() = authenticate(register = true)

    private fun authenticate(register: Boolean) {
        val s = _state.value
        // A second tap while a request is running is ignored.
        if (s.isLoading) return
        // Only the e-mail is trimmed; the password is sent as typed.
        val email = s.email.trim()
        val invalid = when {
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "Введите корректный e-mail"
            s.password.length < MIN_PASSWORD_LENGTH -> "Пароль должен быть не короче $MIN_PASSWORD_LENGTH символов"
            // The confirmation is checked only when registering.
            register && s.password != s.passwordConfirm -> "Пароли не совпадают"
            else -> null
        }
        if (invalid != null) {
            _state.update { it.copy(errorMessage = invalid) }
            return
        }
        // A message left from an earlier attempt is cleared as the request starts.
        _state.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                // Uses the values read before launch, so edits made during the request do not
                // change what is sent.
                if (register) authRepository.register(email, s.password) else authRepository.login(email, s.password)
                _state.update { it.copy(isLoading = false, success = true) }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown as an error.
                throw e
            } catch (t: Throwable) {
                _state.update { it.copy(isLoading = false, errorMessage = humanError(t)) }
            }
        }
    }

    /** ApiException is an IOException too, so it is checked first. */
    private fun humanError(t: Throwable): String = when (t) {
        is ApiException -> t.message
        // A 401 from api/auth/* is not mapped to ApiException and arrives as it is.
        is HttpException -> if (t.code() == 401) "Неверный e-mail или пароль" else "Ошибка сервера (${t.code()})"
        is IOException -> "Нет сети — проверьте подключение"
        else -> "Что-то пошло не так"
    }

    companion object {
        private const val MIN_PASSWORD_LENGTH = 6

        /**
         * The factory only passes the repository; the view model holds no saved state.
         */
        fun factory(authRepository: AuthRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { AuthViewModel(authRepository) }
        }
    }
}
