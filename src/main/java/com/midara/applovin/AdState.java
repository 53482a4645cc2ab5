/*
 * Lifecycle states an ad object moves through, from creation to spent.
 */
package com.midara.applovin;

public enum AdState {
    Created,
    Loading,
    Ready,
    InProgress,
    Used,
}
