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
 * Shows two 36 dp avatars side by side with the online indicator on: one created with the initials
 * "SK" and one with empty initials, so both the lettered and the blank case render together. A 16
 * dp spacer keeps them apart.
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
