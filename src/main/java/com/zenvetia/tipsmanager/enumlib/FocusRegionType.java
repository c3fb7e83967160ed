/*
 * The hole shapes a tip's background can cut around its target.
 */
package com.zenvetia.tipsmanager.enumlib;

/**
 * The shape of the hole a tip opens over its target.
 */
public enum FocusRegionType {
    CIRCLE, ROUND_RECT, RECTANGLE
}
