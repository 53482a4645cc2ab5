/*
 * Renders two stored composable lambdas, each showing an AvatarGroup of three avatars made from
 * initials. Each public lambda wraps a private content lambda through composableLambdaInstance. On
 * every call it either runs that content with the given composer or skips to the end of its group.
 */
package io.intercom.android.sdk.m5.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import io.intercom.android.sdk.models.Avatar

internal object `ComposableSingletons$AvatarGroupKt` {
    /**
     * group1 and group2 build the same three avatars and differ only by a trailing comma.
     */
    private val group1: @Composable () -> Unit = {
        AvatarGroup(
            listOf(
                Avatar.create("", "SK"),
                Avatar.create("", "RS"),
                Avatar.create("", "VR")
            )
        )
    }

    private val group2: @Composable () -> Unit = {
        AvatarGroup(
            listOf(
                Avatar.create("", "SK"),
                Avatar.create("", "RS"),
                Avatar.create("", "VR"),
            )
        )
    }

    /**
     * The check groups as ((changed and 0b1011) xor 0b0010) != 0, so changed = 2 gives 0 and
     * allows skipping, while changed = 3 gives 1 and forces the content to run.
     */
    @Suppress("UNCHECKED_CAST")
    val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        589090506, false,
        { composer: Composer, changed: Int ->
            // Skip when nothing changed and the composer allows skipping
            if (changed and 0b1011 xor 0b0010 != 0 || !composer.skipping) {
                // The content gets 0 as its changed flags rather than the caller's value.
                @Suppress("UNCHECKED_CAST")
                (group1 as Function2<Composer, Int, Unit>)(composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Uses the same skip rule as lambda_1 but renders group2 under its own key.
     */
    @Suppress("UNCHECKED_CAST")
    val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1746411356, false,
        { composer: Composer, changed: Int ->
            if (changed and 0b1011 xor 0b0010 != 0 || !composer.skipping) {
                @Suppress("UNCHECKED_CAST")
                (group2 as Function2<Composer, Int, Unit>)(composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function2<Composer, Int, Unit>
}
