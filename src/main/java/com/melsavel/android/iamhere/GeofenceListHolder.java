/*
 * Builds and keeps up a vertical list of zone rows inside a given LinearLayout, one inflated swipe
 * row per zone, and passes taps, switch changes, contact removals and deletions to a listener.
 * populateList rebuilds every row from the controller's search results, geofenceAdded inserts one
 * row at its place among the shown rows, and the long-press edit path moves an edited row to its
 * new place. Each row has its own on/off switch, expandable contacts list and swipe-to-delete,
 * where the deletion waits two seconds on a Handler so it can be undone. The listener is kept in a
 * static field, so the most recently built holder's listener gets events from the rows of every
 * holder. clear cancels pending deletions and sets the item list and context to null, so it must
 * be the last call on a holder.
 */
package com.melsavel.android.iamhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.melsavel.android.iamhere.analytics.AnalyticsData;
import com.melsavel.android.iamhere.analytics.AnalyticsDataCollection;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.helpers.ResourcesHelper;

import java.util.ArrayList;
import java.util.List;

public class GeofenceListHolder {

    /**
     * Callbacks for row events; onGeofenceEdited gets true when the switch changed the zone and
     * false when a contact was removed from it.
     */
    public interface AllGeofencesAdapterListener {
        void onGeofenceTapped(ComplexGeofence geofence);

        void onDeleteTapped(ComplexGeofence geofence);

        void onGeofenceEdited(ComplexGeofence geofence, boolean switchValue);
    }

    /**
     * Static, so building a new holder also redirects the callbacks of rows that older holders
     * still show.
     */
    private static AllGeofencesAdapterListener listener;
    /**
     * One entry per row in listLayout. The order here can differ from the order on screen, because
     * geofenceAdded appends here but inserts the view at a computed position.
     */
    private List<GeofenceListItem> items = new ArrayList<GeofenceListItem>();
    private Context mContext;
    private LinearLayout listLayout;
    private LayoutInflater inflater;

    private AutoCompleteTextView zonesAutocomplete;

    public GeofenceListHolder(Context mContext, LinearLayout listLayout, LayoutInflater inflater, AllGeofencesAdapterListener listener) {
        this.mContext = mContext;
        this.listLayout = listLayout;
        this.inflater = inflater;
        setListener(listener);
    }

    /**
     * The view is inflated without a parent; the GeofenceListItem constructor adds it to
     * listLayout itself, so the item joins items only after its view is already shown.
     */
    private void addNewItem(ComplexGeofence geofence, int position) {
        SwipeLayout swipeLayout = (SwipeLayout) inflater.inflate(R.layout.listitem_geofence_no_card_view, null);
        GeofenceListItem item = new GeofenceListItem(swipeLayout, geofence, position);
        items.add(item);
    }

    /**
     * CompoundButton only fires its listener when the state really changes, so only rows that were
     * on run the switch handler, which sets the zone off and reports it through onGeofenceEdited.
     */
    public void turnOffGeofences() {
        for (GeofenceListItem listItem : items) {
            listItem.sWitch.setChecked(false);
        }
    }

    /**
     * Both the views and the items are cleared first, so rows are never doubled; the new rows
     * follow the order getSearchZone returns.
     */
    public void populateList(String searchQuery) {
        listLayout.removeAllViews();
        items.clear();
        List<ComplexGeofence> geofenceList = GeofenceController.getInstance(mContext).getSearchZone(searchQuery);
        for (ComplexGeofence geofence : geofenceList) {
            AddSingleGeofenceLayout(geofence);
        }
    }

    private void AddSingleGeofenceLayout(ComplexGeofence geofence) {
        // A zone that is on and has a positive type value, which the switch handler treats as a
        // number of hours, is switched off and saved if it has expired, before its row is built.
        if (geofence.isOn() && geofence.type.getValue() > 0) {
            if (geofence.isExpired()) {
                geofence.setOn(false);
                geofence.recalculateExpirationDateString();
                GeofenceController.getInstance(mContext).saveComplexGeofenceToPrefs(geofence);
            }
        }
        // Recalculated for every zone, so the row's label is current even when the zone has not
        // expired.
        geofence.recalculateExpirationDateString();
        addNewItem(geofence, -1);
    }

    public void geofenceAdded(ComplexGeofence geofence) {
        addNewItem(geofence, shownPosition(geofence));
    }

    /**
     * The zone's place among the rows shown, which keep the controller's order but may be filtered
     * by the search: the number of other rows whose zones come before it in the full list.
     */
    private int shownPosition(ComplexGeofence geofence) {
        List<ComplexGeofence> geofences = GeofenceController.getInstance(mContext).getComplexGeofences();
        int index = geofences.indexOf(geofence);
        // Example: full list A, B, C, D and shown rows A and D; adding C gives index 2, A (index
        // 0) counts and D (index 3) does not, so C goes in at position 1, between A and D. A zone
        // missing from the full list gets index -1 and so position 0.
        int position = 0;
        for (GeofenceListItem item : items) {
            // The zone's own row is skipped, so the result is the same whether or not that row is
            // already in items.
            if (item.geofence != geofence && geofences.indexOf(item.geofence) < index) {
                position++;
            }
        }
        return position;
    }

    /**
     * The row is found by reference, not by equals, so only the exact zone object held by a row
     * matches; otherwise nothing changes.
     */
    private void geofenceEdited(ComplexGeofence geofence) {
        GeofenceListItem editedItem = null;
        for (final GeofenceListItem item : items) {
            if (item.geofence == geofence) {
                editedItem = item;
                break;
            }
        }
        if (editedItem != null) {
            editedItem.refreshValues(geofence);
            // Removing and re-adding the view moves the row to the zone's current place among the
            // rows shown.
            listLayout.removeView(editedItem.swipeLayout);
            // Computed after the view is removed; the item is still in items, but the reference
            // check in shownPosition leaves it out of the count.
            int position = shownPosition(geofence);
            listLayout.addView(editedItem.swipeLayout, position);
        }
    }

    public void clear() {
        // A row still in its undo window would delete its zone from a holder that is gone.
        for (GeofenceListItem item : items) {
            item.mHandler.removeCallbacks(item.mRunnable);
        }
        items.clear();
        items = null;
        mContext = null;
    }

    private void setListener(AllGeofencesAdapterListener listener) {
        GeofenceListHolder.listener = listener;
    }

    /**
     * One zone row: its views, the zone it shows, whether its contacts are expanded and whether it
     * is waiting to be deleted.
     */
    class GeofenceListItem {

        TextView name;
        TextView smsText;
        TextView expirationDate;
        ImageView deleteButton;
        Switch sWitch;
        ImageView geofenceIcon;
        LinearLayout cardView;
        LinearLayout listItemClickLayout;
        LinearLayout listItemContactsList;
        TextView zoneDeleted;
        TextView undoButton;
        SwipeLayout swipeLayout;

        /**
         * Starts false, so every new row starts with its contacts list hidden.
         */
        boolean mIsViewExpanded = false;
        ComplexGeofence geofence;

        private boolean markedForDeleting = false;
        /**
         * Built on the thread that constructs the row, so the deletion runnable runs on that
         * thread's looper, the UI thread in normal use.
         */
        private Handler mHandler = new Handler();
        // Deletes the item once the undo period has passed
        private final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked again at run time, since an undo clears the flag.
                if (markedForDeleting) {
                    // The listener is told first; then the zone is set off and the row leaves both
                    // items and the layout.
                    listener.onDeleteTapped(geofence);
                    if (geofence.isOn()) {
                        geofence.setOn(false);
                    }

                    items.remove(GeofenceListItem.this);
                    listLayout.removeView(swipeLayout);
                }
            }
        };

        /**
         * Binds the views, fills them from the zone, wires every listener, and only then adds the
         * row to listLayout at position, or at the end when position is -1.
         */
        GeofenceListItem(final ViewGroup parentView, final ComplexGeofence geofence, final int position) {
            this.geofence = geofence;

            name = parentView.findViewById(R.id.listitem_geofenceName);
            deleteButton = parentView.findViewById(R.id.listitem_deleteButton);
            smsText = parentView.findViewById(R.id.listitem_geofenceSms);
            zoneDeleted = parentView.findViewById(R.id.zone_deleted);
            sWitch = parentView.findViewById(R.id.checkBox);
            listItemClickLayout = parentView.findViewById(R.id.list_item_click_layout);
            listItemContactsList = parentView.findViewById(R.id.list_item_contacts_list);
            geofenceIcon = parentView.findViewById(R.id.geofence_icon);
            cardView = parentView.findViewById(R.id.card_view);
            undoButton = parentView.findViewById(R.id.undo_zone_delete);

            expirationDate = parentView.findViewById(R.id.time_endZone);

            swipeLayout = (SwipeLayout) parentView;

            if (mIsViewExpanded) {
                listItemContactsList.setVisibility(View.VISIBLE);
            } else {
                listItemContactsList.setVisibility(View.GONE);
            }
            expirationDate.setVisibility(View.VISIBLE);

            name.setText(this.geofence.getName());
            smsText.setText(this.geofence.getSmsTextForList());
            expirationDate.setText(this.geofence.getExpirationDateString());

            // Set before the switch listener is attached below, so showing the row's first state
            // sends no edit callback.
            sWitch.setChecked(geofence.isOn());

            // If the icon lookup fails, the error is printed and the row keeps the layout's
            // default image.
            try {
                geofenceIcon.setImageResource(ResourcesHelper.getDrawableResourceId(mContext, this.geofence.getIcon()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // SRC mode replaces the background's pixels with the zone's color.
            geofenceIcon.getBackground().setColorFilter(this.geofence.getColor(), PorterDuff.Mode.SRC);

            listItemContactsList.removeAllViews();
            for (Contact contact : geofence.getContacts()) {
                AddSingleContactLayout(contact);
            }

            deleteButton.setVisibility(View.VISIBLE);
            zoneDeleted.setVisibility(View.INVISIBLE);
            undoButton.setVisibility(View.INVISIBLE);
            markedForDeleting = false;

            sWitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("SWITCH_EVENT", "check changed called");
                    Log.i("SWITCH_EVENT", "Entered check changed when widget is touched METHOD");
                    Log.i("SWITCH_EVENT", "is checked state: " + sWitch.isChecked());

                    if (isChecked) {
                        // Turning a zone on is refused once the number of active zones reaches the
                        // maximum.
                        if (GeofenceController.getInstance(mContext).getActiveGeofencesSize() >= Constants.getMaxActiveGeofencesNumber()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage(String.format(mContext.getString(R.string.InactiveZoneMessageSwitch), String.valueOf(Constants.getMaxActiveGeofencesNumber())))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            // Unchecking fires this listener again with isChecked false, which
                            // sets the zone off and calls onGeofenceEdited; the return only skips
                            // that call in the outer run.
                            sWitch.setChecked(false);
                            return;
                        } else {
                            GeofenceListItem.this.geofence.setOn(isChecked);
                            long currentTime = System.currentTimeMillis();
                            int type = GeofenceListItem.this.geofence.type.getValue();
                            GeofenceListItem.this.geofence.setAddedOn(currentTime);
                            if (GeofenceListItem.this.geofence.isExpired()) {
                                // A type below 1 is stored as the expiration date itself;
                                // otherwise the zone expires type hours from now, e.g. type 3
                                // gives now + 10,800,000 ms.
                                if (type < 1) {
                                    GeofenceListItem.this.geofence.setExpirationDate(type);
                                } else {
                                    long millis = currentTime + (type * 60 * 60 * 1000);
                                    GeofenceListItem.this.geofence.setExpirationDate(millis);
                                }
                                GeofenceListItem.this.geofence.recalculateExpirationDateString();
                                expirationDate.setText(GeofenceListItem.this.geofence.getExpirationDateString());
                            }
                            GeofenceListItem.this.geofence.setNewGeofence(true);
                            //ANALYTICS
                            if (AnalyticsDataCollection.getInstance().shouldInit()) {
                                AnalyticsDataCollection.getInstance().init(mContext);
                            }
                            // The event value is the total number of zones, not the number of
                            // active ones.
                            AnalyticsData event = new AnalyticsData(Constants.ZONES_STATISTICS, Constants.ZONE_REUSED, GeofenceController.getInstance(mContext).getComplexGeofences().size(), "");
                            AnalyticsDataCollection.getInstance().addItem(event, mContext);
                        }
                    } else {
                        GeofenceListItem.this.geofence.setOn(isChecked);
                    }
                    // Reached for both on and off; true marks the edit as coming from the switch.
                    listener.onGeofenceEdited(GeofenceListItem.this.geofence, true);
                }
            });

            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoDeleteGeofence();
                }
            });

            geofenceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGeofenceTapped(GeofenceListItem.this.geofence);
                }
            });

            listItemClickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row toggles its contacts list and records the state in
                    // mIsViewExpanded.
                    if (listItemContactsList.getVisibility() == View.VISIBLE) {
                        listItemContactsList.setVisibility(View.GONE);
                        mIsViewExpanded = false;
                    } else {
                        listItemContactsList.setVisibility(View.VISIBLE);
                        mIsViewExpanded = true;
                    }
                }
            });

            listItemClickLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press opens the edit dialog for this zone with no add listener, so
                    // only the edit callback is used.
                    MapAddGeofenceFragment mapAddGeofenceFragment = new MapAddGeofenceFragment();
                    mapAddGeofenceFragment.setAddListener(null);
                    mapAddGeofenceFragment.setEditListener(new MapAddGeofenceFragment.MapAddGeofenceFragmentListener() {
                        @Override
                        public void onGeofenceAdded(ComplexGeofence geofence) {
                            ((MapsActivity)mContext).refresh(true);
                            geofenceEdited(geofence);
                        }

                        @Override
                        public void onDialogCanceled() {

                        }
                    });
                    mapAddGeofenceFragment.setObject(GeofenceListItem.this.geofence);
                    mapAddGeofenceFragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "MapAddGeofenceFragment");
                    // Returning true uses up the long press, so the click listener does not also
                    // toggle the contacts list.
                    return true;
                }
            });

            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    Log.i("Swipe layout: ", "onStartOpen");
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    Log.i("Swipe layout: ", "onOpen");
                    // The flag keeps a second open event from scheduling a second deletion.
                    if (!markedForDeleting) {
                        Log.i("Swipe layout: ", "IF TRUE");
                        markedForDeleting = true;
                        fadeOutAndHideImage();
                    }
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    Log.i("Swipe layout: ", "onStartClose");
                    // Starting to close the swipe cancels the pending deletion; onClose calls the
                    // same method, and repeating it changes nothing.
                    undoDeleteGeofence();
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    Log.i("Swipe layout: ", "onClose");
                    undoDeleteGeofence();
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });

            if (position != -1) {
                listLayout.addView(parentView, position);
            } else {
                listLayout.addView(parentView);
            }
        }

        /**
         * Object identity, so items.remove in the deletion runnable removes exactly this row.
         */
        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        /**
         * Schedules the deletion two seconds out and fades the delete button over 800 ms; the
         * "deleted" text and undo button then appear, leaving about 1200 ms to undo.
         */
        private void fadeOutAndHideImage() {
            Log.i("DELETION", "fadeOutAndHideImage");
            //Deleting the item after the specified delay
            mHandler.postDelayed(mRunnable, 2000);

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(800);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    zoneDeleted.setVisibility(View.VISIBLE);
                    undoButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            deleteButton.startAnimation(fadeOut);
        }

        /**
         * Puts a changed zone into the row's views. Unlike the constructor, the icon lookup here
         * has no try block, and setChecked can fire the attached switch listener if the on state
         * differs.
         */
        void refreshValues(ComplexGeofence geofence) {
            this.geofence = geofence;
            name.setText(geofence.getName());
            smsText.setText(geofence.getSmsTextForList());
            sWitch.setChecked(geofence.isOn());
            geofenceIcon.setImageResource(ResourcesHelper.getDrawableResourceId(mContext, this.geofence.getIcon()));
            expirationDate.setText(this.geofence.getExpirationDateString());
            geofenceIcon.getBackground().setColorFilter(geofence.getColor(), PorterDuff.Mode.SRC);

            listItemContactsList.removeAllViews();
            for (Contact contact : geofence.getContacts()) {
                AddSingleContactLayout(contact);
            }
        }

        /**
         * Clears the flag and cancels the scheduled deletion, then closes the swipe if it is open,
         * which calls this again through the swipe listener, and restores the delete button.
         */
        private void undoDeleteGeofence() {
            markedForDeleting = false;
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            if (swipeLayout.getOpenStatus() != SwipeLayout.Status.Close) {
                swipeLayout.close();
            }
            zoneDeleted.setVisibility(View.INVISIBLE);
            undoButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }

        /**
         * Adds one contact row with a remove button to this row's contacts list.
         */
        private void AddSingleContactLayout(final Contact contact) {
            LinearLayout contactLayout = (LinearLayout) inflater.inflate(R.layout.contact_layout_dialog, null);

            TextView contactName = contactLayout.findViewById(R.id.contact_name_dialog);
            contactName.setText(contact.getName());

            // The email is shown when the contact has no number.
            String number = contact.getNumber() != null ? contact.getNumber() : contact.getEmail();
            TextView contactNumber = contactLayout.findViewById(R.id.contact_number_dialog);
            contactNumber.setText(number);

            if (contact.getImageUri() != null) {
                ImageView contactImage = contactLayout.findViewById(R.id.contact_image_dialog);
                Uri uri = Uri.parse(contact.getImageUri());
                // If the image fails to load, the error is printed and the layout's default image
                // stays.
                try {
                    contactImage.setImageURI(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            listItemContactsList.addView(contactLayout);

            ImageView removeThisContact = contactLayout.findViewById(R.id.dialog_remove_contact);
            removeThisContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contact is removed from the zone and its view, and the listener gets
                    // false, meaning a contact edit rather than a switch change.
                    geofence.removeContact(contact);
                    listItemContactsList.removeView((View) v.getParent());
                    listener.onGeofenceEdited(geofence, false);
                    // The list was visible, since its remove button was tapped, so the first click
                    // collapses it; the second expands it again only if contacts remain, so
                    // removing the last contact leaves it collapsed.
                    listItemClickLayout.callOnClick();
                    if (geofence.getContactsCount() > 0) {
                        listItemClickLayout.callOnClick();
                    }
                }
            });
        }

    }
}
