package ru.fenrivan.camera.server

/**
 * Runs [signIn] while the stand-in issues access tokens that live 1 s (it reads the lifetime per
 * token issued), puts the setting back, then waits until the access token issued has expired.
 */
inline fun signInWithExpiringAccessToken(signIn: () -> Unit) {
    System.setProperty("fenrivan.server.accessTtlSeconds", "1")
    try {
        signIn()
    } finally {
        System.clearProperty("fenrivan.server.accessTtlSeconds")
    }
    Thread.sleep(1_200)
}
