/*
 * Hosts the whole app in one activity and picks the screen to show from shared state. MainActivity
 * initialises the session and theme, gets the driver and supervisor view models, and forwards
 * lifecycle events and device-credential results to AppState and CallCenter. AppRoot applies
 * colours and keeps the screen on when asked. It also runs the update check and push registration
 * and shows snackbar messages from three sources. It then routes through splash, forced update,
 * lock, onboarding, driver or supervisor shell, and login, in that priority. DriverShell wires the
 * tabs, the drawer and the SOS dialog to AppViewModel.
 */
package bj.aiwibi.livreur

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session and the settings are read before any view model reads them.
        Session.init(applicationContext)
        AppState.loadTheme()
        // View models come from ViewModelProvider, so they survive configuration changes such as
        // rotation.
        val provider = ViewModelProvider(this)
        val vm = provider[AppViewModel::class.java]
        val sv = provider[SupervisorViewModel::class.java]
        setContent { AppRoot(vm, sv) }
    }

    override fun onStart() {
        super.onStart()
        AppState.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        CallCenter.onResume()
    }

    override fun onStop() {
        super.onStop()
        AppState.onStop()
    }

    @Deprecated("Device credential confirmation below API 28")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        // Unlocks only for the device-credential request code with RESULT_OK; a cancelled or
        // failed confirmation leaves the app locked.
        if (requestCode == DeviceAuth.REQUEST_CONFIRM && resultCode == Activity.RESULT_OK) AppState.locked = false
    }
}

@Composable
fun AppRoot(vm: AppViewModel, sv: SupervisorViewModel) {
    // The system theme is written to Brand on every recomposition, before Brand.dark is read to
    // choose the colour scheme.
    Brand.systemDark = isSystemInDarkTheme()
    val colors = if (Brand.dark) {
        darkColorScheme(primary = Brand.primary, background = Brand.background, surface = Brand.surface, onSurface = Brand.ink, outline = Brand.gray)
    } else {
        lightColorScheme(primary = Brand.primary, background = Brand.background, surface = Brand.surface, onSurface = Brand.ink, outline = Brand.gray)
    }
    MaterialTheme(colorScheme = colors) {
        ProvideScreen {
            val context = LocalContext.current
            val view = LocalView.current
            val keepOn = AppState.keepScreenOn
            // Keyed on the setting, so toggling it re-runs the effect and applies the new value to
            // the view.
            DisposableEffect(keepOn) {
                view.keepScreenOn = keepOn
                AppRootKeepScreenOnDispose(view)
            }
            // Runs once, when AppRoot first composes.
            LaunchedEffect(Unit) { Updater.check(context, false) }
            // Re-runs whenever either login flag changes, so logging in or out registers push
            // again.
            LaunchedEffect(vm.loggedIn, sv.loggedIn) { Push.register(context) }
            val snackbar = remember { SnackbarHostState() }
            // The driver's message comes first, then the supervisor's, then the call result; only
            // one is shown at a time.
            val message = vm.message ?: sv.message ?: CallCenter.result
            LaunchedEffect(message) {
                if (message == null) return@LaunchedEffect
                // showSnackbar suspends until the snackbar is dismissed or times out. Then the
                // matching source, compared by value, is cleared so the next message can be picked
                // up. If the chosen message changes meanwhile, the effect restarts, and the
                // earlier source stays set until it can be shown again.
                snackbar.showSnackbar(message)
                when (message) {
                    vm.message -> vm.dismissMessage()
                    sv.message -> sv.dismissMessage()
                    else -> CallCenter.result = null
                }
            }
            Box(Modifier.fillMaxSize().background(Brand.background)) {
                val session = vm.loggedIn || sv.loggedIn
                // Branch order sets priority: the update gate blocks even the lock screen, and
                // lock and onboarding apply to either role. If both view models are logged in, the
                // driver shell wins.
                when {
                    !AppState.splashDone -> Splash()
                    UpdateGate.message != null -> UpdateGateScreen()
                    session && AppState.locked -> Plain(snackbar) { LockScreen() }
                    session && !AppState.onboarded -> Plain(snackbar) { Tour() }
                    vm.loggedIn -> DriverShell(vm, snackbar)
                    sv.loggedIn -> SupervisorRoot(sv, snackbar)
                    else -> Plain(snackbar) { LoginScreen(vm, sv) }
                }
                // Drawn after the routed screen inside the Box, so these hosts sit on top of every
                // screen.
                CallHost()
                UpdateHost()
            }
        }
    }
}

/** Écran sans navigation, avec l'hôte de snackbar. */
@Composable
private fun Plain(snackbar: SnackbarHostState, content: @Composable () -> Unit) {
    // The Scaffold's inner padding is applied before the content is centred.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding -> Box(Modifier.padding(padding)) { Centered { content() } } }
}

@Composable
private fun Splash() {
    // Waits 1.2 seconds once, then sets splashDone, which makes AppRoot route past the splash.
    LaunchedEffect(Unit) {
        delay(1200)
        AppState.splashDone = true
    }
    Column(Modifier.fillMaxSize().background(Brand.hero), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Image(painterResource(R.drawable.logo_aiwibi), contentDescription = "AIWIBI", Modifier.size(120.dp))
        Spacer(Modifier.height(16.dp))
        Text("Livreur", color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun UpdateGateScreen() {
    val context = LocalContext.current
    ForceUpdateCheck()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
        Text("Mise à jour obligatoire", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(UpdateGate.message ?: "")
        // With update info available, the full update actions are shown. Otherwise a plain link is
        // offered only if UpdateGate has a URL; if not, just the message remains.
        val info = Updater.info
        if (info != null) UpdateActions(info)
        else UpdateGate.url?.let { url -> SecondaryButton("Ouvrir le lien de téléchargement", { showUrl(context, url) }) }
    }
}

private fun showUrl(context: android.content.Context, url: String) {
    // A failure to start the viewer, such as having no browser, is ignored.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
fun LoginScreen(vm: AppViewModel, sv: SupervisorViewModel) {
    // The country starts from the stored session value. Picking one writes it to Session at once,
    // before any login.
    var country by remember { mutableStateOf(Session.country) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val reveal = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Image(painterResource(R.drawable.logo_aiwibi), contentDescription = "AIWIBI", Modifier.size(72.dp))
        Text("Connexion", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Livreurs et superviseurs", color = MaterialTheme.colorScheme.outline)
        CountryPicker(country, { Session.country = it; country = it }, enabled = !vm.loading)
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Identifiant") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Mot de passe") }, singleLine = true,
            visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { LoginRevealButton(reveal) },
        )
        // Enabled only with a country, a non-blank login and a non-empty password while no request
        // is running. The password is not trimmed, so spaces count.
        PrimaryButton(
            if (vm.loading) "Connexion…" else "Se connecter", { vm.login(login, password, sv) },
            enabled = country != null && login.isNotBlank() && password.isNotEmpty() && !vm.loading,
        )
    }
}

@Composable
private fun LockScreen() {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The device-lock button appears only when the setting is on and the device can confirm
    // credentials.
    val device = AppState.deviceLock && DeviceAuth.available(context)
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)) {
        Text("Application verrouillée", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The backup code field appears only when a PIN hash is stored.
        if (Session.pinHash != null) {
            // Keeps digits only, up to 8, and any edit clears the previous error.
            OutlinedTextField(
                pin, { pin = it.filter(Char::isDigit).take(8); error = null }, Modifier.fillMaxWidth(),
                label = { Text("Code de secours") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            PrimaryButton("Déverrouiller", {
                // The typed code is hashed and compared with the stored hash. A wrong code clears
                // the field and shows an error.
                if (pinHash(pin) == Session.pinHash) AppState.locked = false else { error = "Code incorrect."; pin = "" }
            })
        }
        if (device) {
            // The prompt needs an Activity; with any other context, nothing happens. Success
            // unlocks the app, and failure shows the returned message.
            SecondaryButton("Utiliser le verrou du téléphone", {
                (context as? Activity)?.let { DeviceAuth.prompt(it, { AppState.locked = false }, { msg -> error = msg }) }
            })
        }
        error?.let { Text(it, color = Brand.red) }
    }
}

private val TOUR = listOf(
    "Bienvenue" to "Suivez vos livraisons, du retrait chez le showroom jusqu'au client.",
    "En ligne" to "Passez en ligne depuis l'accueil pour recevoir des missions et voir le pool près de vous.",
    "Étape par étape" to "Ouvrez une livraison pour l'accepter, la récupérer, démarrer la course et la livrer.",
    "En cas de problème" to "Le bouton SOS prévient la logistique ; la messagerie la joint à tout moment.",
)

/** Visite guidée après la première connexion. */
@Composable
private fun Tour() {
    // step runs from 0 to TOUR.lastIndex, and the counter shows it 1-based.
    var step by remember { mutableStateOf(0) }
    val (title, text) = TOUR[step]
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
        Text("${step + 1}/${TOUR.size}", color = Brand.gray)
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(text)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton({ AppState.finishOnboarding() }) { Text("Passer") }
            Spacer(Modifier.weight(1f))
            // With four entries, steps 0 to 2 advance. Step 3 shows "4/4" and Terminer, which
            // finishes onboarding just like Passer.
            TextButton({ if (step < TOUR.lastIndex) step++ else AppState.finishOnboarding() }) {
                Text(if (step < TOUR.lastIndex) "Suivant" else "Terminer")
            }
        }
    }
}

/**
 * This when over the enum must be exhaustive, so a new Tab entry fails to compile until it gets an
 * icon.
 */
private fun tabIcon(t: Tab) = when (t) {
    Tab.MISSIONS -> Icons.Filled.List
    Tab.POOL -> Icons.Filled.Search
    Tab.HOME -> Icons.Filled.Home
    Tab.HISTORY -> Icons.Filled.DateRange
    Tab.MAP -> Icons.Filled.Place
}

/**
 * Exhaustive in the same way: each new Page entry needs an icon here.
 */
private fun pageIcon(p: Page) = when (p) {
    Page.DASHBOARD -> Icons.Filled.Star
    Page.EARNINGS -> Icons.Filled.DateRange
    Page.MESSAGES -> Icons.Filled.Email
    Page.PROFILE -> Icons.Filled.Person
    Page.SETTINGS -> Icons.Filled.Settings
}

@Composable
fun DriverShell(vm: AppViewModel, snackbar: SnackbarHostState) {
    val sosOpen = remember { mutableStateOf(false) }
    val p = vm.profile
    // One nav item per Tab entry, in enum order.
    val items = Tab.entries.map { t ->
        val badge = when (t) {
            // The Missions badge counts "affectee" missions, Pool shows its size, and every other
            // tab shows 0.
            Tab.MISSIONS -> vm.missions.count { it.status == "affectee" }
            Tab.POOL -> vm.pool.size
            else -> 0
        }
        // A tab is highlighted only while no drawer page is open.
        NavItem(t.label, tabIcon(t), vm.page == null && vm.tab == t, badge, center = t == Tab.HOME) { vm.selectTab(t) }
    }
    // The drawer subtitle joins showroom and zone with a dot, or is null when both are missing.
    AdaptiveShell(items, vm.selected == null, vm.selected == null && vm.tab != Tab.MAP, snackbar, { close ->
        DrawerHeader(p?.name ?: "Livreur", listOfNotNull(p?.showroom, p?.zone).joinToString(" · ").ifBlank { null }, p?.photoUrl)
        DrawerSection("Mon espace")
        Page.entries.forEach { page ->
            DrawerItem(page.label, pageIcon(page), vm.page == page, if (page == Page.MESSAGES) p?.unreadMessages ?: 0 else 0) {
                vm.openPage(page); close()
            }
        }
        DrawerSection("Compte")
        // Closes the drawer before logging out.
        DrawerItem("Se déconnecter", Icons.Filled.ExitToApp, tint = Brand.red) { close(); vm.logout() }
    }) {
        Box(Modifier.fillMaxSize()) { with(AppRootBoxContent(vm.selected, vm, sosOpen)) { Content() } }
    }
    // The dialog is composed only while open, so its kind and note reset each time it is reopened.
    if (sosOpen.value) SosDialog(vm, sosOpen)
}

/**
 * Each pair holds the key sent to vm.sos and the label shown on its chip.
 */
private val SOS_KINDS = listOf("accident" to "Accident", "panne" to "Panne", "agression" to "Agression", "autre" to "Autre")

@Composable
private fun SosDialog(vm: AppViewModel, open: MutableState<Boolean>) {
    var kind by remember { mutableStateOf("accident") }
    var note by remember { mutableStateOf("") }
    // Tapping outside or pressing Annuler closes without sending. Envoyer sends the kind and note,
    // then closes.
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = { Text("Alerte SOS") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("La logistique est prévenue avec votre position.")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SOS_KINDS.forEach { (key, label) -> FilterChip(kind == key, { kind = key }, label = { Text(label) }) }
                }
                // The note is capped at 300 characters and may be left empty.
                OutlinedTextField(note, { note = it.take(300) }, label = { Text("Précisions (facultatif)") })
            }
        },
        confirmButton = { TextButton({ vm.sos(kind, note); open.value = false }) { Text("Envoyer l'alerte", color = Brand.red) } },
        dismissButton = { TextButton({ open.value = false }) { Text("Annuler") } },
    )
}
