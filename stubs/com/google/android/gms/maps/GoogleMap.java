// Stand-in for the Google Maps GoogleMap, a plain renderer: its view shows where the camera points and one
// row per marker with its icon, title and snippet. A click on a row does what a tap on that marker's info
// window does.
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private OnInfoWindowClickListener infoWindowClickListener;
    private CameraUpdate camera;
    private LinearLayout view;

    void showIn(LinearLayout view) {
        this.view = view;
        render();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        render();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            public void run() {
                render();
            }
        });
        markers.add(marker);
        render();
        return marker;
    }

    private void render() {
        if (view == null) {
            return;
        }
        view.removeAllViews();
        TextView cameraView = new TextView(view.getContext());
        cameraView.setPadding(16, 16, 16, 16);
        // Before the first moveCamera, this stub shows only "Map" with no position, whereas the
        // real map starts at a default camera position.
        cameraView.setText(camera == null ? "Map" : "Map at " + camera.target.latitude + ", "
                + camera.target.longitude + " (zoom " + camera.zoom + ")");
        view.addView(cameraView);
        for (final Marker marker : markers) {
            TextView row = new TextView(view.getContext());
            row.setPadding(16, 16, 16, 16);
            row.setText(marker.getTitle() + "\n" + marker.getSnippet());
            if (marker.getIcon() != null) {
                row.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(view.getResources(), marker.getIcon().getBitmap()), null, null, null);
            }
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            view.addView(row);
        }
    }
}
