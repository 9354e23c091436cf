package com.nortebex.dsi.core.impl;

import java.util.Locale;

// Driver-wide settings
public class DSIDriverSingleton
{
    /**
     * One instance, created when the class loads, is shared by the whole driver.
     */
    private static final DSIDriverSingleton s_instance = new DSIDriverSingleton();

    public static DSIDriverSingleton getInstance()
    {
        return s_instance;
    }

    public Locale getLocale()
    {
        // Read on every call, so a later change to the JVM default locale takes effect.
        return Locale.getDefault();
    }
}
