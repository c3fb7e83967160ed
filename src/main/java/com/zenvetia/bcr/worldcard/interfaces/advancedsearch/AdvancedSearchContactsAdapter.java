/*
 * Shows an editable list of search filter conditions in a RecyclerView, one row per
 * FilterCondition, and reports what the user does back to the host through two listener
 * interfaces. Every row is inflated from the same layout. onBindViewHolder then picks which inputs
 * to show from the condition's value type and field type, fills them from the condition's stored
 * values, and attaches click listeners and text watchers. Each listener and watcher finds its row
 * again by the condition ID stored as the view's tag, searching the current list, so events reach
 * the right condition even after rows have moved since binding. Click handlers read the click
 * listener when a tap happens, while text watchers keep the text listener they were given at bind
 * time.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.ClearableEditText;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.models.CustomFieldContentDto;

import java.util.ArrayList;

public class AdvancedSearchContactsAdapter extends RecyclerView.Adapter<AdvancedSearchContactsAdapter.ViewHolder>
{
    /**
     * Receives taps on a row's controls. viewType is the tapped condition's mFiledType. position
     * is its index in the list at the moment of the tap, found by ID. typePosition is the index
     * the row had when it was last bound; the two differ if rows moved without a rebind.
     */
    public interface OnItemClickListener
    {
        /**
         * Called for a tap on the And/Or toggle, which only rows after the first can raise.
         */
        void onItemClickCondition(View view, int viewType, int position, int typePosition);

        /**
         * Called from the remove control, which every row wires up, the first included.
         */
        void onItemClickRemove(View view, int viewType, int position, int typePosition);

        /**
         * Called when the lower date box is tapped; it is visible for value types 3 and 7.
         */
        void onItemClickDateFrom(View view, int viewType, int position, int typePosition);

        /**
         * Called when the upper date box is tapped; it is visible for value types 3 and 7.
         */
        void onItemClickDateTo(View view, int viewType, int position, int typePosition);

        /**
         * Called when the option box is tapped; it is visible for value type 5.
         */
        void onItemClickOption(View view, int viewType, int position, int typePosition);
    }

    /**
     * Receives every change of a row's text while the user types. s is the whole current text and
     * index is the condition's current position, found by its ID.
     */
    public interface OnItemTextChangeListener
    {
        /**
         * Reports the single value field used by value types 1, 2 and 6.
         */
        void onTextChanged(String s, int index);

        /**
         * Reports the lower field of the numeric range shown for field type 20.
         */
        void onTextChangedFrom(String s, int index);

        /**
         * Reports the upper field of the numeric range shown for field type 20.
         */
        void onTextChangedTo(String s, int index);
    }

    /**
     * Read at the moment of each tap, so it can be set or replaced after rows are bound; while it
     * is null, taps are ignored.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Handed to each text watcher when a row is bound, so a later change reaches only rows bound
     * after it.
     */
    private OnItemTextChangeListener mOnItemTextChangeListener;

    /**
     * Backing list, shared by reference with the caller after putItems. Its order defines row
     * positions, and each element's mID is what every row lookup matches on.
     */
    private ArrayList<FilterCondition> mItems = new ArrayList<>();

    /**
     * Used only to read the user GUID and user name that serve as the default option for field
     * types 14 to 17.
     */
    private Context mContext;

    public AdvancedSearchContactsAdapter(Context context)
    {
        super();
        mContext = context;
    }

    /**
     * Stores the given list itself rather than a copy, so later edits by either side are seen by
     * both. A null argument empties the list currently held, which is the caller's own list if it
     * came from an earlier call. Nothing is sent to the RecyclerView here, so the caller has to
     * request the refresh.
     */
    public void putItems(ArrayList<FilterCondition> items)
    {
        if (items != null)
        {
            mItems = items;
        }
        else
        {
            mItems.clear();
        }
    }

    /**
     * Returns the live backing list, including any default option values written into its items
     * during binding.
     */
    public ArrayList<FilterCondition> getItems()
    {
        return mItems;
    }

    /**
     * The view type is the condition's field type. It only separates RecyclerView's recycling
     * pools, because onCreateViewHolder builds the same layout for every type.
     */
    public int getItemViewType(int position)
    {
        return mItems.get(position).mFiledType;
    }

    /**
     * Ignores viewType and inflates the shared condition row without attaching it to the parent;
     * the holder resolves its child views once, here.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        LayoutInflater layoutInflater;
        layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_condition_entry, viewGroup, false);
        ViewHolder viewHolder;
        viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Fills a row in a fixed order: label, And/Or text, remove control, condition toggle, the
     * inputs chosen by mValueType, then the date and option click targets. Every control that
     * raises an event is tagged with the condition's mID so callbacks can find the condition again
     * by searching mItems. typePosition is captured by the anonymous listeners and passed on as
     * the bind-time position.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int typePosition)
    {
        viewHolder.mLabel.setText(mItems.get(typePosition).mLabel);
        // The first row always reads as the opening condition. Later rows read And when mCondition
        // is 0 and Or for any other value, so conditions 0, 1, 0 display as First, Or, And.
        int conditionStringResourceId = typePosition == 0 ?
                R.string.Data_Search_Condition_First :
                mItems.get(typePosition).mCondition == 0 ?
                        R.string.Data_Search_Condition_And :
                        R.string.Data_Search_Condition_Or;
        viewHolder.mTextViewCondition.setText(conditionStringResourceId);
        // The ID is boxed to a Long here and unboxed again by the click handler's cast.
        viewHolder.mImageViewRemove.setTag(mItems.get(typePosition).mID);
        viewHolder.mImageViewRemove.setOnClickListener(new View.OnClickListener()
                                                       {

                                                           @Override
                                                           public void onClick(View v)
                                                           {
                                                               if (mOnItemClickListener != null)
                                                               {
                                                                   long tag = (long)v.getTag();
                                                                   // Searching by ID rather than trusting typePosition
                                                                   // gives the current index even if earlier removals
                                                                   // shifted this row without a rebind; if the ID is no
                                                                   // longer in the list, nothing is reported.
                                                                   int typePositionCopy = -1;
                                                                   for (int i = 0; i < mItems.size(); ++i)
                                                                   {
                                                                       if (mItems.get(i).mID == tag)
                                                                       {
                                                                           typePositionCopy = i;
                                                                           break;
                                                                       }
                                                                   }
                                                                   if (typePositionCopy >= 0)
                                                                   {
                                                                       mOnItemClickListener.onItemClickRemove(v, mItems.get(typePositionCopy).mFiledType, typePositionCopy, typePosition);
                                                                   }
                                                               }
                                                           }
                                                       }
        );

        FrameLayout layout;
        layout = (FrameLayout)viewHolder.mContainer.findViewById(R.id.imageView_Container);
        // The first row cannot change its join. Its imageView_Container frame is hidden when
        // present, and the toggle's listener is set to null so a recycled holder drops the one an
        // earlier bind gave it.
        if (typePosition == 0 )
        {
            if (layout != null)
            {
                layout.setVisibility(View.GONE);
            }
            viewHolder.mTextViewConditionContainer.setOnClickListener(null);
        }
        else
        {
            if (layout != null)
            {
                layout.setVisibility(View.VISIBLE);
            }
            // Only later rows tag the toggle, and they are the only rows whose toggle has a
            // handler that reads the tag.
            viewHolder.mTextViewConditionContainer.setTag(mItems.get(typePosition).mID);
            viewHolder.mTextViewConditionContainer.setOnClickListener(new View.OnClickListener()
                                                                      {

                                                                          @Override
                                                                          public void onClick(View v)
                                                                          {
                                                                              if (mOnItemClickListener != null)
                                                                              {
                                                                                  long tag = (long)v.getTag();
                                                                                  int positionCondition = -1;
                                                                                  for (int i = 0; i < mItems.size(); ++i)
                                                                                  {
                                                                                      if (mItems.get(i).mID == tag)
                                                                                      {
                                                                                          positionCondition = i;
                                                                                          break;
                                                                                      }
                                                                                  }
                                                                                  if (positionCondition  >= 0)
                                                                                  {
                                                                                      mOnItemClickListener.onItemClickCondition(v, mItems.get(positionCondition).mFiledType, positionCondition, typePosition);
                                                                                  }
                                                                              }
                                                                          }
                                                                      }
            );
        }

        // Which input views are shown depends on the value type of the condition
        switch (mItems.get(typePosition).mValueType)
        {
        // Value type 1 is a single free-text field, and field type 6 switches it to an email
        // keyboard. All range, date and option views are hidden first.
        case 1:
            viewHolder.mEditValueFrom.setVisibility(View.GONE);
            viewHolder.mEditValueTo.setVisibility(View.GONE);
            viewHolder.mTextViewDateFromContainer.setVisibility(View.GONE);
            viewHolder.mTextViewDateToContainer.setVisibility(View.GONE);
            viewHolder.mTextViewOptionContainer.setVisibility(View.GONE);

            viewHolder.mEditValue.setVisibility(View.VISIBLE);
            if (mItems.get(typePosition).mFiledType == 6)
            {
                viewHolder.mEditValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            // Detach this holder's previous watcher before retagging and setting text. Otherwise
            // setText would fire it and report the stored value as a fresh edit, and each rebind
            // would stack one more watcher on the field.
            viewHolder.mEditValue.removeTextChangedListener(viewHolder.mValueWatcher);
            viewHolder.mEditValue.setTag(mItems.get(typePosition).mID);
            viewHolder.mEditValue.setText(mItems.get(typePosition).mValue1);
            // Created after setText so the initial fill is never reported; it reads the tag when
            // text changes, not when it is created.
            viewHolder.mValueWatcher = new NormalTextWatcher(viewHolder.mEditValue, mOnItemTextChangeListener);
            viewHolder.mEditValue.addTextChangedListener(viewHolder.mValueWatcher);
            break;
        // Value type 2 is numeric. Field type 20 shows a from/to pair of decimal fields. Other
        // field types show one field, with a phone keyboard for field type 4 and a decimal
        // keyboard for the rest.
        case 2:
            if (mItems.get(typePosition).mFiledType == 20)
            {
                viewHolder.mEditValue.setVisibility(View.GONE);
                viewHolder.mEditValueFrom.setVisibility(View.VISIBLE);
                viewHolder.mEditValueFrom.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                viewHolder.mEditValueFrom.removeTextChangedListener(viewHolder.mFromWatcher);
                // A null or empty mValue1 clears the field, so a recycled holder does not keep
                // showing another condition's number.
                if ((mItems.get(typePosition).mValue1 != null) && (mItems.get(typePosition).mValue1.length() > 0))
                {
                    viewHolder.mEditValueFrom.setText(mItems.get(typePosition).mValue1);
                }
                else
                {
                    viewHolder.mEditValueFrom.setText("");
                }
                viewHolder.mEditValueFrom.setTag(mItems.get(typePosition).mID);
                // The from and to fields each keep their own watcher in the holder, so the host
                // receives onTextChangedFrom and onTextChangedTo separately.
                viewHolder.mFromWatcher = new FromTextWatcher(viewHolder.mEditValueFrom, mOnItemTextChangeListener);
                viewHolder.mEditValueFrom.addTextChangedListener(viewHolder.mFromWatcher);
                viewHolder.mEditValueTo.setVisibility(View.VISIBLE);
                viewHolder.mEditValueTo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                viewHolder.mEditValueTo.removeTextChangedListener(viewHolder.mToWatcher);
                if ((mItems.get(typePosition).mValue2 != null) && (mItems.get(typePosition).mValue2.length() > 0))
                {
                    viewHolder.mEditValueTo.setText(mItems.get(typePosition).mValue2);
                }
                else
                {
                    viewHolder.mEditValueTo.setText("");
                }
                viewHolder.mEditValueTo.setTag(mItems.get(typePosition).mID);
                viewHolder.mToWatcher = new ToTextWatcher(viewHolder.mEditValueTo, mOnItemTextChangeListener);
                viewHolder.mEditValueTo.addTextChangedListener(viewHolder.mToWatcher);
            }
            else
            {
                viewHolder.mEditValue.setVisibility(View.VISIBLE);
                if (mItems.get(typePosition).mFiledType == 4)
                {
                    viewHolder.mEditValue.setInputType(InputType.TYPE_CLASS_PHONE);
                }
                else
                {
                    viewHolder.mEditValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                viewHolder.mEditValue.removeTextChangedListener(viewHolder.mValueWatcher);
                viewHolder.mEditValue.setTag(mItems.get(typePosition).mID);
                viewHolder.mEditValue.setText(mItems.get(typePosition).mValue1);
                viewHolder.mValueWatcher = new NormalTextWatcher(viewHolder.mEditValue, mOnItemTextChangeListener);
                viewHolder.mEditValue.addTextChangedListener(viewHolder.mValueWatcher);

                viewHolder.mEditValueFrom.setVisibility(View.GONE);
                viewHolder.mEditValueTo.setVisibility(View.GONE);
            }
            // Date and option boxes are hidden for both numeric layouts.
            viewHolder.mTextViewDateFromContainer.setVisibility(View.GONE);
            viewHolder.mTextViewDateToContainer.setVisibility(View.GONE);
            viewHolder.mTextViewOptionContainer.setVisibility(View.GONE);
            break;
        // Value types 3 and 7 show a range as two tappable text boxes. No text watcher is
        // attached; the boxes only raise clicks through the handlers set after the switch.
        case 3:
        case 7:
            viewHolder.mEditValue.setVisibility(View.GONE);
            viewHolder.mEditValueFrom.setVisibility(View.GONE);
            viewHolder.mEditValueTo.setVisibility(View.GONE);
            viewHolder.mTextViewOptionContainer.setVisibility(View.GONE);

            viewHolder.mTextViewDateFromContainer.setVisibility(View.VISIBLE);
            viewHolder.mTextViewDateToContainer.setVisibility(View.VISIBLE);

            // mValue1 and mValue2 are shown as stored, and null or empty shows a blank box.
            if ((mItems.get(typePosition).mValue1 != null) && (mItems.get(typePosition).mValue1.length() > 0))
            {
                viewHolder.mTextViewDateFrom.setText(mItems.get(typePosition).mValue1);
            }
            else
            {
                viewHolder.mTextViewDateFrom.setText("");
            }
            if ((mItems.get(typePosition).mValue2 != null) && (mItems.get(typePosition).mValue2.length() > 0))
            {
                viewHolder.mTextViewDateTo.setText(mItems.get(typePosition).mValue2);
            }
            else
            {
                viewHolder.mTextViewDateTo.setText("");
            }
            break;
        // Value type 5 shows one tappable option box whose text summarises the current choice; no
        // edit field or watcher is touched.
        case 5:
            viewHolder.mEditValue.setVisibility(View.GONE);
            viewHolder.mEditValueFrom.setVisibility(View.GONE);
            viewHolder.mEditValueTo.setVisibility(View.GONE);
            viewHolder.mTextViewDateFromContainer.setVisibility(View.GONE);
            viewHolder.mTextViewDateToContainer.setVisibility(View.GONE);

            viewHolder.mTextViewOptionContainer.setVisibility(View.VISIBLE);

            String popupCurrencyType = "";

            // Selected custom values take priority. Their content strings are joined with " ; ",
            // so contents A and B display as "A ; B", and a single value displays with no
            // separator.
            if (mItems.get(typePosition).mCustomOptionValues != null && mItems.get(typePosition).mCustomOptionValues.size() > 0)
            {
                for (CustomFieldContentDto dto : mItems.get(typePosition).mCustomOptionValues)
                {
                    if (popupCurrencyType.length() > 0)
                    {
                        popupCurrencyType += " ; ";
                    }
                    popupCurrencyType += dto.content;
                }
                viewHolder.mTextViewOption.setText(popupCurrencyType);
            }
            else
            {
                // Without custom values, field type 20 shows the first entry of mOptions. With no
                // options, the box keeps whatever text it already had.
                if (mItems.get(typePosition).mFiledType == 20)
                {
                    if (mItems.get(typePosition).mOptions != null && mItems.get(typePosition).mOptions.size() > 0)
                    {
                        viewHolder.mTextViewOption.setText(mItems.get(typePosition).mOptions.get(0).content);
                    }
                }
                else
                {
                    // Other field types get a default choice. Binding appends it to mOptionValues
                    // as well as showing its label, so the model holds the value displayed. Type
                    // 12 uses the All category, and types 14 to 17 use the user GUID and name from
                    // AppPreferenceManager. Any other type adds nothing and leaves the text
                    // unchanged.
                    switch (mItems.get(typePosition).mFiledType)
                    {
                    case 12:
                        mItems.get(typePosition).mOptionValues.add(Global.DEFAULT_UUID.ALL);
                        viewHolder.mTextViewOption.setText(R.string.Com_DefaultCategory_All);
                        break;
                    case 14:
                        mItems.get(typePosition).mOptionValues.add(AppPreferenceManager.getInstance().getUserGUID(mContext));
                        viewHolder.mTextViewOption.setText(AppPreferenceManager.getInstance().getUserName(mContext));
                        break;
                    case 15:
                        mItems.get(typePosition).mOptionValues.add(AppPreferenceManager.getInstance().getUserGUID(mContext));
                        viewHolder.mTextViewOption.setText(AppPreferenceManager.getInstance().getUserName(mContext));
                        break;
                    case 16:
                        mItems.get(typePosition).mOptionValues.add(AppPreferenceManager.getInstance().getUserGUID(mContext));
                        viewHolder.mTextViewOption.setText(AppPreferenceManager.getInstance().getUserName(mContext));
                        break;
                    case 17:
                        mItems.get(typePosition).mOptionValues.add(AppPreferenceManager.getInstance().getUserGUID(mContext));
                        viewHolder.mTextViewOption.setText(AppPreferenceManager.getInstance().getUserName(mContext));
                        break;
                    }
                }
            }
            break;
        // Value type 6 matches value type 2, except that the single field always uses a decimal
        // keyboard.
        case 6:
            if (mItems.get(typePosition).mFiledType == 20)
            {
                viewHolder.mEditValue.setVisibility(View.GONE);
                viewHolder.mEditValueFrom.setVisibility(View.VISIBLE);
                viewHolder.mEditValueFrom.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                viewHolder.mEditValueFrom.removeTextChangedListener(viewHolder.mFromWatcher);
                // As with value type 2, a null or empty value is shown as an empty field.
                if ((mItems.get(typePosition).mValue1 != null) && (mItems.get(typePosition).mValue1.length() > 0))
                {
                    viewHolder.mEditValueFrom.setText(mItems.get(typePosition).mValue1);
                }
                else
                {
                    viewHolder.mEditValueFrom.setText("");
                }
                viewHolder.mEditValueFrom.setTag(mItems.get(typePosition).mID);
                viewHolder.mFromWatcher = new FromTextWatcher(viewHolder.mEditValueFrom, mOnItemTextChangeListener);
                viewHolder.mEditValueFrom.addTextChangedListener(viewHolder.mFromWatcher);
                viewHolder.mEditValueTo.setVisibility(View.VISIBLE);
                viewHolder.mEditValueTo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                viewHolder.mEditValueTo.removeTextChangedListener(viewHolder.mToWatcher);
                if ((mItems.get(typePosition).mValue2 != null) && (mItems.get(typePosition).mValue2.length() > 0))
                {
                    viewHolder.mEditValueTo.setText(mItems.get(typePosition).mValue2);
                }
                else
                {
                    viewHolder.mEditValueTo.setText("");
                }
                viewHolder.mEditValueTo.setTag(mItems.get(typePosition).mID);
                viewHolder.mToWatcher = new ToTextWatcher(viewHolder.mEditValueTo, mOnItemTextChangeListener);
                viewHolder.mEditValueTo.addTextChangedListener(viewHolder.mToWatcher);
            }
            else
            {
                viewHolder.mEditValue.setVisibility(View.VISIBLE);
                viewHolder.mEditValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                viewHolder.mEditValue.removeTextChangedListener(viewHolder.mValueWatcher);
                viewHolder.mEditValue.setTag(mItems.get(typePosition).mID);
                viewHolder.mEditValue.setText(mItems.get(typePosition).mValue1);
                // Puts the cursor after the restored value so typing continues at its end.
                viewHolder.mEditValue.setSelection(viewHolder.mEditValue.getText().length());
                viewHolder.mValueWatcher = new NormalTextWatcher(viewHolder.mEditValue, mOnItemTextChangeListener);
                viewHolder.mEditValue.addTextChangedListener(viewHolder.mValueWatcher);
                viewHolder.mEditValueFrom.setVisibility(View.GONE);
                viewHolder.mEditValueTo.setVisibility(View.GONE);
            }
            viewHolder.mTextViewDateFromContainer.setVisibility(View.GONE);
            viewHolder.mTextViewDateToContainer.setVisibility(View.GONE);
            viewHolder.mTextViewOptionContainer.setVisibility(View.GONE);

            break;
        }

        // Date and option targets are tagged and wired for every row whatever its value type, but
        // a GONE container takes no taps. Value types without a case above change no visibility,
        // so the row keeps what the layout or an earlier bind set.
        viewHolder.mTextViewDateFromContainer.setTag(mItems.get(typePosition).mID);
        viewHolder.mTextViewDateFromContainer.setOnClickListener(new View.OnClickListener()
                                                                 {

                                                                     @Override
                                                                     public void onClick(View v)
                                                                     {
                                                                         if (mOnItemClickListener != null)
                                                                         {
                                                                             long tag = (long)v.getTag();
                                                                             int positionCondition = -1;
                                                                             for (int i = 0; i < mItems.size(); ++i)
                                                                             {
                                                                                 if (mItems.get(i).mID == tag)
                                                                                 {
                                                                                     positionCondition = i;
                                                                                     break;
                                                                                 }
                                                                             }
                                                                             if (positionCondition  >= 0)
                                                                             {
                                                                                 mOnItemClickListener.onItemClickDateFrom(v, mItems.get(positionCondition).mFiledType, positionCondition, typePosition);
                                                                             }
                                                                         }
                                                                     }
                                                                 }
        );

        viewHolder.mTextViewDateToContainer.setTag(mItems.get(typePosition).mID);
        // Same ID lookup as the lower date box, reporting through onItemClickDateTo.
        viewHolder.mTextViewDateToContainer.setOnClickListener(new View.OnClickListener()
                                                               {

                                                                   @Override
                                                                   public void onClick(View v)
                                                                   {
                                                                       if (mOnItemClickListener != null)
                                                                       {
                                                                           long tag = (long)v.getTag();
                                                                           int positionCondition = -1;
                                                                           for (int i = 0; i < mItems.size(); ++i)
                                                                           {
                                                                               if (mItems.get(i).mID == tag)
                                                                               {
                                                                                   positionCondition = i;
                                                                                   break;
                                                                               }
                                                                           }
                                                                           if (positionCondition  >= 0)
                                                                           {
                                                                               mOnItemClickListener.onItemClickDateTo(v, mItems.get(positionCondition).mFiledType, positionCondition, typePosition);
                                                                           }
                                                                       }
                                                                   }
                                                               }
        );

        viewHolder.mTextViewOptionContainer.setTag(mItems.get(typePosition).mID);
        // Same ID lookup again, reporting through onItemClickOption.
        viewHolder.mTextViewOptionContainer.setOnClickListener(new View.OnClickListener()
                                                               {

                                                                   @Override
                                                                   public void onClick(View v)
                                                                   {
                                                                       if (mOnItemClickListener != null)
                                                                       {
                                                                           long tag = (long)v.getTag();
                                                                           int positionCondition = -1;
                                                                           for (int i = 0; i < mItems.size(); ++i)
                                                                           {
                                                                               if (mItems.get(i).mID == tag)
                                                                               {
                                                                                   positionCondition = i;
                                                                                   break;
                                                                               }
                                                                           }
                                                                           if (positionCondition  >= 0)
                                                                           {
                                                                               mOnItemClickListener.onItemClickOption(v, mItems.get(positionCondition).mFiledType, positionCondition, typePosition);
                                                                           }
                                                                       }
                                                                   }
                                                               }
        );
    }

    /**
     * Counts the held list, so it reflects putItems and any change the caller makes to the shared
     * list.
     */
    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    /**
     * Can be called at any time, since handlers read the field when tapped.
     */
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

    /**
     * Affects only rows bound afterwards, because each watcher keeps the listener it was given.
     */
    public void setOnItemTextChangeListener(OnItemTextChangeListener listener)
    {
        mOnItemTextChangeListener = listener;
    }

    /**
     * Only the default recycling happens here. The watchers stay attached to the holder's fields
     * until the next bind removes and replaces them.
     */
    @Override
    public void onViewRecycled(ViewHolder holder)
    {
        super.onViewRecycled(holder);

    }

    /**
     * Reports each change of the single value field. Every call searches mItems for the ID tagged
     * on the field, so the index is current even after rows shift, and a change is dropped when
     * the ID is no longer listed.
     */
    private class NormalTextWatcher implements TextWatcher
    {
        ClearableEditText mView;
        OnItemTextChangeListener mListener;

        NormalTextWatcher(ClearableEditText view, OnItemTextChangeListener listener)
        {
            mView = view;
            mListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                                      int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {
            // Read at change time, not at creation, so it is always the ID of the condition the
            // field currently shows.
            long tag = (long)mView.getTag();
            int position = -1;
            for (int i = 0; i < mItems.size(); ++i)
            {
                if (mItems.get(i).mID == tag)
                {
                    position = i;
                    break;
                }
            }
            if (position >= 0)
            {
                // The whole text is sent on each change, not just the inserted characters.
                mListener.onTextChanged(s.toString(), position);
            }
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
        }
    }

    /**
     * Same lookup as NormalTextWatcher, reporting the lower range field through onTextChangedFrom.
     */
    private class FromTextWatcher implements TextWatcher
    {
        ClearableEditText mView;
        OnItemTextChangeListener mListener;

        FromTextWatcher(ClearableEditText view, OnItemTextChangeListener listener)
        {
            mView = view;
            mListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                                      int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {
            // The tag is read at change time, like the single field, so a retagged recycled field
            // reports its new condition.
            long tag = (long)mView.getTag();
            int position = -1;
            for (int i = 0; i < mItems.size(); ++i)
            {
                if (mItems.get(i).mID == tag)
                {
                    position = i;
                    break;
                }
            }
            if (position >= 0)
            {
                mListener.onTextChangedFrom(s.toString(), position);
            }
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
        }
    }

    /**
     * Same lookup as NormalTextWatcher, reporting the upper range field through onTextChangedTo.
     */
    private class ToTextWatcher implements TextWatcher
    {
        ClearableEditText mView;
        OnItemTextChangeListener mListener;

        ToTextWatcher(ClearableEditText view, OnItemTextChangeListener listener)
        {
            mView = view;
            mListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                                      int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {
            // The tag is read at change time, like the other watchers.
            long tag = (long)mView.getTag();
            int position = -1;
            for (int i = 0; i < mItems.size(); ++i)
            {
                if (mItems.get(i).mID == tag)
                {
                    position = i;
                    break;
                }
            }
            if (position >= 0)
            {
                mListener.onTextChangedTo(s.toString(), position);
            }
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
        }
    }

    /**
     * Holds the row's views, looked up once at creation, and the watchers currently attached to
     * its three edit fields. The watcher fields start null and are set by onBindViewHolder so the
     * next bind can detach them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {

        /**
         * Searched in onBindViewHolder for the imageView_Container frame that is hidden on the
         * first row.
         */
        public final FrameLayout mContainer;
        public final FrameLayout mImageViewRemove;
        public final TextView mLabel;

        public final ClearableEditText mEditValue;
        public final ClearableEditText mEditValueFrom;
        public final ClearableEditText mEditValueTo;

        /**
         * Tapping this container raises onItemClickCondition, while mTextViewCondition shows the
         * First, And or Or text.
         */
        public final RelativeLayout mTextViewConditionContainer;
        public final TextView mTextViewCondition;

        public final RelativeLayout mTextViewDateFromContainer;
        public final TextView mTextViewDateFrom;

        public final RelativeLayout mTextViewDateToContainer;
        public final TextView mTextViewDateTo;

        public final RelativeLayout mTextViewOptionContainer;
        public final TextView mTextViewOption;

        /**
         * Each field holds the watcher last attached to the matching edit field, kept so it can be
         * removed before the field is refilled.
         */
        public TextWatcher mValueWatcher;
        public TextWatcher mFromWatcher;
        public TextWatcher mToWatcher;

        public ViewHolder(View itemView)
        {
            super(itemView);

            mContainer = (FrameLayout)itemView.findViewById(R.id.frameLayout_Container);
            mImageViewRemove = (FrameLayout)itemView.findViewById(R.id.frameLayout_Remove);
            mLabel = (TextView)itemView.findViewById(R.id.textView_Label);

            mEditValue = (ClearableEditText)itemView.findViewById(R.id.editText_Value);
            mEditValueFrom = (ClearableEditText)itemView.findViewById(R.id.editText_ValueFrom);
            mEditValueTo = (ClearableEditText)itemView.findViewById(R.id.editText_ValueTo);

            mTextViewConditionContainer = (RelativeLayout)itemView.findViewById(R.id.textView_Condition_Container);
            mTextViewCondition = (TextView)itemView.findViewById(R.id.textView_Condition);

            mTextViewDateFromContainer = (RelativeLayout)itemView.findViewById(R.id.textView_DateFrom_Container);
            mTextViewDateFrom = (TextView)itemView.findViewById(R.id.textView_DateFrom);

            mTextViewDateToContainer = (RelativeLayout)itemView.findViewById(R.id.textView_DateTo_Container);
            mTextViewDateTo = (TextView)itemView.findViewById(R.id.textView_DateTo);

            mTextViewOptionContainer = (RelativeLayout)itemView.findViewById(R.id.textView_Option_Container);
            mTextViewOption = (TextView)itemView.findViewById(R.id.textView_Option);
        }
    }

    public static class Item
    {
        public int mViewType;
    }
}
