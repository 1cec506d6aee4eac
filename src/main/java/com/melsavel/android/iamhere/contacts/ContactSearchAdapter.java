/*
 * An array adapter for contacts that shows a filtered subset and remembers which contacts are
 * checked. The full list stays in data, while getCount, getItem and getView read filteredContacts,
 * which only a ContactSearchFilter fills; until a filter runs, nothing is shown. Checked state
 * lives in a boolean array indexed by each contact's position in data, so a contact keeps its
 * check through any filtering. The autocomplete flag decides whether row checkboxes appear.
 */
package com.melsavel.android.iamhere.contacts;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavel.android.iamhere.R;

import java.util.ArrayList;

public class ContactSearchAdapter extends ArrayAdapter<Contact> implements Filterable {


    private ContactSearchAdapterListener listener;
    /**
     * publishResults changes its contents but never reassigns it.
     */
    private ArrayList<Contact> filteredContacts = new ArrayList<>();
    private final ArrayList<Contact> data;
    private boolean autocomplete;

    public ContactSearchAdapter(Context context, int resource, ArrayList<Contact> data,boolean autocomplete)
    {
        super(context,resource,data);
        this.data = data;
        // Sized from data at construction, one slot per contact.
        checked = new boolean[data.size()];
        this.autocomplete=autocomplete;
    }
    // selection state, indexed like data
    private boolean[] checked;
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
        TextView number;
        TextView email;
        CheckBox checkbox;
        ImageView remove;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // Rows are inflated once and then reused; the ViewHolder spares repeated findViewById
        // lookups.
        if (convertView == null)
        {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            view = inflater.inflate(R.layout.contact_layout_dialog, parent, false);
            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.contact_name_dialog);
            holder.number = view.findViewById(R.id.contact_number_dialog);
            holder.image = view.findViewById(R.id.contact_image_dialog);
            holder.checkbox = view.findViewById(R.id.contact_layout_checkbox);
            holder.remove = view.findViewById(R.id.dialog_remove_contact);
            // The remove button stays hidden in every row of this adapter.
            holder.remove.setVisibility(View.GONE);
            if(!autocomplete)
                holder.checkbox.setVisibility(View.VISIBLE);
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
            holder.number.setText(currentContact.getNumber());
            // Contacts with no photo get the default person icon; otherwise the photo URI is
            // loaded directly.
            if(currentContact.getImageUri()!=null)
                holder.image.setImageURI(Uri.parse(currentContact.getImageUri()));
            else
                holder.image.setImageResource(R.drawable.ic_person_black_48dp);

            // Set on every bind because a recycled row may still carry another contact's check.
            holder.checkbox.setChecked(isItemChecked(currentContact));
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new filter with its own result list over the full data list.
        return new ContactSearchFilter(this, data);
    }

    public void setListener(ContactSearchAdapterListener listener) {
        this.listener = listener;
    }

    public interface ContactSearchAdapterListener
    {
        void checkboxClicked();
    }

    /**
     * The index comes from data, not from the filtered list, so a contact maps to the same slot
     * whatever is shown.
     */
    public void adjustSelectedItems(Contact contact,boolean checked)
    {
        int index = data.indexOf(contact);
        this.checked[index] = checked;
    }
    /**
     * indexOf returns -1 for a contact not in data. Reading checked[-1] then throws, and the catch
     * turns that into false.
     */
    private boolean isItemChecked(Contact contact) {
        int index = data.indexOf(contact);

        if(index == data.size()){
            return false;
        }else{
            try {
                return checked[index];
            }catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }

    private class ContactSearchFilter extends Filter
    {
        ContactSearchAdapter adapter;
        ArrayList<Contact> originalList;
        ArrayList<Contact> filteredList;

        ContactSearchFilter(ContactSearchAdapter adapter, ArrayList<Contact> originalList)
        {
            this.adapter = adapter;
            this.originalList = originalList;
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on name or number after trimming the
            // query; "Ann " matches "Joanne".
            filteredList.clear();
            final FilterResults results = new FilterResults();
            // A null or empty query keeps every contact.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final Contact contact : originalList)
                {
                    if (contact.getName().toLowerCase().contains(filterPattern) || contact.getNumber().toLowerCase().contains(filterPattern))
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
            // Runs on the UI thread and copies the results into the adapter's own list before
            // notifying, so getCount and getItem agree.
            adapter.filteredContacts.clear();
            adapter.filteredContacts.addAll((ArrayList<Contact>) results.values);
            adapter.notifyDataSetChanged();
        }
    }
}
