// Stand-in for the jSLP exception.
package com.solers.slp;

public class ServiceLocationException extends Exception {
    public ServiceLocationException(String message) {
        super(message);
    }
}
