/*
 * Shows a non-cancelable dialog with tabs and a list so the user can pick a contact. Tab changes
 * go to the adapter, which swaps its list. A tap on a push contact closes the dialog and hands
 * that contact to the PushContactsListener. A tap on any other contact opens a second dialog above
 * this one, offering to share an invitation text through ACTION_SEND. The static show method
 * builds the fragment, sets its listener and shows it on MapsActivity's fragment manager, and does
 * so only when that activity's instance exists.
 */
package com.melsavel.android.iamhere.push;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.melsavel.android.iamhere.MapsActivity;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.contacts.Contact;

public class ImHereContactsFragment extends DialogFragment {
    public static final String TAG = "ImHereContactsFragment";

    PushContactsListener listener;
    /**
     * Made together with the fragment. Its click listener is wired in onCreateDialog, before the
     * dialog is returned and its rows can be tapped.
     */
    ImHereContactsAdapter imHereContactsAdapter = new ImHereContactsAdapter();
    RecyclerView recyclerView;
    private TabLayout tabLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The parent is null because the AlertDialog, not a view group, becomes the host of this
        // view.
        View v = getActivity().getLayoutInflater().inflate(R.layout.imhere_contacts_fragment, null);
        recyclerView = v.findViewById(R.id.imhere_contacts_rv);
        recyclerView.setAdapter(imHereContactsAdapter);

        tabLayout = v.findViewById(R.id.tabs);
        // Only onTabSelected does any work, so tapping the tab that is already selected keeps the
        // current list.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v)
                .setNegativeButton("Cancel", (dialog, which) -> {

                    Log.d(TAG, "on click negative");
                });

        builder.setTitle("Pick contact");
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {

            });
        });

        imHereContactsAdapter.setListener(new ImHereContactsAdapter.ImHereContactsAdapterListener() {
            @Override
            public void imHereContactPicked(Contact contact) {
                // The picker closes before the callback runs, so a caller that opens another
                // dialog in contactSelected doesn't stack it over this one.
                dialog.dismiss();
                // The listener is null unless it was set through setListener or the static show.
                if (listener != null) {
                    listener.contactSelected(contact);
                }
            }

            @Override
            public void noImHereContactPicked(Contact contact) {

                // This second dialog opens over the picker. Tapping Cancel closes only this one,
                // so the user can go on choosing.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNegativeButton("Cancel", (dialog, which) -> {

                    Log.d(TAG, "on click negative");
                }).setPositiveButton("Yes", (dialog, which) -> {

                    // ACTION_SEND with the text/plain type lets the user pick any app that accepts
                    // plain text for the invitation.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, "Hi! I’m using I’m Here Zone, please join me by" +
                            " installing the app so that we can share our whereabouts with each other via" +
                            " notifications! www.appsite.example");
                    intent.setType("text/plain");

                    MapsActivity.getInstance().startActivity(intent);
                });

                builder.setCancelable(false);
                builder.setIcon(R.mipmap.ic_launcher);

                final AlertDialog d = builder.create();
                // The message is set on the dialog that was already created, just before show. The
                // builder itself carries no message.
                d.setMessage("Your friend is not yet on I'm Here. Do you wish to send them an invitation?");
                d.show();
            }
        });

        Window window = dialog.getWindow();
        // ADJUST_RESIZE shrinks the dialog window when the soft keyboard appears, rather than
        // letting the keyboard cover it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    public void setListener(PushContactsListener listener) {
        this.listener = listener;
    }

    public interface PushContactsListener {
        void contactSelected(Contact contact);
    }

    /**
     * If MapsActivity has no instance, nothing is shown and the listener is never called.
     */
    public static void show(PushContactsListener listener) {
        ImHereContactsFragment contactsFragment = new ImHereContactsFragment();
        contactsFragment.setListener(listener);

        if (MapsActivity.getInstance() != null) {
            contactsFragment.show(MapsActivity.getInstance().getSupportFragmentManager(), ImHereContactsFragment.TAG);
        }
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            imHereContactsAdapter.tabSelected(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
}
