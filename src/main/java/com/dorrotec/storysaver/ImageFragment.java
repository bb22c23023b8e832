/*
 * Fills a grid with the picture files (.jpg, .jpeg, .png) from the WhatsApp .Statuses folder,
 * newest first. A tapped picture opens in FullImageActivity, and several pictures can be selected
 * and copied into WaStatus at once. onCreateView lists and sorts the folder once and gives each
 * matching path to both the ImageAdapter and imagePaths in the same order, so a grid position
 * indexes imagePaths directly. In multi-choice mode, MultiChoiceModeListener keeps selectedFile in
 * step with the checked cells and hides the shared MainActivity toolbar. On save it copies each
 * selected path, then shows an interstitial if one is loaded.
 */
package com.dorrotec.storysaver;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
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

public class ImageFragment extends Fragment {

    protected GridView gridView;
    ImageAdapter myImageAdapter;
    File gridFilePath;
    /**
     * Number of checked cells as the grid last reported it. It is refreshed on each check change
     * and read by saveItem.
     */
    int selectCount;
    /**
     * Absolute paths of the checked pictures. Being a set, it holds each path once, and it is
     * emptied when the action mode ends.
     */
    HashSet<String> selectedFile = new HashSet<String>();
    private InterstitialAd interstitial;

    /**
     * Index n holds the path of the picture shown at grid position n.
     */
    ArrayList<String> imagePaths = new ArrayList<>();

    public static ImageFragment newInstance() {
        return new ImageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadInterstitial();
    }

    private void displayInterstitial() {
        // Unlike FullImageActivity, there is no counter here: any save shows the ad when one is
        // ready.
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
        // Without read permission the grid gets no adapter or listeners, and the inflated layout
        // is returned empty.
        boolean hasReadPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (hasReadPermission) {
            gridView = rootView.findViewById(R.id.grid_view);

            myImageAdapter = new ImageAdapter(getActivity());
            gridView.setAdapter(myImageAdapter);

            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(new MultiChoiceModeListener());

            String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            String targetPath = ExternalStorageDirectoryPath + "/WhatsApp/Media/.Statuses";

            File targetDirectory = new File(targetPath);

            // listFiles() returns null when the directory is missing or unreadable. An empty array
            // then leaves the grid empty, as the sort below expects an array.
            File[] files = targetDirectory.listFiles();
            if (files == null) {
                files = new File[0];
            }

            // Positions in imagePaths and in the adapter must match, and both take this
            // newest-first order.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            imagePaths.clear();
            for (File file : files) {
                String path = file.getAbsolutePath();
                if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")) {
                    // The same path goes to both, in the same order, so grid positions and
                    // imagePaths indices stay aligned.
                    myImageAdapter.add(file.getAbsolutePath());
                    imagePaths.add(file.getAbsolutePath());
                }
            }


            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent i = new Intent(getActivity(), FullImageActivity.class);
                    // Passes the path rather than the position, so FullImageActivity opens the
                    // file without listing the folder again.
                    i.putExtra("path", imagePaths.get(position));
                    startActivity(i);
                }
            });

        }
        return rootView;
    }




    public class MultiChoiceModeListener implements GridView.MultiChoiceModeListener {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Hides the static toolbar while the selection bar is shown. The save action and
            // onDestroyActionMode make it visible again.
            MainActivity.toolbar.setVisibility(View.GONE);
            mode.setTitle("Select Items");
            mode.setSubtitle("One item selected");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.multiselect_save, menu);
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // Read from the grid rather than counted here, so it already includes this change.
            selectCount = gridView.getCheckedItemCount();

            // Toggles the path's membership instead of reading checked. This relies on each
            // callback flipping that cell's state.
            if (!selectedFile.contains(imagePaths.get(position))) {
                String file = imagePaths.get(position);
                selectedFile.add(file);
                Log.e("path ", " = " + file);
            } else {
                selectedFile.remove(imagePaths.get(position));
                String file = imagePaths.get(position);
                Log.e("path ", " = " + file);
            }

            // Exactly one cell gets the singular text. For example, 3 gives "3 items selected".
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
                    // Finishing leads to onDestroyActionMode, which clears selectedFile, so
                    // saveItem must run before it.
                    mode.finish();
                    MainActivity.toolbar.setVisibility(View.VISIBLE);
                    break;

            }
            return true;

        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MainActivity.toolbar.setVisibility(View.VISIBLE);
            selectedFile.clear();
        }


        public void saveItem() {

            // Holds the value from the last check change. Zero means every cell was unchecked
            // again.
            if (selectCount == 0) {
                Toast.makeText(getActivity(), "Select at least one image", Toast.LENGTH_SHORT).show();
            } else {

                // A failed copy is logged and the loop continues. The remaining files are still
                // copied, the ad still follows, and the toast tells that not all were saved.
                boolean failed = false;
                for (String selectedPath : selectedFile) {
                    gridFilePath = new File(selectedPath);

                    // Same destination as FullImageActivity. Each copy keeps its file name and
                    // replaces any earlier copy of that name.
                    String destinationFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WaStatus/";
                    File store = new File(destinationFolder);
                    try {
                        FileUtils.copyFileToDirectory(gridFilePath, store);

                        // Scans the copied file. The callback only logs.
                        MediaScannerConnection.scanFile(getActivity(), new String[]{new File(store, gridFilePath.getName()).getAbsolutePath()}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
                            @Override
                            public void onMediaScannerConnected() {

                            }

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d("Scan", "Scanning Completed");

                            }
                        });
                        Log.d("Image Saved", "Saved");

                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
                displayInterstitial();
                Toast.makeText(getActivity(), failed ? "Not all pictures saved" : "Pictures Saved", Toast.LENGTH_LONG).show();
            }
        }
    }
}
