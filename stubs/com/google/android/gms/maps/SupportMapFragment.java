// Stand-in for the Google Maps SupportMapFragment: no map renderer can be had here, so the fragment shows
// its GoogleMap as plain text (see GoogleMap). The map outlives the fragment's view, as the real one does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        if (map == null) {
            map = new GoogleMap();
        }
        map.showIn(rows);
        return scroll;
    }

    public GoogleMap getMap() {
        return map;
    }
}
