package fi.dormeza.vowifi.application.setupwizard;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import ir.mci.vowifi.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Country picker for the MSISDN configuration and country code specification
 */
public class CountryPickerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Compares by localized name with a Collator for the default locale; null countries or names
     * compare as equal.
     */
    private final class CountryComparator implements Comparator {
        @Override
        public final int compare(final Object o1, final Object o2) {
            // Getting the collator on each compare keeps it in step with the current default
            // locale, at some cost per comparison.
            final Collator collator = Collator.getInstance(Locale.getDefault());
            CountryInfo countryA = (CountryInfo) o1;
            CountryInfo countryB = (CountryInfo) o2;

            return (countryA != null && countryB != null
                    && countryA.name != null && countryB.name != null
                ? collator.compare(countryA.name, countryB.name) : 0);
        }
    }

    private PhoneNumberUtil phoneUtil;
    private List<CountryInfo> countries = new ArrayList<>();
    private CountryListAdapter adapter = null;
    private ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.country_picker_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.country_picker_toolbar);
        toolbar.setTitle(getString(R.string.activation_config_msisdn_select_country_title));
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Shared instance of the phone number utility, used for calling codes and the supported
        // region set.
        phoneUtil = PhoneNumberUtil.getInstance();

        // May be null, in which case no row is preselected.
        String currentlySelectedRegion = getIntent().getStringExtra("current_region");

        // The list is built only once per activity instance.
        if (listView == null) {
            // store existing countries
            List<Locale> localeList = Arrays.asList(Locale.getAvailableLocales());
            List<String> countryList = Arrays.asList(Locale.getISOCountries());

            // find the localized names of all regions known to phoneUtil
            // while taking into account names in other languages
            for (String regionCode : new ArrayList<>(Collections.unmodifiableSet(phoneUtil.getSupportedRegions()))) {
                if (countryList.contains(regionCode)) {
                    CountryInfo country = new CountryInfo();
                    country.callingCode = String.valueOf(phoneUtil.getCountryCodeForRegion(regionCode));
                    country.regionCode = regionCode;

                    // A locale with an empty language and only a region, used just to look up
                    // country display names.
                    Locale locale = new Locale("", regionCode);
                    country.name = locale.getDisplayCountry();

                    for (Locale otherLocale : localeList) {
                        if (otherLocale.getCountry().equalsIgnoreCase(regionCode)) {
                            // Adds the country name in each locale for that region, plus its
                            // three-letter code, so searches match other languages.
                            country.alternateNames.add(locale.getDisplayCountry(otherLocale));
                            country.alternateNames.add(locale.getISO3Country());
                        }
                    }

                    // A US-English name is shown as a second line only when the device language is
                    // not English.
                    if (!Locale.getDefault().getLanguage().equals(Locale.US.getLanguage())) {
                        country.alternateName = locale.getDisplayCountry(Locale.US);
                    }

                    countries.add(country);
                }
            }

            // sort countries to alphabetical order
            Collections.sort(countries, new CountryComparator());

            listView = (ListView) findViewById(R.id.country_listview);
            listView.setEmptyView(findViewById(R.id.no_results_textview));

            adapter = new CountryListAdapter(this, countries);
            // Set before getSelectedPosition so that call can find the preselected row.
            adapter.selectedRegionCode = currentlySelectedRegion;

            listView.setAdapter(adapter);
            listView.setFastScrollEnabled(true);
            int selectedPosition = adapter.getSelectedPosition();
            // -1 means no match, so the list keeps its top position.
            if (selectedPosition >= 0)
                listView.setSelection(selectedPosition);

            listView.setOnItemClickListener(this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.country_code_selector_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }


        // hook keyboard events to pass user input to search list adapter
        if (searchView != null) {
            // Filters the adapter on each query change; returning false leaves the default
            // handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public final boolean onQueryTextChange(String query) {
                    adapter.getFilter().filter(query);
                    return false;
                }

                @Override
                public final boolean onQueryTextSubmit(String query) {
                    // The list already follows each change; false lets the view close the keyboard.
                    return false;
                }
            });
        }


        return super.onCreateOptionsMenu(menu);
    }



    /**
     * Called when an item on this activity is clicked
     * @param parent ListView specific: The parent view
     * @param view ListView specific: The view to which the user clicked input
     * @param position Listview specific: The position of the item in list
     * @param id Not used
     */
    @Override
    public void onItemClick(final AdapterView<?> parent,
                                  final View view, final int position,
                                  final long id) {

        // return the country stored in the clicked view
        final Intent returnIntent = new Intent();
        // The tag is the CountryInfo that getView bound to this row, so it matches the filtered
        // list.
        returnIntent.putExtra("selection_result", (CountryInfo) view.getTag());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean retVal = true;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(menuItem);
                break;
        }

        return retVal;
    }

}
