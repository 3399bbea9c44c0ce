/*
 * Shows the Favorites tab as one TextView from the shared screen layout, set to the favorites
 * title; the view isn't attached here, since the fragment manager adds it to the container.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.letsbattle.mobile.R;

public class FavoritesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView screen = (TextView) inflater.inflate(R.layout.screen, container, false);
        screen.setText(R.string.favorites_title);
        return screen;
    }
}
