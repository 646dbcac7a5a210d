/*
 * Date and time picker for choosing when a profile's activation ends: OK merges the picked day and
 * time into one Calendar and reports it through ActivateProfileListener.activateProfile. The
 * Calendar passed in is changed directly rather than copied. Both buttons close the dialog, and
 * cancelling reports nothing.
 */
package se.valtatix.android.otg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.data.ProfileListAdapter;
import se.valtatix.api.internal.dto.ProfileDTO;

public class TimeDateSelectorDialog extends Dialog implements View.OnClickListener, CalendarView.OnDateChangeListener
{
	private Calendar mCalendar = null;
	private TimePicker mTimePicker = null;
	
	private ProfileListAdapter.ActivateProfileListener mListener = null;
	private final ProfileDTO profile;
	
	public TimeDateSelectorDialog(Context context, Calendar calendar, ProfileDTO profile)
	{
		super(context);
		mCalendar = calendar;
		this.profile = profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A null calendar defaults to the current date and time, so the pickers below always have
		// a value to start from.
		if (mCalendar == null)
		{
			mCalendar = Calendar.getInstance();
		}
		
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.timedatepicker);
		
		mTimePicker = (TimePicker) findViewById(R.id.timepicker);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));


		CalendarView mCalendarView = (CalendarView) findViewById(R.id.calendarview);
		mCalendarView.setFirstDayOfWeek(Calendar.MONDAY);
		mCalendarView.setDate(mCalendar.getTimeInMillis());
		mCalendarView.setOnDateChangeListener(this);


		Button OKButton = (Button) findViewById(R.id.button_ok);
		OKButton.setTag("OK");
		Button CancelButton = (Button) findViewById(R.id.button_cancel);
		CancelButton.setTag("Cancel");

		OKButton.setOnClickListener(this);
		CancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Only the button tagged OK reports a date. The Cancel tag, or any other tag, falls
		// through to dismiss().
		if ((v.getTag() != null && ((String) v.getTag()).equalsIgnoreCase("OK")))
		{
			
			// Only the hour and minute are replaced; seconds and milliseconds keep their values
			// from the starting calendar. For example, picking 14:30 on a calendar at 09:15:42
			// gives 14:30:42.
			mCalendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
			mCalendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
			
			Date date = mCalendar.getTime();
			
			if( mListener != null)
			{
				mListener.activateProfile(profile, date);
			}
		}
		
		dismiss();
	}

	public void setTimeDateSelectorListener(ProfileListAdapter.ActivateProfileListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
	{
		// CalendarView months are zero-based, like Calendar's, so they can be stored directly; the
		// time of day is left for onClick to set.
		mCalendar.set(year, month, dayOfMonth);
	}
}
