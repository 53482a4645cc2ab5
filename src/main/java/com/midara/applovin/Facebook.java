/*
 * Switches the Facebook ads SDK's limited data use option off with an empty option list, or on
 * with LDU and one of two parameter pairs picked by enableCpuUsage.
 */
package com.midara.applovin;

import com.facebook.ads.AdSettings;

public class Facebook {
	public static void setLimitedDataUse(boolean doLimitedDataUse, boolean enableCpuUsage) {
		if (!doLimitedDataUse) {
			AdSettings.setDataProcessingOptions(new String[]{}); // No LDU
		} else {
	    	if (enableCpuUsage) {
	    		AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
	    	} else {
	    		AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
	    	}
		}
	}
}
