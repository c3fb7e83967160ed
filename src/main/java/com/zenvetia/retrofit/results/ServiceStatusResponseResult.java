/*
 * Carries a ServiceStatus payload with an error code, a message and an exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ServiceStatus;

public class ServiceStatusResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ServiceStatus data;
}
