/*
 * Builds the image the user will share from the Share carried by the sticky ShareEvent, then saves
 * it and opens ShareActivity. The "shareType" extra picks how the image is built. Types 1 and any
 * unknown value decode the route map file from app storage. Type 4 downloads eBibUrl through
 * Picasso. Both of these then go through initShareMap, which adds the header and stats overlay.
 * Types 2 and 3 go through initSharePicture, which draws a 750x750 photo with the distance, a
 * label and the tinted route image; tapping the preview redraws it with the other text colour.
 * currentBitmap always holds the latest result; the share button saves it and onDestroy recycles
 * it.
 */
package com.solvelio.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.event.ShareEvent;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Share;
import com.solvelio.android.ui.base.BaseActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

public class EditShareActivity extends BaseActivity implements View.OnClickListener {

    ImageView previewIV;
    View shareBtn;
    View cancelBtn;
    /**
     * Taken from the sticky ShareEvent in onCreate. If there is none, the activity closes before
     * any view is set up.
     */
    Share share;

    /**
     * onCreate reads "shareType": 1 is the route map, 4 is the eBib download, 2 and 3 are the
     * photo picture. Any other value falls through to the route map branch.
     */
    public static Intent newIntent(Context ctx, int shareType) {
        Intent intent = new Intent(ctx, EditShareActivity.class);
        intent.putExtra("shareType", shareType);
        return intent;
    }

    /**
     * The composed image that the share button saves and onDestroy recycles. It stays null until a
     * build succeeds, and for type 4 until the download arrives.
     */
    Bitmap currentBitmap;

    /**
     * Set by initSharePicture to the colour it drew with. onClick compares it with Color.BLACK to
     * choose the next colour.
     */
    int currentColor;

    /**
     * Callback for the type 4 download. On success the bitmap goes through initShareMap with no
     * stream to close. On failure nothing is drawn and currentBitmap is left as it was.
     */
    Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            currentBitmap = initShareMap(share, bitmap, null);
        }
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_share);
        toolbarTitle.setText(getResources().getString(R.string.edit_share_title));
        initBackButton();

        // The sticky event is only read here, not removed. SelectShareActivity removes it when
        // this screen comes back with RESULT_CANCELED or when back is pressed there.
        ShareEvent ev = EventBus.getDefault().getStickyEvent(ShareEvent.class);

        if (ev!=null)
            share = ev.currentShare;

        // RESULT_CANCELED is what makes SelectShareActivity, waiting under request code 5, drop
        // the sticky event and finish as well.
        if (share==null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Relies on the intent coming from newIntent. If the key is missing, getInt gives 0, which
        // takes the default route map branch.
        int shareType = getIntent().getExtras().getInt("shareType");
        previewIV = (ImageView) findViewById(R.id.previewIV);
        shareBtn = findViewById(R.id.shareBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        shareBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        FileInputStream is = null;

        // The stream opened here is handed to initShareMap, which closes it once the overlay has
        // been drawn.
        switch (shareType) {
            case 1:
                try {
                    is = this.openFileInput(share.routeMapFileName);
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    currentBitmap = initShareMap(share, bmp, is);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                // Asynchronous: the preview and currentBitmap are filled in later by
                // target.onBitmapLoaded.
                Picasso.with(this).load(share.eBibUrl).into(target);
                break;
            case 3:
            case 2:
                // The picture starts with black text. The preview click listener is attached only
                // for these two types, so only they can toggle the colour.
                currentBitmap = initSharePicture(share, Color.BLACK);
                previewIV.setOnClickListener(this);
                break;
            default:
                try {
                    is = this.openFileInput(share.routeMapFileName);
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    currentBitmap = initShareMap(share, bmp, is);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.previewIV:
                // Toggling rebuilds the whole picture from the background Uri and the route file
                // in the new colour, rather than recolouring the existing bitmap.
                if( currentColor == Color.BLACK )
                    currentBitmap = initSharePicture(share, Color.WHITE);
                else
                    currentBitmap = initSharePicture(share, Color.BLACK);
            break;
            case R.id.cancelBtn:
            finish();
                break;
            case R.id.shareBtn:
                // Saves the current composition under the name "finalBitmap". The returned value
                // is stored on the shared Share object so ShareActivity can find the file.
                String localBitmapUri = Utilities.createImageFromBitmap(this, currentBitmap, "finalBitmap");
                share.setFinalBitmapFileName(localBitmapUri);
                startActivity(ShareActivity.newIntent(this));
                break;
        }
    }

    @Override
    protected void onDestroy() {

        // Frees the pixel memory of the last composed bitmap before the activity is torn down.
        if (currentBitmap!=null)
            currentBitmap.recycle();

        super.onDestroy();
    }

    /**
     * Draws on a fixed 750x750 canvas in this order: background photo, distance text, "BiiB+"
     * label, then the route image tinted to the given colour. It shows the result in the preview
     * and returns it. A failed background or route step is only logged, so the rest of the picture
     * is still drawn.
     */
    private Bitmap initSharePicture(Share share, int color) {

        final int width  = 750;
        final int height = 750;

        // Text size follows the width: 0.073 × 750 = 54.75 px for the distance and 0.049 × 750 =
        // 36.75 px for the label.
        float textSize1 = (float) (0.073 * width);
        float textSize2 = (float) (0.049 * width);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint baseL;

        try {
            Uri localBitmapUri = share.imageBgUri;
            Bitmap imageBitmap = Utilities.uriToBitmap(getApplicationContext(), localBitmapUri);
            if (imageBitmap != null) {

                System.gc();

                // Passes the image through Utilities.rotateImageIfRequired, using the same Uri,
                // before it is cropped.
                imageBitmap = Utilities.rotateImageIfRequired(imageBitmap, localBitmapUri);

                // Example: a 1200x900 photo gives a side of 900. extractThumbnail centre-crops it
                // to 900x900, which is then scaled to 750x750. scaleCenterCrop on a 750x750 input
                // gets scale 1 and offsets 0, so it only copies the image.
                int squareDim = getSquareCropDimensionForBitmap(imageBitmap);

                imageBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, squareDim, squareDim);
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);

                Bitmap resizedImage = scaleCenterCrop(imageBitmap, imageBitmap.getHeight(), imageBitmap.getWidth());

                // An identity Matrix draws the background at the origin, unscaled.
                c.drawBitmap(resizedImage, new Matrix(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        baseL = new Paint();
        currentColor = color;
        baseL.setColor(color);
        baseL.setAntiAlias(true);
        baseL.setTextSize(textSize1);
        baseL.setTypeface(typeface);
        baseL.setTextAlign(Paint.Align.CENTER);

        // Text is centred on its x position. The distance sits at x = 750 − 135 = 615 with
        // baseline y = 750 − 90 = 660. The label goes at x = 675, baseline 712.5. The y values are
        // built from width, which equals height here.
        c.drawText(share.distance, width - (0.18f * width), width - (0.12f * width), baseL);
        baseL.setTextSize(textSize2);
        c.drawText("BiiB+", width - (0.1f * width), width - (0.05f * width), baseL);

        try {

            // The route image comes from app-private storage under routeFileName. It is tinted to
            // the text colour, scaled to 400x400 and drawn with its top-left corner at (400, 275).
            InputStream is = this.openFileInput(share.routeFileName);
            Bitmap routeBitmap = BitmapFactory.decodeStream(is);
            routeBitmap = tintImage(routeBitmap, color);
            routeBitmap = Bitmap.createScaledBitmap(routeBitmap, 400, 400, false);
            c.drawBitmap(routeBitmap, 400, 275, baseL);

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        previewIV.setImageBitmap(bmp);

        return bmp;
    }

    /**
     * Builds a square canvas whose side is the source width and centre-crops the source into it.
     * It then paints a coloured header band with "#BiiB" and the distance, and three labelled
     * columns near the bottom: duration, pace and calories. Example for width 720: header 124 px,
     * tF 75, tF2 69, tF3 24, title text 52.56 px, column text 35.28 px. Any exception is logged
     * and null is returned.
     */
    private Bitmap initShareMap(Share share, Bitmap bmp, InputStream is) {

        try {

            final int width  = bmp.getWidth();
            // Height also comes from the width, so the output is square whatever the source's
            // aspect ratio.
            final int height = bmp.getWidth();

            Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(resultBitmap);
            Paint base;

            base = new Paint();
            // Example: a 720x1280 source gives xScale 1 and yScale 0.5625, so scale is 1. top =
            // (720 − 1280) / 2 = −280, so the middle 720 rows are kept.
            Bitmap bitmap = scaleCenterCrop(bmp, bmp.getWidth(), bmp.getWidth());
            c.drawBitmap(bitmap, new Matrix(), null);

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

            int headerHeight = (int) (0.1736 * width);
            int tF = (int) (0.1042 * width);
            float textSize1 = (float) (0.073 * width);

            int tF2 = (int) (0.0972 * width);
            int tF3 = (int) (0.0347 * width);
            float textSize2 = (float) (0.049 * width);

            base.setColor(ContextCompat.getColor(this, R.color.color_header));
            base.setStrokeWidth(10);
            c.drawRect(0, 0, width, headerHeight, base);

            base.setColor(Color.WHITE);
            base.setAntiAlias(true);
            base.setTextSize(textSize1);
            base.setTypeface(typeface);
            base.setTextAlign(Paint.Align.CENTER);

            // With centred alignment, "#BiiB" is centred at x = tF, and its baseline is also at
            // tF.
            c.drawText("#BiiB", tF, tF, base);

            base.setColor(Color.WHITE);
            base.setAntiAlias(true);
            base.setTextSize(textSize1);
            base.setTypeface(typeface);
            base.setTextAlign(Paint.Align.CENTER);
            // The distance is centred horizontally on the same baseline as "#BiiB".
            c.drawText(share.distance, width/2f, tF, base);

            base.setColor(ContextCompat.getColor(this, R.color.color_header));
            base.setStrokeWidth(10);
            c.drawRect(0, width, width, height - headerHeight, base);

            base.setColor(Color.WHITE);
            base.setAntiAlias(true);
            base.setTextSize(textSize2);
            base.setTypeface(typeface);
            base.setTextAlign(Paint.Align.CENTER);
            // The left column's x is w/3 − w/12 = w/4, which is 180 for width 720; the right
            // column mirrors it at 540. Labels sit on baseline width − tF2 (651) and values on
            // width − tF3 (696).
            c.drawText("DURATION", (width/3f) - (width/3f)*0.25f, width - tF2, base);

            base.setColor(Color.WHITE);
            base.setAntiAlias(true);
            base.setTextSize(textSize2);
            base.setTypeface(typeface);
            base.setTextAlign(Paint.Align.CENTER);
            c.drawText(share.duration, (width/3f) - (width/3f)*0.25f, width - tF3, base);

            base.setColor(Color.WHITE);
            base.setAntiAlias(true);
            base.setTextSize(textSize2);
            base.setTypeface(typeface);
            base.setTextAlign(Paint.Align.CENTER);
            c.drawText("PACE", width/2f, width - tF2, base);

            base.setColor(Color.WHITE);
            base.setAntiAlias(true);
            base.setTextSize(textSize2);
            base.setTypeface(typeface);
            base.setTextAlign(Paint.Align.CENTER);
            c.drawText(share.pace, width/2f, width - tF3, base);

            base.setColor(Color.WHITE);
            base.setAntiAlias(true);
            base.setTextSize(textSize2);
            base.setTypeface(typeface);
            base.setTextAlign(Paint.Align.CENTER);
            c.drawText("CALORIES", width - (width/3f) + (width/3f)*0.25f, width - tF2, base);

            base.setColor(Color.WHITE);
            base.setAntiAlias(true);
            base.setTextSize(textSize2);
            base.setTypeface(typeface);
            base.setTextAlign(Paint.Align.CENTER);
            c.drawText(share.calories, width - (width/3f) + (width/3f)*0.25f, width - tF3, base);

            previewIV.setImageBitmap(resultBitmap);

            // Only the file path passes a stream; the Picasso path passes null and has nothing to
            // close.
            if (is!=null) {
                is.close();
            }

            return resultBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SRC_IN keeps each source pixel's alpha and replaces its colour with the given one. A route
     * line on a transparent background therefore becomes a solid line of that colour. The result
     * is a new bitmap of the same size.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    /**
     * Returns the shorter side, for example 900 for a 1200x900 bitmap, so that a square crop fits
     * inside the image.
     */
    private int getSquareCropDimensionForBitmap(Bitmap bitmap) {

        int dim;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        dim = Math.min(w, h);

        return dim;
    }

    /**
     * Note the parameter order is height, then width. The source is scaled just enough to cover
     * the target and is centred, so any overflow on one axis is cut off equally on both sides.
     */
    private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }
}
