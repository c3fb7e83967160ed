// Stand-in for the jSLP attribute: an id and its values.
package com.solers.slp;

import java.util.Vector;

public class ServiceLocationAttribute {
    private final String mId;
    private final Vector mValues;

    ServiceLocationAttribute(String id, Vector values) {
        mId = id;
        mValues = values;
    }

    public String getId() {
        return mId;
    }

    public Vector getValues() {
        return mValues;
    }
}
