/*
 * Feeds a RecyclerView list of users to show as blocked users. A null entry in the list stands for
 * a loading row, which shows an indeterminate progress bar. Other entries are bound to a row with
 * a Picasso-loaded profile image, a full name and a user name. Tapping a row's status area passes
 * that user to the hosting BlockedUserListActivity's unblockUser. The list is kept by reference,
 * so the caller changes it and notifies the adapter.
 */
package com.brarora.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.brarora.R;
import com.brarora.activity.BlockedUserListActivity;
import com.brarora.core.AppUtils;
import com.brarora.model2.RetalkUser;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;

import java.util.List;

public class BlockedUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private List<RetalkUser> users;

    private final int userViewType = 1;
    private final int loadingViewType = 2;

    public BlockedUserAdapter(Activity activity, List<RetalkUser> users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows, not a crash.
        return (users != null) ? users.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The null check on an entry, not a flag, picks the row type. For example, a list of
        // [userA, null] gives one user row and then one loading row.
        return (users.get(position) == null) ? loadingViewType : userViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder holder = null;

        if (viewType == loadingViewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            holder = new LoadingViewHolder(view);

        } else if (viewType == userViewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_block_user, parent, false);
            holder = new UserViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof UserViewHolder) {
            UserViewHolder holder = (UserViewHolder) viewHolder;
            RetalkUser user = users.get(position);

            String url = user.getProfileImageLink();
            // A missing or empty URL loads the placeholder drawable itself, so every row gets an
            // image set.
            if (AppUtils.isNotEmpty(url)) {
                Picasso.with(activity).load(url).placeholder(R.drawable.ic_app_icon_bg_white).into(holder.profileImage);
            } else {
                Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(holder.profileImage);
            }

            String name = user.getFullName();
            // Missing names become "", so setText always overwrites any text left from the row's
            // earlier binding.
            name = AppUtils.isNotEmpty(name) ? name : "";
            holder.fullNameView.setText(name);

            name = user.getUserName();
            name = AppUtils.isNotEmpty(name) ? name : "";
            holder.userNameView.setText(name);

        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            // Set at each bind because loading rows are recycled like any other holder.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainLayout;
        private CircleImageView profileImage;
        private CustomTextView fullNameView;
        private CustomTextView userNameView;

        private UserViewHolder(final View itemView) {
            super(itemView);

            mainLayout = (LinearLayout) itemView.findViewById(R.id.llMain);
            profileImage = (CircleImageView) itemView.findViewById(R.id.ivProfile);
            fullNameView = (CustomTextView) itemView.findViewById(R.id.tvFullName);
            userNameView = (CustomTextView) itemView.findViewById(R.id.tvUserName);

            // The position is read at click time, not saved at bind, so the right user is found
            // after rows are added or removed.
            itemView.findViewById(R.id.llStatus).setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION comes back while the row is being removed or its layout is pending,
                // so the tap is ignored.
                if (position == RecyclerView.NO_POSITION) return;
                // The cast requires the activity passed to the constructor to be a
                // BlockedUserListActivity, otherwise a ClassCastException is thrown.
                RetalkUser user = users.get(position);
                ((BlockedUserListActivity) activity).unblockUser(user);
            });
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }
}
