package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps client's fragment. Its view is a plain surface, no map is drawn; dragging
 * it pans the camera of its GoogleMap, as a finger on a real map would.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private float lastX;
    private float lastY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View surface = new View(inflater.getContext());
        surface.setBackgroundColor(0xFFCFE3C0);
        // Pans with any finger; there is no pinch, double-tap or fling zoom as on the client's
        // map.
        surface.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    map.moveStarted(1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    map.drag(event.getX() - lastX, event.getY() - lastY);
                    break;
                case MotionEvent.ACTION_UP:
                    map.idle();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    map.canceled();
                    break;
                default:
                    break;
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        });
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            callback.onMapReady(map);
        }
        waiting.clear();
    }

    /** Hands the map to the callback once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here; the client's getMapAsync throws when called off the main
        // thread.
        if (getView() != null) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }
}
