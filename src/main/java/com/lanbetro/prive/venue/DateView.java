/*
 * Fills three labels for tonight's venue entry: a fixed TONIGHT heading, the current date and the
 * venue's opening hours. update must run after init, which every constructor calls, because it
 * writes to the labels that init looks up.
 */
package com.lanbetro.prive.venue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.realms.Venues;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateView extends RelativeLayout {
    private LayoutInflater mInflater;
    private TextView dayLabel, dateLabel, timeLabel;

    public DateView(Context context) {
        super(context);

        this.mInflater = LayoutInflater.from(context);
        this.init();
    }

    public DateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mInflater = LayoutInflater.from(context);
        this.init();
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mInflater = LayoutInflater.from(context);
        this.init();
    }

    public void init() {
        View v = this.mInflater.inflate(R.layout.view_venue_date, this, true);

        this.dayLabel = (TextView) v.findViewById(R.id.dayLabel);
        this.dateLabel = (TextView) v.findViewById(R.id.dateLabel);
        this.timeLabel = (TextView) v.findViewById(R.id.timeLabel);
    }

    public void update(Venues venue) {
        this.dayLabel.setText("TONIGHT");

        // Taking three hours off keeps the previous day's date on the label until 3 a.m.; at 1:30
        // a.m. the shifted time still falls on the day before.
        Date currentDate = new Date(Calendar.getInstance().getTimeInMillis() - 3*60*60*1000); // 3 hours subtracted
        // Full weekday name, short month name, day without padding and four-digit year, in English
        // whatever the device locale; the result is then upper-cased.
        DateFormat df = new SimpleDateFormat("EEEE MMM d, yyyy", Locale.US);
        String formattedDate = df.format(currentDate).toUpperCase();
        this.dateLabel.setText(formattedDate);

        String timeLabelText = "";

        String timeStart = Helper.formattedHourAndMinutesFromVenueTimeString(venue.realmGet$tonightOpenTime());
        String timeEnd = Helper.formattedHourAndMinutesFromVenueTimeString(venue.realmGet$tonightCloseTime());

        // The range appears only when both times are non-empty; otherwise the label is set to an
        // empty string, clearing any earlier text.
        if(timeStart.length() > 0 && timeEnd.length() > 0) {
            timeLabelText += timeStart;
            timeLabelText += " - ";
            timeLabelText += timeEnd;
        }

        this.timeLabel.setText(timeLabelText);
    }
}
