package com.seltevel.ane.AirSelteVel.utils;

import android.os.Build;

/**
 * Facts about the device that error reports carry.
 */
public class Data
{
    public static String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion()
    {
        return Build.VERSION.RELEASE;
    }
}
