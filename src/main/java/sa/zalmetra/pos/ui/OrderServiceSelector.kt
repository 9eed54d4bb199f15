/*
 * Two composables let staff pick an order's service type. OrderServiceSelector shows the types as
 * chips for the current order; DefaultOrderTypeSetting chooses the type new orders start with.
 * Both leave the chosen id with their caller: the selector passes it to choose, and the setting
 * saves it through SalePreferences and then calls changed.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.ScreenDropdownMenu
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.tr

/**
 * Each chip has weight 1f, so the visible chips share the row equally. For example, three chips
 * split the width left after two 8dp gaps. A disabled chip that is still selected shows as
 * selected but cannot be clicked.
 */
@Composable
fun OrderServiceSelector(choices:List<ServiceTypes.Choice>, selected:String, choose:(String)->Unit) {
  Row(
    Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    // Disabled types stay visible only while they are the current selection
    choices.filter { it.enabled || it.id == selected }.forEach { choice ->
      SelectionChip(
        selected = selected == choice.id,
        onClick = { choose(choice.id) },
        label = {
          Text(
            choice.label,
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelMedium
          )
        },
        modifier = Modifier.weight(1f).testTag("service-type-${choice.id}"),
        enabled = choice.enabled
      )
    }
  }
}

@Composable
fun DefaultOrderTypeSetting(serviceTypesJson:String, changed:()->Unit) {
  // The context is read here because the menu's onClick runs outside composition, where
  // LocalContext cannot be read.
  val context = LocalContext.current
  val enabledChoices = ServiceTypes.read(serviceTypesJson).filter { it.enabled }
  // If the saved default is missing or no longer enabled, the TAKEAWAY choice is used. In that
  // case first requires an enabled TAKEAWAY choice and throws NoSuchElementException if there is
  // none.
  val current = enabledChoices.firstOrNull { it.id == SalePreferences.defaultOrderType }
    ?: enabledChoices.first { it.id == "TAKEAWAY" }
  var menuOpen by remember { mutableStateOf(false) }
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    Column(Modifier.weight(1f)) {
      Text(tr("نوع الطلب الافتراضي"))
      Text(
        tr("يُستخدم عند بدء طلب جديد، ويبقى اختيار الطلب الجاري كما هو."),
        style = MaterialTheme.typography.bodySmall
      )
    }
    Box {
      OutlinedButton(
        onClick = { menuOpen = true },
        modifier = Modifier.testTag("default-service-type")
      ) { Text("${current.label} ▾") }
      ScreenDropdownMenu(menuOpen, { menuOpen = false }) {
        // Only enabled choices are listed, so a disabled type cannot be saved as the default here.
        // The new id is saved before changed() runs, so changed() sees the new value.
        enabledChoices.forEach { choice ->
          DropdownMenuItem(
            text = { Text(choice.label) },
            onClick = {
              SalePreferences.setDefaultOrderType(context, choice.id)
              changed()
              menuOpen = false
            },
            modifier = Modifier.testTag("default-choice-${choice.id}")
          )
        }
      }
    }
  }
}
