package com.oblezo.mvutil.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Dialogs, toasts, the soft keyboard, the keyguard and contact picture helpers shared by the screens.
 */
@SuppressWarnings("deprecation")
public class GUIUtils {

	public interface ExecuteAreYouSure {
		void executeOnYes();

		void executeOnNo();
	}

	private static KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Builds and shows a dialog. Each listener serves the label after it; a null label leaves its button out.
	 *
	 * @param listener1 the negative (left) button
	 * @param listener2 the positive (right) button
	 * @param iconResId 0 for none
	 */
	public static Dialog createAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener listener1, String label1,
			DialogInterface.OnClickListener listener2, String label2, int iconResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
		if (iconResId != 0) {
			builder.setIcon(iconResId);
		}
		if (label1 != null) {
			builder.setNegativeButton(label1, listener1);
		}
		if (label2 != null) {
			builder.setPositiveButton(label2, listener2);
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static void createToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** A Yes / No dialog that calls back the answer. */
	public static void areYouSurePopup(Activity activity, String title, String message, final ExecuteAreYouSure callback,
			String yesLabel, String noLabel) {
		createAlertDialog(activity, title, message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				callback.executeOnNo();
			}
		}, noLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				callback.executeOnYes();
			}
		}, yesLabel, 0);
	}

	public static void closeKeyBoard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** @return the text cut to maxLetters letters and marked with "..." when it is longer */
	public static String fixStringFormat(String text, int maxLetters) {
		if (text == null || text.length() <= maxLetters) {
			return text;
		}
		return text.substring(0, maxLetters) + "...";
	}

	/** Decodes an image and scales it to width x height; null when there is no image. */
	public static BitmapDrawable resizeBitmapFromByte(byte[] image, int width, int height) {
		Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap == null || width <= 0 || height <= 0) {
			return null;
		}
		return new BitmapDrawable(Resources.getSystem(), Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	/** The same picture, with the density of the activity's screen. */
	public static Drawable optimaizeImageSize(Activity activity, BitmapDrawable drawable) {
		if (drawable == null || drawable.getBitmap() == null) {
			return drawable;
		}
		return new BitmapDrawable(activity.getResources(), drawable.getBitmap());
	}

	/** The drawable's picture cut to a circle. */
	public static Bitmap getCroppedDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return getCroppedBitmap(((BitmapDrawable) drawable).getBitmap());
		}
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return getCroppedBitmap(bitmap);
	}

	/** The bitmap cut to the circle inside it; outside the circle is transparent. */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static Drawable convertBitmapToDrawable(Context context, Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/** PNG bytes of the bitmap. */
	public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Lets the app's screens show over the keyguard; calling it again while disabled does nothing. */
	public static synchronized void disableKeyguard(Context context) {
		if (keyguardLock == null) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock("mvutil");
			keyguardLock.disableKeyguard();
		}
	}

	/** Gives the keyguard back; calling it again, or without disableKeyguard, does nothing. */
	public static synchronized void enableKeyguard(Context context) {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}
}
