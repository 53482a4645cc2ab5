package io.intercom.android.sdk.m5.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.models.Avatar

internal object ComposableSingletonsAvatarIconKt1 : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        // SpaceEvenly with a fixed 16.dp spacer keeps the two 36.dp icons visibly apart.
        Row(
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            AvatarIcon(Avatar.create("", "SK"), Modifier.size(36.dp))
            Spacer(Modifier.width(16.dp))
            // Same size as the first icon, so the only difference between the two is the
            // Avatar data.
            AvatarIcon(Avatar.create("", ""), Modifier.size(36.dp))
        }
    }

    /**
     * Implements Function2 directly, so this single object can be passed wherever a composable
     * content lambda is expected.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if (changed and 0b1011 xor 0b0010 != 0 || !composer.skipping) {
            @Suppress("UNCHECKED_CAST")
            (content as Function2<Composer, Int, Unit>)(composer, 0)
        } else {
            // Reached only when the masked bits equal 0b0010 and the composer permits skipping.
            composer.skipToGroupEnd()
        }
    }
}
