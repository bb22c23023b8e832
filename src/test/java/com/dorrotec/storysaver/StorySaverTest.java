/*
 * Runs the app under Robolectric against files it writes into the status folder. Helpers place
 * small PNGs there with falling modification times, start MainActivity with storage permission
 * granted, and poll the main looper until Glide fills an ImageView. The tests check grid contents
 * and order, the path or id a tap passes to the full view, and which files a single or
 * multi-select save copies into WaStatus. They also check the toast shown and the save counter
 * kept in shared preferences, for both the current classes and the _old grid and full view.
 */
package com.dorrotec.storysaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class StorySaverTest {

    /**
     * Bytes written into each placed file so that Glide has a real image to decode.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
    /**
     * Folder that the grids and full views read from.
     */
    final File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
    /**
     * Folder that every save copies into.
     */
    final File saved = new File(Environment.getExternalStorageDirectory(), "WaStatus");

    /** Places files holding a small PNG in .Statuses, each older than the one before. */
    File[] place(String... names) throws IOException {
        statuses.mkdirs();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(statuses, names[i]);
            FileOutputStream out = new FileOutputStream(files[i]);
            out.write(PNG);
            out.close();
            // Each file is one minute older than the one before it, so index 0 is newest and the
            // order of names passed in is newest-first order.
            files[i].setLastModified(1700000000000L - i * 60000L);
        }
        return files;
    }

    MainActivity start() {
        // Granting both permissions before the build means onCreate asks for nothing, and the grid
        // it shows can read the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // visible() attaches the window so the grid lays out child views that the tests can reach.
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    static void awaitImage(ImageView imageView) throws InterruptedException {
        // At most 50 rounds of 20 ms, about a second, each idling the main looper so Glide's
        // callbacks can set the drawable. The assertion fails if none arrives.
        for (int i = 0; i < 50 && imageView.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(imageView.getDrawable());
    }

    /** Names of the files in WaStatus, sorted. */
    String[] savedNames() {
        // list() returns null while WaStatus does not exist, so call this only after a save has
        // created it.
        String[] names = saved.list();
        Arrays.sort(names);
        return names;
    }

    /** How many shown views hold the text. */
    static int shown(Activity activity, String text) {
        // Idles first so pending updates, such as the action mode titles, are applied before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.size();
    }

    /** Taps the Save item of the multi-select bar. */
    static void tapSave(Activity activity) {
        // The save item exists only while the multi-select bar is open; otherwise findViewById
        // returns null.
        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the grid fragment's view anew, as a detach and attach do. */
    static void recreateView(MainActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.container);
        // commitNow runs both steps at once. The detach destroys the fragment's view and the
        // attach creates it again on the same fragment, so later tests see files deleted in
        // between drop out.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    int counter() {
        // Mode 0 is MODE_PRIVATE, and a counter never written reads as 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myCounterValue", 0).getInt("counterValue", 0);
    }

    @Test
    public void startShowsToolbarAndOnlyImagesNewestFirst() throws Exception {
        // A start with an empty folder gives an empty grid. The second start below builds a fresh
        // activity over the files placed after it.
        assertEquals(0, ((GridView) start().findViewById(R.id.grid_view)).getAdapter().getCount());
        File[] files = place("c.png", "b.txt", "a.jpeg", "d.jpg");
        MainActivity activity = start();

        assertEquals(View.VISIBLE, MainActivity.toolbar.getVisibility());
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // Placed newest to oldest as c.png, b.txt, a.jpeg, d.jpg. The .txt entry is left out, and
        // the rest keep newest-first order.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(files[0].getAbsolutePath(), grid.getAdapter().getItem(0));
        assertEquals(files[2].getAbsolutePath(), grid.getAdapter().getItem(1));
        assertEquals(files[3].getAbsolutePath(), grid.getAdapter().getItem(2));
        // Each cell is a FrameLayout whose child 0 is the ImageView filled by getView.
        awaitImage((ImageView) ((FrameLayout) grid.getChildAt(0)).getChildAt(0));
    }

    @Test
    public void startWithoutReadPermissionAsksAndShowsGridOnceGranted() throws Exception {
        place("a.jpg");
        // No grant here, so onCreate asks for permission.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The grid is present but has no adapter while read permission is missing.
        assertNull(((GridView) activity.findViewById(R.id.grid_view)).getAdapter());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 matches the one MainActivity asks with. Granting first lets the rebuilt
        // grid read the single placed file.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((GridView) activity.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void tapOpensFullImageOfThatCell() throws Exception {
        File[] files = place("a.jpg", "b.png");
        MainActivity activity = start();
        files[0].delete();
        // After a.jpg is deleted and the view is rebuilt, position 0 holds b.png. The tap must
        // therefore pass files[1]'s path, not the path listed at start.
        recreateView(activity);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(files[1].getAbsolutePath(), intent.getStringExtra("path"));
        FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, intent).setup().visible().get();
        awaitImage((ImageView) full.findViewById(R.id.imageView));
    }

    @Test
    public void downloadSavesPictureAndThirdSaveShowsAd() throws Exception {
        File[] files = place("a.jpg");
        Intent intent = new Intent().putExtra("path", files[0].getAbsolutePath());
        FullImageActivity activity = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        View download = activity.findViewById(R.id.download);

        // The first save copies a.jpg and raises the counter to 1, the second to 2. The third
        // resets it to 0, which the test name ties to showing the ad.
        download.performClick();
        assertArrayEquals(new String[]{"a.jpg"}, savedNames());
        assertEquals("Picture Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, counter());
        download.performClick();
        assertEquals(2, counter());
        download.performClick();
        assertEquals(0, counter());
    }

    @Test
    public void downloadOfMissingFileSavesNothing() throws Exception {
        // This path is never written, so the copy fails.
        Intent intent = new Intent().putExtra("path", new File(statuses, "gone.jpg").getAbsolutePath());
        FullImageActivity activity = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        activity.findViewById(R.id.download).performClick();

        assertEquals("Picture not saved", ShadowToast.getTextOfLatestToast());
        // A failed save leaves the counter unchanged.
        assertEquals(0, counter());
    }

    @Test
    public void multiSelectSavesEachBatchOwnSelection() throws Exception {
        place("a.jpg", "b.jpg", "c.jpg");
        MainActivity activity = start();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);

        // Checking a cell opens the multi-select mode: the toolbar hides, and the title and
        // selection count appear once each.
        grid.setItemChecked(0, true);
        assertEquals(View.GONE, MainActivity.toolbar.getVisibility());
        assertEquals(1, shown(activity, "Select Items"));
        assertEquals(1, shown(activity, "1 item selected"));
        grid.setItemChecked(2, true);
        assertEquals(1, shown(activity, "2 items selected"));
        tapSave(activity);
        // Newest first, positions 0 and 2 are a.jpg and c.jpg.
        assertArrayEquals(new String[]{"a.jpg", "c.jpg"}, savedNames());
        assertEquals("Pictures Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, MainActivity.toolbar.getVisibility());

        // Empties WaStatus so the next assertion sees only the next batch's files.
        for (File file : saved.listFiles()) {
            file.delete();
        }
        // The earlier save closed the mode and cleared the checks, so this batch holds only
        // position 2, and only c.jpg is copied.
        grid.setItemChecked(2, true);
        tapSave(activity);
        assertArrayEquals(new String[]{"c.jpg"}, savedNames());

        grid.setItemChecked(1, true);
        // b.jpg is removed after it is checked, so its copy fails and the partial-failure toast
        // shows.
        new File(statuses, "b.jpg").delete();
        tapSave(activity);
        assertEquals("Not all pictures saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithNothingSelectedAsksForOne() throws Exception {
        place("a.jpg");
        MainActivity activity = start();
        ImageFragment fragment = (ImageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Calls saveItem on a fresh listener built on the fragment while nothing is checked.
        fragment.new MultiChoiceModeListener().saveItem();

        assertEquals("Select at least one image", ShadowToast.getTextOfLatestToast());
        // Nothing was saved, so WaStatus was never created and list() is null.
        assertNull(saved.list());
    }

    @Test
    public void oldGridListsEveryEntryOpensByPositionAndSavesSelection() throws Exception {
        MainActivity activity = start();
        // Swaps in the old grid at once. The folder is still empty here, so it shows no entries.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, ImageFragment_old.newInstance()).commitNow();
        assertEquals(0, ((GridView) activity.findViewById(R.id.grid_view)).getAdapter().getCount());
        File[] files = place("x.jpg", "a.jpg", "b.txt", "c.png");
        // The first rebuild lists all four files. Deleting x.jpg and rebuilding again leaves
        // a.jpg, b.txt and c.png.
        recreateView(activity);
        files[0].delete();
        recreateView(activity);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);

        // The old grid keeps the .txt entry and returns File objects, not paths, in the same order
        // as placed.
        assertArrayEquals(Arrays.copyOfRange(files, 1, 4), new Object[]{grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)});
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // The old grid passes the tapped position itself as the id extra.
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("id", -1));

        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        tapSave(activity);
        // Both checked entries are copied, .txt included.
        assertArrayEquals(new String[]{"a.jpg", "b.txt"}, savedNames());
        assertEquals("Files Saved", ShadowToast.getTextOfLatestToast());
        new File(saved, "b.txt").delete();
        // After b.txt is removed from WaStatus, a second batch of position 1 alone copies it back,
        // while a.jpg stays from the first batch.
        grid.setItemChecked(1, true);
        tapSave(activity);
        assertArrayEquals(new String[]{"a.jpg", "b.txt"}, savedNames());
    }

    @Test
    public void oldFullViewShowsAndSavesEntryAtId() throws Exception {
        place("a.jpg", "b.png");
        // Id 1 picks the second placed file, b.png, which is then shown and saved.
        Intent intent = new Intent().putExtra("id", 1);
        FullImageActivity_old activity = Robolectric.buildActivity(FullImageActivity_old.class, intent).setup().visible().get();
        awaitImage((ImageView) activity.findViewById(R.id.imageView));
        activity.findViewById(R.id.download).performClick();

        assertArrayEquals(new String[]{"b.png"}, savedNames());
        assertEquals("File Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, counter());
    }
}
