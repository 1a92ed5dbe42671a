/*
 * Binds country Items to list rows and turns a row tap into the screen's result. The list passed
 * to the constructor is used directly for display and is the one filter clears and refills, while
 * allCountries is a separate copy of the starting items that every search runs against. getView
 * reuses rows through ViewHolder. A tap posts a country-changed event on the app bus, returns the
 * upper-case code in an OK result, closes the activity and tracks the choice.
 */
package com.lanbetro.prive.welcome.countries;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Adapter extends BaseAdapter {
    /**
     * Not copied: this is the caller's own list, and filter changes it in place.
     */
    private List<Item> listOfCountriesItemList = null;
    Activity mActivity;
    LayoutInflater inflater;

    private ArrayList<Item> allCountries;

    public Adapter(Activity activity, List<Item> listOfCountriesItems) {
        mActivity = activity;
        this.listOfCountriesItemList = listOfCountriesItems;
        inflater = LayoutInflater.from(mActivity);
        // Copying here captures the full set before any filtering empties the shared list.
        this.allCountries = new ArrayList<>();
        this.allCountries.addAll(listOfCountriesItems);
    }

    public class ViewHolder {
        ImageView flagImageView;
        TextView nameLabel;
    }

    @Override
    public int getCount() {
        return listOfCountriesItemList.size();
    }

    @Override
    public Item getItem(int position) {
        return listOfCountriesItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means there is no recycled row; otherwise the holder stored in the tag
        // avoids repeated findViewById calls.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_of_countries_item, null);

            // Locate the views in list_of_countries_item.xml
            holder.flagImageView = view.findViewById(R.id.flagImageView);
            holder.nameLabel = view.findViewById(R.id.nameLabel);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set the results into the views
        holder.nameLabel.setText(listOfCountriesItemList.get(position).getName());

        Resources res = mActivity.getResources();
        // Uses the same "country_xx" naming as the list builder, e.g. "DE" gives "country_de".
        Integer resourceId = res.getIdentifier("country_" + listOfCountriesItemList.get(position).getISO2Code().toLowerCase(Locale.ROOT), "drawable", mActivity.getPackageName());

        if (resourceId != 0) {
            Drawable flagDrawable = ResourcesCompat.getDrawable(res, resourceId, null);

            holder.flagImageView.setImageDrawable(flagDrawable);
        }

        // Listen for ListView Item @ Click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is captured when the row is bound but read from the list at tap
                // time, so the code comes from whatever the current filtered list holds at that
                // index.
                String countryCode = listOfCountriesItemList.get(position).getISO2Code().toUpperCase();

                Constants.LocalNotificationCountryChanged notification = new Constants.LocalNotificationCountryChanged();
                notification.countryCode = countryCode;
                AppDelegate.getBus().post(notification);


                Intent intent = new Intent();
                intent.putExtra("countryCode", countryCode);
                // The login screen starts this one with request code 1 and reads this
                // "countryCode" extra in onActivityResult.
                mActivity.setResult(mActivity.RESULT_OK, intent);

                mActivity.finish();
                mActivity.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

                PriveAnalytics.track("ListOfCountries - clicked on country",
                        new Properties().putValue(
                                "code",
                                listOfCountriesItemList.get(position).getISO2Code().toUpperCase()
                        ).putValue(
                                "name",
                                listOfCountriesItemList.get(position).getName()
                        )
                );
            }
        });
        return view;
    }

    // Filters the list by country name
    public void filter(String charText) {
        // Both sides are lower-cased with the default locale, so matching is a case-insensitive
        // substring test: "ger" keeps "Germany", "Niger" and "Algeria".
        charText = charText.toLowerCase(Locale.getDefault());
        listOfCountriesItemList.clear();
        // An empty query restores every country in the sorted order the constructor received.
        if (charText.length() == 0) {
            listOfCountriesItemList.addAll(allCountries);
        } else {
            for (Item country : allCountries) {
                if (country.getName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    listOfCountriesItemList.add(country);
                }
            }
        }
        // Needed so the ListView redraws from the changed list and its new getCount.
        notifyDataSetChanged();
    }
}
