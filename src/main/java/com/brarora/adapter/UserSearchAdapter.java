/*
 * Lists users from a search, one row each with profile image, full name and username. Tapping a
 * row runs ProfileOpenTask for that user's username.
 */
package com.brarora.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brarora.R;
import com.brarora.core.AppUtils;
import com.brarora.model2.UserInfo;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;
import com.brarora.widgets.ProfileOpenTask;

import java.util.List;

public class UserSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    /**
     * Held by reference; a null list shows no rows.
     */
    private List<UserInfo> items;

    public UserSearchAdapter(Activity activity, List<UserInfo> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so every row uses the same layout and holder.
        View userRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_search, parent, false);
        return new UserViewHolder(userRow);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            UserInfo item = items.get(position);
            String profileImageLink = item.getProfileImageLink();
            // When there is no image link, the placeholder is loaded directly so a recycled row
            // does not keep another user's picture.
            if (AppUtils.isNotEmpty(profileImageLink)) {
                com.squareup.picasso.Picasso.with(activity).load(profileImageLink).placeholder(R.drawable.ic_app_icon_bg_white).into(userViewHolder.profileImage);
            } else {
                com.squareup.picasso.Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(userViewHolder.profileImage);
            }

            // Empty strings clear names left on a recycled row.
            userViewHolder.fullNameText.setText(AppUtils.isNotEmpty(item.getFullName()) ? item.getFullName() : "");
            userViewHolder.userNameText.setText(AppUtils.isNotEmpty(item.getUserName()) ? item.getUserName() : "");
            // The listener is replaced on every bind and captures this row's item, so a tap opens
            // the user shown.
            userViewHolder.container.setOnClickListener(v -> new ProfileOpenTask(activity, false, item.getUserName()).execute());
        }
    }

    /**
     * Caches the row's views, found once when the row is created.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private CircleImageView profileImage;
        private CustomTextView fullNameText;
        private CustomTextView userNameText;

        private UserViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.llMain);
            profileImage = (CircleImageView) itemView.findViewById(R.id.ivProfile);
            fullNameText = (CustomTextView) itemView.findViewById(R.id.tvFullName);
            userNameText = (CustomTextView) itemView.findViewById(R.id.tvUserName);
        }
    }
}
