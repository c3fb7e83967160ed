package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class CustomFieldSearchInfo {
    /**
     * Each entry fills only the criterion for its field type; the others stay null.
     */
    public String logicWithPreviousAllResults;
    public String customFieldGuid;

    // Custom field for TEXT
    public String keyword;

    // Custom field for PICKLIST
    public ArrayList<String> picklistContentGuids;

    // Custom field for DATETIME
    public TimeInterval timeInterval;

    // Custom field for NUMBER
    public NumberInterval numberInterval;
}
