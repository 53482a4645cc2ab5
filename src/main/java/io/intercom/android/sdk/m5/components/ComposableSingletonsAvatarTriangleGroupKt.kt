/*
 * Three composable lambdas pass AvatarTriangleGroup one, two and three avatars, each built from an
 * empty string and a two-letter code, covering every group size from one to three.
 */
package io.intercom.android.sdk.m5.components

import androidx.compose.runtime.Composable
import io.intercom.android.sdk.models.Avatar

internal val lambda1: @Composable () -> Unit = {
    AvatarTriangleGroup(
        avatars = listOf(
            Avatar.create("", "SK")
        )
    )
}

internal val lambda2: @Composable () -> Unit = {
    AvatarTriangleGroup(
        avatars = listOf(
            Avatar.create("", "SK"),
            Avatar.create("", "RS")
        )
    )
}

internal val lambda3: @Composable () -> Unit = {
    AvatarTriangleGroup(
        avatars = listOf(
            Avatar.create("", "SK"),
            Avatar.create("", "RS"),
            Avatar.create("", "VR")
        )
    )
}
