/*
 * Resets the password through recovery and then clears any saved session.
 */
package sa.zalmetra.pos.ui

private suspend fun PosViewModel.recoveryReset(pin: String, request: String, code: String) {
    val password = pin.toCharArray()
    try {
        // Fails fast when passwordRecovery is null; the session is cleared only after reset
        // succeeds.
        requireNotNull(passwordRecovery).reset(request, code, password)
        savedSession?.clear()
    } finally {
        // Zeroes the PIN copy even when reset throws.
        password.fill('\u0000')
    }
}
