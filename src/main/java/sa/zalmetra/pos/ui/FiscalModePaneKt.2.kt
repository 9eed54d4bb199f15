/*
 * Helpers that a fiscal-mode pane uses to read and write Compose MutableState values, choose
 * translated label and description text from the selected FiscalMode, and answer clicks by
 * launching fiscalModeTask functions in a CoroutineScope. Click handlers make their state writes
 * before the launch, so those changes are in place before the task starts. The launched tasks get
 * the same MutableState objects, so their results show up through state the pane already reads.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.zatca.ZatcaEnvironment
import sa.zalmetra.shared.tr

// State readers and writers and the click, confirm and label helpers used by the pane.
private fun readFiscalMode(state: MutableState<FiscalMode>): FiscalMode = state.value

private fun readString8(state: MutableState<String>): String = state.value

private fun readString11(state: MutableState<String>): String = state.value

private fun readString14(state: MutableState<String>): String = state.value

private fun readString17(state: MutableState<String>): String = state.value

private fun readFlag20(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag21(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readString23(state: MutableState<String>): String = state.value

private fun readFlag26(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag27(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readEnvironment(state: MutableState<ZatcaEnvironment>): ZatcaEnvironment = state.value

/**
 * Stores the chosen mode, then clears the status text by passing null to setStatusText, so no text
 * stays set from the earlier choice.
 */
private fun onFiscalModeSelected(mode: FiscalMode, modeState: MutableState<FiscalMode>, textState: MutableState<String>) { setFiscalMode(modeState, mode); setStatusText(textState, null) }

/**
 * Unlike the activate and confirm handlers, this one launches fiscalModeTask10 without setting any
 * flag first.
 */
private fun onSecondClicked(scope: CoroutineScope, repository: FiscalModeRepository, state: MutableState<String>, state1: MutableState<String>) { scope.launch { fiscalModeTask10(repository, state, state1) } }

/**
 * The flag is set to true before the launch and is passed as the task's last argument. It is
 * therefore already true when the click handler returns, before fiscalModeTask9 runs.
 */
private fun onActivateClicked(scope: CoroutineScope, state: MutableState<Boolean>, repository: FiscalModeRepository, text: String, state1: MutableState<String>, state2: MutableState<String>, state3: MutableState<String>, state4: MutableState<String>, state5: MutableState<String>, state6: MutableState<String>, state7: MutableState<String>) { writeFlag27(state, true); scope.launch { fiscalModeTask9(repository, text, state1, state2, state3, state4, state5, state6, state7, state) } }

private fun readFlag14(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag15(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The PHASE_ONE check comes first, so linked only matters for other modes. For example, PHASE_TWO
 * with linked false falls through to the else branch.
 */
@Composable
private fun RowScope.PhaseButtonLabel(linked: Boolean, state: MutableState<FiscalMode>) { Text(when { readFiscalMode(state) == FiscalMode.PHASE_ONE -> tr("تفعيل المرحلة الأولى على هذا الجهاز"); linked -> tr("تفعيل المرحلة الثانية • ربط فعلي"); else -> tr("تفعيل المرحلة الثانية • بيئة المحاكاة") }) }

/**
 * The base sentence is always shown. A newline plus a linked-specific or non-linked line is
 * appended only for PHASE_TWO; any other mode appends an empty string.
 */
@Composable
private fun ModeDescription(linked: Boolean, state: MutableState<FiscalMode>) { Text(tr("بعد التفعيل تصدر كل مبيعات هذا الجهاز فواتير ضريبية مبسطة بQR، ويُغلق تعديل اسم المنشأة والرقم الضريبي ونسبة الضريبة، ولا يمكن الرجوع للوضع العادي.") + if (readFiscalMode(state) == FiscalMode.PHASE_TWO) "\n" + if (linked) tr("ربط فعلي: من أول فاتورة بعد التفعيل تُرسل كل فاتورة للهيئة وتصبح رسمية ونهائية باسم رقمك الضريبي.") else tr("المرحلة الثانية هنا مربوطة ببيئة المحاكاة: الفواتير توقع وترسل للتجربة وليست فواتير نظامية.") else "") }

/**
 * Clears one flag and sets the other before launching, so both writes finish before
 * fiscalModeTask14 starts. The task also gets the second flag's state.
 */
private fun onConfirm(scope: CoroutineScope, state: MutableState<Boolean>, state1: MutableState<Boolean>, repository: FiscalModeRepository, text: String, state2: MutableState<String>, state3: MutableState<String>) { writeFlag15(state, false); writeFlag27(state1, true); scope.launch { fiscalModeTask14(repository, text, state2, state3, state1) } }

/**
 * Passes the Context on to fiscalModeTask20 and changes no flag before the launch.
 */
private fun onOpenSettings(scope: CoroutineScope, repository: FiscalModeRepository, text: String, context: Context, state: MutableState<String>) { scope.launch { fiscalModeTask20(repository, text, context, state) } }
