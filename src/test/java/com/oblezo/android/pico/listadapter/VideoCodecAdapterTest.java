/*
 * Checks that VideoCodecAdapter binds one VideoCodec into a hand-built row, writes the enable box
 * and the chosen resolution back into the codec object, and shows the resolution choices only on
 * the selected row.
 */
package com.oblezo.android.pico.listadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.pico.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The video codec settings row: name, resolution, enable, resolution choice on the selected row.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCodecAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The row's views, as its layout gives them. */
	private LinearLayout row() {
		LinearLayout row = new LinearLayout(context);
		int[] texts = {R.id.codec_name_text, R.id.codec_resolution_text};
		for (int id : texts) {
			TextView t = new TextView(context);
			t.setId(id);
			row.addView(t);
		}
		CheckBox cb = new CheckBox(context);
		cb.setId(R.id.codec_enable_cb);
		row.addView(cb);
		for (int id : new int[] {R.id.button_up, R.id.button_down}) {
			Button b = new Button(context);
			b.setId(id);
			row.addView(b);
		}
		RadioGroup rg = new RadioGroup(context);
		rg.setId(R.id.resolution_group);
		row.addView(rg);
		return row;
	}

	@Test
	public void rowShowsTogglesAndChoosesResolution() {
		List<VideoCodec> codecs = new ArrayList<VideoCodec>();
		// VP8 with CIF as its current resolution, enabled, and QCIF, CIF and VGA as its choices,
		// in that order.
		codecs.add(new VideoCodec(VideoCodec.CODEC_MIME.VP8, VideoCodec.CODEC_RESOLUTION.CIF, true,
				VideoCodec.CODEC_RESOLUTION.QCIF, VideoCodec.CODEC_RESOLUTION.CIF, VideoCodec.CODEC_RESOLUTION.VGA));
		VideoCodecAdapter adapter = new VideoCodecAdapter(codecs, context, 0);
		ListView parent = new ListView(context);
		assertEquals(1, adapter.getCount());

		View v = adapter.getView(0, row(), parent);
		assertEquals("VP8", ((TextView) v.findViewById(R.id.codec_name_text)).getText().toString());
		assertEquals("CIF", ((TextView) v.findViewById(R.id.codec_resolution_text)).getText().toString());
		assertTrue(((CheckBox) v.findViewById(R.id.codec_enable_cb)).isChecked());
		// The resolution choice stays hidden while the row is not selected.
		assertEquals(View.GONE, v.findViewById(R.id.resolution_group).getVisibility());

		// Clicking the box writes the new state into the codec object in the list itself.
		v.findViewById(R.id.codec_enable_cb).performClick();
		assertFalse(codecs.get(0).isEnabled());

		// Clicking the row marks the codec selected. The next getView on the same view rebinds it
		// and reveals the choices.
		v.performClick();
		assertTrue(codecs.get(0).isSelected());
		v = adapter.getView(0, v, parent);
		RadioGroup group = v.findViewById(R.id.resolution_group);
		assertEquals(View.VISIBLE, group.getVisibility());
		// One radio button per choice, in list order. Index 1 is checked because CIF is the
		// current resolution, and clicking index 2 sets VGA on the codec.
		assertEquals(3, group.getChildCount());
		assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
		group.getChildAt(2).performClick();
		assertEquals(VideoCodec.CODEC_RESOLUTION.VGA, codecs.get(0).getCodecResolution());

		// a single row can be moved neither up nor down
		assertFalse(v.findViewById(R.id.button_up).isEnabled());
		assertFalse(v.findViewById(R.id.button_down).isEnabled());
	}
}
