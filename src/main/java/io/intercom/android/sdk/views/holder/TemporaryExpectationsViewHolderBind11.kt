/*
 * Returns, rather than composes, a lambda that the caller runs inside a composition, so the part
 * is not read until then.
 */
package io.intercom.android.sdk.views.holder

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.IntercomTheme
import io.intercom.android.sdk.m5.components.TemporaryExpectations
import io.intercom.android.sdk.models.Part

/**
 * Themed content showing the text of the part's first block with horizontal padding.
 */
internal fun TemporaryExpectationsViewHolderBind11(
    part: Part,
): @Composable () -> Unit = {
    IntercomTheme {
        Box(
            modifier = Modifier.padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Because the first block is read only when the lambda composes, a part with no blocks
            // fails at that point rather than when the lambda is created.
            TemporaryExpectations(
                text = part.blocks[0].text,
            )
        }
    }
}
