/*
 * Lists the domain's languages with the current one highlighted and asks for confirmation when a
 * row is tapped. On confirmation it stores the chosen language code and runs the language update
 * on a worker thread behind a progress dialog. It then restarts the application. The choice is
 * stored before the update task is started, so updateLanguage, which takes no arguments, runs
 * after the new code is set.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oblezo.android.pico.listadapter.ChooseLanguageAdapter;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.List;

/**
 * Shows a menu with the languages supported by the domain
 */
public class ChooseLanguageActivity extends BaseToolbarActivity {

	private static final String TAG = "ChooseLanguageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_language);

		// The same list backs the adapter and the click handler, so a tapped row position is used
		// directly as an index into it.
		final List<LanguageManager.DomainLanguage> list = LanguageManager.getInstance().getDomainLanguages();
		for (LanguageManager.DomainLanguage domLang : list) {
			Log.d(TAG, "domLang: " + domLang.languageDisplayName);
		}

		final ListView lv = (ListView) findViewById(R.id.languages_lv);
		lv.setAdapter(new ChooseLanguageAdapter(this, list,
				LanguageManager.getInstance().getCurrentLanguageID(),
				R.color.language_selection_screen_selection_row_color, false));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				final LanguageManager.DomainLanguage lang = list.get(pos);
				Log.d(TAG, "lang choosen = " + lang.languageCode);

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Log.d(TAG, "Changing langauge to: " + lang.languageCode);
						// Stored before the task starts, so the background update and the restart
						// come after the new language code is recorded.
						LanguageManager.getInstance().setUserChosenLanguage(
								lang.languageCode);
						new UpdateLanguageTask().execute();
					}
				};

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				};

				final String title = ChooseLanguageActivity.this
						.getString(R.string.language_chosen_title);
				final String msg = ChooseLanguageActivity.this
						.getString(R.string.language_chosen_msg)
						+ " "
						+ lang.languageDisplayName;

				final String yesOption = ChooseLanguageActivity.this
						.getString(R.string.language_chosen_ok);
				final String noOption = ChooseLanguageActivity.this
						.getString(R.string.language_chosen_cancel);

				GUIUtils.createAlertDialog(ChooseLanguageActivity.this, title, msg,
						okListener, yesOption, cancelListener, noOption,
						R.drawable.info_icon);

			}
		});
	}

	/*
	 * Updates the language in the background and restarts the application
	 * when done.
	 */
	private class UpdateLanguageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is not dismissed anywhere in this task; it stays up until the
			// application restarts.
			showProgressDialog();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread only after doInBackground has returned, so the
			// restart waits for updateLanguage to finish.
			PicoUtils.restartApplication(false, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread so the language update does not block the UI while the
			// progress dialog is shown.
			LanguageManager.getInstance().updateLanguage();
			return null;
		}

	}

}
