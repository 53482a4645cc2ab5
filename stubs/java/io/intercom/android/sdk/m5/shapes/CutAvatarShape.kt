// Stand-in for the Intercom SDK's shapes (see models/Avatar): an avatar's shape with a cut of the given
// width along its leading edge, where the next avatar overlaps it.
package io.intercom.android.sdk.m5.shapes

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

class CutAvatarShape(private val shape: Shape, private val cut: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val cutPx = with(density) { cut.toPx() }
        val whole = Path().apply { addOutline(shape.createOutline(size, layoutDirection, density)) }
        val edge = Path().apply { addRect(Rect(-size.width + cutPx, 0f, cutPx, size.height)) }
        return Outline.Generic(Path().apply { op(whole, edge, PathOperation.Difference) })
    }
}
