/*
 * Declares an empty type with no fields, constructor or methods.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class ContactCreatedFromSomeOneResult {
}
