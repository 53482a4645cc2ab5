/*
 * Holds preview content for AvatarIcon: three singleton objects and three composable lambdas. Each
 * one lays out two 36 dp avatars in a Row with a 16 dp spacer, spread evenly and aligned to the
 * top. The first avatar is built from an empty string and "SK", the second from two empty strings.
 * The variants differ only in the options they pass: none, showAdminBadge, showOnlineIndicator or
 * a cut shape.
 */
package io.intercom.android.sdk.m5.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.shapes.CutAvatarShape
import io.intercom.android.sdk.models.Avatar

/**
 * Called as a composable with the composer and a change mask; its content is created once, with
 * the object, and reused on every call.
 */
internal object ComposableSingletonsAvatarIconKt1 : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            AvatarIcon(Avatar.create("", "SK"), Modifier.size(36.dp))
            Spacer(Modifier.width(16.dp))
            AvatarIcon(Avatar.create("", ""), Modifier.size(36.dp))
        }
    }

    /**
     * The mask keeps bits 0, 1 and 3. Changed 2 gives 2 xor 2 = 0, so the call may skip. Changed 3
     * gives 1 and changed 0 gives 2, and both run the content. Bit 2 is ignored, so 6 behaves like
     * 2.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if (changed and 0b1011 xor 0b0010 != 0 || !composer.skipping) {
            // The cast works because a composable lambda with no parameters is called with the
            // composer and a change mask; 0 is passed as that mask.
            @Suppress("UNCHECKED_CAST")
            (content as Function2<Composer, Int, Unit>)(composer, 0)
        } else {
            // Skipping leaves the group's earlier output in place instead of running the Row
            // again.
            composer.skipToGroupEnd()
        }
    }
}

/**
 * Same layout as the first object, with showAdminBadge set on both avatars.
 */
internal object ComposableSingletonsAvatarIconKt2 : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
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
            composer.skipToGroupEnd()
        }
    }
}

/**
 * Same content as the first object, with no options passed.
 */
internal object ComposableSingletonsAvatarIconKt3 : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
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
            composer.skipToGroupEnd()
        }
    }
}

/**
 * These three are plain composable values with no skip check of their own; this one turns on the
 * online indicator for both avatars.
 */
internal val lambda4: @Composable () -> Unit = {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
        content = {
            AvatarIcon(
                avatar = Avatar.create("", "SK"),
                modifier = Modifier.size(36.dp),
                showOnlineIndicator = true
            )
            Spacer(modifier = Modifier.width(16.dp))
            AvatarIcon(
                avatar = Avatar.create("", ""),
                modifier = Modifier.size(36.dp),
                showOnlineIndicator = true
            )
        },
    )
}

/**
 * Passes no options, like the first and third objects.
 */
internal val lambda5: @Composable () -> Unit = {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
        content = {
            AvatarIcon(
                avatar = Avatar.create("", "SK"),
                modifier = Modifier.size(36.dp)
            )
            Spacer(modifier = Modifier.width(16.dp))
            AvatarIcon(
                avatar = Avatar.create("", ""),
                modifier = Modifier.size(36.dp)
            )
        },
    )
}

/**
 * Both avatars take a CutAvatarShape built from the theme's small shape and 4 dp, read from
 * MaterialTheme at composition time.
 */
internal val lambda6: @Composable () -> Unit = {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
        content = {
            AvatarIcon(
                avatar = Avatar.create("", "SK"),
                modifier = Modifier.size(36.dp),
                shape = CutAvatarShape(
                    MaterialTheme.shapes.small,
                    4.dp
                )
            )
            Spacer(modifier = Modifier.width(16.dp))
            AvatarIcon(
                avatar = Avatar.create("", ""),
                modifier = Modifier.size(36.dp),
                shape = CutAvatarShape(
                    MaterialTheme.shapes.small,
                    4.dp
                )
            )
        },
    )
}
