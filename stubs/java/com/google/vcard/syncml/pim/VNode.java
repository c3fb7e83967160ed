// Stand-in for the old vCard parser library (no registry serves it): one parsed vCard.
package com.google.vcard.syncml.pim;

import java.util.ArrayList;

public class VNode {
    /** The card's properties in the order they stand in the file. */
    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
