/*
 * Lets the user pick phone contacts and give each a number of passes for a venue, with the total
 * capped by a maximum taken from the intent. Contacts load in the background through
 * Helper.parseContacts behind a progress HUD the user cannot dismiss. The adapter is given a
 * reference to this activity and is refreshed with notifyDataSetChanged after every change to the
 * lists. Confirming a quantity stores the contact in selectedContacts, and confirmPasses turns
 * contacts with a positive quantity into JSON for the confirmation screen. Bus events, registered
 * in onCreate and unregistered in onDestroy, close the screen, reset a selection or toggle the
 * offline banner.
 */
package com.lanbetro.prive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.ListenerReadContacts;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySelectContacts extends FragmentActivity
{
	private AdapterSelectContacts adapter;
	private RecyclerView recyclerView;
	private FrameLayout frameNoConnection;
	/**
	 * Most recently added or picked contact. scrollToLastContact only scrolls to it if it is in
	 * contactsList, so manually entered numbers are never scrolled to.
	 */
	private ParsedContact lastContact;

	public Button passToButton;
	public EditText searchTextField;
	public RelativeLayout rootView;
	public RelativeLayout clearSearchButton;
	public RelativeLayout passToView;

	/**
	 * Numbers typed in through passTo or addContact, kept separate from contactsList because
	 * prepareData replaces that list wholesale.
	 */
	public List<ParsedContact> manualContactsList = new ArrayList<ParsedContact>();
	public List<ParsedContact> contactsList = new ArrayList<ParsedContact>();
	/**
	 * Keyed by firstName + lastName + phone. Removed contacts stay in the map with quantity 0
	 * instead of being deleted, which is why confirmPasses skips non-positive quantities.
	 */
	public HashMap<String, ParsedContact> selectedContacts = new HashMap<String, ParsedContact>();

	/**
	 * Total passes that may be shared across all contacts. It defaults to 0 when the intent lacks
	 * the extra, leaving nothing available.
	 */
	public int absoluteMaximum = 0;

	int idVenue = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_history);
		// Resizes the window for the keyboard so the list above the search field stays reachable
		// while typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		PriveAnalytics.screen("Select Contacts");

		Button addContactButton = findViewById(R.id.addButton);
		addContactButton.setPaintFlags(addContactButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Clearing the transformation method drops the button's default all-caps text, so the
		// underlined label shows as written.
		addContactButton.setTransformationMethod(null);

		frameNoConnection = findViewById(R.id.containerView);
		// Sets only the starting state; handleNetworkStatusChanged updates the banner afterwards.
		frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

		idVenue = getIntent().getIntExtra("idVenue", -1);
		absoluteMaximum = getIntent().getIntExtra("absoluteMaximum", 0);

		recyclerView = findViewById(R.id.checkbox);
		rootView = findViewById(R.id.customPanel);
		adapter = new AdapterSelectContacts();
		adapter.mActivity = this;
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemViewCacheSize(0);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		adapter.mRecyclerView = recyclerView;
		adapter.mLayoutManager = mLayoutManager;

		searchTextField = findViewById(R.id.cardInputView);
		searchTextField.addTextChangedListener(new TextWatcher()
		 {
			 public void afterTextChanged(Editable s)
			 {
				 String text = searchTextField.getText().toString().toLowerCase(Locale.getDefault());
				 adapter.filter(text);
			 }

			 public void beforeTextChanged(CharSequence s, int start, int count, int after)
			 {
			 }

			 public void onTextChanged(CharSequence s, int start, int before, int count)
			 {
			 }
		 });

		clearSearchButton = findViewById(R.id.cardInputWidget);
		// The hint is captured once so it can be restored when the field loses focus, since
		// focusing blanks it.
		final String hintText = searchTextField.getHint().toString();
		searchTextField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				searchTextField.setHint(hasFocus ? "" : hintText);
				// The clear button stays visible while the field is focused, or while it still
				// holds text after focus leaves.
				clearSearchButton.setVisibility(hasFocus || searchTextField.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
			}
		});

		passToView = findViewById(R.id.imageView);
		passToButton = findViewById(R.id.pager);

		prepareData();

		AppDelegate.getBus().register(this);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
		PriveAnalytics.track("Select Contacts - back button pressed");
		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppDelegate.getBus().unregister(this);
	}

	public void close(View v)
	{
		if (v != null)
		{
			PriveAnalytics.track("Select Contacts - close button pressed");
		}
		finish();
		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
	}

	void prepareData()
	{
		final KProgressHUD hud = KProgressHUD.create(this);
		// Not cancellable, so the list cannot be used before contacts arrive; only the load
		// callback dismisses it.
		hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setWindowColor(Color.argb(230, 19, 19, 19)).setCancellable(false).setAnimationSpeed(1).show();

		Helper.parseContacts(new ListenerReadContacts()
		{
			public void complete(List<ParsedContact> parsedContacts, HashMap<String, ParsedContact> uniqueContacts)
			{
				contactsList = parsedContacts;
				// complete may be called off the main thread, so the adapter refresh and HUD
				// dismissal are posted to the UI thread.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						adapter.notifyDataSetChanged();
						hud.dismiss();
					}
				});
			}
		});
	}

	public void confirmPasses(View v)
	{
		PriveAnalytics.track("Select Contacts - confirm passes button pressed");
		Intent intent = new Intent(this, ActivityConfirmPasses.class);

		JSONObject jObj = new JSONObject();
		// Each contact is wrapped in its own try, so a JSONException for one contact still lets
		// the others be serialised.
		for (ParsedContact c : selectedContacts.values())
		{
			try
			{
				if (c.quantity > 0)
				{
					JSONObject j = new JSONObject();
					j.put("firstName", c.firstName);
					j.put("lastName", c.lastName);
					j.put("phone", c.phone);
					j.put("quantity", c.quantity);
					j.put("type", c.type);
					// The output is keyed by phone, so two selected entries with the same phone
					// collapse into one, the later one in map order winning.
					jObj.put(c.phone, j);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		intent.putExtra("selectedContacts", jObj.toString());
		intent.putExtra("idVenue", idVenue);
		// If no contact has a positive quantity, the object is empty and a toast is shown instead
		// of navigating.
		if (jObj.length() > 0)
		{
			startActivity(intent);
			overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
		}
		else
		{
			Toast.makeText(this, "Please select some contacts to continue", Toast.LENGTH_SHORT).show();
		}
	}

	public void showPicker(final ParsedContact contact, final String key)
	{
		// Clears the search first so the full list is showing when the picker returns and scrolls.
		clearSearchField(clearSearchButton);
		DialogEntrancesQuantityPicker dialog = new DialogEntrancesQuantityPicker(this);
		dialog.delegate = new DialogEntrancesQuantityPicker.DelegateEntrancesQuantityPicker()
		{
			public ParsedContact getContact()
			{
				return contact;
			}

			// Passes still free for this contact, counting the ones it already holds
			public int getAvailableMaximum()
			{
				// This contact's own key is skipped so it may re-pick its current count. For
				// example, with a maximum of 10, others holding 3 and 2 and this contact holding
				// 4, the method returns 5.
				int alreadySelected = 0;
				for (String k : selectedContacts.keySet())
				{
					if (!TextUtils.equals(k, key))
					{
						alreadySelected += selectedContacts.get(k).quantity;
					}
				}
				return absoluteMaximum - alreadySelected;
			}

			public void confirm(int quantity)
			{
				contact.quantity = quantity;
				lastContact = contact;
				// put replaces any earlier entry under the same key, so re-picking updates the
				// quantity rather than adding a duplicate.
				selectedContacts.put(key, contact);
				adapter.notifyDataSetChanged();
				scrollToLastContact();
			}
		};
		dialog.show();
	}

	public void passTo(View v)
	{
		// Read before the field is cleared on the next lines.
		final String searchedText = searchTextField.getText().toString();
		passToView.setVisibility(View.GONE);
		searchTextField.setText("");
		stopSearching();

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// The device locale's country serves as the default region, used for numbers typed without
		// an international prefix.
		String countryCode = Locale.getDefault().getCountry();

		try
		{
			Phonenumber.PhoneNumber number = phoneUtil.parse(searchedText, countryCode.toUpperCase());
			String international = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			ParsedContact contact = new ParsedContact("", "", international, "");
			// With empty names, the key reduces to the formatted international number.
			String key = contact.firstName + contact.lastName + contact.phone;
			manualContactsList.add(contact);
			lastContact = contact;
			showPicker(contact, key);
		}
		catch (NumberParseException e)
		{
		}
		adapter.notifyDataSetChanged();
	}

	public void addContact(View v)
	{
		PriveAnalytics.track("Select Contacts - press on contact");
		DialogAddContact dialog = new DialogAddContact(this);
		dialog.delegate = new DialogAddContact.DelegateAddContact()
		{
			public void confirm(String formattedNumber)
			{
				// Unlike passTo, no quantity picker is opened; the number just joins the list
				// unselected.
				ParsedContact c = new ParsedContact("", "", formattedNumber, "");
				manualContactsList.add(c);
				lastContact = c;
				stopSearching();
				adapter.notifyDataSetChanged();
				scrollToLastContact();
			}
		};
		dialog.show();
	}

	public int getAvailableMaximum()
	{
		int alreadySelected = 0;
		// Counts every entry, including those zeroed by removal, which add 0. For example, a
		// maximum of 6 with quantities 2 and 0 leaves 4.
		for (String key : selectedContacts.keySet())
		{
			alreadySelected += selectedContacts.get(key).quantity;
		}

		return absoluteMaximum - alreadySelected;
	}

	public void stopSearching()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		// Moving focus to the root takes focus off the search field, which triggers its focus
		// listener to restore the hint.
		rootView.requestFocus();

		clearSearchButton.setVisibility(View.GONE);
	}

	public void clearSearchField(View v)
	{
		searchTextField.setText("");
		stopSearching();
		scrollToLastContact();
	}

	@Subscribe
	public void handleNotification(String event)
	{
		if (event.equals("entrancePassed"))
		{
			// Finishes without the slide-down animation that close applies.
			finish();
		}
	}

	@Subscribe
	public void handleRemoveSelectedContactNotification(Constants.RemoveSelectedContactEvent event)
	{
		// Rebuilds the same name-and-phone key used for selectedContacts. The entry is zeroed
		// rather than removed, so the map keeps it.
		String key = event.contactCard.firstName + event.contactCard.lastName + event.contactCard.phone;
		selectedContacts.get(key).quantity = 0;

		List<ParsedContact> newList = new ArrayList<ParsedContact>();
		for (ParsedContact scc : contactsList)
		{
			newList.add(scc);
		}
		contactsList.clear();
		contactsList = newList;
		adapter.notifyDataSetChanged();
	}

	@Subscribe
	public void handleNetworkStatusChanged(final Constants.NetworkStatusChanged notification)
	{
		frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
	}

	@Subscribe
	public void handleEntrancesRedeemed(final Constants.LocalNotificationShowEntrancesRedeemed notification)
	{
		EntrancesRedeemedView.create(notification, this).present();
	}

	@Subscribe
	public void handleHideEntrancesRedeemed(final Constants.LocalNotificationHideEntrancesRedeemed notification)
	{
		if (idVenue == notification.idVenue)
		{
			// Passing null skips the close-button analytics event.
			close(null);
		}
	}

	void scrollToLastContact()
	{
		// indexOf finds the position through the contact's equals, and the contains check prevents
		// scrolling to index -1.
		if (lastContact != null && contactsList.contains(lastContact))
		{
			int index = contactsList.indexOf(lastContact);
			recyclerView.scrollToPosition(index);
		}
	}
}
