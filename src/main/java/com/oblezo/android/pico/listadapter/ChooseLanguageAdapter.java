/*
 * Feeds a list view with one row per language from the given list. Each row shows the display
 * name, or the name and code when showCode is set, and the row whose code equals currentLanguageId
 * is tinted. The selection colour is resolved from its resource once in the constructor. getView
 * reuses recycled rows and resets their text and background on every bind.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.LanguageManager;

import java.util.List;

/**
 * One row per language of the domain, by its display name; the current language's row is drawn
 * in the selection colour. With showCode the language code follows the name.
 */
public class ChooseLanguageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private final List<LanguageManager.DomainLanguage> languages;

    private final String currentLanguageId;

    private final int selectionColor;

    private final boolean showCode;

    public ChooseLanguageAdapter(Context context, List<LanguageManager.DomainLanguage> languages, String currentLanguageId,
                                 int selectionColorRes, boolean showCode) {
        this.inflater = LayoutInflater.from(context);
        this.languages = languages;
        this.currentLanguageId = currentLanguageId;
        // Resolved to an ARGB value here so binding never reads resources; an unknown resource id
        // fails at construction rather than while scrolling.
        this.selectionColor = ContextCompat.getColor(context, selectionColorRes);
        this.showCode = showCode;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.choose_language_row, parent, false);
        }
        LanguageManager.DomainLanguage language = languages.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.language_name_tv);
        name.setText(showCode ? language.languageDisplayName + " (" + language.languageCode + ")" : language.languageDisplayName);
        // Set on every bind, with 0 (transparent) for the other rows, so a recycled row that
        // showed the current language loses the colour; languageCode must not be null here, since
        // equals is called on it.
        convertView.setBackgroundColor(language.languageCode.equals(currentLanguageId) ? selectionColor : 0);
        return convertView;
    }
}
