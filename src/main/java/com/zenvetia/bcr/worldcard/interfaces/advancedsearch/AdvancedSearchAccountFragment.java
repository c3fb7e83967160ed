/*
 * Lets the user pick one account role and any number of other accounts as a search filter, then
 * returns both to the launching activity as its result. onCreateView reads the earlier choice from
 * the launching intent and builds one checkable Item per account from
 * Card.queryAllOtherAccount(false), pre-checking those whose GUID was selected before. It also
 * wires three role checkboxes that act as a single choice held in mSelector. MyAdapter shows the
 * items and flips their mIsCheck flags on tap; the done button gathers the checked GUIDs into the
 * result intent, and back cancels.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.models.AccountInfoLess;

import java.util.ArrayList;

public class AdvancedSearchAccountFragment extends Fragment
{
	private static View mRootView;
	/**
	 * Set in onAttach and used by the back and done listeners to set the result and finish.
	 */
	private static Activity mActivity;
	private boolean mIsCreator = true;
	private boolean mIsEditor = false;
	private boolean mIsOwner = false;
	/**
	 * Role code returned by the done button; 0x0F is 15, the creator code, so without an incoming
	 * extra the creator box starts checked.
	 */
	private int mSelector = 0x0F;
	private RecyclerView mRecyclerView;
	private ArrayList<String> mSelectedAccounts = new ArrayList<>();
	private MyAdapter mMyAdapter;

	public AdvancedSearchAccountFragment()
	{
	}

	public static synchronized AdvancedSearchAccountFragment newInstance()
	{
		final AdvancedSearchAccountFragment f = new AdvancedSearchAccountFragment();
		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_search_account, container, false);
		Intent intent = getActivity().getIntent();
		if (intent != null)
		{
			// The value list is read only when the type extra is present; if the list extra is
			// missing, getStringArrayListExtra gives null, which the matching loop below allows
			// for.
			if (intent.hasExtra("INTENT_ACCOUNT_TYPE"))
			{
				mSelector = intent.getIntExtra("INTENT_ACCOUNT_TYPE", 0x0F);
				mSelectedAccounts = intent.getStringArrayListExtra("INTENT_ACCOUNT_VALUES");
			}
		}

		FrameLayout backButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mActivity.setResult(Activity.RESULT_CANCELED);
				mActivity.finish();
			}
		});

		FrameLayout doneButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_DoneButton);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Collects the GUIDs of checked items in adapter order; both branches below return
				// RESULT_OK with mSelector, a value type of 1 and this list, so an empty list is
				// returned as well.
				ArrayList<String> accountValue = new ArrayList<>();
				for (Item item : mMyAdapter.mData)
				{
					if (item.mIsCheck)
					{
						accountValue.add(item.guid);
					}
				}
				if (accountValue.size() > 0)
				{
					Intent intent = new Intent();
					intent.setPackage(mActivity.getPackageName());
					intent.putExtra("INTENT_ACCOUNT_TYPE", mSelector);
					intent.putExtra("INTENT_ACCOUNT_VALUE_TYPE", 1);
					intent.putStringArrayListExtra("INTENT_ACCOUNT_VALUES", accountValue);
					mActivity.setResult(Activity.RESULT_OK, intent);
					mActivity.finish();
				}
				else
				{
					Intent intent = new Intent();
					intent.setPackage(mActivity.getPackageName());
					intent.putExtra("INTENT_ACCOUNT_TYPE", mSelector);
					intent.putExtra("INTENT_ACCOUNT_VALUE_TYPE", 1);
					intent.putStringArrayListExtra("INTENT_ACCOUNT_VALUES", accountValue);
					mActivity.setResult(Activity.RESULT_OK, intent);
					mActivity.finish();
				}
			}
		});

		Card mCard = DBManager.mCard;
		ArrayList<AccountInfoLess> accountInfoLessArrayList = Card.queryAllOtherAccount(false);
		ArrayList<Item> items = new ArrayList<>();
		for (AccountInfoLess acc : accountInfoLessArrayList)
		{
			Item item = new Item();
			item.email = acc.email;
			item.guid = acc.guid;
			item.name = acc.name;
			item.status = acc.status;
			item.mIsCheck = false;
			// Pre-checks the account when any earlier GUID matches it, ignoring letter case, and
			// stops at the first match.
			if( mSelectedAccounts !=null && mSelectedAccounts.size() > 0 )
			{
				for(String guid : mSelectedAccounts)
				{
					if( guid.compareToIgnoreCase(acc.guid) == 0 )
					{
						item.mIsCheck = true;
						break;
					}
				}
			}
			items.add(item);
		}
		// The flags are rebuilt from mSelector so at most one box starts checked; a selector other
		// than 14, 15 or 16 leaves all three unchecked.
		mIsCreator = false;
		mIsEditor  = false;
		mIsOwner   = false;
		// Account roles: 14 = owner, 15 = creator, 16 = editor
		switch (mSelector)
		{
			case 15:
				mIsCreator = true;
				break;
			case 16:
				mIsEditor  = true;
				break;
			case 14:
				mIsOwner   = true;
				break;
		}

		CheckBox creator = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_creator);
		creator.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each role box acts as a radio button: a click always leaves it checked, even
				// when it was checked and the click would clear it, sets mSelector to its code and
				// clears the other two boxes.
				CheckBox cb = (CheckBox)v;
				mIsCreator = true;
				cb.setChecked(mIsCreator);
				mSelector = 15;
				mIsEditor = !mIsCreator;
				CheckBox editor = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_editor);
				if( editor != null )
				{
					editor.setChecked(mIsEditor);
				}
				mIsOwner = !mIsCreator;
				CheckBox owner = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_owner);
				if( owner != null )
				{
					owner.setChecked(mIsOwner);
				}
			}
		});
		// Applied after the switch so the box matches the incoming selector; the same holds for
		// the editor and owner boxes below.
		creator.setChecked(mIsCreator);

		CheckBox editor = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_editor);
		editor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckBox cb = (CheckBox)v;
				mIsEditor = true;
				cb.setChecked(mIsEditor);
				mSelector = 16;
				mIsCreator = !mIsEditor;
				CheckBox creator = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_creator);
				if( creator != null )
				{
					creator.setChecked(mIsCreator);
				}
				mIsOwner = !mIsEditor;
				CheckBox owner = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_owner);
				if( owner != null )
				{
					owner.setChecked(mIsOwner);
				}
			}
		});
		editor.setChecked(mIsEditor);

		CheckBox owner = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_owner);
		owner.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckBox cb = (CheckBox)v;
				mIsOwner = true;
				cb.setChecked(mIsOwner);
				mSelector = 14;
				mIsEditor = !mIsOwner;
				CheckBox editor = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_editor);
				if( editor != null )
				{
					editor.setChecked(mIsEditor);
				}
				mIsCreator = !mIsOwner;
				CheckBox creator = (CheckBox) mRootView.findViewById(R.id.linearLayout_account_type_creator);
				if( creator != null )
				{
					creator.setChecked(mIsCreator);
				}
			}
		});
		owner.setChecked(mIsOwner);

		LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// The adapter holds the same Item objects the done button later scans, so taps in the list
		// decide which GUIDs are returned.
		mMyAdapter = new MyAdapter(items);
		mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.listView_account_ItemList);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(mMyAdapter);

		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// mRecyclerView and mMyAdapter are created in onCreateView, which runs before onResume;
		// each resume scrolls to the top and rebinds every row from the current mIsCheck flags.
		mRecyclerView.scrollToPosition(0);
		mMyAdapter.notifyDataSetChanged();
		mRecyclerView.requestFocus();
	}

	/**
	 * An account row plus its check state; keeping the flag on the model lets recycled row views
	 * rebind to the right state.
	 */
	private static class Item extends AccountInfoLess
	{
		boolean mIsCheck;

		public Item()
		{
			super();
		}

		public boolean isCheck()
		{
			return mIsCheck;
		}

		public void setCheck(boolean check)
		{
			mIsCheck = check;
		}
	}

	public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>
	{
		private ArrayList<Item> mData;

		public MyAdapter(ArrayList<Item> myDataset)
		{
			mData = myDataset;
		}

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public CheckBox mCheckBox;

			public ViewHolder(View v)
			{
				super(v);
				mCheckBox = (CheckBox) v.findViewById(R.id.info_chcekbox);
			}
		}

		@Override
		public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_account_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position)
		{
			holder.mCheckBox.setChecked(mData.get(position).isCheck());
			holder.mCheckBox.setText(mData.get(position).name);
			// The box's view id is set to the row position so the click handler can find its Item;
			// for example, the box bound at position 3 toggles mData.get(3).
			holder.mCheckBox.setId(position);
			holder.mCheckBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Flips the model flag first and then mirrors it onto the box, so the check
					// survives scrolling and is seen by the done button.
					int id = v.getId();
					boolean isChecked = mData.get(id).mIsCheck;
					mData.get(id).setCheck(!isChecked);
					((CheckBox)v).setChecked(mData.get(id).mIsCheck);
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return mData.size();
		}
	}
}
