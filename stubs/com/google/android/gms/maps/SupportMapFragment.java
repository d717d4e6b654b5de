// Stand-in for Google Maps (a renderer): a support fragment, usable as a <fragment> in XML
// layouts, whose view is a plain, empty View and whose GoogleMap draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        mMap = new GoogleMap(view);
        return view;
    }

    /**
     * Null until the fragment's view has been made.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
