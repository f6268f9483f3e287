/*
 * Shows RSS entries fetched from the API in a pull-to-refresh list and opens a tapped entry in
 * HTMLActivity. Every load clears rssEntries and the adapter, then fills rssEntries from the
 * response. refresh() rebuilds the adapter items from that list in the same order, so list
 * positions match indices into rssEntries. The fragment also owns a CustomTabActivityHelper: it is
 * created in onCreate, its service is bound in onStart and unbound in onStop, and the fragment
 * detaches itself as its callback in onDestroy.
 */
package com.solvelio.android.ui.main.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvelio.android.R;
import com.solvelio.android.item.RssEntryItem;
import com.solvelio.android.model.RssEntries;
import com.solvelio.android.model.RssEntry;
import com.solvelio.android.model.RssEntryList;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.rss.CustomTabActivityHelper;
import com.solvelio.android.ui.settings.HTMLActivity;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

public class RssFragment extends Fragment implements FlexibleAdapter.OnItemClickListener,
        CustomTabActivityHelper.ConnectionCallback{

    LinearLayoutManager linearLayoutManager;

    SwipeRefreshLayout srlRss;
    RecyclerView rcvRss;
    TextView tvEmptyRssTitle;

    /**
     * Model entries in display order; onItemClick indexes this list with the adapter position, so
     * it must keep the same order as the adapter items.
     */
    List<RssEntry> rssEntries = new ArrayList<>();
    FlexibleAdapter<IFlexible> adapter;
    /**
     * Starting item list handed to the adapter constructor; later items are added through the
     * adapter.
     */
    List<IFlexible> rssEntryItems = new ArrayList<>();

    CustomTabActivityHelper mCustomTabActivityHelper;
    // URL to pre-load once the custom tabs service is connected.
    Uri mCurrentUri;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rss, container, false);

        srlRss = view.findViewById(R.id.srl_rss_container);
        rcvRss = view.findViewById(R.id.rcv_rss_container);
        tvEmptyRssTitle = view.findViewById(R.id.tv_rss_empty_title);

        linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rcvRss.setLayoutManager(linearLayoutManager);
        adapter = new FlexibleAdapter<>(rssEntryItems);
        adapter.addListener(this);
        FlexibleAdapter.enableLogs(Log.DEBUG);

        // The first load runs from a posted runnable after the view is attached, and it turns the
        // spinner on itself because no swipe started it.
        srlRss.post(new Runnable() {

            @Override
            public void run() {
                srlRss.setRefreshing(true);
                fetchRssEntries(true);
            }
        });
        srlRss.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A swipe also passes true, so every load replaces the list instead of adding to
                // it.
                fetchRssEntries(true);
            }
        });


        return view;
    }

    /**
     * Skipped when the fragment is not attached, since getActivity() is used for the request. With
     * isFirst true, both the model list and the adapter are emptied before the request is sent.
     */
    private void fetchRssEntries(final boolean isFirst) {
        if (isAdded()) {
            if (isFirst) {
                rssEntries.clear();
                adapter.clear();
            }

            ApiProvider.getSharedInstance().rssEntries(getActivity(), false, new ApiProvider.APICompletionRssEntryList() {
                @Override
                public void onSuccess(RssEntryList rssEntryList) {

                    // Both callbacks stop the spinner and call refresh, so a failure still shows
                    // the empty message when the list was cleared before the request.
                    srlRss.setRefreshing(false);

                    for (int i = 0; i < rssEntryList.rssEntries.size(); i++) {
                        RssEntries.RssEntryData data = rssEntryList.rssEntries.get(i);
                        // Copies the attributes of each response item into a plain RssEntry.
                        RssEntry rssEntry = new RssEntry(data.attributes.title, data.attributes.description, data.attributes.imageUrl, data.attributes.url);
                        rssEntries.add(rssEntry);
                    }

                    refresh();

                }

                @Override
                public void onFailure(Boolean error, Integer statusCode, String message) {
                    srlRss.setRefreshing(false);
                    refresh();

                }
            });
        }
    }

    /**
     * Shows the empty message only when rssEntries has no entries, then adds one RssEntryItem per
     * entry. It relies on the caller having cleared the adapter; otherwise every entry would be
     * added again.
     */
    private void refresh() {
        if (rssEntries.size() > 0) {
            tvEmptyRssTitle.setVisibility(View.GONE);
        } else {
            tvEmptyRssTitle.setVisibility(View.VISIBLE);
        }

        RssEntryItem item;


        for (RssEntry rssEntry : rssEntries) {
            item = new RssEntryItem(rssEntry);
            adapter.addItem(item);

        }

        notifyAdapters();
    }

    private void notifyAdapters() {
        // The same adapter is attached again after each refresh.
        rcvRss.setAdapter(adapter);
        rcvRss.setHasFixedSize(true);

    }

    @Override
    public boolean onItemClick(View view, int position) {
        if (isAdded()) {
            // The position maps directly to an index in rssEntries because refresh adds items in
            // list order and adds no header items.
            RssEntry rssEntry = rssEntries.get(position);
            startActivity(HTMLActivity.newIntent(getActivity(), rssEntry.title, rssEntry.url));
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the helper exists before onStart binds it and before onDestroy clears
        // its callback.
        mCustomTabActivityHelper = new CustomTabActivityHelper();
        mCustomTabActivityHelper.setConnectionCallback(this);
    }
    @Override
    public void onCustomTabsConnected() {
        // Peeking can be done as soon as the service is connected.
        if (mCurrentUri != null) {
            mCustomTabActivityHelper.mayLaunchUrl(mCurrentUri, null, null);
        }
    }

    @Override
    public void onCustomTabsDisconnected() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isAdded()) {
            // The service connection has been unbound in onStop
            // We have to bind again
            mCustomTabActivityHelper.bindCustomTabsService(getActivity());
        }
    }

    @Override
    public void onStop() {
        // Mirrors the bind in onStart and uses the same isAdded guard.
        if (isAdded()) {
            mCustomTabActivityHelper.unbindCustomTabsService(getActivity());
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops the helper's reference to this fragment as it is destroyed.
        mCustomTabActivityHelper.setConnectionCallback(null);
        super.onDestroy();
    }
}
