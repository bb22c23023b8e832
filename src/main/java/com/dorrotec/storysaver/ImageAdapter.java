/*
 * Holds image paths in a list and lets a grid show them, loading each cell's image from its path
 * with Glide. getCount and getItem read the same list, so grid positions follow add order. getView
 * either builds a new CheckableLayout wrapping a center-cropped, padded ImageView sized from the
 * screen, or reuses a recycled one. It then starts loading that position's path into the
 * ImageView.
 */
package com.dorrotec.storysaver;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Grid adapter over the paths handed to add, in the order added. Cells are sized and marked as
 * ImageAdapter_old's.
 */
public class ImageAdapter extends ImageAdapter_old {
    private Context context;
    ArrayList<String> itemList = new ArrayList<>();

    public ImageAdapter(Context c) {
        super(c);
        context = c;
    }

    /**
     * Keeps duplicates and sends no change notification.
     */
    void add(String path) {
        itemList.add(path);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        CheckableLayout l;

        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Two cells fit across and three down: on a 1080 x 1920 screen each is 535 x 630
            // pixels.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(getScreenWidth() / 2 - 5, getScreenHeight() / 3 - 10));
            imageView.setPadding(4, 4, 4, 4);
            l = new CheckableLayout(context);
            l.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            l.addView(imageView);
        } else {
            // A recycled view is expected to be the CheckableLayout built above with the ImageView
            // as child 0, so both branches must keep that shape.
            l = (CheckableLayout) convertView;
            imageView = (ImageView) l.getChildAt(0);
        }

        Glide.with(context).load(itemList.get(position)).into(imageView);
        return l;
    }
}
