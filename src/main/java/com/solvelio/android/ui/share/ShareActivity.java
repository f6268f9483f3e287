/*
 * Lets the user share or save an image that another screen has already prepared. In onCreate it
 * reads a sticky ShareEvent from EventBus, decodes the bitmap from the app-private file that the
 * event names, and keeps it in shareBitmap, which every button reads. The Facebook path hands the
 * in-memory bitmap to a ShareDialog, whose result comes back through callbackManager only because
 * onActivityResult forwards to it. The other share buttons first write the bitmap to a PNG file on
 * external storage, cache it in shareBitmapFile and send it with an ACTION_SEND intent.
 * Save-to-device writes a JPEG into the public Pictures folder after a runtime permission check.
 */
package com.solvelio.android.ui.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.solvelio.android.R;
import com.solvelio.android.event.ShareEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Acts as the click listener for all six buttons and as the callback for the Facebook share
 * dialog, so dialog outcomes arrive in onCancel, onError and onSuccess here.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener, FacebookCallback<Sharer.Result> {
    View                     instagramBtn;
    View                     facebookBtn;
    View                     twitterBtn;
    View                     googleBtn;
    View                     moreBtn;
    View                     saveDeviceBtn;
    LinearLayout             parentLayout;
    private CallbackManager  callbackManager;
    ShareDialog              shareDialog;
    /**
     * Written lazily by storeImage on the first tap of a non-Facebook share button and reused on
     * later taps while both it and shareBitmap are non-null.
     */
    File                     shareBitmapFile;
    /**
     * Decoded once in onCreate; it stays null if there is no sticky event, no currentShare, or the
     * file can't be read or decoded.
     */
    Bitmap                   shareBitmap;
    /**
     * onRequestPermissionsResult matches this value to recognise the storage request.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE = 100;

    final static String TAG = "ShareActivity";

    /**
     * The intent carries no extras, because the image reaches this screen through the sticky
     * ShareEvent, so that event must be posted before the activity starts.
     */
    public static Intent newIntent(Context context) {
        Intent i = new Intent(context, ShareActivity.class);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // toolbarTitle and initBackButton are inherited from BaseActivity, so setContentView must
        // run first for them to find their views.
        toolbarTitle.setText(getResources().getString(R.string.text_share_run_activity));
        initBackButton();
        setupUI();

        // The SDK is initialised before the CallbackManager and ShareDialog are created, which
        // depend on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Dialog results reach this activity's callback methods only through callbackManager,
        // which is fed from onActivityResult.
        shareDialog.registerCallback(callbackManager, this);

        // getStickyEvent reads the event without removing it, so it is still available if the
        // activity is recreated.
        ShareEvent shareEvent = EventBus.getDefault().getStickyEvent(ShareEvent.class);
        if (shareEvent != null) {
            if (shareEvent.currentShare != null) {
                try {
                    // The save button is shown only for shares flagged isEbib and hidden
                    // otherwise.
                    if (shareEvent.currentShare.isEbib)
                        saveDeviceBtn.setVisibility(View.VISIBLE);
                    else
                        saveDeviceBtn.setVisibility(View.GONE);
                    // openFileInput resolves the name inside app-private internal storage. Any
                    // failure, such as a missing file, falls into the catch below and leaves
                    // shareBitmap null. The buttons still respond, but there is no image for them
                    // to share.
                    FileInputStream inputStream = this.openFileInput(shareEvent.currentShare.finalBitmapFileName);
                    this.shareBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds the views and routes all six buttons to the single onClick below.
     */
    private void setupUI() {
        facebookBtn = findViewById(R.id.facebookShareBtn);
        instagramBtn = findViewById(R.id.instagramShareBtn);
        twitterBtn = findViewById(R.id.twitterShareBtn);
        googleBtn = findViewById(R.id.googleShareBtn);
        saveDeviceBtn = findViewById(R.id.btn_share_saveToDevice);
        moreBtn = findViewById(R.id.moreShareBtn);
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        facebookBtn.setOnClickListener(this);
        instagramBtn.setOnClickListener(this);
        twitterBtn.setOnClickListener(this);
        googleBtn.setOnClickListener(this);
        saveDeviceBtn.setOnClickListener(this);
        moreBtn.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This runs only for the storage request. It checks the live grant state rather than
        // grantResults, so a denial leads to the alert and a grant saves straight away.
        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                saveToDevice(shareBitmap);
            } else {
                MDSUtilities.showGenericAlert(this, getString(R.string.error_permission_denied_title),
                        getString(R.string.error_storage_permission));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook dialog never reports to onCancel, onError or
        // onSuccess.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_share_saveToDevice:
                // If permission is already held the image is saved at once; otherwise the save
                // continues in onRequestPermissionsResult once the user answers.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    saveToDevice(shareBitmap);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
                }
                break;
            case R.id.facebookShareBtn:
                sharePhotoToFacebook(shareBitmap);
                break;
            case R.id.instagramShareBtn:
                // The file is regenerated when none is cached or when shareBitmap is null. With a
                // null bitmap storeImage returns null, and sharePhoto then starts nothing.
                if (shareBitmap == null || shareBitmapFile == null)
                    shareBitmapFile = storeImage(shareBitmap);

                sharePhotoToInstagram("image/*", shareBitmapFile);
                break;
            case R.id.twitterShareBtn:
                if (shareBitmap == null || shareBitmapFile == null)
                    shareBitmapFile = storeImage(shareBitmap);

                sharePhotoToTwitter("image/*", shareBitmapFile);
                break;
            case R.id.googleShareBtn:
                if (shareBitmap == null || shareBitmapFile == null)
                    shareBitmapFile = storeImage(shareBitmap);

                sharePhotoToGoogle("image/*", shareBitmapFile);
                break;
            case R.id.moreShareBtn:
                if (shareBitmap == null || shareBitmapFile == null)
                    shareBitmapFile = storeImage(shareBitmap);

                sharePhotoToMore("image/*", shareBitmapFile);
                break;
        }
    }

    /**
     * A cancelled dialog needs no action.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {
        // Shows the SDK's error text as a short toast; onSuccess likewise does nothing.
        Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(Sharer.Result sharerResult) {

    }

    /**
     * If the hard-coded package has no launch intent, the app is treated as not installed and its
     * store listing opens instead. Otherwise the bitmap goes in memory into SharePhotoContent and
     * the dialog shows it.
     */
    private void sharePhotoToFacebook(Bitmap image) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.facebook.katana");
        if (launchIntent == null) {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the store open as its own task.
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playStoreIntent.setData(Uri.parse("market://details?id=" + "com.facebook.katana"));
            startActivity(playStoreIntent);
        } else {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareDialog.show(content);
        }
    }

    /**
     * Uses the same install check as the Facebook path. setPackage limits the ACTION_SEND to that
     * single app instead of offering a chooser.
     */
    private void sharePhotoToInstagram(String type, File media) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.instagram.android");
        if (launchIntent == null) {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playStoreIntent.setData(Uri.parse("market://details?id=" + "com.instagram.android"));
            startActivity(playStoreIntent);
        } else {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setPackage("com.instagram.android");
            sharePhoto(type, media, share);
        }
    }

    /**
     * Follows the same pattern as the Instagram helper, with a different target package.
     */
    private void sharePhotoToTwitter(String type, File media) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.twitter.android");
        if (launchIntent == null) {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playStoreIntent.setData(Uri.parse("market://details?id=" + "com.twitter.android"));
            startActivity(playStoreIntent);
        } else {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setPackage("com.twitter.android");
            sharePhoto(type, media, share);
        }
    }

    /**
     * The three package-targeted helpers share this method. The caller sets the action and
     * package, and a null media file means nothing is started and the user gets no feedback.
     */
    private void sharePhoto(String type, File media, Intent share) {
        share.setType(type);
        if (media != null) {
            // Newer platforms need a content URI from the FileProvider instead of a file URI
            Uri uri = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", media) : Uri.fromFile(media);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open the content URI for this intent.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(share);
        }
    }

    /**
     * Follows the same install-check and targeted-send pattern as the Instagram and Twitter
     * helpers.
     */
    private void sharePhotoToGoogle(String type, File media) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.google.android.apps.plus");
        if (launchIntent == null) {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playStoreIntent.setData(Uri.parse("market://details?id=" + "com.google.android.apps.plus"));
            startActivity(playStoreIntent);
        } else {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setPackage("com.google.android.apps.plus");
            sharePhoto(type, media, share);
        }
    }

    /**
     * There is no install check here; the chooser lets the user pick any app that accepts the
     * image type. The URI logic repeats sharePhoto's.
     */
    private void sharePhotoToMore(String type, File media) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        if (media != null) {
            Uri uri = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", media) : Uri.fromFile(media);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share to"));
        }
    }

    /**
     * Returns the written file, or null when the directory can't be created, when image is null,
     * or on an IO error. PNG is lossless, so the quality value of 90 has no effect.
     */
    private File storeImage(Bitmap image) {
        File pictureFile = getOutputMediaFile();
        if (pictureFile == null) {
            Timber.d("Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            if (image != null) {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.close();
                return pictureFile;
            }
        } catch (FileNotFoundException e) {
            Timber.d("File not found: %s", e.getMessage());
        } catch (IOException e) {
            Timber.d("Error accessing file: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Does nothing for a null image. Otherwise it writes into Pictures/<app name>, shows the
     * shared loading indicator during the write, and then asks the media scanner to index the
     * file.
     */
    private void saveToDevice(Bitmap image) {
        if (image != null) {
            ApiProvider.getSharedInstance().showLoading(this);
            String root = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString();
            String appName = getString(R.string.app_name);
            File dir = new File(root + "/" + appName);
            if (!dir.exists()) {
                // mkdirs creates any missing parent folders; its result is not checked, so an
                // uncreated folder surfaces as the write exception below.
                dir.mkdirs();
            }
            // The name is EBiB_ followed by the current epoch milliseconds, so repeated saves
            // normally get distinct files.
            String fileName = "EBiB_" + System.currentTimeMillis() + ".jpg";
            File myFile = new File(dir, fileName);
            // If a file with the same name already exists, it is removed before writing.
            if (myFile.exists())
                myFile.delete();
            try {
                FileOutputStream out = new FileOutputStream(myFile);
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                ApiProvider.getSharedInstance().hideLoading(this);
                Toast.makeText(this, getString(R.string.image_saved_to_device_success, appName), Toast.LENGTH_LONG).show();
                out.flush();
                out.close();
            } catch (Exception e) {
                ApiProvider.getSharedInstance().hideLoading(this);
                Toast.makeText(this, getString(R.string.image_saved_to_device_failure), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            // Scanning makes the new file visible to gallery apps; the callback only logs the path
            // and URI.
            MediaScannerConnection.scanFile(this, new String[]{myFile.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Timber.d("Scanned %s", path);
                            Timber.d("uri: %s", uri);
                        }
                    });
        }
    }

    /**
     * Builds a file path under external storage at Android/data/<package>/Shared and creates the
     * folders if needed. It returns null only when mkdirs fails.
     */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Shared");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // The pattern gives day, month, four-digit year, hour and minute. Two calls within the
        // same minute therefore yield the same name, and FileOutputStream writes over the earlier
        // file.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm", Locale.getDefault()).format(new Date());
        File mediaFile;
        String mImageName = "BiiB+_share_" + timeStamp + ".jpg";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED to the caller whether or not anything was shared or saved.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
