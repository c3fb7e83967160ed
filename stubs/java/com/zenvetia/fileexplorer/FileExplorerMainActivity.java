// Stand-in for the maker's file-explorer module, which can't be had: a small picker listing the pictures of a folder (or the system's document picker), returning the chosen files.
package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileExplorerMainActivity extends Activity {
    public static final String PREF = "FILE_EXPLORER_PREF";
    public static final String RESULT = "FERESULT";
    private static final int REQUEST_OPEN_DOCUMENT = 1;
    private static final int MAX_DEPTH = 4;

    private FEPref mPref;
    private final ArrayList<String> mFiles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;
    private Spinner mLanguageSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = (FEPref) getIntent().getSerializableExtra(PREF);
        setContentView(R.layout.mobile_file_explorer_main_layout);
        mListView = findViewById(R.id.file_explorer_list);
        boolean single = mPref != null && mPref.mMode == 1;
        mListView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        if (mPref != null && mPref.mDir != null) {
            collect(new File(mPref.mDir), mPref.mExtension, 0);
        }
        File[] sorted = new File[mFiles.size()];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = new File(mFiles.get(i));
        }
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        mFiles.clear();
        for (File f : sorted) {
            mFiles.add(f.getPath());
        }
        mAdapter = new ArrayAdapter<>(this, single ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, mFiles);
        mListView.setAdapter(mAdapter);

        mLanguageSpinner = findViewById(R.id.file_explorer_language);
        if (mPref != null && mPref.mShowLanguage && mPref.mLanguage != null && !mPref.mLanguage.isEmpty()) {
            ArrayList<String> names = new ArrayList<>();
            for (Integer id : mPref.mLanguage) {
                names.add(getString(id));
            }
            mLanguageSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
            int index = mPref.mLanguageOrder == null ? -1 : mPref.mLanguageOrder.indexOf(mPref.mDefaultLanguage);
            mLanguageSpinner.setSelection(Math.max(index, 0));
            mLanguageSpinner.setVisibility(android.view.View.VISIBLE);
        }
        findViewById(R.id.file_explorer_browse).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single);
            startActivityForResult(intent, REQUEST_OPEN_DOCUMENT);
        });
        findViewById(R.id.file_explorer_done).setOnClickListener(v -> done());
    }

    private void collect(File dir, String extension, int depth) {
        File[] children = dir.listFiles();
        if (children == null || depth > MAX_DEPTH) {
            return;
        }
        String suffix = extension == null || extension.isEmpty() ? null : "." + extension.toLowerCase();
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, extension, depth + 1);
            } else if (suffix == null || child.getName().toLowerCase().endsWith(suffix)
                    || (".jpg".equals(suffix) && child.getName().toLowerCase().endsWith(".jpeg"))) {
                mFiles.add(child.getPath());
            }
        }
    }

    /**
     * Copies the documents the system picker returned into this app's cache and adds them,
     * chosen, to the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_OPEN_DOCUMENT || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        File dir = new File(getCacheDir(), "picked");
        dir.mkdirs();
        for (Uri uri : uris) {
            File file = new File(dir, System.currentTimeMillis() + "_" + mFiles.size() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    continue;
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                continue;
            }
            mFiles.add(0, file.getPath());
            mAdapter.notifyDataSetChanged();
            for (int i = mListView.getCount() - 1; i > 0; i--) {
                mListView.setItemChecked(i, mListView.isItemChecked(i - 1));
            }
            mListView.setItemChecked(0, true);
        }
    }

    @Override
    public void onBackPressed() {
        finishWith(new String[]{""});
    }

    private void done() {
        ArrayList<String> chosen = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        int max = mPref != null && mPref.mMaxCount > 0 ? mPref.mMaxCount : Integer.MAX_VALUE;
        for (int i = 0; i < mFiles.size() && chosen.size() < max; i++) {
            if (checked != null && checked.get(i)) {
                chosen.add(mFiles.get(i));
            }
        }
        finishWith(chosen.isEmpty() ? new String[]{""} : chosen.toArray(new String[0]));
    }

    private void finishWith(String[] paths) {
        byte language = mPref != null ? mPref.mDefaultLanguage : 0;
        if (mPref != null && mPref.mLanguageOrder != null && mLanguageSpinner.getVisibility() == android.view.View.VISIBLE) {
            int index = mLanguageSpinner.getSelectedItemPosition();
            if (index >= 0 && index < mPref.mLanguageOrder.size()) {
                language = mPref.mLanguageOrder.get(index);
            }
        }
        Intent result = new Intent();
        result.putExtra(RESULT, new FEResult(paths, language));
        setResult(RESULT_OK, result);
        finish();
    }
}
