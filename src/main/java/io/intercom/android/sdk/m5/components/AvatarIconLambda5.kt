package io.intercom.android.sdk.m5.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.models.Avatar

/**
 * Same pair as lambda4 but without showOnlineIndicator, so each AvatarIcon falls back to its
 * default for that parameter. The initials "SK" and the empty-initials avatar are kept side by
 * side for comparison.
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
