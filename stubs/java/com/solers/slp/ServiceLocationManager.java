// Stand-in for the jSLP library's manager (no registry serves it): hands out a locator that asks only the SLP agent on this machine.
package com.solers.slp;

import java.util.Locale;
import java.util.Properties;

public class ServiceLocationManager {
    private static Properties sProperties = new Properties();

    public static void init(Properties properties) {
        sProperties = properties;
    }

    /** The wait for an answer is net.slp.unicastMaximumWait (ms, 3000 if not set). */
    public static Locator getLocator(Locale locale) throws ServiceLocationException {
        int wait;
        try {
            wait = Integer.parseInt(sProperties.getProperty("net.slp.unicastMaximumWait", "3000"));
        } catch (NumberFormatException e) {
            throw new ServiceLocationException("net.slp.unicastMaximumWait is no number");
        }
        return new Locator(locale, wait);
    }
}
