/*
 * Callback that receives the year, month and day picked in BirthdayDatePicker.
 */
package com.pridelia.woblet;

public interface BirthdayDatePickerListener {
    void onDatePicked(int year, int month, int day);
}
