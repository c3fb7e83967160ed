// Stand-in for the jSLP library's manager (no registry serves it): LAN service discovery can't be had here.
package com.solers.slp;

import java.util.Locale;
import java.util.Properties;

public class ServiceLocationManager {
    private static Properties sProperties = new Properties();

    public static void init(Properties properties) {
        sProperties = properties;
    }

    public static Locator getLocator(Locale locale) throws ServiceLocationException {
        return new Locator(locale);
    }
}
