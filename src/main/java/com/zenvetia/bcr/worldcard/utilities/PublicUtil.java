/*
 * Converts server contact summaries into card models, copying the identifier, full name, company,
 * job title, creation time and downloaded flag into the matching CardModel fields.
 */
package com.zenvetia.bcr.worldcard.utilities;

import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.retrofit.models.ContactSimpleInfoDto;

import java.util.ArrayList;

public class PublicUtil {
    /**
     * Returns a new list in the input's order, and an empty input gives an empty list; the
     * argument must be non-null because the for-each loop dereferences it.
     */
    public static ArrayList<CardModel> convertToCardModel(ArrayList<ContactSimpleInfoDto> contactSimpleInfoDtoList){
        ArrayList<CardModel> cardModelList = new ArrayList<>();
        for (ContactSimpleInfoDto dto : contactSimpleInfoDtoList){
            CardModel cardModel = new CardModel();
            cardModel.mID = dto.contactGuid;
            cardModel.mDisplayName = dto.fullname;
            cardModel.mDisplayCompany = dto.company;
            cardModel.mDisplayJobTitle = dto.jobTitle;
            cardModel.mCreatedTime = dto.createdTime;
            cardModel.mHasDownload = dto.isdownloadedtoprivate;
            cardModelList.add(cardModel);
        }
        return cardModelList;
    }
}
