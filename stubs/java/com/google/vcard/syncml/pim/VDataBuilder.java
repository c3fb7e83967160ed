// Stand-in for the old vCard parser library (no registry serves it): collects the cards a parse finds.
package com.google.vcard.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();
}
