/*
 * Filterable list adapter for the country picker that keeps the full country list apart from the
 * rows currently shown. Counting, item lookup and row views all read filteredCountries rather than
 * the base ArrayAdapter list. The filter rebuilds filteredCountries from countries by calling
 * CountryInfo.matches on each entry. The caller sets selectedRegionCode before asking
 * getSelectedPosition, which looks only among the rows shown.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import ir.mci.vowifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for providing a filterable list of countries
 */
final class CountryListAdapter extends ArrayAdapter {
    /**
     * performFiltering runs on the framework's worker thread and only builds a new list.
     * publishResults runs on the UI thread and swaps that list into filteredCountries.
     */
    private final class CountryFilter extends Filter {
        @Override
        protected final FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<CountryInfo> filtered_countries = new ArrayList<>();

            for (int counter = 0; counter < countries.size(); counter++) {
                CountryInfo country = countries.get(counter);

                if (country.matches(constraint.toString()))
                    filtered_countries.add(country);
            }

            results.count = filtered_countries.size();
            results.values = filtered_countries;
            return results;
        }

        @Override
        protected final void publishResults(CharSequence constraint,
                                            FilterResults results) {
            filteredCountries.clear();
            if (results.values != null) {
                filteredCountries.addAll((List<CountryInfo>) results.values);
                notifyDataSetChanged();
            } else {
                filteredCountries.addAll(countries);
            }

        }
    }

    /**
     * Rows currently shown; it starts as a copy of every country, so the list is full before any
     * query.
     */
    private List<CountryInfo> filteredCountries = new ArrayList<>();
    private List<CountryInfo> countries;
    private Context context;
    String selectedRegionCode = null;

    public CountryListAdapter(Context context, List<CountryInfo> countries) {
        super(context, R.layout.country_picker_list_item, countries);

        this.context = context;
        this.countries = countries;
        this.filteredCountries.addAll(countries);
    }

    private CountryInfo getCountryAt(int position) {
        return this.filteredCountries.get(position);
    }

    /**
     * Linear search of the shown rows that compares region codes case-insensitively, so "fi" finds
     * a row with regionCode "FI". Returns -1 when no code is set or the country is filtered out.
     */
    public final int getSelectedPosition() {
        int selectedPosition = -1;

        int count = getCount();
        if (selectedRegionCode != null) {
            for (int i = 0; i < count; i++) {
                if (getCountryAt(i).regionCode.equalsIgnoreCase(selectedRegionCode)) {
                    selectedPosition = i;
                    break;
                }
            }
        }

        return selectedPosition;
    }

    @Override
    public final int getCount() {
        return this.filteredCountries.size();
    }

    @Override
    public final Filter getFilter() {
        return new CountryFilter();
    }

    @Override
    public final Object getItem(int position) {
        return getCountryAt(position);
    }

    /**
     * Ids are just row positions, so the same id points to a different country after the filter
     * changes.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView,
                              ViewGroup parent) {

        // Inflates a row only when no recycled view is given; a recycled row gets every field
        // rewritten below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.country_picker_list_item, parent, false);
        }

        CountryInfo country = filteredCountries.get(position);

        TextView countryNameView = (TextView) convertView.findViewById(R.id.country_name_textview);
        countryNameView.setText(country.name);

        TextView alternativeNameView = (TextView) convertView.findViewById(R.id.alternate_country_name_textview);
        // The alternate-name line is hidden rather than left blank when there is none, so a
        // recycled row drops the previous country's text.
        if (country.alternateName != null && country.alternateName.length() > 0) {
            alternativeNameView.setVisibility(View.VISIBLE);
            alternativeNameView.setText(country.alternateName);
        } else {
            alternativeNameView.setVisibility(View.GONE);
        }
        TextView countryCodeView = (TextView) convertView.findViewById(R.id.country_code_textview);
        // A calling code of "358" shows as "+358".
        countryCodeView.setText("+" + country.callingCode);

        // The row carries its CountryInfo as a tag, which the picker reads on a click to return
        // the chosen country.
        convertView.setTag(country);
        return convertView;
    }
}
