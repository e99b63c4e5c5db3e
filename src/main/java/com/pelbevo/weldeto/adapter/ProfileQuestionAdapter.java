/*
 * Shows one card per profile question category, each with a nested read-only list of its replies
 * drawn by ProfileQuestionReplyAdapter. In edit mode, a button on each card opens
 * EditProfileReplyActivity for that category through an activity-result launcher. A RESULT_OK
 * coming back makes the hosting EditProfileActivity reload the user's information.
 */
package com.pelbevo.weldeto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.EditProfileActivity;
import com.pelbevo.weldeto.EditProfileReplyActivity;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.model.ProfileQuestionCategory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class ProfileQuestionAdapter extends RecyclerView.Adapter<ProfileQuestionAdapter.MyViewHolder> {
    public static final int UPDATE_DATA = Activity.RESULT_OK;
    private final List<ProfileQuestionCategory> categories;
    private final Context mContext;
    private final Boolean editMode;
    /**
     * Registered only when the context is an EditProfileActivity and null otherwise. Edit mode
     * launches it on each button tap, so edit mode needs that host.
     */
    ActivityResultLauncher<Intent> editRepliesLauncher;

    public ProfileQuestionAdapter(Context context, List<ProfileQuestionCategory> categories, Boolean editMode) {
        this.mContext = context;
        this.categories = categories;
        this.editMode = editMode;
        if(context instanceof EditProfileActivity) {
            // registerForActivityResult must run before the activity is started, so this adapter
            // has to be built while the activity is being created.
            editRepliesLauncher = ((EditProfileActivity) context).registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == UPDATE_DATA) {
                            ((EditProfileActivity) context).loadUserInformation();
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_card_question_reply, parent, false);
        return new MyViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final ProfileQuestionCategory category = categories.get(position);
        holder.title.setText(category.getTitle());

        // Each bind creates a fresh nested adapter and layout manager through the two-argument
        // constructor, so replies shown here cannot be edited in place.
        ProfileQuestionReplyAdapter profileQuestionReplyAdapter =
                new ProfileQuestionReplyAdapter(mContext, category.getReplies());

        // With nested scrolling off, the outer list handles scroll gestures instead of the inner
        // one.
        holder.recyclerView.setNestedScrollingEnabled(false);
        holder.recyclerView.setAdapter(profileQuestionReplyAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        holder.recyclerView.setLayoutManager(linearLayoutManager);
        holder.recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (editMode) {
            holder.floatingActionButton.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, EditProfileReplyActivity.class);
                intent.putExtra("categoryID", String.valueOf(category.getId()));
                intent.putExtra("categoryTitle", category.getTitle());
                // The result returns to the callback registered in the constructor, which reloads
                // only on UPDATE_DATA.
                editRepliesLauncher.launch(intent);
            });
        } else {
            // Outside edit mode the button is removed from the layout entirely.
            holder.floatingActionButton.setVisibility(View.GONE);
        }
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RecyclerView recyclerView;
        FloatingActionButton floatingActionButton;

        private MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.card_title);
            recyclerView = view.findViewById(R.id.recycler_view);
            floatingActionButton = view.findViewById(R.id.edit_category_button);
        }
    }
}
