/*
 * Holds one public static boolean flag, false unless other code changes it.
 */
package com.Nornetia.Android;

public class ClawConfig
{
    public static boolean mGetAccounts = false;
};
