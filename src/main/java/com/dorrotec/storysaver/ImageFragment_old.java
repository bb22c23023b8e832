/*
 * Shows every file in the WhatsApp .Statuses folder in a grid through ImageAdapter_old. A tapped
 * cell opens in FullImageActivity_old by its position, and several cells can be selected and
 * copied into WaStatus together. The adapter and filePaths each list the folder and sort it newest
 * first. Grid position n and filePaths index n therefore name the same file as long as the folder
 * does not change between the two listings. MultiChoiceModeListener mirrors checked cells into
 * selectedFile for saveItem. The interstitial is created and requested in onCreate, ahead of
 * onCreateView.
 */
package com.dorrotec.storysaver;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ImageFragment_old extends Fragment {

    protected GridView gridView;
    SharedPreferences preferences;
    File gridFilePath;
    int selectCount;
    HashSet<String> selectedFile = new HashSet<String>();
    /**
     * Holds all files, not only pictures, in the same newest-first order the adapter shows, so
     * grid positions index it directly.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    SharedPreferences loadCounter;
    SharedPreferences saveCounter;
    private int counter = 0;
    private InterstitialAd interstitial;

    public static ImageFragment_old newInstance() {
        return new ImageFragment_old();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadInterstitial();
    }

    private void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.image_fragment, container, false);
        // Without read permission nothing is set up, and the inflated layout is returned empty.
        boolean hasReadPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (hasReadPermission) {
            gridView = rootView.findViewById(R.id.grid_view);

            // The adapter lists the directory itself. The list filePaths is built separately below,
            // from a second listing.
            gridView.setAdapter(new ImageAdapter_old(getActivity()));

            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(new MultiChoiceModeListener());


            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent i = new Intent(getActivity(), FullImageActivity_old.class);
                    // Only the position is passed. FullImageActivity_old lists and sorts the
                    // folder again to find the file.
                    i.putExtra("id", position);
                    startActivity(i);
                }
            });

            String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            String targetPath = ExternalStorageDirectoryPath + "/WhatsApp/Media/.Statuses";

            File targetDirectory = new File(targetPath);

            // null when the directory is missing or unreadable. An empty array then leaves filePaths
            // empty, as the sort expects an array.
            File[] files = targetDirectory.listFiles();
            if (files == null) {
                files = new File[0];
            }

            // Must match the order ImageAdapter_old gives the grid, since grid positions are used
            // as indices into this list.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            filePaths.clear();
            for (File file : files) {
                filePaths.add(file.getAbsolutePath());
            }
        }
        return rootView;
    }


    public class MultiChoiceModeListener implements GridView.MultiChoiceModeListener {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Select Items");
            mode.setSubtitle("One item selected");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.multiselect_save, menu);
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // Taken from the grid, so it already reflects this change.
            selectCount = gridView.getCheckedItemCount();

            // Toggles the path rather than reading checked. This relies on each callback flipping
            // that cell's state.
            if (!selectedFile.contains(filePaths.get(position))) {
                String file = filePaths.get(position);
                selectedFile.add(file);
                Log.e("path ", " = " + file);
            } else {
                selectedFile.remove(filePaths.get(position));
                String file = filePaths.get(position);
                Log.e("path ", " = " + file);
            }

            // Exactly one cell gets the singular text. For example, 2 gives "2 items selected".
            if (selectCount != 1) {
                mode.setSubtitle(selectCount + " items selected");
            } else {
                mode.setSubtitle("1 item selected");
            }

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.save:
                    saveItem();
                    // finish ends the mode, and onDestroyActionMode clears selectedFile, so
                    // saveItem has to run first.
                    mode.finish();
                    break;

            }
            return true;

        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ensures the next selection starts with no paths left over from this one.
            selectedFile.clear();
        }


        /**
         * Copies each selected path into WaStatus under its own name. Failures are logged and
         * skipped. One ad (if loaded) and one toast follow per batch; the toast tells whether every
         * copy succeeded.
         */
        public void saveItem() {

            // Holds the value from the last check change. Zero means every cell was unchecked
            // again.
            if (selectCount == 0) {
                Toast.makeText(getActivity(), "Select at least one image", Toast.LENGTH_SHORT).show();
            } else {

                boolean failed = false;
                for (String selectedPath : selectedFile) {
                    gridFilePath = new File(selectedPath);

                    // Each copy keeps its file name in WaStatus and replaces any earlier copy of
                    // that name. No media scan follows.
                    String destinationFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WaStatus/";
                    File store = new File(destinationFolder);

                    try {
                        FileUtils.copyFileToDirectory(gridFilePath, store);

                        Log.d("Image Saved", "Saved");

                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }

                }
                displayInterstitial();
                Toast.makeText(getActivity(), failed ? "Not all files saved" : "Files Saved", Toast.LENGTH_LONG).show();
            }
        }
    }
}
