package com.seltevel.app.babytigercare.free;

/**
 * Cette classe permet de récuperer uniquement la version code de notre jeu.
 */
public class GetVersionCode
{
    /**
     * Prints exactly the version string followed by a newline.
     */
    public static void main(String[] args)
    {
        System.out.println("1.0.116");
    }
}
