/*
 * Backs the country-picker ListView. The list passed in by the caller is the visible list, and a
 * copy made in the constructor holds the full set. filter clears the visible list and refills it
 * from that copy by case-insensitive name match. getView binds the name, looks up a flag drawable
 * from the ISO2 code and sets a click handler. The handler posts LocalNotificationCountryChanged
 * on the app bus, returns the upper-cased code as the activity result, finishes with a slide-down
 * animation and tracks the choice.
 */
package com.lanbetro.prive;

import android.app.Activity;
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

import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the listview in the list of countries
 */
public class AdapterListOfCountries extends BaseAdapter {
	ActivityListOfCountries mActivity;
	LayoutInflater inflater;
    /**
     * The caller's own list object; filter clears and refills it in place, so the caller sees the
     * filtered contents too.
     */
    private List<ItemListOfCountries> listOfCountriesItemList = null;
    /**
     * Full set captured at construction; every filter call rebuilds from it.
     */
    private ArrayList<ItemListOfCountries> arraylist;

    /**
     * constructor of class
     * @param mActivity activity showing the list
     * @param listOfCountriesItemList list of the countries to show
     */
	public AdapterListOfCountries(ActivityListOfCountries mActivity, List<ItemListOfCountries> listOfCountriesItemList) {
		this.mActivity = mActivity;
        this.listOfCountriesItemList = listOfCountriesItemList;
		inflater = LayoutInflater.from(mActivity);
        this.arraylist = new ArrayList<>();
        // A separate copy is needed because filter clears the visible list; sharing one list would
        // lose every country on the first filter.
        arraylist.addAll(listOfCountriesItemList);
    }
	
	@Override
	public int getCount() {
		return listOfCountriesItemList.size();
	}

	@Override
	public ItemListOfCountries getItem(int position) {
		return listOfCountriesItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder{
		ImageView flagImageView;
		TextView nameLabel;
	}


	/**
	 * gets the view to be shown in the list
	 * @param position current row. We need to display the correct info based on this position
	 * @return view of the inflated row
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		// Inflates and looks up views only for new rows; recycled rows get their holder back from
		// the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.intercom_team_profile, null);
			holder.flagImageView = (ImageView) view.findViewById(R.id.intercom_author_avatar);
			holder.nameLabel = (TextView) view.findViewById(R.id.choosePhotoButton);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

        holder.nameLabel.setText(listOfCountriesItemList.get(position).getName());

        // locate file for flag
        Resources res = mActivity.getResources();
        // Builds the drawable name from the lower-cased ISO2 code, e.g. "FR" looks up country_fr.
        // getIdentifier returns 0 when no such drawable exists.
        Integer resID = res.getIdentifier("country_" + listOfCountriesItemList.get(position).getISO2Code().toLowerCase(), "drawable" , mActivity.getPackageName());
        // Without a flag drawable the image view is left as it was.
        if (resID != 0){
            Drawable drawable = ResourcesCompat.getDrawable(res, resID, null);
            holder.flagImageView.setImageDrawable(drawable);
        }

        // set listener for selecting country
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Looks up the country by position at click time, so it reads whatever the
                // filtered list holds at that moment.
                String selectedCode  = listOfCountriesItemList.get(position).getISO2Code().toUpperCase();

                Constants.LocalNotificationCountryChanged notification = new Constants.LocalNotificationCountryChanged();
                notification.countryCode = selectedCode;
                // The code goes out both on the bus and in the result intent below, so bus
                // listeners and the calling activity each receive it.
                AppDelegate.getBus().post(notification);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("countryCode", selectedCode);
                mActivity.setResult(Activity.RESULT_OK, returnIntent);
                mActivity.finish();
                mActivity.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

                PriveAnalytics.track("ListOfCountries - clicked on country", new Properties().putValue("code", listOfCountriesItemList.get(position).getISO2Code().toUpperCase()).putValue("name", listOfCountriesItemList.get(position).getName()));
            }
        });

        return view;
	}

    // Filter countries by name
    public void filter(String charText) {
        // Both sides are lower-cased with the default locale, so "ger" matches "Germany".
        charText = charText.toLowerCase(Locale.getDefault());
        listOfCountriesItemList.clear();
        if (charText.length() == 0) {
            listOfCountriesItemList.addAll(arraylist);
        }
        else
        {
            for (ItemListOfCountries wp : arraylist)
            {
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    listOfCountriesItemList.add(wp);
                }
            }
        }
        // Redraws the ListView from the refilled list.
        notifyDataSetChanged();
    }}
