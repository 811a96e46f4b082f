/*
 * Builds the camera home screen: a header with three layout buttons, a pull-to-refresh area whose
 * body comes from HomeScreenContent, and a per-camera menu dialog. HomeViewModel owns the state;
 * the screen starts it on entering composition and hands StopViewModelOnDispose to the dispose
 * path, and online presence reaches the cards through LocalOnlineDeviceIds rather than through
 * parameters. The grid, large and list layouts share the DeviceThumbnail and DeviceInfo pieces,
 * and DeviceItems lays out all three. Thumbnails come through the injected ImageLoader and load
 * again whenever a camera's lastSeen changes.
 */
package ru.fenrivan.camera.ui.home

import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.ImageLoader
import coil.request.ImageRequest
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.data.api.dto.DeviceDto
import ru.fenrivan.camera.data.storage.HomeLayout
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/** Ids of the cameras online now; null while presence is still unknown. Provided by [HomeScreen]. */
internal val LocalOnlineDeviceIds = compositionLocalOf<Set<String>?> { null }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onOpen: (String) -> Unit,
    onSettings: (String) -> Unit,
    modifier: Modifier = Modifier,
    snapshotImageLoader: ImageLoader,
) {
    // The State holder is kept and handed to HomeScreenContent, so that once-remembered object can
    // still read current values; reads of state.value here recompose this function.
    val state = vm.state.collectAsStateWithLifecycle()
    // Holds the device whose menu is open, and null means no dialog. HomeScreenContent receives
    // it, and the dialog at the end reads and clears it.
    val deviceForMenu = remember { mutableStateOf<DeviceDto?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // Rebuilt only when the image loader or onOpen changes; state and deviceForMenu keep their
    // identity across recompositions, so they are not keys.
    val content = remember(snapshotImageLoader, onOpen) {
        HomeScreenContent(snapshotImageLoader, onOpen, state, deviceForMenu)
    }

    // Live online status over signaling while the screen is shown.
    DisposableEffect(vm) {
        // start() runs each time the effect enters with a vm; the result of StopViewModelOnDispose
        // is what the effect runs when the screen leaves composition or vm changes.
        vm.start()
        StopViewModelOnDispose(vm)
    }
    // Each new error text is shown once, then consumeError clears it, which changes the key and
    // ends the effect.
    LaunchedEffect(state.value.errorMessage) {
        state.value.errorMessage?.let {
            snackbar.showSnackbar(it)
            vm.consumeError()
        }
    }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Мои камеры",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // Each button passes its own layout to setLayout and is tinted primary only while
                // it equals the current layout.
                LayoutButton(FenrivanIcons.grid, "Сетка", HomeLayout.GRID, state.value.layout, vm::setLayout)
                LayoutButton(FenrivanIcons.listIcon, "Список", HomeLayout.LIST, state.value.layout, vm::setLayout)
                LayoutButton(FenrivanIcons.camera, "Крупно", HomeLayout.LARGE, state.value.layout, vm::setLayout)
            }
            // weight(1f) gives the device area all the height left below the header row.
            PullToRefreshBox(
                isRefreshing = state.value.isRefreshing,
                onRefresh = { vm.refresh() },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Until the first presence snapshot arrives, null is provided, so DeviceInfo shows
                // «Проверяем…» rather than marking every camera offline. content receives the
                // pull-to-refresh box's scope.
                CompositionLocalProvider(
                    LocalOnlineDeviceIds provides state.value.onlineDeviceIds.takeUnless { state.value.onlineSnapshotPending },
                ) { content(this) }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // Shown while a device is set for the menu. Each action closes the dialog before opening
    // settings or asking the view model to delete, and dismissing or pressing Отмена only closes
    // it.
    deviceForMenu.value?.let { device ->
        val close = { deviceForMenu.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(device.name) },
            text = {
                Column {
                    MenuItem(FenrivanIcons.settings, "Настройки") { close(); onSettings(device.id) }
                    MenuItem(FenrivanIcons.trash, "Удалить", MaterialTheme.colorScheme.error) {
                        close(); vm.deleteDevice(device.id)
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Отмена") } },
        )
    }
}

/**
 * The layout name goes into contentDescription, since the icon alone has no text.
 */
@Composable
private fun LayoutButton(
    icon: ImageVector,
    label: String,
    layout: HomeLayout,
    current: HomeLayout,
    onSelect: (HomeLayout) -> Unit,
) {
    IconButton(onClick = { onSelect(layout) }) {
        Icon(
            icon,
            contentDescription = label,
            tint = if (layout == current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * color defaults to onSurface; the delete item passes the error colour, and both the icon and the
 * label take it.
 */
@Composable
private fun MenuItem(
    icon: ImageVector,
    label: String,
    color: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color)
        Spacer(Modifier.width(12.dp))
        Text(label, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Two columns of 4:3 cards, spaced 12 dp.
 */
@Composable
fun DeviceGrid(
    devices: List<DeviceDto>,
    snapshotImageLoader: ImageLoader,
    onOpenViewer: (DeviceDto) -> Unit,
    onRequestMenu: (DeviceDto) -> Unit,
) = DeviceItems(devices, columns = 2, spacing = 12.dp) { DeviceCard(it, snapshotImageLoader, 4f / 3f, onOpenViewer, onRequestMenu) }

/**
 * One column of 16:9 cards, spaced 16 dp.
 */
@Composable
fun DeviceLargeLayout(
    devices: List<DeviceDto>,
    snapshotImageLoader: ImageLoader,
    onOpenViewer: (DeviceDto) -> Unit,
    onRequestMenu: (DeviceDto) -> Unit,
) = DeviceItems(devices, columns = 1, spacing = 16.dp) { DeviceCard(it, snapshotImageLoader, 16f / 9f, onOpenViewer, onRequestMenu) }

/**
 * One compact row per device: a 96 dp wide 4:3 thumbnail, the info column taking the remaining
 * width, then the menu button; a tap elsewhere on the row opens the viewer.
 */
@Composable
fun DeviceListLayout(
    devices: List<DeviceDto>,
    snapshotImageLoader: ImageLoader,
    onOpenViewer: (DeviceDto) -> Unit,
    onRequestMenu: (DeviceDto) -> Unit,
) = DeviceItems(devices, columns = 1, spacing = 8.dp) { device ->
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { onOpenViewer(device) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceThumbnail(device, snapshotImageLoader, Modifier.width(96.dp).aspectRatio(4f / 3f))
        Spacer(Modifier.width(12.dp))
        DeviceInfo(device, Modifier.weight(1f))
        MenuButton { onRequestMenu(device) }
    }
}

/** The devices in a lazy grid of [columns] columns, one [item] per device; all three layouts use it. */
@Composable
private fun DeviceItems(devices: List<DeviceDto>, columns: Int, spacing: Dp, item: @Composable (DeviceDto) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Device ids are the item keys, so they must be unique; each card's remembered state,
        // including its loaded thumbnail, moves with it when the list order changes.
        items(devices, key = { it.id }) { item(it) }
    }
}

/**
 * A tap anywhere on the card opens the viewer, except on the menu button inside, which handles its
 * own taps.
 */
@Composable
private fun DeviceCard(
    device: DeviceDto,
    snapshotImageLoader: ImageLoader,
    aspectRatio: Float,
    onOpenViewer: (DeviceDto) -> Unit,
    onRequestMenu: (DeviceDto) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { onOpenViewer(device) },
    ) {
        // The card's width sets the thumbnail height through the given ratio; a 160 dp wide grid
        // card, for example, gets a 120 dp tall 4:3 image.
        DeviceThumbnail(device, snapshotImageLoader, Modifier.fillMaxWidth().aspectRatio(aspectRatio))
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            DeviceInfo(device, Modifier.weight(1f))
            MenuButton { onRequestMenu(device) }
        }
    }
}

@Composable
private fun MenuButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Filled.MoreVert, contentDescription = "Меню камеры", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun DeviceInfo(device: DeviceDto, modifier: Modifier = Modifier) {
    val online = LocalOnlineDeviceIds.current
    val scheme = MaterialTheme.colorScheme
    Column(modifier) {
        Text(
            device.name,
            color = scheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When online is null, the safe call yields null and the comparison is false, so the
            // dot stays grey while the text reads «Проверяем…».
            val isOnline = online?.contains(device.id) == true
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (isOnline) scheme.primary else scheme.onSurfaceVariant.copy(alpha = 0.5f)),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                when {
                    online == null -> "Проверяем…"
                    isOnline -> "В сети"
                    else -> "Не в сети"
                },
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The last-seen line is shown whatever the online status, formatted by LastSeenFormatter
        // from device.lastSeen.
        Text(
            LastSeenFormatter.format(device.lastSeen),
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The device's latest snapshot; the camera icon underneath stays visible while there is none. */
@Composable
private fun DeviceThumbnail(device: DeviceDto, snapshotImageLoader: ImageLoader, modifier: Modifier) {
    // The snapshot endpoint for this device, which is also the base of the memory cache key below.
    val url = "${BuildConfig.API_BASE_URL}api/devices/${device.id}/snapshot"
    Box(
        modifier.clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn first, so the loaded image, drawn later and filling the box, covers it.
        Icon(
            FenrivanIcons.camera,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
            modifier = Modifier.size(32.dp),
        )
        val context = LocalContext.current
        // lastSeen in the key: a newer activity of the camera loads a fresh snapshot. A failed
        // load (no snapshot yet) leaves the placeholder.
        val image by produceState<ImageBitmap?>(null, url, device.lastSeen) {
            // The memory cache key adds lastSeen to the URL, so a newer lastSeen misses the bitmap
            // cached for the older snapshot and a fresh load follows, while the same lastSeen
            // reuses it.
            val request = ImageRequest.Builder(context).data(url).memoryCacheKey("$url#${device.lastSeen}").build()
            // When the result carries no BitmapDrawable, the value stays null and the icon stays
            // in view.
            value = (snapshotImageLoader.execute(request).drawable as? BitmapDrawable)?.bitmap?.asImageBitmap()
        }
        image?.let {
            // Crop fills the box's aspect ratio and cuts the edges off a snapshot whose ratio
            // differs.
            Image(it, contentDescription = "Снимок ${device.name}", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
fun EmptyState() {
    Column(
        // Scrollable, so that pull-to-refresh also works on an empty list.
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            FenrivanIcons.camera,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(48.dp),
        )
        Text(
            "Камер пока нет",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "Установите приложение на запасной телефон и выберите режим «Камера»",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
