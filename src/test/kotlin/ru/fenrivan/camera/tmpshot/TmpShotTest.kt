package ru.fenrivan.camera.tmpshot

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.fenrivan.camera.ui.components.*
import ru.fenrivan.camera.ui.icons.FenrivanIcons
import ru.fenrivan.camera.ui.theme.FenrivanTheme
import ru.fenrivan.camera.ui.theme.fenrivanWarn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpShotTest {
    init {
        val app = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
    @get:Rule val compose = androidx.compose.ui.test.junit4.createAndroidComposeRule<ComponentActivity>()

    @Test fun shot() {
        compose.mainClock.autoAdvance = false
        for (dark in listOf(true, false)) {
            compose.setContent {
                FenrivanTheme(dark = dark) {
                    Column(Modifier.background(MaterialTheme.colorScheme.background).padding(12.dp).width(380.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (st in FenrivanButtonStyle.entries) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                FenrivanButton("Вкл", {}, style = st, icon = { Icon(FenrivanIcons.download, null) })
                                FenrivanButton("Выкл", {}, style = st, enabled = false)
                                FenrivanButton("Идёт", {}, style = st, loading = true, enabled = false)
                            }
                        }
                        FenrivanButtonFull("Сканировать QR", {}, leadingIcon = { Icon(FenrivanIcons.qrCode, null) })
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Pill("РЕЖИМ КАМЕРЫ", MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onSurface)
                            Pill("Ложное", fenrivanWarn.copy(alpha = 0.18f), fenrivanWarn)
                            FeatureChip("Ночной", Icons.Outlined.Bedtime)
                        }
                        FenrivanBottomBar(BottomTab.EVENTS, {}, {})
                    }
                }
            }
            compose.mainClock.advanceTimeBy(500)
            val v = compose.activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(android.graphics.Canvas(bmp))
            File("/tmp/x/shot-$dark.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (dark) return // setContent only once per rule
        }
    }
}
