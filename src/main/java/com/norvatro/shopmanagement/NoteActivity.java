/*
 * A background query loads the note into NoteText, and the text is shown when the task ends, which
 * also sets ThreadComplete. Leaving by Back or Up writes the edited text with an update query.
 * That save happens only when the screen is editable and the load has finished, so an empty box
 * shown before loading is not written over the stored note.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;

import java.sql.ResultSet;

/** A note line of an order: its text, shown and, when editable, saved on leaving. */
public class NoteActivity extends Activity {

	private Activity activity;
	private Typeface font;
	private Boolean IsEditable;
	private String LineItemID;
	private EditText NoteEditText;
	private String NoteText = "";
	/**
	 * Set only in onPostExecute, and it must be true before a save is sent.
	 */
	private boolean ThreadComplete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);

		activity = this;
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		// This must come after font is set, because the overridden setTitle uses it.
		setTitle(getTitle());
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		LineItemID = extras.getString("LineItemID");
		IsEditable = extras.getBoolean("IsEditable");

		NoteEditText = (EditText) findViewById(R.id.NoteEditText);
		// A read-only note is made neither focusable nor clickable, so the box cannot take input.
		if (!IsEditable) {
			NoteEditText.setFocusable(false);
			NoteEditText.setClickable(false);
		}
		// The two empty strings are the task's parameters. Only the second is returned, and
		// onPostExecute does not use it.
		new FillNoteDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title passed in is ignored: the bar always reads Note, set in the loaded font
		// through TypeFaceSpan.
		SpannableString s = new SpannableString("Note");
		s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, but this method still runs to the end, so the
		// update is sent as the screen closes.
		super.onBackPressed();
		if (ThreadComplete && IsEditable) {
			String sql = String.format(getResources().getString(R.string.sql_update_note_details), LineItemID,
					NoteEditText.getText().toString().replace("'", "''"));
			new SQLConnection(activity).ExecuteAsync(sql);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returning true for every item means no other handler sees a menu selection.
		return true;
	}

	private class FillNoteDetails extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				ResultSet results = new SQLConnection(activity).Fill(String.format(getResources().getString(R.string.sql_select_note_details), LineItemID));
				// Only the first row is read. With no row, NoteText stays empty.
				if (results.next()) {
					NoteText = results.getString("NoteText");
				}
			} catch (Exception e) {
				// A failed query leaves NoteText empty, yet onPostExecute still sets
				// ThreadComplete, so a save is then allowed.
				Log.d("", "");
			}
			return params[1];
		}

		@Override
		protected void onPostExecute(String result) {
			NoteEditText.setText(NoteText);
			ThreadComplete = true;
		}
	}
}
