/*
 * Holds the settings for one queued card side; the defaults are front side, no rotation, zoom 1,
 * and mode and language 0.
 */
package com.zenvetia.bcr.worldcard.models.batch;

/**
 * One side of a card waiting in the batch queue (a WCCard_Batch row): side 0 front / 1 rear,
 * rotation in degrees, zoom, image processing mode and recognition language.
 */
public class ModelInfo {
    public int mCardSide = 0;
    public int mAngle = 0;
    public int mZoomSize = 1;
    public int mImageProcessType = 0;
    public int mRecogLang = 0;
}
