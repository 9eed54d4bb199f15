/*
 * The dining pane: the shop's tables and rooms (one per line), the order types with their names
 * and whether dine-in is offered, and the default order type of a new sale. Locations and order
 * types are saved into the company profile; the default order type is saved at once.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.tr

@Composable
internal fun DiningPane(viewModel: PosViewModel) {
    val profile = viewModel.managementState.collectAsState().value.companyProfile
    var locations by remember(profile) { mutableStateOf(profile.diningLocations) }
    var types by remember(profile) { mutableStateOf(ServiceTypes.read(profile.serviceTypesJson)) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("الطاولات والغرف"), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            locations,
            { locations = it },
            placeholder = { Text(tr("مثال: طاولة 1، وفي سطر آخر غرفة العائلة")) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("dining-locations"),
        )
        Text(tr("أنواع الطلبات"), style = MaterialTheme.typography.titleMedium)
        types.forEach { choice ->
            // TAKEAWAY is the fallback type everywhere, so its switch stays on.
            SettingsSwitchRow(
                tr(ServiceTypes.defaultName(choice.id)),
                choice.enabled,
                { enabled -> types = types.map { if (it.id == choice.id) it.copy(enabled = enabled) else it } },
                enabled = choice.id != "TAKEAWAY",
            )
            OutlinedTextField(
                choice.customName,
                { name -> types = types.map { if (it.id == choice.id) it.copy(customName = name) else it } },
                label = { Text(tr("اسم يظهر بدل {0}", tr(ServiceTypes.defaultName(choice.id)))) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        SettingsPrimaryButton(onClick = {
            val json = JSONObject()
            types.forEach { json.put(it.id, JSONObject().put("enabled", it.enabled).put("name", it.customName.trim())) }
            viewModel.updateCompanyProfile(profile.copy(diningLocations = locations.trim(), serviceTypesJson = json.toString()))
        }) { Text(tr("حفظ")) }
        DefaultOrderTypeSetting(profile.serviceTypesJson, viewModel::useDefaultOrderTypeIfEmpty)
    }
}
