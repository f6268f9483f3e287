/*
 * Shows a bottom sheet listing a fixed allow-list of time zones sorted by raw UTC offset, and
 * reports the tapped zone to the host through OnTimeZoneSelectedListener. onAttach runs first: it
 * casts the host context to the listener and fills serverTimeZoneIds. setupDialog is called later
 * while the dialog fragment builds its dialog. It inflates the list layout, keeps only those
 * device zone IDs that appear in the set, sorts them and binds them to a RecyclerView. A row tap
 * passes the zone at that position to the listener. The sheet closes itself only when dragged to
 * hidden; nothing here closes it after a pick.
 */
package com.solvelio.android.ui.login.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;
import com.solvelio.android.adapter.TimezoneSelectionAdapter;
import com.solvelio.android.helper.ItemClickSupport;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class TimezoneSelectionBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Set in onAttach from the host context. Row taps call it without a null check, so it must be
     * set before the list is shown.
     */
    OnTimeZoneSelectedListener mCallback;
    /**
     * Allow-list of zone IDs, filled in onAttach and read in setupDialog. Because it is a set,
     * entries added again on a second attach do not produce duplicate rows.
     */
    HashSet<String> serverTimeZoneIds = new HashSet<String>();

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.fragment_country_selection_bottom_sheet, null);
        dialog.setContentView(contentView);

        // BottomSheetDialog wraps the content view in its sheet container inside a
        // CoordinatorLayout, so the parent's layout params carry the sheet behavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        // Registers the callback so that dragging the sheet fully down also dismisses the
        // fragment.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // The loop walks the device's IDs and tests each against the set. An allow-listed ID the
        // device does not list is left out, and the list is empty if the set is empty.
        String[] timeZoneIds = java.util.TimeZone.getAvailableIDs();
        final List<TimeZone> tzs = new ArrayList<>();
        for (String timeZoneId : timeZoneIds) {
            if (serverTimeZoneIds.contains(timeZoneId)) {
                tzs.add(java.util.TimeZone.getTimeZone(timeZoneId));
            }
        }
        // Orders zones west to east by raw offset, ignoring daylight saving. For example,
        // America/New_York (-18,000,000 ms) minus Asia/Tokyo (32,400,000 ms) is negative, so New
        // York comes first. Offsets stay within about a day in milliseconds, so the subtraction
        // cannot overflow an int. Collections.sort is stable, so zones with equal offsets keep the
        // device's ID order.
        Collections.sort(tzs, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone t1, TimeZone t2) {
                return t1.getRawOffset() - t2.getRawOffset();
            }
        });

        // The adapter gets the same list instance that click positions are looked up in below.
        TimezoneSelectionAdapter adapter = new TimezoneSelectionAdapter(getContext(), tzs);

        RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells the RecyclerView that changes in adapter content do not change its own size, so it
        // need not re-measure itself for them.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // RecyclerView has no built-in item click listener; ItemClickSupport supplies one, and
        // position is the adapter index into tzs.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Passes the TimeZone object itself; the sheet stays open after this call.
                mCallback.onTimeZoneSelected(tzs.get(position));
            }
        });
    }

    /**
     * Only the hidden state is handled: reaching STATE_HIDDEN dismisses the dialog fragment so it
     * is removed rather than left invisible.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) dismiss();
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * The context the sheet attaches to must implement this; it receives the TimeZone object, from
     * which getID gives the zone ID.
     */
    public interface OnTimeZoneSelectedListener {
        void onTimeZoneSelected(TimeZone timeZone);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast comes first, so a host that does not implement the listener fails before the
        // set is filled. The rethrow keeps the exception type but names the offending context.
        try {
            mCallback = (OnTimeZoneSelectedListener) context;
            // Each entry must match a device ID exactly. A spelling the device does not list never
            // matches and simply does not appear in the sheet.
            serverTimeZoneIds.add("Pacific/Pago_Pago");
            serverTimeZoneIds.add("Pacific/Midway");
            serverTimeZoneIds.add("Pacific/Honolulu");
            serverTimeZoneIds.add("America/Juneau");
            serverTimeZoneIds.add("America/Los_Angeles");
            serverTimeZoneIds.add("America/Tijuana");
            serverTimeZoneIds.add("America/Phoenix");
            serverTimeZoneIds.add("America/Chihuahua");
            serverTimeZoneIds.add("America/Mazatlan");
            serverTimeZoneIds.add("America/Denver");
            serverTimeZoneIds.add("America/Guatemala");
            serverTimeZoneIds.add("America/Chicago");
            serverTimeZoneIds.add("America/Mexico_City");
            serverTimeZoneIds.add("America/Monterrey");
            serverTimeZoneIds.add("America/Regina");
            serverTimeZoneIds.add("America/Bogota");
            serverTimeZoneIds.add("America/New_York");
            serverTimeZoneIds.add("America/Indiana/Indianapolis");
            serverTimeZoneIds.add("America/Lima");
            serverTimeZoneIds.add("America/Halifax");
            serverTimeZoneIds.add("America/Caracas");
            serverTimeZoneIds.add("America/Guyana");
            serverTimeZoneIds.add("America/La_Paz");
            serverTimeZoneIds.add("America/Santiago");
            serverTimeZoneIds.add("America/St_Johns");
            serverTimeZoneIds.add("America/Sao_Paulo");
            serverTimeZoneIds.add("America/Argentina/Buenos_Aires");
            serverTimeZoneIds.add("America/Godthab");
            serverTimeZoneIds.add("America/Montevideo");
            serverTimeZoneIds.add("Atlantic/South_Georgia");
            serverTimeZoneIds.add("Atlantic/Azores");
            serverTimeZoneIds.add("Atlantic/Cape_Verde");
            serverTimeZoneIds.add("Africa/Casablanca");
            serverTimeZoneIds.add("Europe/Dublin");
            serverTimeZoneIds.add("Europe/London");
            serverTimeZoneIds.add("Europe/Lisbon");
            serverTimeZoneIds.add("Africa/Monrovia");
            serverTimeZoneIds.add("Etc/UTC");
            serverTimeZoneIds.add("Europe/Amsterdam");
            serverTimeZoneIds.add("Europe/Belgrade");
            serverTimeZoneIds.add("Europe/Berlin");
            serverTimeZoneIds.add("Europe/Bratislava");
            serverTimeZoneIds.add("Europe/Brussels");
            serverTimeZoneIds.add("Europe/Budapest");
            serverTimeZoneIds.add("Europe/Copenhagen");
            serverTimeZoneIds.add("Europe/Ljubljana");
            serverTimeZoneIds.add("Europe/Madrid");
            serverTimeZoneIds.add("Europe/Paris");
            serverTimeZoneIds.add("Europe/Prague");
            serverTimeZoneIds.add("Europe/Rome");
            serverTimeZoneIds.add("Europe/Sarajevo");
            serverTimeZoneIds.add("Europe/Skopje");
            serverTimeZoneIds.add("Europe/Stockholm");
            serverTimeZoneIds.add("Europe/Vienna");
            serverTimeZoneIds.add("Europe/Warsaw");
            serverTimeZoneIds.add("Africa/Algiers");
            serverTimeZoneIds.add("Europe/Zagreb");
            serverTimeZoneIds.add("Europe/Athens");
            serverTimeZoneIds.add("Europe/Bucharest");
            serverTimeZoneIds.add("Africa/Cairo");
            serverTimeZoneIds.add("Africa/Harare");
            serverTimeZoneIds.add("Europe/Helsinki");
            serverTimeZoneIds.add("Asia/Jerusalem");
            serverTimeZoneIds.add("Europe/Kaliningrad");
            serverTimeZoneIds.add("Europe/Kiev");
            serverTimeZoneIds.add("Africa/Johannesburg");
            serverTimeZoneIds.add("Europe/Riga");
            serverTimeZoneIds.add("Europe/Sofia");
            serverTimeZoneIds.add("Europe/Tallinn");
            serverTimeZoneIds.add("Europe/Vilnius");
            serverTimeZoneIds.add("Asia/Baghdad");
            serverTimeZoneIds.add("Europe/Istanbul");
            serverTimeZoneIds.add("Asia/Kuwait");
            serverTimeZoneIds.add("Europe/Minsk");
            serverTimeZoneIds.add("Africa/Nairobi");
            serverTimeZoneIds.add("Asia/Riyadh");
            serverTimeZoneIds.add("Europe/Moscow");
            serverTimeZoneIds.add("Europe/Volgograd");
            serverTimeZoneIds.add("Asia/Tehran");
            serverTimeZoneIds.add("Asia/Baku");
            serverTimeZoneIds.add("Asia/Muscat");
            serverTimeZoneIds.add("Europe/Samara");
            serverTimeZoneIds.add("Asia/Tbilisi");
            serverTimeZoneIds.add("Asia/Yerevan");
            serverTimeZoneIds.add("Asia/Kabul");
            serverTimeZoneIds.add("Asia/Yekaterinburg");
            serverTimeZoneIds.add("Asia/Karachi");
            serverTimeZoneIds.add("Asia/Tashkent");
            serverTimeZoneIds.add("Asia/Kolkata");
            serverTimeZoneIds.add("Asia/Colombo");
            serverTimeZoneIds.add("Asia/Kathmandu");
            serverTimeZoneIds.add("Asia/Almaty");
            serverTimeZoneIds.add("Asia/Dhaka");
            serverTimeZoneIds.add("Asia/Urumqi");
            serverTimeZoneIds.add("Asia/Rangoon");
            serverTimeZoneIds.add("Asia/Bangkok");
            serverTimeZoneIds.add("Asia/Jakarta");
            serverTimeZoneIds.add("Asia/Krasnoyarsk");
            serverTimeZoneIds.add("Asia/Novosibirsk");
            serverTimeZoneIds.add("Asia/Shanghai");
            serverTimeZoneIds.add("Asia/Chongqing");
            serverTimeZoneIds.add("Asia/Hong_Kong");
            serverTimeZoneIds.add("Asia/Irkutsk");
            serverTimeZoneIds.add("Asia/Kuala_Lumpur");
            serverTimeZoneIds.add("Australia/Perth");
            serverTimeZoneIds.add("Asia/Singapore");
            serverTimeZoneIds.add("Asia/Taipei");
            serverTimeZoneIds.add("Asia/Ulaanbaatar");
            serverTimeZoneIds.add("Asia/Seoul");
            serverTimeZoneIds.add("Asia/Tokyo");
            serverTimeZoneIds.add("Asia/Yakutsk");
            serverTimeZoneIds.add("Australia/Adelaide");
            serverTimeZoneIds.add("Australia/Darwin");
            serverTimeZoneIds.add("Australia/Brisbane");
            serverTimeZoneIds.add("Australia/Melbourne");
            serverTimeZoneIds.add("Pacific/Guam");
            serverTimeZoneIds.add("Australia/Hobart");
            serverTimeZoneIds.add("Pacific/Port_Moresby");
            serverTimeZoneIds.add("Australia/Sydney");
            serverTimeZoneIds.add("Asia/Vladivostok");
            serverTimeZoneIds.add("Asia/Magadan");
            serverTimeZoneIds.add("Pacific/Noumea");
            serverTimeZoneIds.add("Pacific/Guadalcanal");
            serverTimeZoneIds.add("Asia/Srednekolymsk");
            serverTimeZoneIds.add("Pacific/Fiji");
            serverTimeZoneIds.add("Asia/Kamchatka");
            serverTimeZoneIds.add("Pacific/Majuro");
            serverTimeZoneIds.add("Pacific/Auckland");
            serverTimeZoneIds.add("Pacific/Chatham");
            serverTimeZoneIds.add("Pacific/Tongatapu");
            serverTimeZoneIds.add("Pacific/Apia");
            serverTimeZoneIds.add("Pacific/Fakaofo");
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTimeZoneSelectedListener");
        }
    }
}
