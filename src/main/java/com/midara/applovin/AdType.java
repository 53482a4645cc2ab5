/*
 * Kinds of ad, each carrying the integer code sent to native callbacks.
 */
package com.midara.applovin;

public enum AdType {
	RewardedAd(0),
	Interstitial(1);
	
	private final int m_value;
	
	private AdType(int value) {
		this.m_value = value;
	}
	
	public int getValue() {
		return m_value;
	}
}
