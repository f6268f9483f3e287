/*
 * Each setter stores its value and then calls render, which copies every stored part into the
 * views. Before onCreate has inflated the layout, render returns at once, and the render call in
 * onCreate applies everything stored. Setters therefore work both before and after the dialog is
 * shown. A null title, message, view or button text hides that part.
 */
package com.solvelio.android.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvelio.android.R;

/**
 * Dialog laid out from dialog_material: a title, an optional custom view, a message, and up to two
 * buttons (neutral and positive). The parts may be set before the dialog is shown; a button
 * appears only once it is set up, and its listener decides whether the dialog closes.
 */
public class MaterialDialog extends Dialog {

    /**
     * Kept apart from the views so each render can apply them all again.
     */
    private CharSequence title;
    private String message;
    private View customView;
    private String positiveText, neutralText;
    private View.OnClickListener positiveListener, neutralListener;

    /**
     * Null until onCreate runs; render treats a null titleTV as "no views yet".
     */
    private TextView titleTV, messageTV;
    private FrameLayout customViewContainer;
    private Button positiveBtn, neutralBtn;

    public MaterialDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_material);

        titleTV = findViewById(R.id.materialDialogTitleTV);
        messageTV = findViewById(R.id.materialDialogMessageTV);
        customViewContainer = findViewById(R.id.materialDialogCustomView);
        positiveBtn = findViewById(R.id.materialDialogPositiveBtn);
        neutralBtn = findViewById(R.id.materialDialogNeutralBtn);

        render();
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        render();
    }

    public void setMessage(String message) {
        this.message = message;
        render();
    }

    public void setCustomView(View view) {
        this.customView = view;
        render();
    }

    /**
     * A null text hides the button again; a listener set with null text is never reachable.
     */
    public void setupPositiveButton(String text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        render();
    }

    public void setupNeutralButton(String text, View.OnClickListener listener) {
        this.neutralText = text;
        this.neutralListener = listener;
        render();
    }

    public void dismissOnTouchOutside(boolean dismiss) {
        setCanceledOnTouchOutside(dismiss);
    }

    /**
     * Copies what has been set into the views; before onCreate there are no views yet.
     */
    private void render() {
        // Only titleTV is checked because all views are found together in onCreate.
        if (titleTV == null) {
            return;
        }

        titleTV.setText(title);
        titleTV.setVisibility(title == null ? View.GONE : View.VISIBLE);

        messageTV.setText(message);
        messageTV.setVisibility(message == null ? View.GONE : View.VISIBLE);

        // Cleared before adding, so repeated renders don't stack the custom view.
        customViewContainer.removeAllViews();
        if (customView != null) {
            // A View can have only one parent, and addView throws if it already has one, for
            // example when the view was shown in another container.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            customViewContainer.addView(customView);
        }
        customViewContainer.setVisibility(customView == null ? View.GONE : View.VISIBLE);

        setupButton(positiveBtn, positiveText, positiveListener);
        setupButton(neutralBtn, neutralText, neutralListener);
    }

    private void setupButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        // Visibility depends only on the text.
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
