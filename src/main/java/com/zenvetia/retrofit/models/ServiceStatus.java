/*
 * Wraps a list of ServicePort entries, null until assigned.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ServiceStatus {
    public ArrayList<ServicePort> openPortList;
}
