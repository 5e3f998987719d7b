/*
 * Shows a dialog with date and time pickers preset from a text date and reports the choice through
 * a listener. showDialog parses the text with the given format, falling back to the current time
 * on empty or unparsable text. It loads the result into a Calendar that seeds the pickers. On OK
 * the pickers are written back into that same Calendar, and the listener receives the display
 * string, a "yyyy-MM-dd HH:mm" string and the Date. Cancelling sends two empty strings and null.
 * The listener is read when the user answers, so it can be set after showDialog.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimePicker
{
	private Context context;

	private OnSelectionCompleteListener selectionCompleteListener;

	private String dateText;

	private String dateFormat;

	public DateTimePicker(Context context)
	{
		this.context = context;
	}

	public void showDialog(String title, String dateText)
	{
		// Default format uses a 12-hour clock with AM/PM, and both pickers are shown.
		showDialog(title, dateText, "MM/dd/yyyy hh:mm a", true, true);
	}

	public void showDialog(String title, String dateText, final String dateFormat, boolean showDate, boolean showTime)
	{
		this.dateText = dateText;
		this.dateFormat = dateFormat;

		Date startDate = new Date();
		// dateText must not be null; an empty string means start from now.
		if (!dateText.equals(""))
		{
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
			try
			{
				// Parse failures are ignored, leaving startDate at the current time.
				startDate = sdf.parse(dateText);
			}
			catch (Exception e)
			{
			}
		}

		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.dialog_date_time_picker, null);

		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

		if (!showDate)
			datePicker.setVisibility(View.GONE);
		if (!showTime)
			timePicker.setVisibility(View.GONE);

		builder.setView(view);
		builder.setTitle(title);

		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		datePicker.updateDate(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Hidden pickers still hold their preset values; with showTime false the start
				// time's hour and minute carry through unchanged, and seconds and milliseconds
				// always come from the start date.
				calendar.set(
						datePicker.getYear(),
						datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());

				if (selectionCompleteListener != null)
				{
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);

					// Always a 24-hour form regardless of dateFormat, so 2:30 PM comes out as
					// 14:30.
					SimpleDateFormat sdfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					selectionCompleteListener.onSelectionComplete(sdf.format(calendar.getTime()), sdfSQL.format(calendar.getTime()), calendar.getTime());
				}
			}
		});
		// Fires when the dialog is cancelled, for example with back or a touch outside; pressing
		// OK does not trigger it.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				if (selectionCompleteListener != null)
					selectionCompleteListener.onSelectionComplete("", "", null);
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void setSelectionCompleteListener(OnSelectionCompleteListener listener)
	{
		selectionCompleteListener = listener;
	}

	public interface OnSelectionCompleteListener
	{
		void onSelectionComplete(String displayDate, String sqlDate, Date date);
	}
}
