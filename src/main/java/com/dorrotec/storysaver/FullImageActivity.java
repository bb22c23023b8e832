/*
 * Shows one picture full screen with Glide, taking its path from the "path" extra, and copies it
 * into a WaStatus folder on external storage when the download button is tapped. A tap counter is
 * read from the "myCounterValue" preferences at start, raised on every tap and written back after
 * each successful copy. displayInterstitial reads that counter and shows the interstitial only
 * once at least three taps have built up since the last reset. loadInterstitial then requests the
 * next ad. The ad object is created and its first load requested in onCreate, before any tap can
 * reach displayInterstitial.
 */
package com.dorrotec.storysaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FullImageActivity extends AppCompatActivity {

    Toolbar toolbar;
    String path;
    SharedPreferences saveCounter, loadCounter, preferences;
    /**
     * Taps since the last shown ad. It is restored from disk in onCreate, so the count carries
     * over between launches of this screen.
     */
    private int counter = 0;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        Button btnDownload = (Button)findViewById(R.id.download);
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadInterstitial();
        preferences = getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
        loadCounter = getSharedPreferences("myCounterValue", Context.MODE_PRIVATE);
        // Starts at 0 on first run, when the key has never been written.
        counter = loadCounter.getInt("counterValue", 0);

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/WaStatus/");
        if (!folder.exists()) {
            folder.mkdir();
        }

        Bundle b = getIntent().getExtras();
        // ImageFragment sets this extra to the absolute path of the tapped grid entry.
        path = b.getString("path");



        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Glide.with(getApplicationContext()).load(path).into(imageView);
        Log.d("Tag", String.valueOf(path));

        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every tap counts, as in FullImageActivity_old.
                counter++;

                File file = new File(path);

                // copyFileToDirectory keeps the source file name and creates the folder if it is
                // missing. Saving the same picture twice replaces the earlier copy.
                String destinationFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WaStatus/";
                File store = new File(destinationFolder);

                try {
                    FileUtils.copyFileToDirectory(file, store);
                    // The scan request for the copy is asynchronous.
                    MediaScannerConnection.scanFile(FullImageActivity.this,new String[] {
                            new File(store, file.getName()).toString() }, null, null);
                    // The ad check, counter save and toast run only after a successful copy. An
                    // IOException skips all three and toasts that the picture was not saved.
                    displayInterstitial();
                    saveCounter();

                    Log.d("Image Saved", "Saved");

                    Toast.makeText(getApplicationContext(), "Picture Saved", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Picture not saved", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    private void displayInterstitial() {
        // Both conditions must hold. With a stored 2 and no ad ready, taps three and four each
        // save 3 and then 4, and the ad shows on the first save after loading finishes, resetting
        // the count to 0.
        if (interstitial.isLoaded() && (counter >= 3)) {
            counter = 0;
            interstitial.show();
            // A shown interstitial cannot be shown again, so the next request goes out right away.
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    private void saveCounter() {
        // Uses the same file and key that onCreate reads from. apply writes in the background, so
        // the call returns at once.
        saveCounter = getSharedPreferences("myCounterValue", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saveCounter.edit();
        editor.putInt("counterValue", counter);
        editor.apply();
    }
}
