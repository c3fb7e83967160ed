// Stand-in for the jSLP locator: no SLP agent runs on this machine and none beyond it is asked, so it finds no service.
package com.solers.slp;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class Locator {
    private final Locale mLocale;

    Locator(Locale locale) {
        mLocale = locale;
    }

    public ServiceLocationEnumeration findServices(ServiceType type, Vector scopes, String predicate) throws ServiceLocationException {
        return new ServiceLocationEnumeration(new ArrayList<>());
    }

    public ServiceLocationEnumeration findAttributes(ServiceURL url, Vector scopes, Vector attributeIds) throws ServiceLocationException {
        return new ServiceLocationEnumeration(new ArrayList<>());
    }
}
