// Stand-in for androidx.compose.material (not served): the theme's shapes, as the Intercom
// composables read them.
package androidx.compose.material

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.unit.dp

class Shapes(val small: CornerBasedShape = RoundedCornerShape(4.dp))

object MaterialTheme {
    val shapes: Shapes
        /**
         * Always the default shapes here; MaterialTheme reads the enclosing theme's shapes.
         */
        @Composable @ReadOnlyComposable get() = Shapes()
}
