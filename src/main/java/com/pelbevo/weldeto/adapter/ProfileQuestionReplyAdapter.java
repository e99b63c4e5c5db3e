/*
 * Lists a profile's question replies as title and reply text, and in edit mode lets each row be
 * changed through a dialog. The three-argument constructor turns on edit mode and supplies the
 * question catalog. Tapping a row finds the question with the same id and marks which of its
 * possible replies the profile already holds. It then shows a multi-choice dialog for "checkbox"
 * questions or a single-choice dialog otherwise. Confirming writes the new reply text and reply
 * ids back into the list's ProfileQuestionReply objects and asks the adapter to redraw that row.
 */
package com.pelbevo.weldeto.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.model.ProfileQuestionReply;
import com.pelbevo.weldeto.model.Question;
import com.pelbevo.weldeto.model.QuestionReply;

import java.util.ArrayList;
import java.util.List;

public class ProfileQuestionReplyAdapter extends RecyclerView.Adapter<ProfileQuestionReplyAdapter.MyViewHolder> {
    private final List<ProfileQuestionReply> profileQuestionReplies;
    private final Context mContext;
    /**
     * The adapter itself; the dialog handlers use it to redraw rows.
     */
    private final ProfileQuestionReplyAdapter adapter;
    /**
     * Catalog of questions and their possible replies. It is null in read-only mode, where it is
     * never read.
     */
    private List<Question> questions;
    private Boolean editMode = false;

    /**
     * Read-only form used by ProfileQuestionAdapter; its rows get no click handler.
     */
    ProfileQuestionReplyAdapter(Context context, List<ProfileQuestionReply> replies) {
        mContext = context;
        profileQuestionReplies = replies;
        adapter = this;
    }

    public ProfileQuestionReplyAdapter(Context context, List<ProfileQuestionReply> replies,
                                       List<Question> questions) {
        mContext = context;
        profileQuestionReplies = replies;
        this.questions = questions;
        adapter = this;
        editMode = true;
    }

    @Override
    public int getItemCount() {
        return profileQuestionReplies.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View layoutView = inflater.inflate(R.layout.profile_question_reply, parent, false);
        // Edit mode replaces the read-only view with the edit layout; both layouts must hold the
        // title, reply and row ids.
        if(editMode) {
            layoutView = inflater.inflate(R.layout.profile_question_reply_edit, parent, false);
        }

        return new MyViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        final ProfileQuestionReply profileQuestionReply = profileQuestionReplies.get(position);

        holder.title.setText(profileQuestionReply.getTitle());
        holder.reply.setText(profileQuestionReply.getReply());

        if(editMode) {
            holder.layout.setOnClickListener(v -> {

                Question question = null;
                final ArrayList<String> replies = new ArrayList<>();
                final ArrayList<Integer> indexes = new ArrayList<>();

                // Finds the question by id, collects all its reply labels in catalog order, and
                // records the positions of those whose ids the profile already holds. For example,
                // replies with ids 4, 7 and 9 labelled A, B and C, with stored values [7, 9], give
                // labels [A, B, C] and positions [1, 2]. The loop stops at the first match.
                for(Question questionItem : questions) {
                    if(questionItem.getId() == profileQuestionReply.getId()) {
                        question = questionItem;
                        Log.d("values", profileQuestionReply.getReplyValues().toString());
                        int index = 0;
                        for(QuestionReply questionReply : questionItem.getReplies()) {
                            replies.add(questionReply.getValue());
                            Log.d("reply_id", String.valueOf(questionReply.getId()));
                            if(profileQuestionReply.getReplyValues().contains(questionReply.getId())) {
                                indexes.add(index);
                            }
                            index++;
                        }
                        break;
                    }
                }

                final Question questionItem = question;
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(profileQuestionReply.getTitle());

                // If no question matches, the dialog shows only its title, with no items or
                // buttons.
                if(questionItem != null) {
                    final int questionId = questionItem.getId();
                    if(questionItem.getReplyType().equals("checkbox")) {
                        // The checkbox states and the running selection both start from the stored
                        // positions, so replies already held stay selected unless unchecked.
                        final ArrayList<Integer> selectedItems = new ArrayList<>();
                        boolean[] checkedItems = new boolean[replies.size()];
                        for(int index : indexes) {
                            checkedItems[index] = true;
                            selectedItems.add(index);
                        }
                        builder.setMultiChoiceItems(replies.toArray(new String[replies.size()]),
                                        checkedItems, (dialog, which, isChecked) -> {
                                        // selectedItems keeps the order in which items were
                                        // chosen, stored ones first. Removal passes
                                        // Integer.valueOf so it deletes that value rather than the
                                        // entry at that index.
                                        if (isChecked) {
                                            // If the user checked the item, add it to the selected items
                                            selectedItems.add(which);
                                        } else if (selectedItems.contains(which)) {
                                            // Else, if the item is already in the array, remove it
                                            selectedItems.remove(Integer.valueOf(which));
                                        }
                                    })
                                // Set the action buttons
                                .setPositiveButton(R.string.dialog_ok, (dialog, id) -> {
                                    // User clicked OK, so store the selected replies on this item
                                    Log.d("selected", selectedItems.toString());
                                    // On OK, selected positions map to reply ids and a
                                    // comma-joined label. For example, positions [0, 2] of "A",
                                    // "B", "C" give the ids of A and C and the text "A, C". An
                                    // empty selection stores empty text and an empty list.
                                    ArrayList<Integer> replyValues = new ArrayList<>();
                                    StringBuilder replyStr = new StringBuilder();
                                    if(selectedItems.size() > 0) {
                                        int profileQuestionIndex = 0;
                                        for(ProfileQuestionReply pqr : profileQuestionReplies) {
                                            if(pqr.getId() == questionId) {
                                                // Labels follow selection order, not list order:
                                                // stored [1] and then ticking 0 gives "B, A".
                                                for(int replyIndex : selectedItems) {
                                                    QuestionReply qr = questionItem.getReplies().get(replyIndex);
                                                    replyValues.add(qr.getId());
                                                    replyStr.append(replyStr.length() > 0 ? ", " : "").append(qr.getValue());
                                                }
                                                // The row to redraw is found by matching ids in the
                                                // list, not from the holder's position.
                                                adapter.notifyItemChanged(profileQuestionIndex, pqr);
                                                break;
                                            }
                                            profileQuestionIndex++;
                                        }
                                    } else {
                                        // Nothing checked: the row is redrawn with its replies cleared.
                                        adapter.notifyItemChanged(holder.getBindingAdapterPosition());
                                    }

                                    // The redraw requested above runs after this handler returns,
                                    // so it picks up the reply text and ids set here.
                                    profileQuestionReply.setReply(replyStr.toString());
                                    profileQuestionReply.setReplyValues(replyValues);
                                })

                                .setNegativeButton(R.string.dialog_cancel, (dialog, id) -> {
                                    // User cancelled the dialog
                                });
                    } else {
                        // -1 opens the dialog with nothing checked; when several values are
                        // stored, only the first is preselected.
                        Integer selected = -1;
                        if(indexes.size() > 0) {
                            selected = indexes.get(0);
                        }
                        // Tapping an item stores its position as a tag on the dialog's list, and
                        // the OK handler reads the choice from that tag.
                        builder.setSingleChoiceItems(replies.toArray(new String[replies.size()]), selected,
                                        (dialog, which) -> {
                                            ((AlertDialog)dialog).getListView().setTag(which);
                                        })
                                .setPositiveButton(R.string.dialog_ok, (dialog, id) -> {
                                    // The tag is set only by a tap, so pressing OK without tapping
                                    // leaves the reply unchanged even when an item was
                                    // preselected.
                                    Integer selectedItem = (Integer) ((AlertDialog)dialog).getListView().getTag();
                                    if(selectedItem != null) {
                                        int profileQuestionIndex = 0;
                                        for(ProfileQuestionReply pqr : profileQuestionReplies) {
                                            if(pqr.getId() == questionId) {
                                                // The stored ids and text are replaced by the single
                                                // chosen reply.
                                                QuestionReply replyItem =
                                                        questionItem.getReplies().get(selectedItem);
                                                ArrayList<Integer> replyValues = new ArrayList<>();
                                                replyValues.add(replyItem.getId());
                                                pqr.setReplyValues(replyValues);
                                                pqr.setReply(replyItem.getValue());
                                                adapter.notifyItemChanged(profileQuestionIndex, pqr);
                                                break;
                                            }
                                            profileQuestionIndex++;
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.dialog_cancel, (dialog, id) -> {
                                    // User cancelled the dialog
                                });
                    }
                }
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        }
    }

    /**
     * Row views; layout is the clickable row that opens the edit dialog.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView reply;
        LinearLayout layout;

        private MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            reply = view.findViewById(R.id.reply);
            layout = view.findViewById(R.id.row);
        }
    }
}
