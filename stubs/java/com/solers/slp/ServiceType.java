// Stand-in for the jSLP service type ("service:name.authority").
package com.solers.slp;

public class ServiceType {
    private final String mType;

    public ServiceType(String type) {
        mType = type;
    }

    @Override
    public String toString() {
        return mType;
    }
}
