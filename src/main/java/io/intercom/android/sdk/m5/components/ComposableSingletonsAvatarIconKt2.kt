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

internal object ComposableSingletonsAvatarIconKt2 : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Identical to the plain pair except showAdminBadge = true, so the badge can be
            // compared on both avatars.
            AvatarIcon(Avatar.create("", "SK"), Modifier.size(36.dp), showAdminBadge = true)
            Spacer(Modifier.width(16.dp))
            AvatarIcon(Avatar.create("", ""), Modifier.size(36.dp), showAdminBadge = true)
        }
    }

    override fun invoke(composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if (changed and 0b1011 xor 0b0010 != 0 || !composer.skipping) {
            @Suppress("UNCHECKED_CAST")
            (content as Function2<Composer, Int, Unit>)(composer, 0)
        } else {
            // Skipping closes the group without emitting the Row, so nothing here re-renders.
            composer.skipToGroupEnd()
        }
    }
}
