package io.intercom.android.sdk.m5.components

import androidx.compose.runtime.Composable
import io.intercom.android.sdk.models.Avatar

/**
 * A single avatar, the smallest list passed to AvatarTriangleGroup.
 */
internal val lambda1: @Composable () -> Unit = {
    AvatarTriangleGroup(
        avatars = listOf(
            Avatar.create("", "SK")
        )
    )
}
