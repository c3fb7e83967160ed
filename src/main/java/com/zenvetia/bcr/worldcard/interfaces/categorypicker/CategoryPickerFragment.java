/*
 * Shows the category tree in a list so the user can check categories, then either hands the chosen
 * category IDs back to the calling activity or writes them onto the cards held by
 * CategoryPickerActivity. The factory stores the mode, a copy of the starting ID list and the
 * exclusive flag both in fields and in the arguments bundle, which onCreate reads back.
 * onCreateView wires the buttons and starts LoadGroupListTask; when a network is connected it
 * first waits for GetCategoryListTask, then builds the node tree, marks the selected nodes and
 * installs the adapter. Each row click updates node check states and mCategoryIDList together and
 * tells the adapter which nodes changed. Done either sets a result or runs SetGroupsTask, which
 * rewrites card groups, broadcasts the change and finishes the activity.
 */
package com.zenvetia.bcr.worldcard.interfaces.categorypicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.retrofit.task.GetCategoryListTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the selection in two places that must agree: mCategoryIDList, the GUIDs to return or
 * apply, and the mIsCheckBox flag on each node in mNoteList, which drives the rows. The click
 * listener changes both together.
 */
public class CategoryPickerFragment extends Fragment
{
    private Activity                  mActivity;
    /**
     * Chooses the title and what Done does: 0 and 2 return the list as the activity result, 1
     * applies it to the cards through SetGroupsTask.
     */
    private int                       mMode;
    /**
     * When true, Unfiled excludes every other category: checking it unchecks the rest, checking
     * another unchecks it, and the list falls back to Unfiled when it would become empty. When
     * false, clicks only add or remove the clicked GUID.
     */
    private boolean                   mIsXor = true;
    private RecyclerView              mRecyclerViewCardList;
    /**
     * Created in LoadGroupListTask.onPostExecute and null until then, so the click listener relies
     * on rows existing only after that point.
     */
    private CategoryPickerAdapter     mCategoryPickerAdapter;
    /**
     * Root nodes of the category tree; replaced on the background thread by LoadGroupListTask and
     * searched depth-first by the lookup helpers.
     */
    public  ArrayList<CategoryNode>   mNoteList       = new ArrayList<>();
    /**
     * Selected category GUIDs, compared case-insensitively in the click handler; the same list
     * object is handed to SetGroupsTask and to the result intent.
     */
    private ArrayList<String>         mCategoryIDList;
    
    /**
     * Toggles the clicked node and keeps mCategoryIDList in step with the tree. Every node whose
     * check state changes is collected in msgGroupNode so the adapter can redraw just those rows.
     */
    private View.OnClickListener      mOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Rows carry their CategoryNode as the view tag; a view without one is ignored.
            CategoryNode clickedNode = (CategoryNode) v.getTag();            
            if (clickedNode != null)
            {
                // The All entry can't be selected, so clicks on it change nothing.
                if (clickedNode.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.ALL) == 0 ) return;
                
                ArrayList<CategoryNode> msgGroupNode;                
                CategoryNode foundNode;
                boolean isLeave = false;
                
                msgGroupNode = new ArrayList<>();
                msgGroupNode.add(clickedNode);
                // isLeave holds the new check state of the clicked node
                if (clickedNode.mIsCheckBox)
                    isLeave = false;
                else
                    isLeave = true;
                
                // Writes the new state onto the matching node; if no node in the tree has this
                // GUID, the list is left alone but the adapter is still told about the clicked
                // node.
                if (findCategoryByGuid(mNoteList, clickedNode.mGUID, isLeave))
                {
                    if ( mIsXor )//非複選
                    {
                        // Checking: conflicting entries are removed first, then the clicked GUID
                        // is appended. Example: list [Unfiled] and a click on B unchecks Unfiled's
                        // node and gives [B].
                        if ( isLeave )
                        {
                            ArrayList<String> toRemoveArray = new ArrayList<>();
                            
                            // Checking Unfiled unchecks and drops every other selected category.
                            // Example: [A, B] becomes [Unfiled], with the nodes of A and B added
                            // to the redraw list.
                            if ( clickedNode.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0 )
                            {
                                for ( String GUID: mCategoryIDList )
                                {
                                    if ( GUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) != 0 )
                                    {
                                        foundNode = findCategoryNodeByGuid(mNoteList, GUID, false);
                                        if ( foundNode != null )
                                            msgGroupNode.add(foundNode);
                                        
                                        // The GUID is queued even when no node matches it, so IDs
                                        // without a node are dropped too.
                                        toRemoveArray.add(GUID);
                                    }
                                }
                            }
                            else
                            {
                                // Checking any other category drops Unfiled if it is selected;
                                // only its first occurrence is removed.
                                for ( String GUID: mCategoryIDList )
                                {
                                    if ( GUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0 )
                                    {
                                        foundNode = findCategoryNodeByGuid(mNoteList, Global.DEFAULT_UUID.UNFILED, false);
                                        if ( foundNode != null )
                                            msgGroupNode.add(foundNode);
                                        
                                        toRemoveArray.add(GUID);
                                        break;
                                    }
                                }
                            }
                            
                            // Removal happens after the loop because removing from an ArrayList
                            // while iterating it with for-each throws
                            // ConcurrentModificationException.
                            for ( String GUID: toRemoveArray )
                            {
                                mCategoryIDList.remove(GUID);
                            }
                            
                            // Appended without checking whether the GUID is already present.
                            mCategoryIDList.add(clickedNode.mGUID);
                        }
                        else
                        {
                            if ( clickedNode.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0 )
                            {
                                // Unfiled can't be unchecked by itself
                                msgGroupNode.clear();
                                
                                // findCategoryByGuid already cleared the flag above, so it is set
                                // true again here and the list keeps its Unfiled entry.
                                foundNode = findCategoryNodeByGuid(mNoteList, Global.DEFAULT_UUID.UNFILED, true);
                                if ( foundNode != null )
                                    msgGroupNode.add(foundNode);
                            }
                            else
                            { 
                                // Removes the first entry equal, ignoring case, to the clicked
                                // GUID.
                                ArrayList<String> toRemoveArray = new ArrayList<>();
                                
                                for ( String GUID: mCategoryIDList )
                                {
                                    if ( GUID.compareToIgnoreCase(clickedNode.mGUID) == 0 )
                                    {
                                        toRemoveArray.add(GUID);
                                        break;
                                    }
                                }
                                
                                for ( String GUID: toRemoveArray )
                                {
                                    mCategoryIDList.remove(GUID);
                                }
                                
                                // Nothing left selected: fall back to Unfiled
                                if ( mCategoryIDList.size() == 0 )
                                {
                                    // Example: list [A], unchecking A leaves [], so Unfiled's node
                                    // is checked and [Unfiled] is stored, keeping the selection
                                    // non-empty in this mode.
                                    foundNode = findCategoryNodeByGuid(mNoteList, Global.DEFAULT_UUID.UNFILED, true);
                                    if ( foundNode != null )
                                        msgGroupNode.add(foundNode);
                                    
                                    mCategoryIDList.add(Global.DEFAULT_UUID.UNFILED);
                                }
                            }
                        }
                    }
                    else//複選
                    {
                        // Without the Unfiled rule, unchecking drops the first case-insensitive
                        // match and checking appends the GUID; the list may become empty, which
                        // the Done button then refuses.
                        if ( !isLeave )
                        {
                            ArrayList<String> toRemoveArray = new ArrayList<>();
                            
                            for ( String GUID: mCategoryIDList )
                            {
                                if ( GUID.compareToIgnoreCase(clickedNode.mGUID) == 0 )
                                {
                                    toRemoveArray.add(GUID);
                                    break;
                                }
                            }
                            
                            for ( String GUID: toRemoveArray )
                            {
                                mCategoryIDList.remove(GUID);
                            }
                        }
                        else
                        {
                            mCategoryIDList.add(clickedNode.mGUID);
                        }
                    }
                }
                
                // Redraws the clicked node and every node whose state was changed as a side
                // effect.
                mCategoryPickerAdapter.updateCategory(msgGroupNode);
            }
        }
    };

    private Handler                 mHandler         = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                default:
                    break;
            }
        }
    };
    
    /**
     * Clones the caller's list so clicks never edit it, and stores the values both in fields and
     * in the arguments bundle; the bundle is what survives when the framework recreates the
     * fragment without this factory.
     */
    public static synchronized CategoryPickerFragment newInstance(final int mode, final ArrayList<String> categoryIDList, final boolean isXor)
    {
        CategoryPickerFragment newInstance = new CategoryPickerFragment();
            
        newInstance.mMode = mode;
        newInstance.mCategoryIDList = ( ArrayList<String> ) categoryIDList.clone();
        newInstance.mIsXor = isXor;
        
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putStringArrayList("category_id_list", newInstance.mCategoryIDList);
        args.putBoolean("is_xor", isXor);
        newInstance.setArguments(args);
        
        return newInstance;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reads back what newInstance stored. A missing is_xor flag defaults to true, the
        // exclusive Unfiled mode.
        Bundle args = getArguments();
        if (args != null)
        {
            mMode = args.getInt("mode");
            mCategoryIDList = args.getStringArrayList("category_id_list");
            mIsXor = args.getBoolean("is_xor", true);
        }
    }
    
    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);        
        // Kept for the button handlers and both tasks, which use it for results, toasts, dialogs
        // and broadcasts.
        mActivity = activity;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View stubView = inflater.inflate(R.layout.fragment_categorypicker, container, false);
        
        TextView titleTextView = stubView.findViewById(R.id.textView_Title);
        if (titleTextView != null)
        {
            // Modes other than 0, 1 and 2 keep the title from the layout.
            switch (mMode)
            {
                case 0:
                case 1:
                    titleTextView.setText(R.string.Tip_title_selecting_category);
                    break;
                    
                case 2:
                    titleTextView.setText(R.string.Com_advanced_search_condition_category_selected);
                    break;
            }
        }
        
        // Back button
        FrameLayout frameLayoutBackButton = stubView.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBackButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Back ends the activity with RESULT_CANCELED and no data.
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });
        
        // Done button
        FrameLayout frameLayoutDoneButton = stubView.findViewById(R.id.frameLayout_DoneButton);
        frameLayoutDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // An empty selection is refused with a toast and the activity stays open.
                if ( mCategoryIDList.size() == 0 )
                {
                    Toast.makeText(mActivity, R.string.Tip_no_category_advance_search_field_hint, Toast.LENGTH_LONG).show();
                }
                else
                {
                    switch (mMode)
                    {
                        case 0:
                        case 2:
                        {
                            Intent i = new Intent();
                            i.setPackage(mActivity.getPackageName());
                            i.putStringArrayListExtra("category_id_list", mCategoryIDList);
                            mActivity.setResult(Activity.RESULT_OK, i);
                            mActivity.finish();
                            break;
                        }
                        
                        // Mode 1 writes the selection to the cards; SetGroupsTask finishes the
                        // activity itself when it is done. Other modes do nothing on Done.
                        case 1:
                        {
                            // The task receives the live list, not a copy.
                            SetGroupsTask setGroupsTask = new SetGroupsTask(mActivity, mCategoryIDList);
                            setGroupsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        }
                    }
                }
            }
        });
            
        mRecyclerViewCardList = stubView.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerViewCardList.scrollToPosition(0);
        
        // Started each time the view is created, so the tree and the check marks are rebuilt from
        // mCategoryIDList.
        LoadGroupListTask loadGroupListTask = new LoadGroupListTask(mActivity);
        loadGroupListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        return stubView;
    }
    
    /**
     * Depth-first search of the tree for an exact, case-sensitive GUID match; the first match gets
     * its check flag set to isCheckBox and true is passed back up the recursion. Example: a
     * grandchild's GUID makes the root loop recurse twice, set the flag and break out at each
     * level. Returns false when no node matches.
     */
    private static boolean findCategoryByGuid(final List<CategoryNode> categoryNodesList, final String categoryGuid, final boolean isCheckBox)
    {
        boolean result = false;
        
        for (final CategoryNode cNode: categoryNodesList)
        {
            if (cNode.mGUID.compareTo(categoryGuid) == 0)
            {
                cNode.mIsCheckBox = isCheckBox;
                return true;
            }
            else
            {
                if ( cNode.mChildren != null && cNode.mChildren.size() > 0 )
                {
                    result = findCategoryByGuid(cNode.mChildren, categoryGuid, isCheckBox);
                    if (result) break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Same depth-first search and flag update as findCategoryByGuid, but returns the matched node,
     * or null, so the caller can add it to the redraw list.
     */
    private static CategoryNode findCategoryNodeByGuid(final List<CategoryNode> categoryNodesList, final String categoryGuid, final boolean isCheckBox)
    {
        for (final CategoryNode cNode: categoryNodesList)
        {
            if (cNode.mGUID.compareTo(categoryGuid) == 0)
            {
                cNode.mIsCheckBox = isCheckBox;            
                return cNode;
            }
            else
            {
                if ( cNode.mChildren != null && cNode.mChildren.size() > 0 )
                {
                    final CategoryNode result = findCategoryNodeByGuid(cNode.mChildren, categoryGuid, isCheckBox);
                    if (result != null)
                        return result;
                }
            }
        }

        return null;
    }
    
    /**
     * Loads the tree behind a non-cancelable spinner: builds mNoteList and marks selected nodes
     * off the main thread, then installs the adapter on the main thread.
     */
    private class LoadGroupListTask extends AsyncTask<Void, Void, Void>
    {
        private Context             mContext;
        /**
         * Set by the background thread and cleared by mCategoryHandler on the thread that created
         * the task; volatile so the polling loop sees the change.
         */
        private volatile boolean    mIsWaitingResponse = false;
        private Message             mMessage           = new Message();
        private ProgressDialog      mProgressDialog    = null;

        /**
         * Created while the task is constructed, so with no explicit Looper it is bound to that
         * thread's looper, the main thread when started from onCreateView.
         */
        private Handler             mCategoryHandler = new Handler()
        {
            @Override
            public void handleMessage(final Message msg)
            {
                switch (msg.what)
                {
                    // category list request finished
                    case 8249:
                    {
                        // Only this message ends the wait in doInBackground; other message types
                        // leave the loop running.
                        mIsWaitingResponse = false;
                        break;
                    }
                }
            }
        };

        public LoadGroupListTask(final Context context)
        {
            mContext = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {            
            // Without a connection the request is skipped and the category list is loaded straight
            // away.
            if (NetworkUtil.isConnected(mActivity))
            {
                mIsWaitingResponse = true;
                GetCategoryListTask getCategoryListTask = new GetCategoryListTask(mActivity, mCategoryHandler);
                getCategoryListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Blocks this worker thread, polling every millisecond, until the handler clears
                // the flag; the spinner stays up the whole time.
                while (mIsWaitingResponse)
                    SystemClock.sleep(1);
            }

            // Favorites and Unverified are left out of the tree, so they can't be picked here;
            // SetGroupsTask carries them over on each card instead.
            String[] ignoreGUIDArray =
            {
                    Global.DEFAULT_UUID.FAVORITES,
                    Global.DEFAULT_UUID.UNVERIFIED
            };
            
            mNoteList = Category.loadCategoryList(mContext, ignoreGUIDArray, VersionManager.isEastLanguage(mContext));
            // Checks the node for each selected GUID; GUIDs with no node in the tree change
            // nothing.
            for ( String GUID: mCategoryIDList )
            {
                findCategoryByGuid(mNoteList, GUID, true);
            }
            
            mMessage.arg1 = 0;
            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            try
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // Favorites has no node in the tree, so its GUID is dropped from the selection and
                // Done never returns or applies it.
                if ( Global.DEFAULT_UUID.FAVORITES != null && Global.DEFAULT_UUID.FAVORITES.length() > 0 )
                    mCategoryIDList.remove(Global.DEFAULT_UUID.FAVORITES);
                
                // The listener calls mCategoryPickerAdapter, so it has to be assigned here before
                // any row can be clicked.
                mCategoryPickerAdapter = new CategoryPickerAdapter(mActivity, mNoteList, 1, mOnClickListener);
                mCategoryPickerAdapter.setHandler(mHandler);
                
                mRecyclerViewCardList.setAdapter(mCategoryPickerAdapter);
                // Passes the selected GUIDs so the adapter can expand or collapse branches around
                // them.
                mCategoryPickerAdapter.expandOrCollapse(mCategoryIDList);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            super.onPostExecute(result);
        }
    }
    
    /**
     * Applies the selection to every card in CategoryPickerActivity.mCardList that still exists,
     * then finishes the activity with RESULT_OK.
     */
    public class SetGroupsTask extends AsyncTask<Void, Integer, Boolean>
    {        
        private Context               mContext;
        private ProgressDialog        mProgressDialog  = null;
        /**
         * Same list object as the fragment's mCategoryIDList.
         */
        private ArrayList<String>     mToInsertCategoryList;
        
        SetGroupsTask(final Context context, final ArrayList<String> categoryIDList)
        {
            mContext = context;
            mToInsertCategoryList = categoryIDList;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {            
            boolean isChanged = false;
            
            // Both lists are queried once, before the loop, and used to tell whether each card
            // already belongs to Favorites or Unverified.
            CopyOnWriteArrayList<CardModel> favoritesCardList = Card.queryFavoritesInOrder(mContext);
            CopyOnWriteArrayList<CardModel> unverifiedCardList = Card.querySimpleCardList(mContext, Global.DEFAULT_UUID.UNVERIFIED, false);
            
            int card_count = 0;
            
            if ( CategoryPickerActivity.mCardList != null )
            {
                CategoryModel catModel;
                ArrayList<CategoryModel> categoryArrayList;
                // Sized for every card; slots for cards that no longer exist stay null at the end.
                // Example: three cards with the second deleted give [id1, id3, null].
                String card_guid_array[] = new String[CategoryPickerActivity.mCardList.size()];
                String current_time = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                int array_counter = 0;
                
                for ( CardModel mCardModel : CategoryPickerActivity.mCardList )
                {
                    // Cards deleted since the picker opened are skipped and neither counted nor
                    // broadcast.
                    if ( Card.queryCardExist(mCardModel.mID, Global.DEFAULT_UUID.ALL) )//該名片是否存在
                    {
                        //已存在
                        card_count++;
                        
                        categoryArrayList = new ArrayList<>();
                        card_guid_array[array_counter++] = mCardModel.mID;
                        
                        // Favorites and Unverified can't be chosen in this picker, so a card's
                        // existing membership in them is carried over before its groups are
                        // replaced.
                        for ( CardModel favoritesCardModel: favoritesCardList )
                        {
                            if ( favoritesCardModel.mID.equals(mCardModel.mID) )
                            {
                                catModel = new CategoryModel();
                                catModel.mGUID = Global.DEFAULT_UUID.FAVORITES;
                                GroupManager.updateGroupName(mContext, catModel);
                                categoryArrayList.add(catModel);
                                break;
                            }
                        }
                        
                        for ( CardModel unverifiedCardModel: unverifiedCardList )
                        {
                            if ( unverifiedCardModel.mID.equals(mCardModel.mID) )
                            {
                                catModel = new CategoryModel();
                                catModel.mGUID = Global.DEFAULT_UUID.UNVERIFIED;
                                GroupManager.updateGroupName(mContext, catModel);
                                categoryArrayList.add(catModel);
                                break;
                            }
                        }
                        
                        // Then every selected category is added in list order, each model passed
                        // through GroupManager.updateGroupName first.
                        for ( String categoryGUID: mToInsertCategoryList )
                        {
                            catModel = new CategoryModel();
                            catModel.mGUID = categoryGUID;
                            GroupManager.updateGroupName(mContext, catModel);
                            categoryArrayList.add(catModel);
                        }
                        
                        // Replace the card's groups with the collected categories
                        mCardModel.mGroups.clear();
                        mCardModel.mGroups.addAll(categoryArrayList);
                        
                        // Only when updateGroupsOfCard returns true is the change recorded through
                        // Sync.updateContact, with the card's modified time and the timestamp
                        // taken before the loop.
                        if ( Card.updateGroupsOfCard(mCardModel, mCardModel.mGroups) )
                        {
                            isChanged = true;
                            Sync.updateContact(mCardModel.mID, mCardModel.mModifiedTime, current_time);
                        }
                    }
                }
                
                // One broadcast, restricted to this package, lists the IDs of all surviving cards,
                // whether or not their groups changed.
                if ( card_count > 0 )
                {
                    Intent intent = new Intent();
                    intent.setPackage(mActivity.getPackageName());
                    intent.setAction("com.zenvetia.wct.update");
                    intent.putExtra("com.zenvetia.wct.card_modified", card_guid_array);
                    mActivity.sendBroadcast(intent);
                }
            }
            
            // The result tells whether any card was updated; onPostExecute does not branch on it.
            if ( isChanged ) return true;
            
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result)
        {            
            // If every card in the list has been deleted, the Tip_NoCard_Deleted toast is shown.
            if ( CategoryPickerActivity.mCardList != null )
            {
                int deleted_count = 0;
                
                for ( CardModel checkCard : CategoryPickerActivity.mCardList )
                {
                    if ( !Card.queryCardExist(checkCard.mID, Global.DEFAULT_UUID.ALL) )
                    {
                        deleted_count++;
                    }
                }
                
                if ( deleted_count == CategoryPickerActivity.mCardList.size() )
                {
                    Toast.makeText(mContext, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }
            }
            
            // The spinner is dismissed only while the activity is not finishing, and errors from
            // dismissing are printed and ignored; after that the activity is finished with
            // RESULT_OK whatever the task returned.
            if (mContext instanceof Activity)
            {
                Activity mActivity = (Activity) mContext;
                try
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        // mActivity not null && mProgressDialog is show
                        if (!mActivity.isFinishing())
                        {
                            mProgressDialog.dismiss();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            ( (Activity)mContext ).setResult(Activity.RESULT_OK);
            ( (Activity)mContext ).finish();

            super.onPostExecute(result);
        }
    }
}
