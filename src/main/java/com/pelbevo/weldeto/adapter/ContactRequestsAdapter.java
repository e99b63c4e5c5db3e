package com.pelbevo.weldeto.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewContactRequestActivity;
import com.pelbevo.weldeto.model.ContactRequest;

import java.util.List;

/**
 * ContactRequest rows among the ad rows of AdRowsAdapter. Any other object type fails the
 * ContactRequest cast.
 */
public class ContactRequestsAdapter extends AdRowsAdapter {

    public ContactRequestsAdapter(Context context, List<Object> contactRequests) {
        super(context, contactRequests);
    }

    @Override
    RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new MemberViewHolder(inflater.inflate(R.layout.contact_request_cell_view, parent, false));
    }

    @Override
    void bindItem(RecyclerView.ViewHolder holder, int position) {
        final ContactRequest contactRequest = (ContactRequest) items.get(position);
        bindMember((MemberViewHolder) holder, contactRequest.getUsername(), contactRequest.getThumbnail(),
                contactRequest.getMessage(), contactRequest.getDate(), contactRequest.getAccountType(),
                contactRequest.getUserStatus());

        // Tapping a request opens it, passing the requester's "username" and "id"
        // extras, where it can be accepted or refused.
        holder.itemView.setOnClickListener((v) -> {
            Intent viewRequest = new Intent(v.getContext(), ViewContactRequestActivity.class);
            viewRequest.putExtra("username", contactRequest.getUsername());
            viewRequest.putExtra("id", contactRequest.getId());
            v.getContext().startActivity(viewRequest);
        });
    }
}
