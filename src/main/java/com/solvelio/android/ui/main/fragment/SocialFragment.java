/*
 * Inflates the fragment_social layout and returns it unchanged; the fragment holds no state and
 * wires no listeners.
 */
package com.solvelio.android.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solvelio.android.R;

public class SocialFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container.
        View view = inflater.inflate(R.layout.fragment_social, container, false);

        return view;
    }
}
