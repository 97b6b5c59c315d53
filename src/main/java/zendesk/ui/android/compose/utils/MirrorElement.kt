/*
 * Defines a parameterless Compose modifier element whose only job is to create a MirrorNode for
 * the modifier chain.
 */
package zendesk.ui.android.compose.utils

import androidx.compose.ui.node.ModifierNodeElement

internal object MirrorElement : ModifierNodeElement<MirrorNode>() {
    override fun create(): MirrorNode {
        return MirrorNode()
    }

    /**
     * No properties exist to copy, so an existing node is kept as is.
     */
    override fun update(node: MirrorNode) {}

    /**
     * A constant hash stays consistent with equals, which treats every MirrorElement as equal.
     */
    override fun hashCode(): Int {
        return 124586589
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is MirrorElement) {
            return false
        }
        return true
    }

    override fun toString(): String {
        return "MirrorElement"
    }
}
