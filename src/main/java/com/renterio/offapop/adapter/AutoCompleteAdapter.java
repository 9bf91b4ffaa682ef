/*
 * Backs an autocomplete field with NameIdItem entries, matching typed text anywhere in each name
 * regardless of case. The constructor snapshots the full list into allItems. The filter searches
 * that snapshot on a background thread, and publishResults then rewrites the adapter's shown list
 * on the UI thread, which getView renders. Picking a suggestion puts its name into the field
 * through convertResultToString.
 */
package com.renterio.offapop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renterio.offapop.R;
import com.renterio.offapop.model.NameIdItem;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<NameIdItem> {

    Context context;
    /**
     * items is the same list handed to the superclass, so clear() and add() in publishResults
     * change what getView reads from it; allItems stays the unchanged source for every search.
     */
    List<NameIdItem> items, allItems,filteredItems;

    public AutoCompleteAdapter(Context context, int resource, int textViewResourceId, List<NameIdItem> items) {
        super(context, resource, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.allItems = new ArrayList<>(items);
        this.filteredItems = new ArrayList<>();
    }



    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((NameIdItem)resultValue).name;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if(constraint != null){
                // A new list on every pass: this runs on the filter thread while the UI thread
                // may still be publishing the previous pass's list.
                filteredItems = new ArrayList<>();
                for(NameIdItem item : allItems){
                    // Case-insensitive substring test: typing "ban" keeps both "Bangalore" and
                    // "Urban".
                    if(item.name.toLowerCase().contains(constraint.toString().toLowerCase())){
                        filteredItems.add(item);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
                return filterResults;

            }else{
                // A null constraint yields empty results whose count is 0, so publishResults
                // leaves the shown list untouched.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<NameIdItem> filteredList = (ArrayList<NameIdItem>) results.values;
            // A search with no matches also has count 0 and keeps the previous suggestions on
            // screen rather than emptying the list.
            if(results != null && results.count > 0){
                clear();
                for(NameIdItem item : filteredList){
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        // Inflate only when there is no recycled row to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.autocomplete_text, parent, false);
        }
        NameIdItem item = items.get(position);
        if (item != null) {
            TextView itemView = view.findViewById(R.id.autoCompleteText);
            if (itemView != null) {
                itemView.setText(item.name);
            }
        }

        return view;
    }


}
