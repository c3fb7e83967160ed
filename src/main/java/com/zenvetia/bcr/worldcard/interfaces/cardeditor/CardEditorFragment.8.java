package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.models.CustomFieldDto;
import java.util.ArrayList;

public class CardEditorFragment extends Fragment {
  private Activity mActivity;

  public ArrayList<CustomFieldDto> mCustomFieldDtoList = null;

  /**
   * Copies each edit of an ordinary field into the card at CardEditorActivity.mCard; the view's id
   * alone decides which field and slot are written.
   */
  private class NormalTextWatcher implements TextWatcher {

    public ClearableEditText mView;

    NormalTextWatcher(ClearableEditText v) {
      mView = v;
    }

    /**
     * Every text change, including one made by setText, marks the card edited; mActivity must be a
     * CardEditorActivity or the cast throws.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      CardFieldModel currentCardField = CardEditorActivity
              .mCard.mNormalizedFields.get(getFieldsPosition(mView.getId()))
              .get(getFieldPosition(mView.getId()));
      // The text goes either to mValue or to one mData slot, never both.
      if (checkIsChangingValueNotData(mView.getId())) {
        currentCardField.mValue = s.toString();
      } else {
        currentCardField.mData[getDataPosition(mView.getId())] = s.toString();
      }
      ((CardEditorActivity) mActivity).mIsContentsEdited = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    @Override
    public void afterTextChanged(Editable s){
    }
  }

  private class CustomTextWatcher implements TextWatcher {

    public ClearableEditText mView;

    CustomTextWatcher(ClearableEditText v) {
      mView = v;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      CardFieldModel currentCardField = CardEditorActivity
              .mCard.mNormalizedFields.get(getFieldsPosition(mView.getId()))
              .get(getFieldPosition(mView.getId()));
      // mCustomFieldDtoList is indexed with the same field position as the card's field list, so
      // it must be non-null and in the same order.
      CustomFieldDto dto = mCustomFieldDtoList.get(getFieldPosition(mView.getId()));
      // The data slot holds the definition's guid while mValue holds the typed text.
      currentCardField.mData[getDataPosition(mView.getId())] = dto.guid;
      currentCardField.mValue = s.toString();

      // Custom field: mark the text red when it is not a valid number for its attribute
      if (currentCardField.mType == 101) {
        switch (dto.customFieldContactAttribute) {
          case "NUMBER": {
            try {
              // Text that is not a valid int leaves the current color unchanged.
              if (CardModelManager.checkCustomIntegerValid(Integer.valueOf(currentCardField.mValue))) {
                mView.setTextColor(getResources().getColor(com.zenvetia.tipsmanager.R.color.black, null));
              } else {
                mView.setTextColor(getResources().getColor(R.color.red, null));
              }
            } catch (NumberFormatException e) {
              e.getStackTrace();
            }
            break;
          }
          case "FLOAT": {
            try {
              if (CardModelManager.checkCustomFloatValid(currentCardField.mValue)) {
                mView.setTextColor(getResources().getColor(com.zenvetia.tipsmanager.R.color.black, null));
              } else {
                mView.setTextColor(getResources().getColor(R.color.red, null));
              }
            } catch (NumberFormatException e) {
              e.getStackTrace();
            }
            break;
          }
        }
      }
      Log.d("CardApp", String.format("CustomTextWatcher onTextChanged: [%s] [%s]",
              currentCardField.mData[getDataPosition(mView.getId())], currentCardField.mValue));
      ((CardEditorActivity) mActivity).mIsContentsEdited = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    @Override
    public void afterTextChanged(Editable s){
    }
  }

}
