/*
 * Fills the date section of the purchase screen with the word TONIGHT, the current night's date
 * and the venue's opening hours for tonight. The venue is read from the local Realm store by the
 * order's venue id; if none is stored, update leaves the labels unchanged.
 */
package com.lanbetro.prive.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateView extends RelativeLayout {

    private LayoutInflater mInflater;

    /*--------------------- VIEWS ----------------------*/

    private TextView dayLabel;
    private TextView dateLabel;
    private TextView timeLabel;

    /*------------------- VIEW INIT --------------------*/

    public DateView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public DateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /*------------------ LAYOUT --------------------*/

    private void init () {

        /*------------------ INFLATING --------------------*/

        View view = mInflater.inflate(R.layout.view_purchase_date, this, true);

        /*------------------- VIEWS SETUP ----------------------*/

        dayLabel = (TextView)view.findViewById(R.id.dayLabel);
        dateLabel = (TextView)view.findViewById(R.id.dateLabel);
        timeLabel = (TextView)view.findViewById(R.id.timeLabel);
    }

    public void update (Order purchaseOrder) {
        Realm realm = RealmStore.get();
        Venues venue = realm.where(Venues.class).equalTo("id", purchaseOrder.idVenue).findFirst();

        if (venue != null) {
            this.dayLabel.setText("TONIGHT");

            // Three hours (10,800,000 ms) are taken off the current time so that the hours after
            // midnight still count as the previous night. At 1:30 AM, for instance, the shifted
            // time is 10:30 PM of the day before, and that day's date is shown.
            Date startDate = new Date(Calendar.getInstance().getTimeInMillis() - 3 * 60 * 60 * 1000);

            DateFormat inputDateFormat;
            // Full weekday name, short month, day and year, always in US English whatever the
            // device locale, then upper-cased.
            inputDateFormat = new SimpleDateFormat("EEEE MMM d, yyyy", Locale.US);

            String dateString = inputDateFormat.format(startDate).toUpperCase();
            this.dateLabel.setText(dateString);

            String timeLabelString = "";

            String openString = Helper.formattedHourAndMinutesFromVenueTimeString(venue.realmGet$tonightOpenTime());
            String closeString = Helper.formattedHourAndMinutesFromVenueTimeString(venue.realmGet$tonightCloseTime());

            // The time label is left blank unless both the opening and the closing times format to
            // non-empty strings; otherwise it reads the opening time, a spaced dash, then the
            // closing time.
            if (openString.length() > 0 && closeString.length() > 0) {
                timeLabelString += openString;
                timeLabelString += " - ";
                timeLabelString += closeString;
            }

            this.timeLabel.setText(timeLabelString);
        }
    }
}
