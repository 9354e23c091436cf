/*
 * Maps each component id to its bundle base name and prefix. loadMessage looks up the bundle for
 * the locale on every call, formats the keyed pattern with MessageFormat and puts the bracketed
 * prefixes in front.
 */
package com.nortebex.dsi.core.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the messages of each component from its resource file. Every message starts with the
 * 16-character prefix [Backend][VJDBC].
 */
public class DSIMessageSource
{
    private final Map<Integer, String[]> m_components = new ConcurrentHashMap<Integer, String[]>();

    public void registerMessages(String baseName, int componentId, String prefix)
    {
        // Registering the same component id again replaces its bundle name and prefix.
        m_components.put(componentId, new String[] { baseName, prefix });
    }

    public String loadMessage(Locale locale, int componentId, String key, Object... args)
    {
        String[] component = m_components.get(componentId);
        // FORMAT_PROPERTIES restricts lookup to .properties files and excludes class-based
        // bundles; a missing bundle or key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle(component[0], locale,
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        // For example, prefix "VJDBC", pattern "Failed: {0}" and argument "x" give
        // "[Backend][VJDBC]Failed: x".
        return "[Backend][" + component[1] + "]" + MessageFormat.format(bundle.getString(key), args);
    }
}
