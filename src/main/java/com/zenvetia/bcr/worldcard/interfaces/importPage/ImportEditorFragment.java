/*
 * Shows the import list in edit mode by attaching the activity-wide shared
 * ImportActivity.mImportAdapter to this fragment's own RecyclerView with mIsEditMode set to true.
 * The flag is raised in onActivityCreated and lowered again in onDestroyView, so it stays on only
 * while this view exists. Other lists bound to the same adapter, such as the selector list beneath
 * this fragment, pick up the change through that shared state. The back button removes the
 * fragment in a transaction, which in turn runs onDestroyView.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.team.R;

public class ImportEditorFragment extends Fragment {
    private static final String TAG = "ImportEditorFragment";

    public static synchronized ImportEditorFragment newInstance() {
        ImportEditorFragment fragment = new ImportEditorFragment();
        return fragment;
    }

    /* ---------- *
     * Variables  *
     * ---------- */
    // UI Variables
    private Activity mActivity;
    private RecyclerView mRecyclerViewCardList;

    // Life Cycle Flow -----------------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initial view what we need ----------
        View view = inflater.inflate(R.layout.fragment_importeditor, container, false);

        // Initialize toolbar frameLayout ----------
        FrameLayout frameLayout = view.findViewById(R.id.frameLayout_BackButton);
        // Removes only this fragment. The activity is looked up when the click happens rather than
        // held by the listener.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove ImportEditorFragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .remove(ImportEditorFragment.this)
                        .commit();
            }
        });

        // SetLayoutManagers ----------
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList = view.findViewById(R.id.recyclerView_ItemList);
        mRecyclerViewCardList.setLayoutManager(layoutManager);

        // Return ----------
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set data to import adapter ----------
        ImportActivity.mImportAdapter.mIsEditMode = true;

        // Setup RecyclerView ----------
        mRecyclerViewCardList.scrollToPosition(0);
        // Edit mode is switched on before the shared adapter is attached, so every row bound for
        // this list already sees mIsEditMode as true.
        mRecyclerViewCardList.setAdapter(ImportActivity.mImportAdapter);
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared first, then this list detaches, and only then is
        // notifyDataSetChanged called. That way the rebind reaches only the lists still attached,
        // and they see edit mode already off.
        ImportActivity.mImportAdapter.mIsEditMode = false;
        mRecyclerViewCardList.setAdapter(null);
        ImportActivity.mImportAdapter.notifyDataSetChanged();
        super.onDestroyView();
    }
}
