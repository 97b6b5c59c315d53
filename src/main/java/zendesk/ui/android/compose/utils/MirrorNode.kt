package zendesk.ui.android.compose.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.LayoutDirection

/**
 * Draws its content flipped horizontally about its centre in a right-to-left layout, and unchanged in a
 * left-to-right one. It holds no state.
 */
internal class MirrorNode : Modifier.Node(), DrawModifierNode {
    override fun ContentDrawScope.draw() {
        if (layoutDirection == LayoutDirection.Rtl) {
            scale(scaleX = -1f, scaleY = 1f) { this@draw.drawContent() }
        } else {
            drawContent()
        }
    }
}

/**
 * Mirrors the content horizontally when the layout direction is right-to-left.
 */
fun Modifier.mirror(): Modifier = this then MirrorElement
