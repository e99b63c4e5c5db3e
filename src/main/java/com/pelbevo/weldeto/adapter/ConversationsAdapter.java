package com.pelbevo.weldeto.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewConversationActivity;
import com.pelbevo.weldeto.model.Conversation;

import java.util.List;

/**
 * Conversation rows among the ad rows of AdRowsAdapter. Any other object type fails the
 * Conversation cast.
 */
public class ConversationsAdapter extends AdRowsAdapter {

    public ConversationsAdapter(Context context, List<Object> conversations) {
        super(context, conversations);
    }

    @Override
    RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new MyViewHolder(inflater.inflate(R.layout.conversation_cell_view, parent, false));
    }

    @Override
    void bindItem(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        final Conversation conversation = (Conversation) items.get(position);
        bindMember(myViewHolder, conversation.getUsername(), conversation.getThumbnail(),
                conversation.getMessage(), conversation.getDate(), conversation.getAccountType(),
                conversation.getUserStatus());

        // The badge shows the number of unread messages; "0" hides it.
        if (conversation.getUnreadMessages().equals("0")) {
            myViewHolder.unreadCount.setVisibility(View.GONE);
        } else {
            myViewHolder.unreadCount.setText(conversation.getUnreadMessages());
            myViewHolder.unreadCount.setVisibility(View.VISIBLE);
        }

        // Tapping a conversation opens it with the "id", "username", "photo" and
        // "position" extras. The position is read at the tap, since socket events move
        // rows after they are bound.
        myViewHolder.itemView.setOnClickListener((v) -> {
            Intent viewConversation = new Intent(v.getContext(), ViewConversationActivity.class);
            viewConversation.putExtra("id", conversation.getId());
            viewConversation.putExtra("username", conversation.getUsername());
            viewConversation.putExtra("photo", conversation.getThumbnail());
            viewConversation.putExtra("position", myViewHolder.getBindingAdapterPosition());
            v.getContext().startActivity(viewConversation);
        });
    }

    static class MyViewHolder extends MemberViewHolder {
        private final TextView unreadCount;

        MyViewHolder(View view) {
            super(view);
            unreadCount = view.findViewById(R.id.unread_count);
        }
    }
}
