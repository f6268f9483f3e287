/*
 * Shows every image path that the device's external MediaStore returns as a thumbnail grid or
 * list, newest first. The constructor runs the content query once and stores the paths in the
 * public images list. getCount and getItem read that list. getView creates or reuses an ImageView
 * and has Glide load the path at that position into it. Images added to the device afterwards
 * appear only in a newly built adapter.
 */
package com.solvelio.android.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

    public ArrayList<String> images;
    private Activity context;
    private LayoutInflater mInflater;

    /**
     * The media query runs synchronously here, on the calling thread, so building the adapter
     * costs one full scan of the image table.
     */
    public GalleryAdapter(Activity context) {
        this.context = context;
        this.images = getAllShownImagesPath(context);
    }

    public int getCount() {
        return images.size();
    }

    public Object getItem(int position) {
        return images.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView i;

        // Only fresh views get the fixed 270 by 270 pixel cell params and FIT_CENTER; recycled
        // views keep whatever was set when they were created.
        if (convertView == null) {

            i = new ImageView(context);
            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
            i.setLayoutParams(new AbsListView.LayoutParams(270, 270));

        } else {
            i = (ImageView) convertView;
            i.setAdjustViewBounds(true);

        }
        // The centerCrop option passed to Glide governs how the bitmap is fitted into the cell, on
        // top of the view's own scale type.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions = requestOptions.centerCrop();
        // Loading into the same reused ImageView replaces Glide's earlier request for that view,
        // so a scrolled-away cell does not get a late image from its old position.
        Glide.with(context)
                .asBitmap()
                .apply(requestOptions)
                .load(images.get(position))
                .into(i);
        return i;
    }

    /**
     * Collects the DATA column of every row, in datetaken descending order. It returns an empty
     * list when the query yields no rows.
     */
    private ArrayList<String> getAllShownImagesPath(Activity activity) {
        Uri uri;
        Cursor cursor;
        int column_index_data;
        ArrayList<String> listOfAllImages = new ArrayList<>();
        String absolutePathOfImage = null;

        uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // Newest images first
        cursor = activity.getContentResolver().query(uri, projection, null,
                null, "datetaken DESC");

        // getColumnIndexOrThrow raises IllegalArgumentException if the column is absent from the
        // result, rather than returning -1.
        column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            absolutePathOfImage = cursor.getString(column_index_data);
            listOfAllImages.add(absolutePathOfImage);
        }
        // The cursor is closed only after the loop has copied every path out, because the strings
        // are read from it row by row.
        cursor.close();
        return listOfAllImages;
    }
}
