/*
 * Supplies the coroutine bodies, state setters and getters, and restart wrappers behind the menu
 * pairing dialog, the first-pair action and the pairing settings card. Each pairing body follows
 * one path: request a binding with MenuBridge.issueBind, check pairingEnabled, save the returned
 * identity and token, reduce the pairing code to six digits, build the bind URL, then publish the
 * URL, its bitmap and any warning into Compose state. Any exception is caught and turned into a
 * message in an error state instead of escaping the launched coroutine. The one-line setters and
 * getters each write or read a single State object, and the last three functions call the
 * composables again with the same arguments.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.ImageBitmap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import sa.zalmetra.shared.MenuPairingQr

// State helpers, lambda bodies and recomposition wrappers used by the menu pairing dialog.

// Stores the entered text and starts a new pairing unless the device limit is reached with nothing pending.
private fun menuPairingDialogLambda47_0_0_0_0_0(text: String,scope: CoroutineScope,textState: MutableState<String>,limitState: MutableState<Int?>,itemsState: MutableState<List<JSONObject>>,pendingState: MutableState<String?>,bridge: MenuBridge,context: Context,qrState: MutableState<String?>,imageState: MutableState<ImageBitmap?>,pairingState: MutableState<Boolean>,busyState: MutableState<Boolean>,errorState: MutableState<String?>,code: String,resultState: MutableState<String?>,) = menuPairingDialogLambda11(textState, text).also { if (limitState.value == null || itemsState.value.size < limitState.value!! || pendingState.value != null) scope.launch { busyState.value = true; errorState.value = null; resultState.value = null; try { val r = MenuBridge.issueBind(context, code, text); pairingState.value = r.pairingEnabled; if (!r.pairingEnabled) throw IllegalStateException(MenuBridge.pairingDisabledMessage(text)); MenuBridge.saveIdentity(context, MenuBridge.Identity(r.restaurantId, MenuBridge.restaurantName(text)), r.token); val digits = r.pairingCode.filter(Char::isDigit).padStart(6, '0'); val url = MenuBridge.bindUrl(text, digits, r.restaurantId); qrState.value = url; bitmap(url)?.let { imageState.value = it }; resultState.value = r.warning; pendingState.value = r.restaurantId } catch (e: Throwable) { errorState.value = e.message ?: "Failed to create pairing QR." } finally { busyState.value = false } } }

/**
 * Issues a fresh QR from the devices view. When regenerateId is true a new random id is used and
 * not stored; otherwise the stored id is reused, or a new one is created and saved first. A
 * disabled result is thrown and lands in qrFailure. The identity is saved only after that check.
 * The code keeps digits only and pads them to six, so "12-34" becomes "001234", while a code
 * longer than six digits is left as is. Only a non-null bitmap replaces qrImage. Success closes
 * the device list, empties it and clears qrFailure.
 */
private fun menuPairingDialogLambda47_0_4_0_0(scope: CoroutineScope,regenerateId: MutableState<Boolean>,bridge: MenuBridge,context: Context,devicesOpen: MutableState<Boolean>,devices: MutableState<List<JSONObject>>,qrCode: MutableState<String?>,qrImage: MutableState<ImageBitmap?>,pairingEnabledNow: MutableState<Boolean>,current: String,qrFailure: MutableState<String?>,qrWarning: MutableState<String?>,) { scope.launch { try { val r = MenuBridge.issueBind(context, current, if (regenerateId.value) UUID.randomUUID().toString() else MenuBridge.storedId(context) ?: UUID.randomUUID().toString().also { MenuBridge.saveStoredId(context, it) }); pairingEnabledNow.value = r.pairingEnabled; if (!r.pairingEnabled) throw IllegalStateException(MenuBridge.pairingDisabledMessage(current)); MenuBridge.saveIdentity(context, MenuBridge.Identity(r.restaurantId, MenuBridge.restaurantName(current)), r.token); val digits = r.pairingCode.filter(Char::isDigit).padStart(6, '0'); val url = MenuBridge.bindUrl(current, digits, r.restaurantId); qrCode.value = url; bitmap(url)?.let { qrImage.value = it }; devicesOpen.value = false; devices.value = emptyList(); qrWarning.value = r.warning; qrFailure.value = null } catch (e: Throwable) { qrFailure.value = e.message ?: "Connection failed." } } }

/**
 * Runs the first pairing with the typed code. The identity and token are saved before
 * pairingEnabled is checked, so a disabled result still stores them, moves to QrReady with no QR,
 * and shows the disabled message. On success the code field is emptied. If r.completed is set, the
 * warning is cleared, completed is set, and the step is left unchanged. Because finally runs only
 * after delay(850), pairing stays true for those 850 ms. A failure sets error and leaves step
 * where it was.
 */
private fun menuPairingDialogLambda47_0_5_0(scope: CoroutineScope,context: Context,step: MutableState<FirstPairStep>,code: MutableState<String>,pairing: MutableState<Boolean>,bridge: MenuBridge,qrCode: MutableState<String?>,qrImage: MutableState<ImageBitmap?>,identityId: MutableState<String?>,warning: MutableState<String?>,error: MutableState<String?>,current: String,completed: MutableState<Boolean>,) { scope.launch { pairing.value = true; error.value = null; warning.value = null; try { val id = MenuBridge.storedId(context) ?: UUID.randomUUID().toString().also { MenuBridge.saveStoredId(context, it) }; val r = MenuBridge.issueBind(context, code.value, id); MenuBridge.saveIdentity(context, MenuBridge.Identity(r.restaurantId, MenuBridge.restaurantName(current)), r.token); identityId.value = r.restaurantId; pairing.value = r.pairingEnabled; if (!r.pairingEnabled) { step.value = FirstPairStep.QrReady; qrCode.value = null; qrImage.value = null; error.value = MenuBridge.pairingDisabledMessage(current); return@launch }; warning.value = r.warning; val digits = r.pairingCode.filter(Char::isDigit).padStart(6, '0'); val url = MenuBridge.bindUrl(current, digits, r.restaurantId); qrCode.value = url; bitmap(url)?.let { qrImage.value = it }; code.value = ""; if (r.completed) { warning.value = null; completed.value = true; delay(850); return@launch }; step.value = FirstPairStep.QrReady } catch (e: Throwable) { error.value = e.message ?: "Connection failed." } finally { pairing.value = false } } }

// Closes the confirmation and pairs again.
private fun menuPairingDialogLambda49_0_0(scope: CoroutineScope,dismissRequested: MutableState<Boolean>,step: MutableState<FirstPairStep>,bridge: MenuBridge,context: Context,code: MutableState<String>,pairing: MutableState<Boolean>,qrCode: MutableState<String?>,qrImage: MutableState<ImageBitmap?>,identityId: MutableState<String?>,current: String,warning: MutableState<String?>,error: MutableState<String?>,) = menuPairingDialogLambda17(dismissRequested, false).also { scope.launch { step.value = FirstPairStep.Connecting; pairing.value = true; error.value = null; MenuBridge.clearStoredSession(context); bridge("native.unpair", JSONObject()); try { val r = MenuBridge.issueBind(context, code.value, identityId.value ?: throw IllegalStateException("Missing restaurant")); identityId.value = r.restaurantId; if (!r.pairingEnabled) { step.value = FirstPairStep.QrReady; qrCode.value = null; qrImage.value = null; error.value = MenuBridge.pairingDisabledMessage(current); return@launch }; MenuBridge.saveIdentity(context, MenuBridge.Identity(r.restaurantId, current), r.token); warning.value = r.warning; val digits = r.pairingCode.filter(Char::isDigit).padStart(6, '0'); val url = MenuBridge.bindUrl(current, digits, r.restaurantId); qrCode.value = url; bitmap(url)?.let { qrImage.value = it }; code.value = ""; step.value = FirstPairStep.QrReady } catch (e: Throwable) { step.value = FirstPairStep.PairingCode; error.value = e.message ?: "Connection failed." } finally { pairing.value = false } } }

/**
 * Reading State.value here records the read, so the calling scope updates when the Long changes.
 */
private fun menuFirstPairActionLambda0(state: State<Long>): Long = state.value

/**
 * MutableIntState stores a primitive Int, so intValue writes without boxing.
 */
private fun menuFirstPairActionLambda3(state: MutableIntState,value: Int,) { state.intValue = value }

private fun menuPairingSettingsCardLambda0(state: State<Long>): Long = state.value

/**
 * Writes through intValue, so readers of this MutableIntState are notified of the new value.
 */
internal fun menuPairingSettingsCardLambda3(state: MutableIntState,value: Int,) { state.intValue = value }

/**
 * Accepts null as a value, so the state can be cleared as well as set.
 */
internal fun menuPairingSettingsCardLambda6(state: MutableState<Int?>,value: Int?,) { state.value = value }

internal fun menuPairingDialogLambda2(state: MutableState<List<JSONObject>>,value: List<JSONObject>,) { state.value = value }

/**
 * When the state passed in is the limit that menuPairingDialogLambda47_0_0_0_0_0 reads, null means
 * that body never blocks on a device count.
 */
internal fun menuPairingDialogLambda5(state: MutableState<Int?>,value: Int?,) { state.value = value }

internal fun menuPairingDialogLambda8(state: MutableState<List<String>>,value: List<String>,) { state.value = value }

/**
 * Called by menuPairingDialogLambda47_0_0_0_0_0, which stores the entered text here before it
 * decides whether to start pairing.
 */
internal fun menuPairingDialogLambda11(state: MutableState<String>,value: String,) { state.value = value }

private fun menuPairingDialogLambda14(state: MutableState<String?>,value: String?,) { state.value = value }

/**
 * Null clears the held pairing QR.
 */
private fun menuPairingDialogLambda20(state: MutableState<MenuPairingQr?>,value: MenuPairingQr?,) { state.value = value }

/**
 * Replacing the bitmap makes readers of this state show the new image.
 */
private fun menuPairingDialogLambda23(state: MutableState<ImageBitmap?>,value: ImageBitmap?,) { state.value = value }

private fun menuPairingDialogLambda29(state: MutableState<String>,value: String,) { state.value = value }

private fun menuPairingDialogLambda32(state: MutableIntState,value: Int,) { state.intValue = value }

/**
 * The set is replaced as a whole, and only a new assignment is seen as a change.
 */
private fun menuPairingDialogLambda38(state: MutableState<Set<String>>,value: Set<String>,) { state.value = value }

private fun menuPairingDialogLambda39(state: State<Long>): Long = state.value

/**
 * Returns null while no pairing QR is held.
 */
internal fun menuPairingDialogLambda40(state: State<MenuPairingQr?>): MenuPairingQr? = state.value

/**
 * Calls MenuFirstPairAction again with the same bridge and text. ORing 1 into the changed flags
 * before updateChangedFlags marks the call as forced, so the restarted call runs instead of being
 * skipped.
 */
private fun menuFirstPairActionLambda10(bridge: MenuBridge,devicesText: String,changed: Int,composer: Composer,force: Int,) = MenuFirstPairAction(bridge, devicesText, composer, updateChangedFlags(changed or 1))

/**
 * Restarts MenuPairingDialog with the same bridge, text and onClose callback, passing forced
 * changed flags.
 */
private fun menuPairingDialogLambda52(bridge: MenuBridge,devicesText: String,onClose: () -> Unit,changed: Int,composer: Composer,force: Int,) = MenuPairingDialog(bridge, devicesText, onClose, composer, updateChangedFlags(changed or 1))

/**
 * Restarts MenuPairingSettingsCard in the same way, with forced changed flags.
 */
private fun menuPairingSettingsCardLambda13(bridge: MenuBridge,devicesText: String,changed: Int,composer: Composer,force: Int,) = MenuPairingSettingsCard(bridge, devicesText, composer, updateChangedFlags(changed or 1))
