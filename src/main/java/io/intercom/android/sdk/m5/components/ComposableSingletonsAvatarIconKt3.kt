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

/**
 * Content matches ComposableSingletonsAvatarIconKt1, but it is a distinct object, so each call
 * site holds its own instance.
 */
internal object ComposableSingletonsAvatarIconKt3 : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Fixed 36.dp size keeps the result independent of the parent's constraints.
            AvatarIcon(Avatar.create("", "SK"), Modifier.size(36.dp))
            Spacer(Modifier.width(16.dp))
            AvatarIcon(Avatar.create("", ""), Modifier.size(36.dp))
        }
    }

    override fun invoke(composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if (changed and 0b1011 xor 0b0010 != 0 || !composer.skipping) {
            @Suppress("UNCHECKED_CAST")
            (content as Function2<Composer, Int, Unit>)(composer, 0)
        } else {
            // Leaves the previously emitted Row in place when the inputs are unchanged.
            composer.skipToGroupEnd()
        }
    }
}
