/*
 * A RecyclerView adapter that renders a flat list of unredeemed-order items, where each item is
 * either a date header row or an order row, chosen by its itemType. Each bound row is checked for
 * whether its shift date is tonight's shift, using the first Realm venue in the profile's region
 * or, with no venues, the device's local date. Tonight headers read "TONIGHT", and tonight order
 * rows get a white details button while other rows get a bordered black one. A tap on the details
 * button passes the row's item to the delegate.
 */
package com.lanbetro.prive.venues.unredeemed;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.main.Activity;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public RecyclerView mRecyclerView;
	public Activity mActivity;
	
	/**
	 * Obtained from RealmStore when the adapter is constructed and kept for every
	 * isItTonightSection query; nothing here closes it.
	 */
	Realm realm = RealmStore.get();
	/**
	 * The item at each position decides both its view type and its bound content, so headers and
	 * orders must be interleaved here in display order.
	 */
	public List<Frame.UnredeemedListItem> list = new ArrayList<>();
	
	/**
	 * Must be set before any details button is tapped, because the click handler calls it without
	 * a null check.
	 */
	public AdapterUnredeemedDelegate delegate;
	
	public interface AdapterUnredeemedDelegate
    {
    	void openItem(final Frame.UnredeemedListItem item);
    }

	    // Provide a reference to the views for each data item
	    class UnredeemedHeaderViewHolder extends RecyclerView.ViewHolder
	    {
	        public TextView dateLabel;
	        
	        public UnredeemedHeaderViewHolder(final View view)
	        {
	            super(view);
	            dateLabel = (TextView) view.findViewById(R.id.dateLabel);
	        }
	        
	        /**
	         * Tonight's header shows a fixed word; any other shift date is parsed by Helper and
	         * printed in US English as full weekday, abbreviated month, unpadded day and
	         * four-digit year.
	         */
	        public void update(final boolean tonight, final String shiftDate)
	        {
	        	if (tonight) { dateLabel.setText("TONIGHT"); }
	        	else
	        	{
	        		Date date = Helper.getDateFromShiftDate(shiftDate);
	        		DateFormat df = new SimpleDateFormat("EEEE MMM d, yyyy", Locale.US);
	        		String formattedDate = df.format(date);
	                dateLabel.setText(formattedDate);
	        	}
	        }
	    }
	    
	    class UnredeemedItemViewHolder extends RecyclerView.ViewHolder
	    {
	        public TextView nameLabel;
	        public TextView stateLabel;
	        public TextView quantityLabel;
	        public android.widget.Button viewDetailsButton;
	        
	        public UnredeemedItemViewHolder(final View view)
	        {
	            super(view);
	            
	            nameLabel = (TextView) view.findViewById(R.id.nameLabel);
	            stateLabel = (TextView) view.findViewById(R.id.stateLabel);
	            quantityLabel = (TextView) view.findViewById(R.id.quantityLabel);
	            
	            viewDetailsButton = (android.widget.Button) view.findViewById(R.id.viewDetailsButton);
	        }
	    }
	    
	    // Create new views (invoked by the layout manager)
	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	    {
	    	// Only the HEADER ordinal gets the header layout; every other view type value falls
	    	// through to an order row.
	    	RecyclerView.ViewHolder holder;
	    	
	    	// This ViewHolder is for the Header Cell
	    	if (viewType == Frame.UnredeemedListItem.UnredeemedListItemType.HEADER.ordinal())
	    	{
		    	View itemView = LayoutInflater.from(parent.getContext())
		    			.inflate(R.layout.row_unredeemed_header, parent, false);
			    holder = new UnredeemedHeaderViewHolder(itemView);
	    	}
	    	// This ViewHolder is for the Rows
	    	else
		    {
		    	View itemView = LayoutInflater.from(parent.getContext())
		    			.inflate(R.layout.row_unredeemed_order, parent, false);
			    holder = new UnredeemedItemViewHolder(itemView);
		    }
	    	
	        return holder;
	    }
	    
	    // Return the item view type.
	    @Override
	    public int getItemViewType(final int position)
	    {
	    	// The stored itemType is returned as the view type, so it must hold an enum ordinal
	    	// for the comparison in onCreateViewHolder to work.
	    	Frame.UnredeemedListItem item = list.get(position);
	    	return item.itemType;
	    }
	    
	    @Override
	    public int getItemCount()
	    {
	    	return list.size();
	    }

	    // Replace the contents of a view (invoked by the layout manager)
	    @Override
	    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	    {
	    	final Frame.UnredeemedListItem item = list.get(position);
	    	// Computed for header and order rows alike, which means a Realm query runs on every
	    	// bind.
	    	boolean isItTonight = isItTonightSection(item.shiftDate);
	    	
	    	// Header
	    	if (holder instanceof UnredeemedHeaderViewHolder)
	    	{
	    		UnredeemedHeaderViewHolder h = (UnredeemedHeaderViewHolder) holder;
	    		h.update(isItTonight, item.shiftDate);
	    	}
	        else if (holder instanceof UnredeemedItemViewHolder)
	        {
	        	UnredeemedItemViewHolder h = (UnredeemedItemViewHolder) holder;
	        	
	        	// The venue name, city and state must be non-null, since each is upper-cased
	        	// directly.
	        	h.nameLabel.setText(item.venueName.toUpperCase());
	        	h.stateLabel.setText(item.venueCity.toUpperCase() + ", " + item.venueState.toUpperCase());
	        	h.quantityLabel.setText(item.quantity + "");
	        	
	        	// Tonight
	        	if (isItTonight)
	        	{
		            h.viewDetailsButton.setBackgroundColor(Color.WHITE);
		            h.viewDetailsButton.setTextColor(Color.BLACK);
	        	}
	        	// Other section
	        	else
	        	{
	        		h.viewDetailsButton.setBackgroundResource(R.drawable.black_button_white_border);
		        	h.viewDetailsButton.setTextColor(Color.WHITE);
	        	}

	        	// Details button
	        	h.viewDetailsButton.setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View v) { delegate.openItem(item); }
		        });
	        }
	    }
	    
	    boolean isItTonightSection(final String shiftDate)
	    {
	    	// With venues in the region, only the first result's current shift date is compared,
	    	// by exact string equality.
	    	boolean toReturn = true;
	    	
	    	RealmResults<Venues> venues = realm.where(Venues.class).
		    		equalTo("idRegion", Profile.getIdRegion()).findAll();
	    	if (venues.size() > 0)
	    	{ toReturn = shiftDate.equals(venues.get(0).realmGet$currentShiftDate());  }
	    	
	    	// If we don't have data, toReturn will determine if tonight as shiftDate being today
	    	else
	    	{
	    		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
	    	    // The shift date must have at least three dash-separated numeric parts in year,
	    	    // month, day order; fewer parts or non-numeric text throws. Parts are compared as
	    	    // integers, so a zero-padded month such as 03 matches month 3.
	    	    String shiftDateItems[] = shiftDate.split("-");
	    	    String year = shiftDateItems[0];
	    	    String month = shiftDateItems[1];
	    	    String day = shiftDateItems[2];
	    	    
	    	    // Calendar.MONTH is zero-based, the shift date month is not
	    	    if (Integer.parseInt(month) != new Integer(calendar.get(Calendar.MONTH) + 1) ||
	    	    		(Integer.parseInt(day) != new Integer(calendar.get(Calendar.DAY_OF_MONTH))) ||
	    	    		Integer.parseInt(year) != new Integer(calendar.get(Calendar.YEAR))) { toReturn = false; }
	    	}
	    	
	    	return toReturn;
	    }
}
