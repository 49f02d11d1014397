/* Stand-in for the Google Maps SDK's SupportMapFragment (play-services-maps needs the Play services
 * app): an androidx Fragment whose view is a plain MapSurface. getMapAsync calls back on the main
 * looper with the stand-in GoogleMap once the view exists. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK class, there is no newInstance factory and no GoogleMapOptions here; the fragment
 * is made only with its public constructor.
 */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface view = new MapSurface(inflater.getContext());
        map = new GoogleMap(view);
        view.map = map;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) getMapAsync(callback);
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null || map == null) {
            pending.add(callback);
            return;
        }
        GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
