/*
 * Lets the user draw with a finger and sends the drawing as an image to the chat whose JID came in
 * the intent. DrawingView keeps every stroke in one Path that touch events extend and onDraw
 * paints. Send renders the view to a bitmap and saves it as a PNG in the cache folder. It then
 * adds a pending outgoing image message and hands the file to the content upload.
 */
package com.oblezo.android.pico;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A drawing made with a finger, sent as a picture to the chat of JID; Clear starts again.
 */
public class DrawingActivity extends BaseToolbarActivity {

	private static final String TAG = "DrawingActivity";

	private DrawingView drawing;

	/** Black strokes on white. */
	static class DrawingView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Each ACTION_DOWN starts a new subpath here, so separate strokes are never joined by a
		 * line.
		 */
		private final Path path = new Path();

		DrawingView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(8);
			setBackgroundColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Other actions, such as ACTION_UP, add nothing but still redraw. Returning true for
			// DOWN is what keeps the following MOVE events coming.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				path.moveTo(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				path.lineTo(event.getX(), event.getY());
			}
			invalidate();
			return true;
		}

		void clear() {
			path.reset();
			invalidate();
		}

		Bitmap toBitmap() {
			// Math.max keeps the bitmap at least 1x1, since createBitmap rejects a zero size; a
			// view not yet laid out gives a blank 1x1 image. Drawing the whole view includes the
			// white background, so the PNG has no transparency.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			draw(new Canvas(bitmap));
			return bitmap;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawing);
		drawing = new DrawingView(this);
		((FrameLayout) findViewById(R.id.drawing_frame)).addView(drawing);
		final String jid = getIntent().getStringExtra(JID);
		findViewById(R.id.drawing_clear_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawing.clear();
			}
		});
		findViewById(R.id.drawing_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(jid);
				finish();
			}
		});
	}

	private void send(String jid) {
		// The millisecond time stamp gives each send its own file name.
		File file = new File(getCacheDir(), "drawing_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			drawing.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "drawing file", e);
			// When the file can't be written, no message is added and nothing is uploaded.
			return;
		}
		XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
		// A JID missing from the roster is sent as a one-to-one chat.
		boolean isGroup = contact != null && contact.isGroup;
		long messageId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(jid, "", isGroup,
				Uri.fromFile(file), ContentType.IMAGE);
		// The pending message's id goes with the upload so the upload is tied to that message.
		CSHandler.getInstanec().uploadContent(file.getPath(), jid, isGroup, "", messageId, ContentType.IMAGE);
	}
}
