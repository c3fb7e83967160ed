// Stand-in for the old vCard parser library (no registry serves it): one property of a parsed vCard.
package com.google.vcard.syncml.pim;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PropertyNode {
    public String propName;
    /** The value; the parts joined with ';' for a structured value (N, ADR, ORG). Never null. */
    public String propValue = "";
    /** The value's parts: split on ';' for N, ADR and ORG, else the one value. */
    public List<String> propValue_vector = new ArrayList<String>();
    /** The TYPE parameter's values (2.1 bare parameters included), in the order written. */
    public Set<String> paramMap_TYPE = new LinkedHashSet<String>();
}
