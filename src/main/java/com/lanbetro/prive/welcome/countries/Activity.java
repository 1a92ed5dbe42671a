/*
 * Shows a searchable list of countries that the device's locale data knows about and for which a
 * flag drawable exists. onCreate maps ISO3 codes to country-only locales, then walks the available
 * locales to collect one ISO2 code and display name per country. It sorts the pairs by name, drops
 * those without a "country_xx" drawable, and hands the list to Adapter. The search field feeds
 * Adapter.filter, which edits that same items list in place. Picking a row is handled in Adapter;
 * back and close only dismiss the screen with a slide-down animation.
 */
package com.lanbetro.prive.welcome.countries;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.PriveAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class Activity extends android.app.Activity {
    private Map<String, Locale> localeMap;
    /**
     * Shared with Adapter, which clears and refills it while filtering, so after the first search
     * it holds only the rows currently shown.
     */
    private ArrayList<Item> items = new ArrayList<>();
    private ListView list;
    private EditText searchTextField;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_countries);

        PriveAnalytics.screen("List of Countries");

        list = findViewById(R.id.listView);

        String[] countries = Locale.getISOCountries();
        // Keyed by upper-case ISO3 code so that a locale's getISO3Country result can be turned
        // back into its two-letter code, e.g. "FRA" to "FR".
        localeMap = new HashMap<>(countries.length);
        for (String country : countries) {
            Locale locale = new Locale("", country);
            localeMap.put(locale.getISO3Country().toUpperCase(), locale);
        }

        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> code = new ArrayList<>();
        ArrayList<String> name = new ArrayList<>();

        for (Locale locale : locales) {
            try {
                if(locale.getISO3Country() != null) {
                    // A locale with no country gives an empty ISO3 code that has no map entry; get
                    // then returns null, and the dereference throws the NullPointerException
                    // caught below.
                    String iso2Country = localeMap.get(locale.getISO3Country()).getCountry();

                    // Many locales share a country, such as en_US and es_US, so only the first one
                    // seen for each code is kept, and its name is taken in the default locale.
                    if (iso2Country.trim().length() > 0 && !code.contains(iso2Country)) {
                        code.add(iso2Country);
                        name.add(locale.getDisplayCountry());
                    }
                }
            } catch (MissingResourceException e) {
                Log.e("PRIVE", e.getLocalizedMessage());
            } catch (NullPointerException e) {
                Log.e("PRIVE", e.getLocalizedMessage());
            }
        }

        for (int i = 0; i < code.size(); i++) {
            items.add(new Item(code.get(i), name.get(i)));
        }

        // String.compareTo orders by character code, so this sort is case-sensitive and not
        // locale-aware.
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        ArrayList<Item> notFound = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            // A code "FR" becomes the resource name "country_fr"; getIdentifier returns 0 when no
            // such drawable is packaged.
            int resId = getResources().getIdentifier("country_" + items.get(i).getISO2Code().toLowerCase(Locale.ROOT), "drawable", getPackageName());
            if (resId == 0) {
                notFound.add(items.get(i));
            }
        }

        // Removing after the loop keeps the indices stable while scanning.
        items.removeAll(notFound);

        adapter = new Adapter(Activity.this, items);
        list.setAdapter(adapter);

        searchTextField = findViewById(R.id.searchTextField);
        searchTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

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
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("ListOfCountries - back button pressed");
    }

    public void close(View v) {
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("ListOfCountries - close button pressed");
    }
}
