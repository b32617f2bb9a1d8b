package com.oblezo.android.pico.genericlogin.gvt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.oblezo.android.pico.R;

/**
 * The wifi page of the GVT tutorial (GVTTutorialActivity's pager).
 */
public class GVTTutorialFragmentWifi extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gvt_tutorial_fragment_wifi, container, false);
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return GVTTutorialActivity.WIFI_PAGE_NUMBER;
    }
}
