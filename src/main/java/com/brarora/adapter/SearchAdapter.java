/*
 * Backs a list of strings with a filter that keeps an item when the typed text matches the start
 * of that item after its first character. The first time the filter runs, it copies the full list
 * and from then on always filters from that copy. Each result then replaces the list that
 * getCount, getItem and getView read. An empty query brings the full copy back.
 */
package com.brarora.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.brarora.R;
import com.brarora.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * The list currently shown. It starts as the constructor's list and is replaced by each filter
     * result.
     */
    private List<String> items;
    /**
     * Snapshot of the full list, taken only on the first filtering run. Entries added to the
     * constructor's list after that are not seen by the filter.
     */
    private List<String> originalItems;
    private SearchFilter filter;

    public SearchAdapter(Activity activity, int resource, List<String> items) {
        super(activity, resource, items);

        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getItemText(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so every query goes through the same filter and the same
        // snapshot.
        if (filter == null) {
            filter = new SearchFilter();
        }

        return filter;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered. The holder stored in the tag
        // avoids calling findViewById again.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_search, null);
            holder = new ViewHolder();
            holder.textView = (CustomTextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(items.get(position));

        return convertView;
    }

    private class SearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (originalItems == null) {
                originalItems = new ArrayList<>(items);
            }

            // A null or empty query returns the snapshot itself, so the shown list becomes that
            // full list again.
            if (constraint == null || constraint.length() == 0) {
                results.values = originalItems;
                results.count = originalItems.size();
            } else {
                // Query and items are both lowercased, so matching ignores case.
                String filterString = constraint.toString().toLowerCase();
                List<String> filteredNames = new ArrayList<>();

                List<String> data = originalItems;
                for (int i = 0, l = data.size(); i < l; i++) {
                    String nameFull = data.get(i);
                    // The first character is a prefix and is skipped when matching
                    String nameSub = nameFull.substring(1).toLowerCase();
                    if (nameSub.startsWith(filterString)) {
                        filteredNames.add(nameFull);
                    }
                }

                results.values = filteredNames;
                results.count = filteredNames.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            items = (List<String>)results.values;

            // With no results the adapter is marked invalid instead of changed, which an
            // AdapterView treats as having no valid data.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    private class ViewHolder {
        CustomTextView textView;
    }
}
