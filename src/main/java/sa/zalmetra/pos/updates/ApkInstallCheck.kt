/*
 * Wraps viewModel.canInstallApk in a lambda, so each call reads the current answer.
 */
package sa.zalmetra.pos.updates

import sa.zalmetra.pos.ui.PosViewModel

internal fun apkInstallCheck(viewModel: PosViewModel): () -> Boolean = { viewModel.canInstallApk() }
