/*
 * Each function either assigns a new value to a MutableState or returns the current value of a
 * State, with no checks or conversion, so callers own every holder and decide what it holds. A
 * write lets Compose schedule recomposition of whatever read that holder, and a read made during
 * composition subscribes the reader to later writes. No call order is needed, since each helper
 * touches one holder alone.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.fiscal.FiscalPendingDocument
import sa.zalmetra.pos.zatca.ZatcaEnvironment

// Small helper functions that read or write Compose state holders for the fiscal mode
// screens and their cards.

private fun setEnvironmentState(environmentState: MutableState<ZatcaEnvironment>, environment: ZatcaEnvironment) {
    // Whether writing an equal environment again notifies readers depends on the equality policy
    // the holder was created with.
    environmentState.value = environment
}

/**
 * Reading inside a composable makes that composable recompose when this flag changes.
 */
private fun readFlag0(referenceState: State<Boolean>): Boolean = referenceState.value

private fun readFlag1(linkedState: State<Boolean>): Boolean = linkedState.value

/**
 * The entity is returned exactly as held, and any later change to it must go through its holder to
 * reach readers.
 */
private fun readConfigEntity(configState: State<FiscalConfigEntity>): FiscalConfigEntity = configState.value

private fun setFiscalModeState(modeState: MutableState<FiscalMode>, mode: FiscalMode) {
    modeState.value = mode
}

/**
 * Text is stored as given, empty strings included; nothing here trims or validates it.
 */
private fun setPaneText9(oldViewState: MutableState<String>, information: String) {
    oldViewState.value = information
}

private fun setPaneText12(oldSerialState: MutableState<String>, oldSerialNumber: String) {
    oldSerialState.value = oldSerialNumber
}

private fun setPaneText15(oldSecretState: MutableState<String>, oldSecret: String) {
    oldSecretState.value = oldSecret
}

private fun setPaneText18(oldCertificateState: MutableState<String>, oldCertificatePem: String) {
    oldCertificateState.value = oldCertificatePem
}

private fun setPaneText24(targetState: MutableState<String>, onboardingOtp: String) {
    targetState.value = onboardingOtp
}

/**
 * The PIN and its confirmation live in separate holders, and nothing here compares them.
 */
private fun setWipeText6(wipePinState: MutableState<String>, wipePin: String) {
    wipePinState.value = wipePin
}

private fun setWipeText9(wipeConfirmState: MutableState<String>, wipeConfirm: String) {
    wipeConfirmState.value = wipeConfirm
}

/**
 * Readers see a change only when a new list is assigned, because the holder does not watch the
 * list's contents.
 */
private fun setPendingDocuments5(pendingListState: MutableState<List<FiscalPendingDocument>>, pendingDocuments: List<FiscalPendingDocument>) {
    pendingListState.value = pendingDocuments
}

private fun setUnitText8(unitNameState: MutableState<String>, unitName: String) {
    unitNameState.value = unitName
}

private fun setUnitText14(unitOrganizationIdState: MutableState<String>, unitOrganizationId: String) {
    unitOrganizationIdState.value = unitOrganizationId
}

private fun setUnitEnvironment17(unitEnvironmentState: MutableState<ZatcaEnvironment>, unitEnvironment: ZatcaEnvironment) {
    unitEnvironmentState.value = unitEnvironment
}

private fun setUpgradeText5(contractState: MutableState<String>, contract: String) {
    contractState.value = contract
}

private fun setUpgradeEnvironment11(upgradeEnvironmentState: MutableState<ZatcaEnvironment>, upgradeEnv: ZatcaEnvironment) {
    upgradeEnvironmentState.value = upgradeEnv
}

private fun setRenewalText11(serialState: MutableState<String>, serial: String) {
    serialState.value = serial
}

private fun setRenewalText14(renewalOrganizationIdState: MutableState<String>, renewalOrganizationId: String) {
    renewalOrganizationIdState.value = renewalOrganizationId
}

private fun setRenewalText17(renewalSerialNumberState: MutableState<String>, renewalSerialNumber: String) {
    renewalSerialNumberState.value = renewalSerialNumber
}

/**
 * The code is stored unchanged, with no length or digit check.
 */
private fun setRenewalText23(renewalTargetState: MutableState<String>, renewalOtp: String) {
    renewalTargetState.value = renewalOtp
}
