package com.pridelia.woblet;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Dialog fragment that opens a date picker at the given year, month and day and hands the chosen
 * date to the listener.
 */
public class BirthdayDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    BirthdayDatePickerListener m_listener;
    int m_year;
    int m_month;
    int m_day;

    public BirthdayDatePicker(){

    }

    @SuppressLint("ValidFragment")
    public BirthdayDatePicker(BirthdayDatePickerListener listener, int year, int month, int day){
        m_listener = listener;
        m_year = year;
        m_month = month;
        m_day = day;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Latest selectable date is five years before today
        final Calendar c = Calendar.getInstance();
        // Only the year moves back. Month, day and time stay as today, so picked on 10 March of
        // year Y, the latest date is 10 March of Y-5.
        c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 5);
        // Create a new instance of DatePickerDialog and return it

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, m_year, m_month, m_day );
        dialog.getDatePicker().setMaxDate(c.getTimeInMillis());

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month,int day) {
        // After a rotation the system rebuilds this fragment with the no-argument constructor, so
        // the pick goes to the activity showing it; the dialog restores its own date.
        if (m_listener==null)
        {
            m_listener = (BirthdayDatePickerListener) getActivity();
        }
        if (m_listener!=null)
        {
            m_listener.onDatePicked(year, month, day);
        }
    }
}
