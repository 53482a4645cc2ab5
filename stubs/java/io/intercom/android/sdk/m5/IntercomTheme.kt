// Stand-in for the Intercom SDK's theme (see models/Avatar): shows its content in the default colours.
package io.intercom.android.sdk.m5

import androidx.compose.runtime.Composable

@Composable
fun IntercomTheme(content: @Composable () -> Unit) {
    content()
}
