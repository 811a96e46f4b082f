/*
 * Runs AuthViewModel against the real AuthRepository from the app container and the local
 * StubServer. The cases are registering then logging in, a wrong password, an address already in
 * use, and form checks that fail before any request. Each view model gets its fields filled
 * through its change handlers and then its action is called. settle then turns the main looper
 * until isLoading clears, so the final state can be read.
 */
package ru.fenrivan.camera.auth

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.repo.AuthRepository
import ru.fenrivan.camera.ui.auth.AuthUiState
import ru.fenrivan.camera.ui.auth.AuthViewModel
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private lateinit var repo: AuthRepository
    /**
     * JUnit creates a new instance for each test, so each test gets its own address from
     * System.nanoTime and registrations from different tests do not collide.
     */
    private val email = "user${System.nanoTime()}@example.org"

    @Before
    fun setUp() {
        StubServer.ensureRunning()
        repo = ApplicationProvider.getApplicationContext<FenrivanApplication>().container.authRepository
    }

    /**
     * The confirmation defaults to the password, so only the mismatch case passes a third
     * argument.
     */
    private fun vm(email: String, password: String, confirm: String = password) = AuthViewModel(repo).apply {
        onEmailChange(email)
        onPasswordChange(password)
        onPasswordConfirmChange(confirm)
    }

    /** Runs the main looper until the request has finished. */
    private fun AuthViewModel.settle(): AuthUiState {
        val deadline = System.currentTimeMillis() + 10_000
        // Ends when loading clears or after 10 000 ms, whichever comes first; on timeout the state
        // is returned as it is and the assertions fail on it. Idling the looper runs work posted
        // to the main thread, and the short sleep gives network calls time to progress.
        while (state.value.isLoading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state.value
    }

    @Test
    fun registerNewEmailThenLoginWithIt() {
        val registered = vm(email, "secret12").apply { register() }.settle()
        // The error message serves as the assertion's failure text, so a failed registration
        // reports the server's reason.
        assertTrue(registered.errorMessage, registered.success)
        assertTrue(repo.currentSession().isLoggedIn)

        val loggedIn = vm(email, "secret12").apply { login() }.settle()
        assertTrue(loggedIn.errorMessage, loggedIn.success)
    }

    @Test
    fun wrongPasswordShowsErrorAndStaysOnLogin() {
        // The account is created directly through the repository, so only the login goes through
        // the view model.
        runBlocking { repo.register(email, "secret12") }
        val s = vm(email, "wrong-pass").apply { login() }.settle()
        assertFalse(s.success)
        assertEquals("Неверный e-mail или пароль", s.errorMessage)
    }

    @Test
    fun takenEmailShowsServerRefusal() {
        runBlocking { repo.register(email, "secret12") }
        val s = vm(email, "secret12").apply { register() }.settle()
        assertFalse(s.success)
        // The stand-in server's own text, carried by ApiException.
        assertEquals("Этот e-mail уже зарегистрирован", s.errorMessage)
    }

    @Test
    fun invalidFormShowsCheckMessageWithoutRequest() {
        listOf(
            vm("", "secret12") to "Введите корректный e-mail",
            vm("not-an-email", "secret12") to "Введите корректный e-mail",
            vm(email, "123") to "Пароль должен быть не короче 6 символов",
            vm(email, "secret12", "secret13") to "Пароли не совпадают",
        ).forEach { (vm, message) ->
            vm.register()
            // Read without settle, because validation failures are expected to set the message
            // inside register itself.
            assertEquals(message, vm.state.value.errorMessage)
            // isLoading is set before any request is sent, so false here means none was sent.
            assertFalse(vm.state.value.isLoading)
        }
    }
}
