/*
 * Shared Compose layout helpers for the delivery app's screens. ProvideScreen must wrap everything
 * else: it rescales text through the density and publishes the screen size in LocalScreen, which
 * Centered and AdaptiveShell read to cap their content width. AdaptiveShell builds the drawer,
 * bottom bar and snackbar host, and exposes a drawer-opening callback through LocalOpenDrawer so
 * nested screens can open the menu without holding the drawer state. The drawer helpers
 * (DrawerHeader, DrawerItem, DrawerSection) are meant to be placed inside the drawer lambda, and
 * AutoText shrinks one-line labels until they fit.
 */
package bj.aiwibi.livreur

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Dimensions de l'écran courant, fournies par ProvideScreen. */
val LocalScreen = staticCompositionLocalOf { ScreenInfo(400.dp, 800.dp) }

/**
 * Applique l'échelle de texte globale (AppState.textScale, taille système plafonnée à 1.3)
 * à tous les textes de l'app via la densité, et fournit les dimensions de l'écran (LocalScreen).
 */
@Composable
fun ProvideScreen(content: @Composable () -> Unit) {
    // The system density is read before it is overridden, so the pixel density stays untouched and
    // only the font scale changes.
    val base = LocalDensity.current
    // Example: a system font scale of 1.5 is capped to 1.3, then multiplied by AppState.textScale;
    // with 1.1 that gives 1.43, applied to every sp size below.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, base.fontScale.coerceAtMost(1.3f) * AppState.textScale)
    ) {
        // BoxWithConstraints measures the real space available, so maxWidth and maxHeight reflect
        // the window rather than the whole display.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // LocalScreen is static, so a size change recomposes the whole subtree under it.
            CompositionLocalProvider(LocalScreen provides ScreenInfo(maxWidth, maxHeight)) { content() }
        }
    }
}

/**
 * Texte sur une seule ligne qui RÉDUIT sa taille plutôt que de déborder, sans descendre sous
 * un plancher (minScale). Le texte n'est dessiné qu'une fois la taille trouvée (anti-scintillement).
 * Au-delà du plancher, le texte est coupé.
 *
 * Le facteur est un `mutableFloatStateOf` : tant qu'une mise en page déborde, il est réduit de 10 %
 * et le texte est remesuré.
 */
@Composable
fun AutoText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    minScale: Float = 0.55f,
    fontWeight: FontWeight? = null
) {
    // The shrink factor restarts at 1 whenever the text or style changes; otherwise it only ever
    // decreases.
    val scale = remember(style, text) { mutableFloatStateOf(1f) }
    // Hides the text while it is still being resized, so the intermediate, too-large sizes are
    // never drawn.
    val ready = remember(text, style) { mutableStateOf(false) }
    // Each shrink of scale recomposes with a smaller fontSize, which triggers a new layout and a
    // new onTextLayout call.
    val scaledStyle = style.copy(fontSize = style.fontSize * scale.floatValue)
    // Trace with the default floor 0.55: an overflowing label goes 1.0, 0.9, 0.81, 0.729, 0.656,
    // 0.590, then 0.531, where the loop stops because the factor is no longer above 0.55 and the
    // rest is clipped.
    Text(
        text = text,
        color = color,
        fontWeight = fontWeight,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
        style = scaledStyle,
        modifier = modifier.drawWithContent { if (ready.value) drawContent() },
        onTextLayout = { r ->
            if (r.hasVisualOverflow && scale.floatValue > minScale) scale.floatValue *= 0.9f else ready.value = true
        }
    )
}

/** Conteneur centré à largeur maximale de lecture. */
@Composable
fun Centered(content: @Composable BoxScope.() -> Unit) {
    // contentMax comes from the ScreenInfo published by ProvideScreen, so this must sit below it.
    val screen = LocalScreen.current
    // The outer box takes the full width and centres the narrower inner box horizontally at the
    // top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = screen.contentMax).fillMaxSize(), content = content)
    }
}

/** Callback : ouvre le tiroir (menu latéral). Fourni par l'AdaptiveShell. */
val LocalOpenDrawer = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Coquille de l'app : tiroir latéral, barre de navigation et hôte de snackbar. */
@Composable
fun AdaptiveShell(
    items: List<NavItem>,
    showNav: Boolean,
    drawerGestures: Boolean,
    snackbar: SnackbarHostState,
    drawer: @Composable ColumnScope.(close: () -> Unit) -> Unit,
    content: @Composable () -> Unit
) {
    // Read outside the Scaffold so the content width cap matches the one used by Centered.
    val screen = LocalScreen.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // DrawerState.open and close are suspend functions, so they are launched in the composition's
    // coroutine scope to be usable as plain click callbacks.
    val close: () -> Unit = { scope.launch { drawerState.close() } }
    val open: () -> Unit = { scope.launch { drawerState.open() } }
    // The drawer sheet is capped at 320dp and otherwise takes 86% of the width; on a 360dp-wide
    // screen that is about 310dp.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(0.86f),
                drawerShape = RoundedCornerShape(topEnd = 28.dp, bottomEnd = 28.dp),
                drawerContainerColor = Brand.surface
            ) { drawer(close) }
        },
        drawerState = drawerState,
        // Le glissement n'est actif que si demandé, ou pour refermer un tiroir ouvert.
        gesturesEnabled = drawerGestures || drawerState.isOpen
    ) {
        // Only the main content sees LocalOpenDrawer; the drawer lambda instead receives close
        // directly.
        CompositionLocalProvider(LocalOpenDrawer provides open) {
            // The Scaffold padding keeps the content clear of the bottom bar when it is shown.
            Scaffold(
                snackbarHost = { SnackbarHost(snackbar) },
                bottomBar = {
                    if (showNav) {
                        // When showNav is false the bottom bar is empty and the Scaffold gives the
                        // content the full height.
                        NavigationBar {
                            // Weight 1 gives the bubble the same share of the row as each regular
                            // NavigationBarItem, keeping the items evenly spaced.
                            items.forEach { item ->
                                // The centre item is drawn as the raised round bubble.
                                if (item.center) Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { CenterBubble(item) }
                                else NavigationBarItem(
                                    selected = item.selected,
                                    onClick = item.onClick,
                                    icon = { NavIcon(item) },
                                    label = { Text(item.label, maxLines = 1) }
                                )
                            }
                        }
                    }
                }
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
                    // Same width cap as Centered, so on wide screens the content stays at reading
                    // width inside the shell.
                    Box(Modifier.widthIn(max = screen.contentMax).fillMaxSize()) { content() }
                }
            }
        }
    }
}

/** Bouton central rond, légèrement agrandi quand il est sélectionné. */
@Composable
private fun CenterBubble(item: NavItem, modifier: Modifier = Modifier) {
    // Low damping makes the spring overshoot slightly, so the bubble bounces when it is selected
    // or deselected.
    val scale by animateFloatAsState(
        if (item.selected) 1.08f else 0.94f,
        spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "bubble"
    )
    // Modifier order matters: the shadow is drawn before the clip so it isn't cut off, and
    // clickable comes after the clip so the ripple stays inside the circle.
    Box(
        modifier.size(60.dp)
            .graphicsLayer {
                // Scaling in the graphics layer changes only the drawing, not the 60dp layout
                // size, so neighbouring items don't move during the animation.
                scaleX = scale
                scaleY = scale
            }
            .shadow(
                if (item.selected) 12.dp else 6.dp,
                CircleShape,
                ambientColor = Brand.primary,
                spotColor = Brand.primary
            )
            .clip(CircleShape)
            .background(Brand.hero)
            .border(4.dp, Color.White, CircleShape)
            .clickable(onClick = item.onClick),
        contentAlignment = Alignment.Center
    ) {
        // The bubble has no visible label, so the label text is used as the accessibility
        // description.
        Icon(item.icon, contentDescription = item.label, modifier = Modifier.size(28.dp), tint = Color.White)
    }
}

/** Icône de navigation, avec pastille de compteur si badge > 0. */
@Composable
private fun NavIcon(item: NavItem) {
    // A count of zero or less shows the bare icon with no badge.
    if (item.badge > 0) {
        BadgedBox(
            badge = {
                Badge(containerColor = item.badgeColor) { Text(item.badge.toString()) }
            }
        ) {
            // The icon has no description because NavigationBarItem already shows the label text.
            Icon(item.icon, contentDescription = null)
        }
    } else {
        Icon(item.icon, contentDescription = null)
    }
}

/** En-tête du tiroir. Contenu = éléments additionnels affichés sous le profil. */
@Composable
fun DrawerHeader(
    name: String,
    subtitle: String?,
    photo: String? = null,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    // The header is drawn on the brand background all the way up under the status bar.
    Column(
        Modifier.fillMaxWidth()
            .background(Brand.hero)
            .statusBarsPadding() // l'en-tête touche le haut de l'écran : on laisse la place à la barre d'état
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Avatar(photo, name, 64.dp, true)
        // Added to the 6dp spacing on each side, this puts 16dp between the avatar and the name.
        Spacer(Modifier.height(4.dp))
        // The name is kept to one line and ellipsised so a long name cannot push the extra content
        // down.
        Text(
            name,
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A null subtitle is left out entirely, with no empty gap left in the column.
        subtitle?.let {
            Text(
                it, color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Contenu additionnel sous le profil
        content()
    }
}

/** Élément de menu. selected = destination courante. tint = couleur d'action (déconnexion). */
@Composable
fun DrawerItem(
    label: String, icon: ImageVector, selected: Boolean = false, badge: Int = 0,
    tint: Color = Brand.ink, onClick: () -> Unit
) {
    // The tint colours both the icon and the label of an unselected item, while a selected item
    // always uses the primaryDark colour. The badge text appears only when the count is above
    // zero.
    NavigationDrawerItem(
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null, tint = if (selected) Brand.primaryDark else tint) },
        badge = { if (badge > 0) Text(badge.toString(), color = Brand.primary, fontWeight = FontWeight.Bold) },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Brand.primarySoft,
            selectedTextColor = Brand.primaryDark,
            unselectedTextColor = tint
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
}

/** Titre de section dans le tiroir. */
@Composable
fun DrawerSection(text: String) {
    // Libellé affiché en majuscules.
    Text(
        text.uppercase(),
        color = Brand.gray,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 28.dp, top = 16.dp, bottom = 6.dp)
    )
}
