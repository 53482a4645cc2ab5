package io.intercom.android.sdk.m5.components

import androidx.compose.runtime.Composable
import io.intercom.android.sdk.models.Avatar

/**
 * Two avatars, the middle case between one and three.
 */
internal val lambda2: @Composable () -> Unit = {
    AvatarTriangleGroup(
        avatars = listOf(
            Avatar.create("", "SK"),
            Avatar.create("", "RS")
        )
    )
}
