/*
 * Shows a full-screen dialog with a list of labelled actions, chosen by a list type number passed
 * in the arguments. Tapping a row reports its position and label to an ItemActionListener, then
 * closes the dialog. The listener is the parent fragment if there is one, else the host context.
 * If a viewId argument was given, it is passed along in the three-argument callback form.
 */
package com.brarora.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brarora.R;
import com.brarora.swipe.ItemActionListener;
import com.brarora.widgets.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the actions for a list type; the chosen item is passed to the
 * parent fragment, or to the host when there is none.
 */
public class ItemListDialogFragment extends BaseDialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so clicks after detachment reach no one.
     */
    private ItemActionListener listener;
    /**
     * -1 means no viewId argument was given.
     */
    private int targetViewId = -1;
    /**
     * Filled by populateItems. The same list object is read by ItemAdapter and by the click
     * handler.
     */
    private List<String> items = new ArrayList<>();

    /**
     * The list type picks the rows in populateItems. Without a viewId, clicks use the two-argument
     * callback.
     */
    public static ItemListDialogFragment newInstance(int listType) {
        final ItemListDialogFragment fragment = new ItemListDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("list_type", listType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing a viewId makes clicks go to onItemSelected with it as the last argument, instead of
     * to the two-argument onItemSelected.
     */
    public static ItemListDialogFragment newInstanceWithViewId(int listType, int viewId) {
        final ItemListDialogFragment fragment = new ItemListDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("list_type", listType);
        args.putInt("viewId", viewId);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new ItemAdapter(items));
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
    }

    /**
     * Types 1 and 6 differ only in the last row, block or unblock. Types 3 and 4 have a single
     * row. Any other number leaves the list empty, so only the cancel button is shown.
     */
    private void populateItems(int listType) {
        items.clear();
        switch (listType) {
            case 1:
                items.add(getString(R.string.Share));
                items.add(getString(R.string.Report_this_talk));
                items.add(getString(R.string.Copy_Link));
                items.add(getString(R.string.Block_User));
                break;
            case 2:
                items.add(getString(R.string.Anyone));
                items.add(getString(R.string.Only_my_followers));
                break;
            case 5:
                items.add(getString(R.string.Yes));
                items.add(getString(R.string.No));
                break;
            case 6:
                items.add(getString(R.string.Share));
                items.add(getString(R.string.Report_this_talk));
                items.add(getString(R.string.Copy_Link));
                items.add(getString(R.string.Unblock_User));
                break;
            case 4:
                items.add(getString(R.string.Block_User));
                break;
            case 3:
                items.add(getString(R.string.Unblock_User));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.brarora.R.layout.fragment_item_list_dialog, container, false);
        Activity activity = getActivity();
        // getDialog() must be non-null here, so this fragment has to be shown as a dialog. The
        // status bar colour needs the activity from getActivity().
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getDialog().getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        }
        // -1 stays as the marker for "no viewId", so a real id of -1 would be routed to the
        // two-argument onItemSelected.
        if (getArguments().containsKey("viewId")) {
            targetViewId = getArguments().getInt("viewId");
        }
        // The list is filled before initViews attaches the adapter, so the first layout already
        // shows every row.
        populateItems(getArguments().getInt("list_type"));
        initViews(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment takes priority over the host. Whichever is chosen must implement
        // ItemActionListener or the cast throws.
        Fragment parent = getParentFragment();
        if (parent != null) {
            listener = (ItemActionListener) parent;
        } else {
            listener = (ItemActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView label;
        /**
         * Field initializers run after the super constructor call, so itemView is already set when
         * this lookup happens.
         */
        private View divider = itemView.findViewById(R.id.viewLine);

        ItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_item_list_dialog_item, parent, false));
            label = itemView.findViewById(R.id.text);
            // getAdapterPosition is read at click time, so the row's current position indexes
            // items. For example, tapping the second row of type 1 sends 1 with the copy-link
            // label.
            label.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (targetViewId != -1) {
                        listener.onItemSelected(position, items.get(position), targetViewId);
                    } else {
                        listener.onItemSelected(position, items.get(position));
                    }
                }
                // The dialog closes on every tap, even when no listener is attached.
                ItemListDialogFragment.this.dismiss();
            });
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private List<String> items;

        ItemAdapter(List<String> items) {
            this.items = items;
        }


        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            // The last row hides its divider. Every other row shows it again, because recycled
            // holders keep their old visibility.
            if (position == items.size()-1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.label.setText(items.get(position));

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
