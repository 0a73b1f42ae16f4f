/*
 * RecyclerView adapter that shows a fixed leading cell followed by one row per Person, loading
 * photos with Picasso. Each bind installs a fresh click handler that passes that row's person, or
 * null for the leading cell, to whichever listener is set when the click happens.
 */
package com.altatia.proxyclientforvk.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.Person;

import java.util.ArrayList;

/**
 * The people feed. The first cell adds the user and reports a click with a null person.
 */
public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.ViewHolder> {

    /**
     * The caller's list itself, not a copy; changes to it show once the adapter is notified.
     */
    private final ArrayList<Person> people;
    private OnPersonClickListener onPersonClickListener;

    public PeopleAdapter(ArrayList<Person> people) {
        this.people = people;
    }

    public void setOnPersonClickListener(OnPersonClickListener onPersonClickListener) {
        this.onPersonClickListener = onPersonClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions are shifted by one: with three people the count is 4, position 0 is the
        // leading cell and position 3 maps to people.get(2).
        final Person person = position == 0 ? null : people.get(position - 1);
        if (person == null) {
            // Both text and image are set because a recycled holder may still show an earlier
            // person.
            holder.name.setText(R.string.add_yourself);
            holder.photo.setImageResource(android.R.drawable.ic_input_add);
        } else {
            holder.name.setText(person.getName());
            // The placeholder shows while the photo loads and replaces whatever the recycled view
            // held.
            Picasso.with(holder.photo.getContext()).load(person.getPhoto()).placeholder(R.drawable.ph_photo).into(holder.photo);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read on click, so it may be set after rows are bound; with none
                // set, clicks do nothing.
                if (onPersonClickListener != null)
                    onPersonClickListener.onPersonClick(person);
            }
        });
    }

    @Override
    public int getItemCount() {
        return people.size() + 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.photo)
        ImageView photo;
        @BindView(R.id.name)
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public interface OnPersonClickListener {
        void onPersonClick(Person person);
    }
}
