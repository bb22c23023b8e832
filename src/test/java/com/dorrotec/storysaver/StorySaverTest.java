package com.dorrotec.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class StorySaverTest {

    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
    final File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");

    /** Places image files in .Statuses, each older than the one before. */
    File[] place(String... names) throws IOException {
        statuses.mkdirs();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(statuses, names[i]);
            FileOutputStream out = new FileOutputStream(files[i]);
            out.write(PNG);
            out.close();
            files[i].setLastModified(1700000000000L - i * 60000L);
        }
        return files;
    }

    MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    static void awaitImage(ImageView imageView) throws InterruptedException {
        for (int i = 0; i < 50 && imageView.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(imageView.getDrawable());
    }

    @Test
    public void startShowsToolbarAndOnlyImagesNewestFirst() throws Exception {
        File[] files = place("c.png", "b.txt", "a.jpeg", "d.jpg");
        MainActivity activity = start();

        assertEquals(View.VISIBLE, MainActivity.toolbar.getVisibility());
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(files[0].getAbsolutePath(), grid.getAdapter().getItem(0));
        assertEquals(files[2].getAbsolutePath(), grid.getAdapter().getItem(1));
        assertEquals(files[3].getAbsolutePath(), grid.getAdapter().getItem(2));
        awaitImage((ImageView) ((FrameLayout) grid.getChildAt(0)).getChildAt(0));
    }
}
