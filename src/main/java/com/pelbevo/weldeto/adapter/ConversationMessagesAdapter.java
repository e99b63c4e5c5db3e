package com.pelbevo.weldeto.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewProfileActivity;
import com.pelbevo.weldeto.model.ConversationMessage;
import com.github.curioustechizen.ago.RelativeTimeTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The messages of one conversation: the user's own on the right with their read status, the other
 * member's on the left with their photo, and the placeholder row (id "0") while the other member
 * is typing.
 */
public class ConversationMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int MY_MESSAGE_VIEW_TYPE = 0;
    private static final int THEIR_MESSAGE_VIEW_TYPE = 1;
    private static final int TYPING_VIEW_TYPE = 2;

    private final List<ConversationMessage> messages;
    private final Context mContext;
    private final String username;
    // The other member's user id, opened by a tap on their photo. Null until the conversation has
    // loaded and setProfile has been called.
    private String receiverId;

    public ConversationMessagesAdapter(Context context, List<ConversationMessage> messages, String receiverId, String username) {
        mContext = context;
        this.messages = messages;
        this.receiverId = receiverId;
        this.username = username;
    }

    public void setProfile(String receiverId) {
        this.receiverId = receiverId;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ConversationMessage message = messages.get(position);
        if (message.getId().equals("0")) {
            return TYPING_VIEW_TYPE;
        } else if (message.isAuthor()) {
            return MY_MESSAGE_VIEW_TYPE;
        }
        return THEIR_MESSAGE_VIEW_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case MY_MESSAGE_VIEW_TYPE:
                return new MyViewHolder(inflater.inflate(R.layout.message_cell_mine, parent, false));
            case TYPING_VIEW_TYPE:
                return new MyViewHolder(inflater.inflate(R.layout.message_cell_typing, parent, false));
            case THEIR_MESSAGE_VIEW_TYPE:
            default:
                return new MyViewHolder(inflater.inflate(R.layout.message_cell_theirs, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        final ConversationMessage message = messages.get(position);
        int viewType = getItemViewType(position);

        // The typing row keeps its layout's text and shows only the photo.
        if (viewType != TYPING_VIEW_TYPE) {
            myViewHolder.content.setText(message.getContent());

            // Same date form as the notifications. If parsing fails, the stack trace is printed
            // and the relative time is not set for this bind.
            SimpleDateFormat formatter =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

            try {
                Date date = formatter.parse(message.getDate());
                myViewHolder.date.setReferenceTime(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (viewType == MY_MESSAGE_VIEW_TYPE) {
            // The loads give the label to show (empty for none); live messages of a free account
            // have none; "update message status" sets "read".
            String status = message.getStatus();
            if (status == null || status.isEmpty()) {
                myViewHolder.status.setVisibility(View.GONE);
            } else {
                if (status.equals("read")) {
                    myViewHolder.status.setText(R.string.view_conversation_read_message);
                } else {
                    myViewHolder.status.setText(status);
                }
                myViewHolder.status.setVisibility(View.VISIBLE);
            }
        } else {
            RequestOptions requestOptions = new RequestOptions()
                    .transform(new CircleCrop());
            Glide.with(mContext)
                    .load(message.getThumbnail())
                    .apply(requestOptions)
                    .into(myViewHolder.thumbnail);

            // A tap on the other member's photo opens their profile.
            myViewHolder.thumbnail.setOnClickListener(v -> {
                if (receiverId != null) {
                    Intent viewProfile = new Intent(v.getContext(), ViewProfileActivity.class);
                    viewProfile.putExtra("id", receiverId);
                    viewProfile.putExtra("username", username);
                    v.getContext().startActivity(viewProfile);
                }
            });
        }
    }

    /**
     * One holder for the three rows; a view a row does not have is null (status exists only in
     * the user's own messages, thumbnail only in the other member's and the typing row).
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView content;
        private final RelativeTimeTextView date;
        private final TextView status;
        private final ImageView thumbnail;

        MyViewHolder(View view) {
            super(view);
            content = view.findViewById(R.id.content);
            date = view.findViewById(R.id.date);
            status = view.findViewById(R.id.status);
            thumbnail = view.findViewById(R.id.thumbnail);
        }
    }
}
