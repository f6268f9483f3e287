/*
 * Shows one event's details. The event comes from a sticky EventBus event if one is waiting;
 * otherwise it is fetched through ApiProvider using the id in the launching intent. Both paths end
 * in renderUI, which fills the views from the event's attributes. For a joined event, renderUI
 * swaps the sign-up button for a countdown to the start time. That countdown timer is kept in a
 * field so onDestroy can cancel it. Tapping sign-up opens HTMLActivity with the registration URL.
 */
package com.solvelio.android.ui.event.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelio.android.R;
import com.solvelio.android.event.BiibEventDetailsEvent;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibEvent;
import com.solvelio.android.model.BiibEventWrapper;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.settings.HTMLActivity;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class EventDetailActivity extends BaseActivity implements View.OnClickListener {

    ImageView bannerIV;
    TextView eventTitleTV, registerPeriodTV, eventPeriodTV, feeTV, rewardTV, countDownTV;
    Button signUpBtn;
    LinearLayout countdownLayout;
    /**
     * Null until either the sticky event or the API callback sets it, and renderUI runs only once
     * it is set.
     */
    BiibEvent event;
    /**
     * Declared fields only; renderUI uses local DateTime values for the countdown.
     */
    DateTime endAt, startAt;
    CountDownTimer countDownTimer;

    /**
     * The id is stored under "event_id", the key onCreate reads back with -1 as its "no id" value.
     */
    public static Intent newIntent(Context context, int id) {
        Intent intent = new Intent(context, EventDetailActivity.class);
        intent.putExtra("event_id", id);
        return intent;
    }
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_detail);

        initBackButton();

        //Get event data
        BiibEventDetailsEvent eventDetailsEvent = EventBus.getDefault().removeStickyEvent(BiibEventDetailsEvent.class);
        if (eventDetailsEvent != null) {
            this.event = eventDetailsEvent.getEvent();
        }

        bannerIV = findViewById(R.id.bannerIV);
        eventTitleTV = findViewById(R.id.eventTitleTV);
        registerPeriodTV = findViewById(R.id.registerPeriodTV);
        eventPeriodTV = findViewById(R.id.eventPeriodTV);
        feeTV = findViewById(R.id.feeTV);
        rewardTV = findViewById(R.id.rewardTV);
        countDownTV = findViewById(R.id.countdownTV);
        countdownLayout = findViewById(R.id.countdownLayout);

        signUpBtn = findViewById(R.id.signUpBtn);
        // The listener is attached before any event data exists, which is why onClick checks for a
        // null event.
        signUpBtn.setOnClickListener( this);


        if (this.event != null) {
            renderUI();
        } else {
            // If there is neither a sticky event nor an id, no request is made and the views stay
            // empty.
            int eventID = getIntent().getIntExtra("event_id", -1);
            if (eventID != -1) {
                getEvent(eventID);
            }
        }
    }

    private void getEvent(int event_id) {

        // The second argument is passed as true to the shared ApiProvider. The callback sets the
        // event field before rendering, so onClick sees the fetched event as well.
        ApiProvider.getSharedInstance().getEventSolo(this, true, event_id, new ApiProvider.APICompletionEventSolo() {
            @Override
            public void onSuccess(BiibEventWrapper biibEventWrapper) {
                event = biibEventWrapper.getEvent();
                if (event != null)
                    renderUI();
            }

            @Override
            public void onFailure(Boolean failure, Integer errorCode, String errorMessage) {

            }
        });
    }
    /**
     * Expects the event field to be non-null with populated attributes; both callers check the
     * event first.
     */
    private void renderUI() {

        //Toolbar title
        toolbarTitle.setText(event.attributes.title);

        //Show banner Image
        Picasso.with(this)
                .load(event.attributes.banner_url)
                .into(bannerIV);

        //Show title
        SpannableString titleString = new SpannableString(event.attributes.title);
        // The underline covers the whole title, from index 0 to its length.
        titleString.setSpan(new UnderlineSpan(), 0, titleString.length(), 0);
        eventTitleTV.setText(titleString);

        //Show periods
        Date registerStart = Utilities.parseDate(event.attributes.registration_start_at);
        Date registerEnd = Utilities.parseDate(event.attributes.registration_end_at);
        Date eventStart = Utilities.parseDate(event.attributes.start_at);
        Date eventEnd = Utilities.parseDate(event.attributes.end_at);
        // Each period is shown as "start - end" using the short date format.
        String registerPeriod = Utilities.formatDateShort(registerStart) + " - " + Utilities.formatDateShort(registerEnd);
        String eventPeriod = Utilities.formatDateShort(eventStart) + " - " + Utilities.formatDateShort(eventEnd);
        registerPeriodTV.setText(registerPeriod);
        eventPeriodTV.setText(eventPeriod);

        //fee, reward
        feeTV.setText(event.attributes.fee);
        rewardTV.setText(event.attributes.reward);

        //Countdown
        if (event.attributes.getJoined()) {
            signUpBtn.setVisibility(View.GONE);
            countdownLayout.setVisibility(View.VISIBLE);

            // The countdown runs to the event's start_at, not its end_at.
            DateTime end = Utilities.jodaParseDate(event.attributes.start_at);
            DateTime now = DateTime.now();
            Duration duration = new Duration(now, end);

            // The total comes from the Duration between now and the start, and the tick interval
            // is one minute, so the label changes once a minute.
            countDownTimer = new CountDownTimer(duration.getMillis(), 1000*60) {
                StringBuilder time = new StringBuilder();
                @Override
                public void onTick(long millisUntilFinished) {
                    // A single builder is reused by every tick, so it is cleared first.
                    time.setLength(0);

                    // Days are shown only when more than one day remains. For example, 90,000,000
                    // ms gives "1D:", leaves 3,600,000 ms, and the tick prints "1D:1H:0M".
                    if (millisUntilFinished > 86400000L) {
                        long day = millisUntilFinished / 86400000L;
                        time.append(day).append("D:");
                        millisUntilFinished = millisUntilFinished % 86400000L;
                    }
                    // Minutes and hours are taken modulo 60 and 24 from what remains after the
                    // days are removed.
                    int mins = (int) ((millisUntilFinished / (1000*60)) % 60);
                    int hours = (int) ((millisUntilFinished / (1000*3600)) % 24);

                    time.append(String.valueOf(hours + "H:"));
                    time.append(String.valueOf(mins + "M"));
                    countDownTV.setText(time.toString());
                }

                @Override
                public void onFinish() {
                    countDownTV.setText("0D:0H:0M");
                }
            }.start();

        } else {
            countdownLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signUpBtn:
                // The event or its attributes may still be null if the fetch has not finished, so
                // the tap is ignored in that case.
                if (event != null && event.attributes != null) {
                    startActivity(HTMLActivity.newIntent(this, event.attributes.title, event.attributes.registration_url));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks from writing to the views of a destroyed activity; nulling the
        // field makes a repeated call harmless.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}
