/*
 * The signed-in point-of-sale app. Until a user is signed in it shows only the sign-in gate:
 * AuthScreen with the first-admin setup, login and offline PIN recovery (a saved session signs in
 * through the view model on its own). After sign-in a navigation drawer switches between the sale
 * screen and the management sections the user's permissions allow; the header holds the drawer
 * button, the title, switch user, the language toggle and logout. The trial notice and the update
 * notice sit above the content, and one event collector feeds the snackbar, the shift dialog flag
 * and the completed sale.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.updates.UpdateOpeningNotice
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

/** One drawer entry: "SALE" or a ManagementSection name, shown when permission is null or held. */
private data class DrawerDestination(
    val key: String,
    val title: String,
    val permission: AppPermission?,
    val icon: ImageVector
)

@Composable
fun PosApp(
    viewModel: PosViewModel,
    theme: String,
    gridColumns: Int,
    gridRows: Int,
    onThemeChange: (String) -> Unit,
    onLayoutChange: (Int, Int) -> Unit,
    trialRemaining: Int?,
    onActivate: () -> Unit
) {
    val context = LocalContext.current
    val authenticated by viewModel.isAuthenticated.collectAsStateWithLifecycle()
    val authenticating by viewModel.isAuthenticating.collectAsStateWithLifecycle()
    val management by viewModel.managementState.collectAsStateWithLifecycle()
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val showShiftDialog = remember { mutableStateOf(false) }
    val completedSale = remember { mutableStateOf<PosEvent.SaleCompleted?>(null) }
    // Collected while PosApp is shown, signed in or not, so a refused login reaches the snackbar.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(PosEventCollector(viewModel, scope, showShiftDialog, snackbar, completedSale))
    }
    if (!authenticated) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { inner ->
            AuthScreen(
                login = { identity, password -> viewModel.login(identity, password) },
                isLoading = authenticating,
                modifier = Modifier.padding(inner),
                users = management.users,
                recoveryRequest = { userId -> viewModel.recoveryRequest(userId) },
                recoveryReset = { request, code, pin -> viewModel.recoveryReset(request, code, pin) },
                setupAdmin = { pin -> viewModel.createInitialAdmin(pin) }
            )
        }
        return
    }

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    var selected by rememberSaveable { mutableStateOf("SALE") }
    var switching by remember { mutableStateOf(false) }
    var switchError by remember { mutableStateOf<String?>(null) }
    val open: (ManagementSection) -> Unit = { selected = it.name }
    // Rebuilt on each recomposition, and user above recomposes on every sign-in, so a switched
    // user sees only the entries that user may open.
    val destinations = (
        listOf(DrawerDestination("SALE", tr("نقطة البيع"), null, Icons.Outlined.PointOfSale)) +
            ManagementSection.entries.map { DrawerDestination(it.name, it.title, it.permission, sectionIcon(it)) }
        ).filter { it.permission == null || viewModel.hasPermission(it.permission) }
    // A section the current user may not open falls back to the sale screen.
    val current = destinations.firstOrNull { it.key == selected } ?: destinations.first()

    if (switching) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { inner ->
            Column(Modifier.fillMaxSize().padding(inner)) {
                TextButton(onClick = { switching = false; switchError = null }) { Text(tr("إلغاء")) }
                AuthScreen(
                    login = { identity, password ->
                        viewModel.switchUser(identity, password, { switchError = it }) {
                            switching = false
                            switchError = null
                        }
                    },
                    isLoading = authenticating,
                    modifier = Modifier.weight(1f),
                    users = management.users,
                    switching = true,
                    error = switchError
                )
            }
        }
        return
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                IconButton(onClick = { scope.launch { drawerState.close() } }) {
                    Icon(Icons.Outlined.Menu, tr("إغلاق القائمة"), tint = MaterialTheme.colorScheme.primary)
                }
                LazyColumn {
                    items(destinations, key = { it.key }) { destination ->
                        NavigationDrawerItem(
                            label = { Text(destination.title) },
                            icon = { Icon(destination.icon, null) },
                            selected = destination.key == current.key,
                            onClick = {
                                selected = destination.key
                                scope.launch { drawerState.close() }
                            },
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        if (destination.key == "SALE") {
                            HorizontalDivider(modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
                        }
                    }
                }
            }
        }
    ) {
        Scaffold(
            topBar = {
                val background = HeaderPreferences.background()
                Surface(color = background, contentColor = if (background.luminance() < 0.5f) Color.White else Color.Black) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        IconButton(onClick = {
                            scope.launch { if (drawerState.isClosed) drawerState.open() else drawerState.close() }
                        }) { Icon(Icons.Outlined.Menu, tr("القائمة")) }
                        Text(
                            current.title,
                            modifier = Modifier.align(Alignment.CenterVertically).padding(end = 8.dp),
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        TextButton(onClick = { switching = true }) {
                            Icon(Icons.Outlined.SwitchAccount, null)
                            Spacer(Modifier.width(6.dp))
                            Text(tr("تبديل المستخدم"))
                        }
                        TextButton(onClick = { AppLanguage.toggle(context) }) {
                            Icon(Icons.Outlined.Translate, null)
                            Spacer(Modifier.width(6.dp))
                            Text(if (AppLanguage.english) "العربية" else "English")
                        }
                        TextButton(onClick = { viewModel.logout() }) {
                            Icon(Icons.AutoMirrored.Outlined.Logout, null)
                            Spacer(Modifier.width(8.dp))
                            Text(tr("تسجيل الخروج"))
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) }
        ) { inner ->
            Column(Modifier.fillMaxSize().padding(inner)) {
                // Only TRIAL mode passes a count; activation opens from the notice.
                trialRemaining?.let { remaining ->
                    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(tr("نسخة تجريبية: متبقٍ {0} فاتورة", remaining), Modifier.weight(1f))
                            TextButton(onClick = onActivate) { Text(tr("تفعيل البرنامج")) }
                        }
                    }
                }
                UpdateOpeningNotice(viewModel) { open(ManagementSection.UPDATES) }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (current.key == "SALE") {
                        SaleScreen(viewModel, gridColumns, gridRows, showShiftDialog, completedSale, open)
                    } else {
                        ManagementScreen(
                            ManagementSection.valueOf(current.key), viewModel, theme, gridColumns, gridRows,
                            onThemeChange, onLayoutChange, open, onActivate
                        )
                    }
                }
            }
        }
    }
}
