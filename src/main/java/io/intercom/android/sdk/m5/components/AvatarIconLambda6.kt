package io.intercom.android.sdk.m5.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.shapes.CutAvatarShape
import io.intercom.android.sdk.models.Avatar

/**
 * Same 36 dp pair with a CutAvatarShape built from MaterialTheme.shapes.small and 4.dp. Because
 * MaterialTheme is read here, the result follows whatever theme encloses this lambda. Both avatars
 * get the same shape, so only the initials differ between them.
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
