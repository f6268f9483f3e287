/*
 * Shows one circular avatar per UserEventProgress in a RecyclerView. Each row binds the profile's
 * imageURL, or a placeholder when there is none. The list is held by reference, and this class has
 * no methods that change it or notify the view.
 */
package com.solvelio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;
import com.solvelio.android.model.UserEventProgress;
import com.solvelio.android.ui.custom.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamViewHolder> {

    private Context context;
    private ArrayList<UserEventProgress> users;

    public TeamAdapter(Context context, ArrayList<UserEventProgress> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public TeamAdapter.TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_team, parent, false);
        return new TeamAdapter.TeamViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TeamAdapter.TeamViewHolder holder, int position) {
        UserEventProgress u = users.get(position);
        // A missing profile, or a null or empty imageURL, falls back to the placeholder.
        if (u.profile != null && u.profile.imageURL != null && !u.profile.imageURL.isEmpty()) {
            // Both branches apply CircleTransform, so the placeholder has the same round shape as
            // real avatars.
            Picasso.with(context).load(u.profile.imageURL).transform(new CircleTransform()).into(holder.bannerIV);
        } else {
            Picasso.with(context).load(R.drawable.ic_placeholder).transform(new CircleTransform()).into(holder.bannerIV);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Holds the item_team layout's userIV view, which onBindViewHolder fills on every bind.
     */
    static class TeamViewHolder extends RecyclerView.ViewHolder {

        private ImageView bannerIV;

        TeamViewHolder(View view) {
            super(view);
            bannerIV = (ImageView) view.findViewById(R.id.userIV);
        }
    }
}
