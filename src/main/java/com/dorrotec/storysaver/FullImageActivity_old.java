/*
 * Shows one status file full screen and copies it into the WaStatus folder when the download
 * button is tapped. The file is chosen by the grid position passed as the "id" extra. A new
 * ImageAdapter_old lists the WhatsApp statuses directory, this class sorts that listing newest
 * first and indexes it, so the position only holds while that order matches the grid that was
 * tapped. Taps are counted and kept in "myCounterValue". After a successful copy the interstitial
 * shows once the count reaches three and an ad is loaded.
 */
package com.dorrotec.storysaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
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
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class FullImageActivity_old extends AppCompatActivity {

    SharedPreferences preferences;
    SharedPreferences loadCounter;
    SharedPreferences saveCounter;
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
        counter = loadCounter.getInt("counterValue", 0);

        Bundle b = getIntent().getExtras();
        // Falls back to 0 when the extra is missing.
        final int position = b.getInt("id");

        // Used only for its file array. The adapter is never attached to a view here.
        final ImageAdapter_old myImageAdapter = new ImageAdapter_old(this);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);

        // Sorts in place, newest modification first. This is the order ImageAdapter_old.getView
        // applies, so position picks the file shown in that grid cell.
        Arrays.sort(myImageAdapter.file, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        Glide.with(getApplicationContext()).load(myImageAdapter.file[position]).into(imageView);
        Log.d("Tag", String.valueOf(myImageAdapter.file[position]));


        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counted before the copy. When the copy fails, the raised value stays only in
                // memory until the next successful save writes it.
                counter++;
                Log.d("CounterValue", String.valueOf(counter));
                File file = myImageAdapter.file[position];

                String destinationFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WaStatus/";
                File store = new File(destinationFolder);

                try {
                    // The copy keeps the source name in WaStatus and replaces any earlier copy of
                    // that name. No media scan is requested here.
                    FileUtils.copyFileToDirectory(file, store);

                    Log.d("Image Saved", "Saved");


                    displayInterstitial();
                    saveCounter();

                    Toast.makeText(getApplicationContext(), "File Saved", Toast.LENGTH_LONG).show();

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "File not saved", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void displayInterstitial() {
        // With an ad loaded and the counter at 3, the ad shows, and saveCounter then persists 0.
        if (interstitial.isLoaded() && (counter >= 3)) {
            counter = 0;
            interstitial.show();
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    private void saveCounter() {
        saveCounter = getSharedPreferences("myCounterValue", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saveCounter.edit();
        editor.putInt("counterValue", counter);
        editor.apply();
    }
}
