/*
 * Wraps the failure from opening or reconnecting the camera in one checked type.
 */
package com.zenvetia.camera;

/**
 * Thrown when the camera device cannot be opened.
 */
public class CameraHardwareException extends Exception {

    public CameraHardwareException(Throwable t) {
        super(t);
    }
}
