/*
 * Redirects standard output to a buffer, runs GetVersionCode.main with no arguments, and expects
 * exactly the version string followed by the platform line separator.
 */
package com.seltevel.app.babytigercare.free;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest
{
    @Test
    public void mainPrintsTheVersionAndALineEnd()
    {
        PrintStream _stdout = System.out;
        ByteArrayOutputStream _printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(_printed, true));
        try
        {
            GetVersionCode.main(new String[0]);
        }
        finally
        {
            // Restored in finally, so a main that throws still leaves System.out intact for later
            // tests.
            System.setOut(_stdout);
        }
        assertEquals("1.0.116" + System.lineSeparator(), _printed.toString());
    }
}
