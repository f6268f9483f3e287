/*
 * Lets the user pick a picture from the device. onCreate uses the purpose type only to choose the
 * toolbar title. It loads the grid at once if read access is already granted; otherwise it asks
 * for access and loads from the permission callback. A tap looks up the file path at that grid
 * position, wraps it in a file Uri and finishes with RESULT_OK.
 */
package com.solvelio.android.ui.custom;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.adapter.GalleryAdapter;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.ui.base.BaseActivity;

import java.io.File;

/**
 * Grid of the device's pictures, newest first. A tap returns RESULT_OK with the picture as a file
 * Uri under the extra "pictureURI"; its path is the picture's file path. The type given to
 * newIntent says what the picture is for: TYPE_PROFILE or TYPE_SHARE.
 */
public class GalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String PICTURE_URI = "pictureURI";
    public static final int TYPE_PROFILE = 1;
    public static final int TYPE_SHARE = 2;

    private static final String EXTRA_TYPE = "extra_gallery_type";
    /**
     * Matched in onRequestPermissionsResult so that replies to other permission requests are
     * ignored.
     */
    private static final int STORAGE_REQUEST_CODE = 300;

    /**
     * Set in onCreate; galleryAdapter stays null until loadImages runs, and before that the grid
     * has no items to tap.
     */
    GridView galleryGV;
    TextView emptyGalleryTV;
    GalleryAdapter galleryAdapter;

    public static Intent newIntent(Context context, int type) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // A missing extra falls back to TYPE_PROFILE, and any value other than TYPE_SHARE gets the
        // profile title.
        int type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_PROFILE);
        // toolbarTitle and initBackButton come from BaseActivity.
        toolbarTitle.setText(getString(type == TYPE_SHARE ? R.string.gallery_title_share : R.string.gallery_title_profile));
        initBackButton();

        galleryGV = findViewById(R.id.galleryGV);
        emptyGalleryTV = findViewById(R.id.emptyGalleryTV);
        galleryGV.setOnItemClickListener(this);

        if (ContextCompat.checkSelfPermission(this, readImagesPermission()) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{readImagesPermission()}, STORAGE_REQUEST_CODE);
        }
    }

    private static String readImagesPermission() {
        // From Android 13 (TIRAMISU) reading images needs READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private void loadImages() {
        galleryAdapter = new GalleryAdapter(this);
        galleryGV.setAdapter(galleryAdapter);
        // The empty notice follows the adapter's count as it stands right after the adapter is
        // built.
        emptyGalleryTV.setVisibility(galleryAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's images list directly, so that list holds file paths
        // in grid order.
        String path = galleryAdapter.images.get(position);

        Intent data = new Intent();
        // Uri is Parcelable, so the caller reads it back with getParcelableExtra.
        data.putExtra(PICTURE_URI, Uri.fromFile(new File(path)));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_REQUEST_CODE) {
            // Rechecks the permission itself instead of reading grantResults, which can be empty
            // when the request is interrupted.
            if (ContextCompat.checkSelfPermission(this, readImagesPermission()) == PackageManager.PERMISSION_GRANTED) {
                loadImages();
            } else {
                // On refusal the grid stays without an adapter and the activity stays open,
                // showing the empty notice and an alert.
                emptyGalleryTV.setVisibility(View.VISIBLE);
                MDSUtilities.showGenericAlert(this, getString(R.string.error_permission), getString(R.string.error_storage_permission));
            }
        }
    }
}
