package com.seltevel.ane.AirSelteVel.utils;

import android.util.Log;

/**
 * Debug log lines of the library, written through android.util.Log.
 */
public class Logger
{
    public static void d(String _tag, String _message)
    {
        Log.d(_tag, _message);
    }
}
