/*
 * Provides static ADM register and unregister hooks that take a context and do no work.
 */
package com.midara.braze;

import android.content.Context;

public class BrazeAdmInstance {

    public static void registerADM(Context appContext){
    }

    public static void unregisterADM(Context appContext){
    }
}
