/*
 * Bottom-sheet dialog that lists as many rows as its "item_count" argument gives, each labelled
 * with its position. Tapping a row reports that position to a Listener, then closes the sheet. The
 * Listener is taken in onAttach from the parent fragment, or else from the host context. onDetach
 * drops it, so taps after detaching neither report nor dismiss.
 */
package com.pelbevo.weldeto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

/**
 * <p/>
 * You activity (or fragment) needs to implement {@link Listener}.
 */
public class ItemListDialogFragment extends BottomSheetDialogFragment {

    private static final String ARG_ITEM_COUNT = "item_count";

    private Listener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The cast requires the inflated layout's root to be a RecyclerView; any other root throws
        // ClassCastException.
        final RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        Bundle bundle = getArguments();
        // Without arguments no adapter is set, so the sheet shows an empty list.
        if (bundle != null) {
            recyclerView.setAdapter(new ItemAdapter(bundle.getInt(ARG_ITEM_COUNT)));
        }
    }

    @Override
    public void onAttach(Context context) {
        // The cast below throws ClassCastException when the chosen object, parent fragment or
        // context, does not implement Listener.
        super.onAttach(context);
        // The parent fragment is the listener when there is one, otherwise the host context
        mListener = (Listener) Objects.requireNonNullElse(getParentFragment(), context);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    public interface Listener {
        void onItemClicked(int position);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        final TextView text;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_item_list_dialog_item, parent, false));
            text = itemView.findViewById(R.id.text);
            text.setOnClickListener(v -> {
                if (mListener != null) {
                    // The adapter position is read at tap time, so it follows any change in the
                    // row's position since binding; the listener gets it before the sheet
                    // dismisses.
                    mListener.onItemClicked(getBindingAdapterPosition());
                    dismiss();
                }
            });
        }

    }

    private class ItemAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final int mItemCount;

        ItemAdapter(int itemCount) {
            mItemCount = itemCount;
        }

        @Override
        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Rows carry nothing but their index: row 0 shows "0" and row 4 shows "4".
            holder.text.setText(String.valueOf(position));
        }

        @Override
        public int getItemCount() {
            return mItemCount;
        }

    }
}
