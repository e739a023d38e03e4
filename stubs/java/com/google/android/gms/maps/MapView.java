// Stand-in for Google Play services maps (not usable in this host): the view that holds a GoogleMap. It draws no
// tiles; its size is what the map's camera and projection work with.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) { super(context); }

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Hands the map to the callback later on the main thread; the first hand-over also starts the map's load. */
    public void getMapAsync(OnMapReadyCallback callback) {
        map.handler.post(() -> {
            callback.onMapReady(map);
            map.onLoaded();
        });
    }
}
