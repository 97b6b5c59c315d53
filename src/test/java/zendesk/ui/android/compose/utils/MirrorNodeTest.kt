/*
 * Checks Modifier.mirror() by drawing to a bitmap under Robolectric and reading which half of a
 * square is painted in each layout direction.
 */
package zendesk.ui.android.compose.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw render real pixels, which the pixel reads depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MirrorNodeTest {

    /** Paints the left half of a 100 px square under Modifier.mirror(), recomposes it in another colour, and reads back which half is painted. */
    private fun paintedSide(direction: LayoutDirection): String {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The colour starts red and turns blue after the first composition, so a blue pixel shows
        // the mirroring still applies after recomposition.
        val color = mutableStateOf(Color.Red)
        val view = ComposeView(activity)
        view.setContent {
            val painted = color.value
            // The direction is forced through the composition local, so the mirror node sees it as
            // its layoutDirection.
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
                Layout({}, Modifier.mirror().drawBehind { drawRect(painted, size = Size(size.width / 2, size.height)) }) { _, _ ->
                    layout(100, 100) {}
                }
            }
        }
        // The view is 100x100, so the bitmap's pixels line up with the layout.
        activity.setContentView(view, ViewGroup.LayoutParams(100, 100))
        // The main looper is idled once to compose and again after the colour change to recompose.
        shadowOf(Looper.getMainLooper()).idle()
        color.value = Color.Blue
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val blue = Color.Blue.toArgb()
        // x 25 lies in the left half and x 75 in the right, so under Rtl the mirrored left-half
        // rect lands on the right and gives "right".
        return (if (bitmap.getPixel(25, 50) == blue) "left" else "") + (if (bitmap.getPixel(75, 50) == blue) "right" else "")
    }

    @Test
    fun mirrorsContentInRightToLeftLayoutsOnly() {
        assertEquals("right", paintedSide(LayoutDirection.Rtl))
        assertEquals("left", paintedSide(LayoutDirection.Ltr))
    }
}
