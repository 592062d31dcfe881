/*
 * Builds the main menu by filtering a fixed catalogue of tiles twice. First, tiles the session may
 * not use are removed. Then each remaining tile is checked against the license to decide whether a
 * tap opens its own route or "activation". MainMenuScreen collects the session, pending count and
 * license from the view model, then draws the status bar, at most one license stripe, an optional
 * version banner and a two-column grid. All navigation leaves through the onOpen callback as a
 * route string.
 */
package com.lorvotix.mobile1c.ui.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvotix.mobile1c.core.license.LicenseState
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.Session
import com.lorvotix.mobile1c.ui.navigation.Routes
import com.lorvotix.mobile1c.ui.theme.checkTeal
import com.lorvotix.mobile1c.ui.theme.historyBrown
import com.lorvotix.mobile1c.ui.theme.inventoryPurple
import com.lorvotix.mobile1c.ui.theme.receiptGreen
import com.lorvotix.mobile1c.ui.theme.settingsSlate
import com.lorvotix.mobile1c.ui.theme.shipmentBlue
import com.lorvotix.mobile1c.ui.theme.transferOrange

/**
 * Tile order here is the grid order. Routes are also the grid item keys, so they must stay
 * distinct. "discrepancies" and "users" are matched again by literal string in MainMenuScreen's
 * filter, so a rename must change both places. Tiles without an operation skip the session
 * permission check.
 */
private val allTiles = listOf(
    MenuTile(Routes.opSetup("RECEIPT"), "Приёмка", "📦", receiptGreen, OperationType.RECEIPT),
    MenuTile(Routes.opSetup("PICKING"), "Сборка", "🧺", transferOrange, OperationType.PICKING),
    MenuTile(Routes.opSetup("SHIPMENT"), "Отгрузка", "📤", shipmentBlue, OperationType.SHIPMENT),
    MenuTile(Routes.opSetup("TRANSFER"), "Перемещение", "🔄", transferOrange, OperationType.TRANSFER),
    MenuTile(Routes.opSetup("INVENTORY"), "Инвентаризация", "📋", inventoryPurple, OperationType.INVENTORY),
    MenuTile(Routes.opSetup("WRITE_OFF"), "Списание", "🗑", shipmentBlue, OperationType.WRITE_OFF),
    MenuTile(Routes.opSetup("RETURN"), "Возврат", "↩️", receiptGreen, OperationType.RETURN),
    MenuTile(Routes.opSetup("COMPLECTATION"), "Комплектация", "🧩", transferOrange, OperationType.COMPLECTATION),
    MenuTile(Routes.opSetup("BARCODE_COLLECT"), "Сбор ШК", "🧾", checkTeal, OperationType.BARCODE_COLLECT),
    MenuTile(Routes.opSetup("PRICE_CHANGE"), "Переоценка", "💲", receiptGreen, OperationType.PRICE_CHANGE),
    MenuTile(Routes.CHECK_ITEM, "Проверка товара", "🔍", checkTeal, OperationType.CHECK_ITEM),
    MenuTile("search", "Поиск товара", "🔎", checkTeal),
    MenuTile("history", "История", "📜", historyBrown),
    MenuTile("discrepancies", "Расхождения", "⚠️", inventoryPurple),
    MenuTile("users", "Пользователи", "👥", settingsSlate),
)

/** Доступна ли плитка по лицензии. */
private fun MenuTile.isUnlocked(license: LicenseState): Boolean {
    // Any status other than ACTIVE locks every operation tile and every tile with a required
    // module. Only tiles with neither stay open.
    val active = license.status == LicenseState.Status.ACTIVE
    val op = operation
    // Operation tiles are judged only by the licensed operations list; requiredModule is not
    // consulted for them.
    if (op != null) {
        // эти операции открыты при любом непустом списке лицензированных операций
        if (op == OperationType.BARCODE_COLLECT || op == OperationType.PRICE_CHANGE ||
            op == OperationType.WRITE_OFF || op == OperationType.RETURN || op == OperationType.COMPLECTATION
        ) {
            // For example, ACTIVE with operations ["RECEIPT"] unlocks RETURN, while a null payload
            // or an empty list locks it.
            return active && !license.payload?.operations.isNullOrEmpty()
        }
        // сборка лицензируется вместе с отгрузкой
        val key = if (op == OperationType.PICKING) "SHIPMENT" else op.name
        // PICKING looks up "SHIPMENT", so operations ["SHIPMENT"] unlocks both picking and
        // shipment, while ["PICKING"] alone unlocks neither. The == true comparison turns a
        // missing payload into false.
        return active && license.payload?.operations?.contains(key) == true
    }
    // A non-operation tile with no required module stays open even when the license is inactive.
    val module = requiredModule ?: return true
    // A module tile needs both an ACTIVE status and its module listed in the payload; a null
    // payload or modules list locks it.
    return active && license.payload?.modules?.contains(module) == true
}

/**
 * Locked tiles send "activation" to onOpen instead of their own route, so the caller only ever
 * receives route strings.
 */
@Composable
fun MainMenuScreen(viewModel: MainMenuViewModel, onOpen: (String) -> Unit, onLogout: () -> Unit) {
    val session by viewModel.session.collectAsStateWithLifecycle()
    val pendingCount by viewModel.pendingCount.collectAsStateWithLifecycle()
    val license by viewModel.license.collectAsStateWithLifecycle()
    // Until a session arrives, the composable returns before drawing anything, leaving the screen
    // blank.
    val current = session ?: return
    // видны только разрешённые операции; админ-плитки — при праве управлять настройками
    val tiles = allTiles.filter { tile ->
        (tile.operation == null || current.canDo(tile.operation)) &&
            (tile.route != "discrepancies" || current.user.canManageSettings) &&
            (tile.route != "users" || current.user.canManageSettings)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        StatusBar(
            current,
            viewModel.workingWarehouseName(current),
            pendingCount,
            onSettings = { onOpen("settings") },
            onLogout = onLogout,
        )
        // Only one branch runs: ACTIVE with expired updates shows a clickable stripe, ACTIVE
        // otherwise shows nothing, and any other status shows the license banner. The version
        // banner after this block is independent and can appear alongside any of them.
        when {
            // подписка на обновления истекла — тихий баннер, приложение работает как обычно
            license.status == LicenseState.Status.ACTIVE && license.updatesExpired ->
                WarningStripe(
                    "Подписка на обновления истекла — приложение работает как обычно, но новые версии не приходят. Нажмите, чтобы продлить",
                    onClick = { onOpen("activation") },
                )
            license.status == LicenseState.Status.ACTIVE -> Unit
            // лицензия не активна — баннер ведёт на экран активации
            else -> LicenseBanner(onClick = { onOpen("activation") })
        }
        // баннер версии; по нажатию ведёт в настройки
        viewModel.versionWarning?.let { warning ->
            VersionWarningBanner(warning, onOpenSettings = { onOpen("settings") })
        }
        // The grid has two fixed columns and fills the height left under the status bar and
        // banners, scrolling when tiles do not fit.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by route keeps item identity stable when the filtered list changes. A
            // duplicate route would make the lazy grid throw.
            items(tiles, key = { it.route }) { tile ->
                val unlocked = tile.isUnlocked(license)
                MenuTileCard(tile, locked = !unlocked, onClick = { onOpen(if (unlocked) tile.route else "activation") })
            }
        }
    }
}

/**
 * Баннеры версии поверх меню; при несовместимом API — блокирующий диалог.
 */
@Composable
private fun VersionWarningBanner(warning: VersionWarning, onOpenSettings: () -> Unit) {
    // The ExtensionOutdated stripe has no click handler and is informational only, while the
    // AppOutdated stripe opens settings. The ApiIncompatible dialog ignores dismiss requests, so
    // back presses and outside taps do not close it. It stays until the view model stops reporting
    // that warning; its only action is navigating to settings.
    when (warning) {
        is VersionWarning.ExtensionOutdated -> WarningStripe(
            "⚠️ Расширение 1С устарело (${warning.current}, нужно ≥ ${warning.required}) — обновите .cfe в 1С",
        )
        is VersionWarning.AppOutdated -> WarningStripe(
            "⬆️ Обновите приложение (сервер требует ≥ ${warning.minRequired}) — нажмите для проверки обновления",
            onClick = onOpenSettings,
        )
        // блокирующий диалог без закрытия, ведёт в настройки
        is VersionWarning.ApiIncompatible -> AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = onOpenSettings) { Text("Настройки") } },
            title = { Text("Несовместимая версия") },
            text = {
                Text(
                    "Сервер 1С использует API v${warning.serverApi}, " +
                        "приложение поддерживает v${warning.supportedApi}. Работа заблокирована — " +
                        "обновите приложение или расширение LorvoTix_TSD.",
                )
            },
        )
        else -> Unit // остальные — баннер не нужен
    }
}

/**
 * Click handling is added only when onClick is given, so a stripe without a handler neither reacts
 * to taps nor shows a ripple.
 */
@Composable
private fun WarningStripe(text: String, onClick: (() -> Unit)? = null) {
    Surface(
        modifier = Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it },
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Callers here pass only onClick, so the default locked-license text is always the one shown.
 */
@Composable
private fun LicenseBanner(
    text: String = "🔒 Лицензия не активирована — нажмите, чтобы активировать",
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * The status bar uses the session's user name and token, the warehouse name the caller resolved,
 * and the pending counter as given.
 */
@Composable
private fun StatusBar(
    session: Session,
    workingWarehouseName: String,
    pendingCount: Int,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.primary) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the name column take the leftover width, pushing the counter, settings
            // icon and logout text to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(session.user.name, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
                // Mode depends only on whether the session holds a token: non-null shows online,
                // null shows EPF.
                val mode = if (session.token != null) "🟢 Онлайн 1С" else "🟡 EPF"
                Text("$mode · $workingWarehouseName", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
            }
            // pendingCount is shown raw, with no cap or formatting.
            Text("📤 $pendingCount", modifier = Modifier.padding(end = 16.dp), color = MaterialTheme.colorScheme.onPrimary)
            IconButton(onClick = onSettings) { Text("⚙️") }
            // Logout is plain clickable text rather than a button, so its touch area is only the
            // text itself.
            Text("Выход", modifier = Modifier.clickable(onClick = onLogout), color = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/**
 * Плитка меню; заблокированная — приглушённый цвет, замок и подпись «нужна лицензия».
 */
@Composable
private fun MenuTileCard(tile: MenuTile, locked: Boolean = false, onClick: () -> Unit) {
    // Modifier order matters. Clip comes before background so the fill gets rounded corners, and
    // before clickable so the ripple is clipped too. Padding comes last, insetting the content
    // while the whole tile stays tappable. Height follows width at 1.3 to 1, so a 160 dp wide tile
    // is about 123 dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.3f)
            .clip(RoundedCornerShape(16.dp))
            .background(if (locked) tile.color.copy(alpha = 0.35f) else tile.color)
            .clickable(onClick = onClick)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A locked tile replaces its emoji with a lock and dims its colour to 35 percent
            // alpha, so locked tiles of one colour look alike apart from the label.
            Text(if (locked) "🔒" else tile.emoji, style = MaterialTheme.typography.headlineLarge)
            Text(tile.label, color = Color.White.copy(alpha = if (locked) 0.85f else 1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
        // The caption is aligned to the bottom of the Box, separate from the centred column, so it
        // can overlap the label on short tiles.
        if (locked) {
            Text(
                "нужна лицензия",
                modifier = Modifier.align(Alignment.BottomCenter),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
