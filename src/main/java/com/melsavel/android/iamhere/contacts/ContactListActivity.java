/*
 * Lets the user pick several contacts from the device list read by ContactsHelper, with a search
 * box that narrows the list by name or number. Each tap toggles a contact in selectedContacts and
 * mirrors that state in the row checkbox and in the adapter, which keeps checks correct when rows
 * are recycled or refiltered. Confirming from the menu returns the selection to the caller under
 * the "CONTACTS" extra with result code 1.
 */
package com.melsavel.android.iamhere.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.melsavel.android.iamhere.R;

import java.util.ArrayList;

public class ContactListActivity extends AppCompatActivity
{
    private ArrayList<Contact> selectedContacts;
    boolean[] checked;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectedContacts = new ArrayList<>();

        // Passes the shared contact list itself; false for autocomplete makes the row checkboxes
        // visible.
        final ContactSearchAdapter adapter = new ContactSearchAdapter(this,R.layout.search_item_contact,ContactsHelper.getInstance().getContacts(),false);

        // The adapter's visible list starts empty, so an empty filter is run to fill it with every
        // contact; the filtering completes asynchronously.
        adapter.getFilter().filter("");

        adapter.setListener(new ContactSearchAdapter.ContactSearchAdapterListener() {
            @Override
            public void checkboxClicked() {
            }
        });

        ListView contactsListView = findViewById(R.id.contacts_activity_list);
        contactsListView.setAdapter(adapter);
        EditText searchEdit = findViewById(R.id.contact_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit builds a fresh filter over the full list; selected contacts stay
                // selected even while filtered out of view.
                adapter.getFilter().filter(s.toString());
            }
        });
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Comes from the filtered list, so the position matches what is on screen.
                Contact contact = (Contact) adapterView.getItemAtPosition(i);

                CheckBox checkBox = view.findViewById(R.id.contact_layout_checkbox);
                // toggle the selection state of the clicked contact
                if(selectedContacts.contains(contact))
                {
                    selectedContacts.remove(contact);
                    checkBox.setChecked(false);
                    adapter.adjustSelectedItems(contact,false);
                }
                else
                {
                    selectedContacts.add(contact);
                    checkBox.setChecked(true);
                    adapter.adjustSelectedItems(contact,true);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // No result has been set, so the caller receives RESULT_CANCELED.
            finish();
            return true;
        }

        else if(id == R.id.action_confirm)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("CONTACTS",selectedContacts);
            // Code 1 equals RESULT_FIRST_USER, not RESULT_OK, so the caller has to test for 1. The
            // list travels as a Serializable extra.
            this.setResult(1, resultIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
