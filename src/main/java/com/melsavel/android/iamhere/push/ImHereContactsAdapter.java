/*
 * Fills a RecyclerView with contacts taken from the ContactsHelper singleton. Each row shows the
 * name, number and photo, and an extra icon when the contact counts as a push contact. Binding
 * gives each row a click handler that calls one of two listener methods, depending on that push
 * status at bind time. tabSelected switches the backing list between all contacts and push
 * contacts only, then redraws every row.
 */
package com.melsavel.android.iamhere.push;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.contacts.ContactsHelper;

import java.util.ArrayList;

public class ImHereContactsAdapter extends RecyclerView.Adapter<ImHereContactsAdapter.ContactViewHolder> {

    ImHereContactsAdapterListener listener;

    /**
     * Starts on the full contact list, which is also what tab 0 shows.
     */
    ArrayList<Contact> items = ContactsHelper.getInstance().getContacts();

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself. The cast needs the
        // layout's root to be a LinearLayout.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.im_here_contact_layout, parent, false);

        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        final Contact contact = items.get(position);
        holder.contactName.setText(contact.getName());
        holder.contactNumber.setText(contact.getNumber());

        // If parsing or loading the image URI throws anything, the row falls back to the default
        // person icon.
        try {
            Uri myUri = Uri.parse(contact.getImageUri());
            holder.contactImage.setImageURI(myUri);
        } catch (Exception e) {
            e.printStackTrace();
            holder.contactImage.setImageResource(R.drawable.ic_person_black_48dp);
        }

        // Both branches set a click listener, so a recycled holder never keeps the previous
        // contact's handler or icon visibility.
        if (ContactsHelper.getInstance().isPushContact(contact)) {
            holder.imHereImage.setVisibility(View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener stays null until setListener is called, and until then taps do
                    // nothing.
                    if (listener != null) {
                        listener.imHereContactPicked(contact);
                    }
                }
            });
        } else {
            holder.imHereImage.setVisibility(View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.noImHereContactPicked(contact);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView contactName;
        TextView contactNumber;
        ImageView contactImage;
        ImageView imHereImage;
        Contact contact;

        ContactViewHolder(LinearLayout v) {
            super(v);
            contactName = v.findViewById(R.id.imhere_contact_name);
            contactNumber = v.findViewById(R.id.imhere_contact_number);
            contactImage = v.findViewById(R.id.imhere_contact_image);
            imHereImage = v.findViewById(R.id.imhere_image);
        }
    }

    public void setListener(ImHereContactsAdapterListener listener) {
        this.listener = listener;
    }

    interface ImHereContactsAdapterListener {
        void imHereContactPicked(Contact contact);

        void noImHereContactPicked(Contact contact);
    }

    /**
     * 0 means all contacts and 1 means push contacts. Any other position leaves the list
     * unchanged, but the rows are still refreshed.
     */
    public void tabSelected(int position) {
        if (position == 0) {
            items = ContactsHelper.getInstance().getContacts();
        } else if (position == 1) {
            items = ContactsHelper.getInstance().getPushContacts();
        }

        notifyDataSetChanged();
    }
}
