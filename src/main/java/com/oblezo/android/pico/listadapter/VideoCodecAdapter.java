/*
 * Shows an editable list of video codecs, one row each with MIME name, current resolution and an
 * enable checkbox. Tapping a row makes it the single selected codec, which expands its resolution
 * radio group and its up and down buttons; a second tap collapses it. The checkbox, the radio
 * buttons and the move buttons change the VideoCodec objects, or their order in the shared list,
 * directly. Each then calls notifyDataSetChanged, so every row is rebound from that list.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.pico.R;

import java.util.Collections;
import java.util.List;

public class VideoCodecAdapter extends BaseAdapter {

	private static final String TAG = "VideoCodecAdapter";
	private int viewId;
	private List<VideoCodec> codecsList;
	private Context context;

	public VideoCodecAdapter(final List<VideoCodec> list, final Context avc, final int resource) {
		codecsList = list;
		this.context = avc;
		viewId = resource;
	}

	/**
	 * Listeners are recreated on each bind, so the captured position and codec always match the
	 * row now shown.
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View v = convertView;

		if (v == null) {

			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(viewId, parent, false);
		}
		final VideoCodec cdc = (VideoCodec) codecsList.get(position);

		final TextView codecNameText = (TextView) v
				.findViewById(R.id.codec_name_text);
		codecNameText.setText(cdc.getCodecMime().toString());

		final TextView codecResolutionText = (TextView) v
				.findViewById(R.id.codec_resolution_text);
		codecResolutionText.setText(cdc.getCodecResolution().name());

		final CheckBox enableCB = (CheckBox) v
				.findViewById(R.id.codec_enable_cb);
		enableCB.setChecked(cdc.isEnabled());
		// The tag holds the row's codec, and a click flips enabled on the first list entry with
		// the same MIME.
		enableCB.setTag(cdc);

		enableCB.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				VideoCodec tcddc = (VideoCodec) (v.getTag());
				for (VideoCodec codec : codecsList) {
					if (codec.getCodecMime() == tcddc.getCodecMime()) {
						codec.setEnabled(!codec.isEnabled());
						notifyDataSetChanged();
						break;
					}
				}
			}
		});

		Button up = (Button) v.findViewById(R.id.button_up);
		up.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				// Row 0 never runs this swap, since its up button is disabled below.
				Collections.swap(codecsList, position, position - 1);
				notifyDataSetChanged();
			}
		});
		Button down = (Button) v.findViewById(R.id.button_down);
		down.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				Collections.swap(codecsList, position, position + 1);
				notifyDataSetChanged();
			}
		});

		// Edge rows lose the move that would leave the list. With three codecs, row 0 has only
		// down, row 2 only up and row 1 both; a single codec has neither.
		if (position == 0) {
			up.setEnabled(false);
			down.setEnabled(codecsList.size() > 1);
		} else if (position == codecsList.size() - 1) {
			up.setEnabled(true);
			down.setEnabled(false);
		} else {
			up.setEnabled(true);
			down.setEnabled(true);
		}

		final RadioGroup rg = (RadioGroup) v.findViewById(R.id.resolution_group);
		rg.setTag(cdc.getCodecMime());
		// Emptied first, because a recycled view still holds the buttons of its previous codec.
		rg.removeAllViews();
		for (VideoCodec.CODEC_RESOLUTION resolution : cdc
				.getAvailableResolutions()) {

			RadioButton rb = new RadioButton(context);
			rb.setTag(cdc.getCodecMime());
			// The id is the resolution's ordinal, mapped back through CODEC_RESOLUTION.values() on
			// click. The tag carries the MIME used to find the codec in the list.
			rb.setId(resolution.ordinal());
			rb.setTextColor(context.getResources().getColor(R.color.video_list_codec_res));
			rb.setText(resolution.name().toString());

			if (cdc.getCodecResolution() == resolution) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
			rb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					VideoCodec.CODEC_MIME tcdcId = (VideoCodec.CODEC_MIME) (v.getTag());

					for (VideoCodec codec : codecsList) {
						if (codec.getCodecMime() == tcdcId) {
							codec.setCodecResolution(VideoCodec.CODEC_RESOLUTION
									.values()[v.getId()]);
						}
						notifyDataSetChanged();
					}
				}
			});
			rg.addView(rb);
		}

		if (cdc.isSelected()) {
			rg.setVisibility(View.VISIBLE);
			up.setVisibility(View.VISIBLE);
			down.setVisibility(View.VISIBLE);
		} else {
			rg.setVisibility(View.GONE);
			up.setVisibility(View.GONE);
			down.setVisibility(View.GONE);
		}
		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				final VideoCodec tcdc = cdc;
				// Clears the selection on every codec, then sets the inverse of this codec's
				// former state, so at most one codec is selected.
				boolean state = tcdc.isSelected();
				for (VideoCodec codec : codecsList) {
					codec.setSelected(false);
				}
				cdc.setSelected(!state);
				notifyDataSetChanged();
			}
		});
		return v;
	}

	public int getCount() {
		return codecsList.size();
	}

	public Object getItem(final int position) {
		return position;
	}

	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Replaces the backing list and rebinds every row.
	 */
	public void setCodecsList(
			final List<VideoCodec> codecsListValue) {
		this.codecsList = codecsListValue;
		notifyDataSetChanged();
	}
}
