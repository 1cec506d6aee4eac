/*
 * Backs the email autocomplete: the filter picks from the full contact list the rows whose name or
 * address contains the typed text, and the adapter shows only that filtered copy. getCount and
 * getItem read filteredContacts, not the list passed to the superclass, so no row shows until a
 * filtering has published its result. Each row is inflated once and found again through a
 * ViewHolder kept in the view's tag.
 */
package com.melsavel.android.iamhere.email;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.contacts.Contact;

import java.util.ArrayList;

/**
 * The email autocomplete of the zone dialog: offers the contacts whose name or address holds
 * the typed text, each row showing the name and the address.
 */
public class EmailSearchAdapter extends ArrayAdapter<Contact> implements Filterable {

    /**
     * The rows on screen; only publishResults writes them, replacing the whole content.
     */
    private ArrayList<Contact> filteredContacts = new ArrayList<>();
    /**
     * The full list the filter searches, kept by reference, so changes its owner makes show up at
     * the next filtering.
     */
    private final ArrayList<Contact> data;

    /**
     * Called like ContactSearchAdapter. The email rows have no checkbox, so autocomplete changes
     * nothing here.
     */
    public EmailSearchAdapter(Context context, int resource, ArrayList<Contact> data, boolean autocomplete)
    {
        super(context, resource, data);
        this.data = data;
    }

    @Override
    public int getCount() {
        return filteredContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return filteredContacts.get(position);
    }

    static class ViewHolder{
        TextView name;
        ImageView image;
        TextView email;
        ImageView remove;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null)
        {
            // getContext() must be an Activity, or this cast throws a ClassCastException.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            view = inflater.inflate(R.layout.email_layout_dialog, parent, false);
            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.email_name_dialog);
            holder.email = view.findViewById(R.id.contact_email_dialog);
            holder.image = view.findViewById(R.id.email_image_dialog);
            holder.remove = view.findViewById(R.id.dialog_remove_email);
            // Suggestions cannot be removed, so the remove icon of the row layout is hidden when
            // the row is made; reused rows keep it hidden.
            holder.remove.setVisibility(View.GONE);
            view.setTag(holder);
        }else
        {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        final Contact currentContact = filteredContacts.get(position);
        if(currentContact != null)
        {
            holder.name.setText(currentContact.getName());
            holder.email.setText(currentContact.getEmail());
            // Without a photo the default person icon is set, so a reused row never keeps the
            // previous contact's photo.
            if(currentContact.getImageUri()!=null)
                holder.image.setImageURI(Uri.parse(currentContact.getImageUri()));
            else
                holder.image.setImageResource(R.drawable.ic_person_black_48dp);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // Each call makes a new filter, with its own result list, over data.
        return new EmailSearchFilter(this, data);
    }

    private class EmailSearchFilter extends Filter
    {
        EmailSearchAdapter adapter;
        ArrayList<Contact> originalList;
        ArrayList<Contact> filteredList;

        EmailSearchFilter(EmailSearchAdapter adapter, ArrayList<Contact> originalList)
        {
            this.adapter = adapter;
            this.originalList = originalList;
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            filteredList.clear();
            final FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final Contact contact : originalList)
                {
                    if (contact.getName().toLowerCase().contains(filterPattern) || contact.getEmail().toLowerCase().contains(filterPattern))
                    {
                        filteredList.add(contact);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            adapter.filteredContacts.clear();
            // The values are copied into the adapter's own list, so clearing filteredList at the
            // next filtering does not empty the rows shown.
            adapter.filteredContacts.addAll((ArrayList<Contact>) results.values);
            adapter.notifyDataSetChanged();
        }
    }
}
