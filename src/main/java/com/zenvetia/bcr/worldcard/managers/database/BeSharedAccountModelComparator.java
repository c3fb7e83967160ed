/*
 * Orders shared-account models by mGUID using String.compareTo, case-sensitive and lexicographic;
 * a null mGUID throws NullPointerException.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.card.BeSharedAccountModel;

import java.util.Comparator;

public class BeSharedAccountModelComparator implements Comparator<BeSharedAccountModel> {

    @Override
    public int compare(BeSharedAccountModel leftModel, BeSharedAccountModel righnModel) {
        return leftModel.mGUID.compareTo(righnModel.mGUID);
    }
}
