// Stand-in for the Intercom SDK's models (intercom 14.0.0 needs androidx.compose.material, which is
// not served): an avatar is an image URL and initials.
package io.intercom.android.sdk.models

class Avatar private constructor(val imageUrl: String, val initials: String) {
    companion object {
        @JvmStatic
        fun create(imageUrl: String, initials: String): Avatar = Avatar(imageUrl, initials)
    }
}
