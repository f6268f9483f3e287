/*
 * Lets the user choose what to share and starts EditShareActivity with the matching type. While
 * started, it receives the sticky ShareEvent; the eBib button is shown when that event's share has
 * an eBib URL. Gallery and camera both return under request code 666: the chosen image Uri is
 * stored on the share, and the picture editor (type 3) opens. The route and eBib buttons open
 * types 1 and 4 directly. All editor launches use request code 5, and when one comes back
 * cancelled, or back is pressed here, the sticky event is removed and this screen closes. The
 * camera first needs its permission, requested under code 619.
 */
package com.solvelio.android.ui.share;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.solvelio.android.R;
import com.solvelio.android.event.ShareEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.custom.GalleryActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SelectShareActivity extends BaseActivity implements View.OnClickListener {

        View galleryBtn;
        View cameraBtn;
        View routeBtn;
        View ebibBtn;

        private static final String TAG = "SelectShareActivity";

        /**
         * These three fields are the ones SelectShareActivity$$Icepick writes to and reads from a
         * Bundle.
         */
        ShareEvent shareEvent;
        String mCurrentPhotoPath;
        Uri currentPhotoURI;

        public static Intent newIntent(Context ctx) {
                return new Intent(ctx, SelectShareActivity.class);
        }

        @Override
        protected void onStart() {
                super.onStart();
                // Registering a sticky subscriber delivers the latest stored ShareEvent right
                // away. Because onStart runs after onCreate, ebibBtn has already been found by
                // then.
                EventBus.getDefault().register(this);
        }

        @Override
        protected void onStop() {
                EventBus.getDefault().unregister(this);
                super.onStop();
        }

        /**
         * The eBib button is only ever shown here, when the share's eBibUrl is non-empty. It is
         * never hidden here, so its starting visibility comes from the layout.
         */
        @Subscribe(sticky = true)
        public void onReceiveShareEvent(ShareEvent ev) {
                shareEvent = ev;
                if (ev!=null) {
                        if (shareEvent.currentShare.eBibUrl!=null && !shareEvent.currentShare.eBibUrl.isEmpty()) {
                                ebibBtn.setVisibility(View.VISIBLE);
                        }
                }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.activity_select_share);
                toolbarTitle.setText(getResources().getString(R.string.share_title));
                initBackButton();

                galleryBtn = findViewById(R.id.galleryBtn);
                cameraBtn  = findViewById(R.id.cameraBtn);
                routeBtn   = findViewById(R.id.routeBtn);
                ebibBtn   = findViewById(R.id.btn_ebib);

                galleryBtn.setOnClickListener(this);
                cameraBtn.setOnClickListener(this);
                routeBtn.setOnClickListener(this);
                ebibBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
                switch (view.getId()) {
                        case R.id.galleryBtn:
                                System.gc();
                                // Shares request code 666 with the camera. onActivityResult tells
                                // the two apart by the PICTURE_URI extra.
                                startActivityForResult(GalleryActivity.newIntent(this, 2), 666);
                                break;
                        case R.id.cameraBtn:
                                // If the permission is missing, this call issues the request
                                // instead. The photo is then taken from onRequestPermissionsResult
                                // once it is granted.
                                if (isCameraAndStoragePermissionGranted(true))
                                        dispatchTakePictureIntent();
                                break;
                        case R.id.routeBtn:
                                // Only a RESULT_CANCELED reply to request code 5 is acted on. Any
                                // other result leaves this screen open for another choice.
                                startActivityForResult(EditShareActivity.newIntent(this, 1), 5);
                                break;
                        case R.id.btn_ebib:
                                startActivityForResult(EditShareActivity.newIntent(this, 4), 5);
                                break;
                }
        }

        /**
         * Returns true below API 23, where the permission is granted at install time.
         * requestIfDenied decides whether a missing permission triggers a prompt.
         */
        private boolean isCameraAndStoragePermissionGranted(boolean requestIfDenied) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only the camera permission is needed; the photo goes to the app-private
                        // directory. If it is missing, it is requested under code 619.
                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                Log.v(TAG, "Permission is granted");
                                return true;
                        } else {
                                if (requestIfDenied) {
                                        Log.v(TAG, "Permission is revoked");
                                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 619);
                                }
                                return false;
                        }
                } else {
                        Log.v(TAG, "Permission is granted");
                        return true;
                }
        }

        /**
         * Does nothing if no app can handle the capture intent. If the file cannot be created, an
         * alert is shown and the camera is not started.
         */
        private void dispatchTakePictureIntent() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                                photoFile = createImageFile();
                        } catch (IOException e) {
                                MDSUtilities.showGenericAlert(SelectShareActivity.this, "", getString(R.string.image_creation_error));
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                                // The authority is the package name plus ".fileprovider"; it has
                                // to match a FileProvider declared under that authority for the
                                // Uri to resolve.
                                currentPhotoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoURI);
                                startActivityForResult(takePictureIntent, 666);
                        }
                }
        }

        /**
         * createTempFile inserts a unique number between the prefix and ".jpg", giving names like
         * JPEG_<stamp>_<number>.jpg in the app's own pictures folder. The absolute path is kept so
         * onActivityResult can locate the photo, because the camera returns no data.
         */
        private File createImageFile() throws IOException {
                // Create an image file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File image = File.createTempFile(imageFileName, ".jpg", storageDir);

                mCurrentPhotoPath = image.getAbsolutePath();
                return image;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // The permission is checked again, without prompting, instead of reading
                // grantResults. If it is still denied, the alert's OK button asks again; cancel
                // does nothing.
                if (requestCode == 619) {
                        if (isCameraAndStoragePermissionGranted(false))
                                dispatchTakePictureIntent();
                        else {
                                MDSUtilities.showGenericAlert(SelectShareActivity.this, getString(R.string.error_permission), getString(R.string.error_camera_permission), getString(R.string.all_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                isCameraAndStoragePermissionGranted(true);
                                        }
                                }, getString(R.string.dialog_btn_cancel), null);
                        }
                }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
                super.onActivityResult(requestCode, resultCode, intent);

                if (requestCode == 666) {
                        if (resultCode == RESULT_OK) {
                                // The gallery hands its picture back under "pictureURI"; the
                                // camera wrote to mCurrentPhotoPath and returns no data.
                                final Uri uri = intent != null && intent.hasExtra(GalleryActivity.PICTURE_URI)
                                                ? (Uri) intent.getParcelableExtra(GalleryActivity.PICTURE_URI)
                                                : Uri.fromFile(new File(mCurrentPhotoPath));
                                // The Uri is written onto the Share object the sticky event
                                // carries, so EditShareActivity finds it in imageBgUri when it
                                // draws the picture.
                                if (uri!=null) {
                                        if (shareEvent!=null)
                                                if (shareEvent.currentShare!=null)
                                                        shareEvent.currentShare.setImageBgUri(uri);

                                        startActivityForResult(EditShareActivity.newIntent(this, 3), 5);
                                }
                        }
                }
                else if (requestCode == 5) {
                        // A cancelled editor, which includes one that found no share, ends the
                        // whole flow.
                        if (resultCode == RESULT_CANCELED) {
                                EventBus.getDefault().removeStickyEvent(ShareEvent.class);
                                finish();
                        }
                }
        }

        @Override
        public void onBackPressed() {
                // Clears the sticky event so that a later share flow does not pick up this one's
                // Share.
                EventBus.getDefault().removeStickyEvent(ShareEvent.class);
                super.onBackPressed();
        }

}
