/*
 * Lists address-book entries with photo, name, number and a check box, and collects the phone
 * numbers the user ticks. The full list stays fixed while setSearchFilter rebuilds the shown
 * subset that the adapter methods index. Ticks live in a set of phone numbers kept apart from the
 * rows, so they survive filtering and recycling, and getSelectedContacts reads them back against
 * the full list.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.R;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The address book's numbers to invite: one row per number with the contact's photo and name; a
 * number whose owner already uses the application is marked and can't be picked, the others are
 * picked with their check box. The search filter keeps the rows whose name or number holds it.
 */
public class ViralContactListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<BNativeAddressBookEntry> contacts;
    private final int defaultPic;
    private final PhotoLoderNative photoLoader = new PhotoLoderNative();
    /**
     * Keyed by phone number, so entries that share a number are ticked and unticked together.
     */
    private final Set<String> selected = new HashSet<String>();
    /**
     * What the rows show; starts as the full list itself and is replaced, never edited, by each
     * filter.
     */
    private List<BNativeAddressBookEntry> shown;

    public ViralContactListAdapter(Context context, List<BNativeAddressBookEntry> contacts, int defaultPic) {
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.defaultPic = defaultPic;
        this.shown = contacts;
    }

    public void setSearchFilter(String filter) {
        // A null filter becomes the empty string, which every name and number contains, so all
        // entries show. Only the name is lowercased; the number is matched as stored, so " 054"
        // trimmed to "054" matches "0541234567".
        String text = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        List<BNativeAddressBookEntry> result = new ArrayList<BNativeAddressBookEntry>();
        for (BNativeAddressBookEntry contact : contacts) {
            String name = contact.getDisplayName() == null ? "" : contact.getDisplayName().toLowerCase(Locale.ROOT);
            String number = contact.getPhoneNumber() == null ? "" : contact.getPhoneNumber();
            if (name.contains(text) || number.contains(text)) {
                result.add(contact);
            }
        }
        shown = result;
        notifyDataSetChanged();
    }

    /** The picked numbers, in the address book's order. */
    public ArrayList<String> getSelectedContacts() {
        ArrayList<String> numbers = new ArrayList<String>();
        for (BNativeAddressBookEntry contact : contacts) {
            // Walks the full list rather than the shown one, so ticks hidden by the current filter
            // are still returned; a number held by two entries is added once.
            if (selected.contains(contact.getPhoneNumber()) && !numbers.contains(contact.getPhoneNumber())) {
                numbers.add(contact.getPhoneNumber());
            }
        }
        return numbers;
    }

    public PhotoLoderNative getPhotoLoader() {
        return photoLoader;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.viral_contact_row, parent, false);
        }
        final BNativeAddressBookEntry contact = shown.get(position);
        ImageView photo = (ImageView) convertView.findViewById(R.id.viral_row_photo);
        // The default picture goes in first so a recycled row doesn't show the previous contact's
        // photo while this one loads.
        photo.setImageResource(defaultPic);
        photoLoader.loadPhoto(photo, contact.getPhotoId());
        ((TextView) convertView.findViewById(R.id.viral_row_name)).setText(contact.getDisplayName());
        ((TextView) convertView.findViewById(R.id.viral_row_number)).setText(contact.getPhoneNumber());
        convertView.findViewById(R.id.viral_row_has_app).setVisibility(contact.isHasApp() ? View.VISIBLE : View.GONE);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.viral_row_check);
        // Detached before setChecked; otherwise restoring this row's state would fire the listener
        // of the entry the recycled row showed before and change that entry's tick.
        check.setOnCheckedChangeListener(null);
        check.setEnabled(!contact.isHasApp());
        // Entries that have the app are disabled and always drawn unticked, even if their number
        // is in the set.
        check.setChecked(!contact.isHasApp() && selected.contains(contact.getPhoneNumber()));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    selected.add(contact.getPhoneNumber());
                } else {
                    selected.remove(contact.getPhoneNumber());
                }
            }
        });
        return convertView;
    }
}
