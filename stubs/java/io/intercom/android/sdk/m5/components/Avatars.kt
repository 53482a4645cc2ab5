// Stand-in for the Intercom SDK's avatar composables (see models/Avatar), drawn plainly: an avatar is
// a grey shape with its initials, a group is a row of them, a triangle group stacks up to three.
package io.intercom.android.sdk.m5.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.models.Avatar

@Composable
fun AvatarIcon(
    avatar: Avatar,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    showOnlineIndicator: Boolean = false,
    showAdminBadge: Boolean = false,
) {
    Box(modifier.background(Color(0xFF9E9E9E), shape), contentAlignment = Alignment.Center) {
        BasicText(avatar.initials)
        if (showOnlineIndicator) Box(Modifier.align(Alignment.BottomEnd).size(8.dp).background(Color(0xFF43A047), CircleShape))
        if (showAdminBadge) Box(Modifier.align(Alignment.TopEnd).size(8.dp).background(Color(0xFF1E88E5), CircleShape))
    }
}

@Composable
fun AvatarGroup(avatars: List<Avatar>) {
    Row {
        avatars.forEach { AvatarIcon(it, Modifier.size(32.dp)) }
    }
}

@Composable
fun AvatarTriangleGroup(avatars: List<Avatar>) {
    Box {
        avatars.take(3).forEachIndexed { index, avatar ->
            AvatarIcon(avatar, Modifier.size(24.dp).offset(x = (index * 12).dp, y = if (index == 1) 0.dp else 12.dp))
        }
    }
}

@Composable
fun TemporaryExpectations(text: String) {
    BasicText(text)
}
