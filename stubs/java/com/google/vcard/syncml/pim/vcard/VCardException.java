// Stand-in for the old vCard parser library (no registry serves it): the text is not a vCard.
package com.google.vcard.syncml.pim.vcard;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
