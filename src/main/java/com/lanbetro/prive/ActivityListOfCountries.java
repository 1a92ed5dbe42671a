/*
 * Builds a pickable list of countries and lets the user narrow it with a search field. It maps
 * every ISO country to a country-only Locale keyed by its three-letter code, then walks the
 * device's available locales to collect one entry per two-letter code, named in the default
 * language. The entries are sorted by name, and any without a matching flag drawable are dropped
 * before the list goes to AdapterListOfCountries. Each edit of the search field passes lowercased
 * text to the adapter's filter, and both exit paths play a slide-down animation and record an
 * analytics event.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbetro.prive.helpers.PriveAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class ActivityListOfCountries extends Activity {

    private ArrayList<ItemListOfCountries> items = new ArrayList<>();
    private AdapterListOfCountries adapter;
    private EditText searchTextField;
    private ListView list;
    private Map<String, Locale> localeMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_invite_contacts);

        PriveAnalytics.screen("List of Countries");

        this.list = (ListView) findViewById(R.id.recycler_view);

        // The map turns the three-letter country of any available locale back into its two-letter
        // code, for example "FRA" to a Locale whose country is "FR".
        String[] countries = Locale.getISOCountries();
        this.localeMap =  new HashMap<String, Locale>(countries.length);
        for (String country : countries) {
            Locale locale = new Locale("", country);
            localeMap.put(locale.getISO3Country().toUpperCase(), locale);
        }

        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> isoCountryCode2Digit = new ArrayList<>();
        ArrayList<String> countryNames = new ArrayList<>();
        for (Locale locale : locales) {
            try {
                // getISO3Country throws MissingResourceException when no three-letter code exists;
                // a locale whose code has no map entry gives a null row and a
                // NullPointerException; both are caught below, so that locale is skipped.
                if (locale.getISO3Country() != null) {
                    String iso3Country = locale.getISO3Country();
                    Locale row = localeMap.get(iso3Country);
                    String iso2Country = row.getCountry();
                    // Several locales can share a country, such as en_CA and fr_CA, so only the
                    // first one seen adds the code and its display name.
                    if (!iso2Country.trim().isEmpty() && isoCountryCode2Digit.contains(iso2Country) == false) {
                        isoCountryCode2Digit.add(iso2Country);
                        countryNames.add(locale.getDisplayCountry());
                    }
                }
            } catch (MissingResourceException e) {
                Log.e("PRIVE", e.getLocalizedMessage());
            } catch (NullPointerException e){
                Log.e("PRIVE", e.getLocalizedMessage());
            }

        }
        // The two lists grow together, so index i of one matches index i of the other.
        for (int i = 0; i < isoCountryCode2Digit.size(); i++) {
            items.add(new ItemListOfCountries(isoCountryCode2Digit.get(i), countryNames.get(i)));
        }
        // String.compareTo orders by character code, not by language collation.
        Collections.sort(items, new Comparator<ItemListOfCountries>() {
            @Override
            public int compare(ItemListOfCountries o1, ItemListOfCountries o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        // Rows are gathered first and removed afterwards so the index loop never runs over a list
        // that shrinks under it.
        ArrayList<ItemListOfCountries> itemsToRemove = new ArrayList<ItemListOfCountries>();
        for (int i = 0; i < items.size(); i++) {
            // A code such as "US" looks up the drawable country_us; getIdentifier returns 0 when
            // none exists, and that row is removed.
            int resourceId = getResources().getIdentifier("country_" + items.get(i).getISO2Code().toLowerCase(), "drawable", getPackageName());
            if (resourceId == 0) {
                itemsToRemove.add(items.get(i));
            }
        }
        items.removeAll(itemsToRemove);

        this.adapter = new AdapterListOfCountries(this, items);
        this.list.setAdapter(this.adapter);

        this.searchTextField = (EditText) findViewById(R.id.cardInputView);
        this.searchTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = searchTextField.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the activity finishes so the leaving screen slides down instead of using the
        // default transition.
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("ListOfCountries - back button pressed");
    }

    public void close(View v) {
        this.finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("ListOfCountries - close button pressed");
    }
}
