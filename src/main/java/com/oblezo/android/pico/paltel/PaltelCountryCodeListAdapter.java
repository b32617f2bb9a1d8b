/*
 * Adapts a list of region codes to rows that show the country name and its calling code. The list
 * reference is kept as given, and row ids are the positions.
 */
package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;
import java.util.Locale;

/**
 * The country list of the CMMS login: one row per region code, its name in the user's language and its calling
 * code ("United Kingdom +44").
 */
public class PaltelCountryCodeListAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> regions;

    public PaltelCountryCodeListAdapter(Context context, List<String> regions) {
        this.context = context;
        this.regions = regions;
    }

    @Override
    public int getCount() {
        return regions.size();
    }

    @Override
    public Object getItem(int position) {
        return regions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is passed; otherwise inflates the platform's
        // single-text layout.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        // The name comes from the device's default locale. PhoneNumberUtil gives 0 for a region it
        // does not know, so such a row ends in "+0".
        String region = regions.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(new Locale("", region).getDisplayCountry() + " +"
                + PhoneNumberUtil.getInstance().getCountryCodeForRegion(region));
        return row;
    }
}
