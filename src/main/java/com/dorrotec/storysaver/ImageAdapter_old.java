/*
 * Supplies a GridView with thumbnails of the files in the WhatsApp .Statuses directory on external
 * storage. The directory is listed once, when the adapter is built. Each getView call sorts that
 * array newest first, then loads the file at the requested position into a center-cropped
 * ImageView inside a CheckableLayout, reusing both when the grid passes back a recycled cell.
 * CheckableLayout lets the grid's multiple-choice mode mark a cell by changing its background.
 * FullImageActivity_old reads the file array directly, so the sort order decides which file a
 * position means.
 */
package com.dorrotec.storysaver;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ImageAdapter_old extends BaseAdapter {
    private Context context;
    String path = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses");
    File directory = new File(path);
    /**
     * Listed once, when the adapter is built. listFiles() returns null when the directory is
     * missing or unreadable. The constructor then puts an empty array in its place, as getCount and
     * getView both assume an array.
     */
    File[] file = directory.listFiles();

    public ImageAdapter_old(Context c) {
        context = c;
        if (file == null) {
            file = new File[0];
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return file.length;
    }

    public Object getItem(int position) {
        // Throws for any position outside 0 to getCount() - 1.
        return file[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public class CheckableLayout extends FrameLayout implements Checkable {
        private boolean mChecked;

        public CheckableLayout(Context context) {
            super(context);
        }

        public void setChecked(boolean checked) {
            this.mChecked = checked;
            // A checked cell gets the item_selector drawable as its background and an unchecked
            // one gets none. This is how a selection appears in the grid.
            setBackgroundDrawable(checked ? getResources().getDrawable(R.drawable.item_selector) : null);
        }

        public boolean isChecked() {
            return mChecked;
        }

        public void toggle() {
            setChecked(!mChecked);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        CheckableLayout l;

        // Sorts the shared array in place on each call, so position 0 is the most recently
        // modified file.
        Arrays.sort(file, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        String imagePath = file[position].getAbsolutePath();


        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Sizes each cell from the full display: half its width less 5 by a third of its
            // height less 10. On a 1080x1920 screen that is 535 by 630 pixels, with 4 pixels of
            // padding inside.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(getScreenWidth() / 2 - 5, getScreenHeight() / 3 - 10));
            imageView.setPadding(4, 4, 4, 4);
            l = new CheckableLayout(context);
            l.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            l.addView(imageView);

        } else {
            // In this adapter a recycled view is always a CheckableLayout built above, with the
            // ImageView as its first child.
            l = (CheckableLayout) convertView;
            imageView = (ImageView) l.getChildAt(0);
        }

        // Files ending in jpg, jpeg, png or mp4 go through the same Glide call, and other endings
        // load nothing. The match is case sensitive, so a name ending in ".JPG" loads nothing.
        if (imagePath.endsWith(".jpg")|| imagePath.endsWith(".jpeg") ||imagePath.endsWith(".png")) {
            Glide.with(context).load(file[position]).into(imageView);
        }
        if (imagePath.endsWith(".mp4")) {
            Glide.with(context).load(file[position]).into(imageView);
        }
        return l;
    }

    public static int getScreenWidth() {
        // Reads the system display metrics rather than the window's, so both values are full
        // screen pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
