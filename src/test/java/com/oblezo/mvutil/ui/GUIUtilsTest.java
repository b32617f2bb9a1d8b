/*
 * Exercises GUIUtils helpers on one Activity built per test instance. They cover alert dialogs and
 * their button wiring, a yes/no prompt, a toast, closing the soft keyboard, name shortening, and
 * turning bitmap bytes into a round picture. Dialog clicks are posted to the main looper, so tests
 * idle it before checking what the listeners recorded.
 */
package com.oblezo.mvutil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GUIUtilsTest {

	/**
	 * setup drives the activity through create, start and resume, so dialogs can show against it.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Each listener serves the label after it: slot 1 the negative button, slot 2 the positive one; no label, no button. */
	@Test
	public void alertDialogButtons() {
		final List<String> clicked = new ArrayList<String>();
		// Arguments come as listener, label, listener, label, then 0; the first pair becomes the
		// negative button and the second the positive one.
		AlertDialog dialog = (AlertDialog) GUIUtils.createAlertDialog(activity, "Update", "A new version is out",
				(d, w) -> clicked.add("cancel"), "Cancel", (d, w) -> clicked.add("ok"), "OK", 0);
		assertTrue(dialog.isShowing());
		assertEquals("A new version is out", shadowOf(dialog).getMessage());
		// Positive is clicked before negative, so the record reads ok then cancel.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Click handlers run through the main looper's queue; without this idle the list would
		// still be empty.
		ShadowLooper.idleMainLooper();
		assertEquals("[ok, cancel]", clicked.toString());

		// Only the first pair is given, with a null listener and the label OK, so the negative
		// button shows and the positive one is GONE.
		AlertDialog single = (AlertDialog) GUIUtils.createAlertDialog(activity, "Error", "Failed", null, "OK", null, null, 0);
		assertEquals(android.view.View.VISIBLE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals(android.view.View.GONE, single.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void areYouSureCallsBackTheAnswer() {
		final List<String> answers = new ArrayList<String>();
		GUIUtils.ExecuteAreYouSure callback = new GUIUtils.ExecuteAreYouSure() {
			public void executeOnYes() {
				answers.add("yes");
			}

			public void executeOnNo() {
				answers.add("no");
			}
		};
		GUIUtils.areYouSurePopup(activity, "Unsubscribe", "Are you sure?", callback, "Yes", "No");
		// areYouSurePopup returns nothing, so the shown dialog is fetched from the shadow as the
		// latest one.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The yes label sits on the positive button; clicking it calls only executeOnYes and
		// dismisses the dialog.
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[yes]", answers.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void toastKeyboardAndNames() {
		GUIUtils.createToast(activity, "Recorded");
		assertEquals("Recorded", ShadowToast.getTextOfLatestToast());

		EditText field = new EditText(activity);
		activity.setContentView(field);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first, so the check below proves that closeKeyBoard hid it.
		imm.showSoftInput(field, 0);
		GUIUtils.closeKeyBoard(activity, field);
		assertFalse(shadowOf(imm).isSoftInputVisible());

		// A string over the limit keeps its first 15 characters plus "..."; a shorter one comes
		// back unchanged.
		assertEquals("Alexander Hamil...", GUIUtils.fixStringFormat("Alexander Hamilton", 15));
		assertEquals("Alice", GUIUtils.fixStringFormat("Alice", 15));
	}

	/** The contact picture path of the notification: bytes, scaled, cut round. */
	@Test
	public void contactPicture() {
		// An 80x60 bitmap goes to bytes and is scaled to 40x40; width is checked on the scaled
		// image and height on the cropped one.
		Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		BitmapDrawable scaled = GUIUtils.resizeBitmapFromByte(GUIUtils.convertBitmapToByteArray(photo), 40, 40);
		assertEquals(40, scaled.getBitmap().getWidth());
		Bitmap round = GUIUtils.getCroppedDrawable(scaled);
		assertEquals(40, round.getHeight());
		// The round crop must carry an alpha channel.
		assertTrue(round.hasAlpha());
		// Null bytes give null instead of an exception.
		assertNull(GUIUtils.resizeBitmapFromByte(null, 40, 40));
	}
}
