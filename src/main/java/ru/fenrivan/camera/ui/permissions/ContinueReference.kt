/*
 * Adapts onContinue on the view model into a plain () -> Unit callback.
 */
package ru.fenrivan.camera.ui.permissions

internal class ContinueReference(
    private val viewModel: PermissionsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onContinue()
    }
}
