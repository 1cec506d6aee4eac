/*
 * Shows a dialog that creates or edits a geofenced zone, which on entering or leaving sends a
 * message over one of the Chats channels (messages, whatsapp, email or iamhere) to a list of
 * recipients. The caller passes the zone with setObject and sets one listener before the dialog is
 * built. A set editListener puts onCreateDialog into edit mode and fills the form from the zone.
 * Recipients come from the autocomplete boxes, typed text, the system contact pickers (answered in
 * onActivityResult) or the push-contact picker, and all of them go into the one contactsToSave
 * list, each with a removable row. Save checks the form, writes every field into the zone, stores
 * it through GeofenceController, logs analytics and calls the listener.
 */
package com.melsavel.android.iamhere;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavel.android.iamhere.ComplexGeofence.Chats;
import com.melsavel.android.iamhere.adapter.MyAdapter;
import com.melsavel.android.iamhere.adapter.RecyclerViewMargin;
import com.melsavel.android.iamhere.analytics.AnalyticsData;
import com.melsavel.android.iamhere.analytics.AnalyticsDataCollection;
import com.melsavel.android.iamhere.api.LoginDialog;
import com.melsavel.android.iamhere.api.PushHelper;
import com.melsavel.android.iamhere.api.RetrofitRequestTags;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.contacts.ContactSearchAdapter;
import com.melsavel.android.iamhere.contacts.ContactsHelper;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.email.EmailHelper;
import com.melsavel.android.iamhere.email.EmailSearchAdapter;
import com.melsavel.android.iamhere.email.GmailApi2;
import com.melsavel.android.iamhere.helpers.PermissionsHelper;
import com.melsavel.android.iamhere.helpers.PrefManager;
import com.melsavel.android.iamhere.helpers.ResourcesHelper;
import com.melsavel.android.iamhere.push.ImHereContactsFragment;
import com.melsavel.android.iamhere.views.CustomScrollView;
import com.melsavel.android.iamhere.views.RightDrawableOnTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An instance is built per showing; onCreateDialog resets the form's working state (recipient
 * list, template flag, edit flag) each time it runs.
 */
public class MapAddGeofenceFragment extends DialogFragment {

    /**
     * Callback used for both adding and editing: onGeofenceAdded receives the zone after it has
     * been stored, and onDialogCanceled fires when the dialog is abandoned.
     */
    public interface MapAddGeofenceFragmentListener {
        void onGeofenceAdded(ComplexGeofence geofence);

        void onDialogCanceled();
    }

    /**
     * Callback pair whose onGeofenceAdded takes no argument.
     */
    public interface MapEditGeofenceFragmentListener {
        void onGeofenceAdded();

        void onDialogCanceled();
    }

    /**
     * Set through setAddListener; when not null, Save adds the zone as a new one, and both the
     * Cancel button and a back-out report onDialogCanceled to it.
     */
    MapAddGeofenceFragmentListener addListener;
    /**
     * Set through setEditListener; being non-null is what puts onCreateDialog into edit mode, and
     * Save then updates the stored zone instead of adding one.
     */
    public MapAddGeofenceFragmentListener editListener;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the phone
     * picker's reply (1) from the email picker's reply (2).
     */
    static final int PICK_CONTACTS_REQUEST = 1; // The request code

    static final int PICK_EMAILS_REQUEST = 2; //The request code

    /**
     * The zone being created or edited, set through setObject; onCreateDialog reads it straight
     * away, so setObject has to be called before the dialog is shown.
     */
    ComplexGeofence geofence;
    /**
     * Every recipient picked in this dialog, phone and email alike; Save hands this list to the
     * zone with both setContacts and setEmails, and each row's remove button takes its own contact
     * out of it.
     */
    private ArrayList<Contact> contactsToSave;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;

    /**
     * Number and name from the last phone-picker reply, or the zone's own in edit mode; Save
     * writes them to the zone's number and contactName only when they are not null.
     */
    private String contactNumberToSave = null;
    private String contactNameToSave = null;
    private boolean makeSmsGeofense = false;

    /**
     * Email address and name from the last email-picker reply.
     */
    private String emailToSave = null;
    private String emailNameToSave = null;

    /**
     * Every GeofenceType in declaration order; index i of this array is position i of the type
     * spinner, in both directions.
     */
    private ComplexGeofence.GeofenceType[] possibleGeofenceTypeValues = ComplexGeofence.GeofenceType.class.getEnumConstants();
    /**
     * Becomes true once a template is picked for either message; Save logs a NO template item only
     * while it is still false.
     */
    private boolean choseTemplateMessage = false;

    private final RetrofitRequestTags requestTag = RetrofitRequestTags.EditGeofenceFragment;

    public void setAddListener(MapAddGeofenceFragmentListener listener) {
        this.addListener = listener;
    }

    public void setEditListener(MapAddGeofenceFragmentListener listener) {
        editListener = listener;
    }

    /**
     * Taken from the activity in onCreateDialog; the row builders and template pickers inflate
     * with it, so they work only after that call.
     */
    LayoutInflater inflater;

    /**
     * Created and populated in onCreateDialog; every listener in this class reaches the form's
     * views through it.
     */
    private ViewHolder viewHolder;
    private ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Icon choices; the icon spinner's position indexes this array, and Save stores the resource
     * name of the chosen entry.
     */
    int[] icons = {
            R.drawable.ic_room_white,
            R.drawable.ic_home_white_36dp,
            R.drawable.ic_local_bar,
            R.drawable.ic_local_cafe_white,
            R.drawable.ic_business_white,
            R.drawable.ic_school_white_36dp,
            R.drawable.ic_local_dining_white_36dp,
            R.drawable.ic_local_pizza_white_36dp
    };

    /**
     * Channel currently chosen in the channel strip; it starts as the zone's own channel and is
     * written to the zone on Save.
     */
    Chats selectedType;

    /**
     * The zone's type as loaded in edit mode, or null in add mode. Save replaces type and
     * expiration only when the spinner's type differs from this, so in add mode the spinner's type
     * is always applied and an unchanged edit keeps the zone's expiration.
     */
    ComplexGeofence.GeofenceType typeValue = null;

    public boolean isInEditMode = false;

    /**
     * Last colour from the custom colour picker, shared by all instances because it is static; the
     * colour array below reads it once, when each fragment is constructed.
     */
    private static int lastCustomColor;

    /**
     * Colour spinner values by position: 0 at position 0, the custom slot at 1, then blue, green
     * and red. Add mode swaps in a four-entry array without the custom slot, and edit mode
     * overwrites slot 1 with the zone's colour.
     */
    int[] spinnerColorValues = {
            0,
            lastCustomColor,
            Color.parseColor("#0000FF"),
            Color.parseColor("#007f00"),
            Color.parseColor("#FF0000")
    };
    /**
     * Vertical margin of each recipient row: 2dp converted to pixels by CalculateMarginInPixels.
     */
    private int marginInPixels;
    /**
     * A single LayoutParams object shared by every recipient row; each row builder sets the same
     * margins on it before attaching a row.
     */
    private LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Builds the form in a fixed order: the channel strip, the ViewHolder, the edit-mode prefill
     * or add-mode defaults, the channel-dependent layout, the spinners, the input listeners, and
     * last the AlertDialog whose Save handler checks and stores the zone.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();
        // Initialised before any channel handler reads the GmailApi2 credential to launch the
        // account picker.
        GmailApi2.getInstance().init(getContext());

        //convert the dp margin to pixels
        CalculateMarginInPixels();

        // Reset on every build so that a template picked during an earlier showing is not counted
        // for this one.
        choseTemplateMessage = false;

        //inflate main view
        View view = inflater.inflate(R.layout.dialog_add_geofence, null);

        // A fresh list for each build; edit mode replaces it with a copy of the zone's contacts
        // further down.
        contactsToSave = new ArrayList<>();

        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        int spaceInPixels = 40;
        RecyclerViewMargin marginDecorator = new RecyclerViewMargin(spaceInPixels, 3);

        mRecyclerView = view.findViewById(R.id.rvPickSendMessage);
        mRecyclerView.addItemDecoration(marginDecorator);
        mRecyclerView.setLayoutManager(rvLayoutManager);

        // Starts from the zone's own channel, so Save keeps that channel unless another one is
        // tapped.
        selectedType = geofence.getSendText();
        Chats[] types = Chats.values();

        // On a channel tap, email shows the email list and search box, hides the phone list and
        // push layout, and opens the account picker when no account name is stored. Every other
        // channel shows the phone list and search box, and iamhere also swaps the search box for
        // the push-contacts button and asks for a login when none exists.
        mAdapter = new MyAdapter(geofence.getSendText(), types, new MyAdapter.MessageType() {
            @Override
            public void typeClicked(Chats type) {
                selectedType = type;
                if (type == Chats.email) {

                    viewHolder.childScrollView.setVisibility(View.GONE);
                    viewHolder.searchContactLayout.setVisibility(View.GONE);
                    viewHolder.email.setVisibility(View.VISIBLE);
                    viewHolder.searchEmailLayout.setVisibility(View.VISIBLE);
                    //login gmail
                    PrefManager pref = new PrefManager(getContext());
                    if (pref.getAccountName() == null) {
                        // The account picker's result goes to MapsActivity, which owns this
                        // request code, not to this fragment.
                        MapsActivity.getInstance().startActivityForResult(
                                GmailApi2.getInstance().mCredential.newChooseAccountIntent(),
                                MapsActivity.ACCOUNT_PICKER_REQUEST);
                    }

                    viewHolder.pushContactsLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.childScrollView.setVisibility(View.VISIBLE);
                    viewHolder.searchContactLayout.setVisibility(View.VISIBLE);
                    viewHolder.email.setVisibility(View.GONE);
                    viewHolder.searchEmailLayout.setVisibility(View.GONE);
                    viewHolder.pushContactsLayout.setVisibility(View.GONE);

                    if (type == Chats.iamhere) {
                        if (!PushHelper.getInstance().isLoggedIn(getContext())) {
                            showLoginDialog();
                        }

                        viewHolder.pushContactsLayout.setVisibility(View.VISIBLE);

                        viewHolder.searchContactLayout.setVisibility(View.GONE);
                        viewHolder.searchEmailLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        // Has to exist before the edit-mode prefill and before setAutocomplete and
        // setOnClickListeners, all of which reach the views through it.
        viewHolder = new ViewHolder();
        viewHolder.populate(view);

        //prep type SPINNER
        SpinnerAdapterGeofenceType timePickerSpinnerAdapter = new SpinnerAdapterGeofenceType(getContext(), R.layout.spinner_row_type, possibleGeofenceTypeValues, null);
        viewHolder.timePickerSpinner.setAdapter(timePickerSpinnerAdapter);

        //edit mode
        if (editListener != null) {

            // Edit mode: every field of the form is filled from the zone before the listeners
            // further down are attached.
            isInEditMode = true;

            // The cursor goes to the end of each message text; both texts must be non-null here,
            // since their lengths are read.
            getViewHolder().enteringSmsTextEdit.setText(geofence.getEnteringSmsText());
            getViewHolder().enteringSmsTextEdit.setSelection(geofence.getEnteringSmsText().length());
            getViewHolder().exitingSmsTextEdit.setText(geofence.getExitingSmsText());
            getViewHolder().exitingSmsTextEdit.setSelection(geofence.getExitingSmsText().length());

            // The contact box shows the stored name when there is one, and otherwise the stored
            // number.
            if (!TextUtils.isEmpty(geofence.contactName)) {
                getViewHolder().contacts_autocomplete.setText(geofence.contactName);
            } else {
                getViewHolder().contacts_autocomplete.setText(geofence.number);
            }

            // A copy, so rows removed and then cancelled leave the zone's own list as it was;
            // Save hands the copy to the zone with setContacts.
            contactsToSave = new ArrayList<>(geofence.getContacts());
            // Each contact gets a row in the email list if it has an email and one in the phone
            // list if it has a number, so a contact with both appears in both lists.
            for (Contact contact : geofence.getContacts()) {
                AddSingleEmailsLayout(contact);
                AddSingleContactLayout(contact);
            }

            getViewHolder().nameEditText.setText(geofence.getName());
            // The zone's type is selected by its index in possibleGeofenceTypeValues, which equals
            // its spinner position.
            getViewHolder().timePickerSpinner.setSelection(Arrays.asList(possibleGeofenceTypeValues).indexOf(geofence.type));
            // Kept so Save can tell whether the user changed the type.
            typeValue = geofence.type;

            getViewHolder().nameEditText.setText(geofence.getName());
            // These seed the values that Save writes back, so an edit without a new pick keeps the
            // zone's number and contact name.
            contactNameToSave = geofence.contactName;

            contactNumberToSave = geofence.number;
            getViewHolder().dialogHeader.setText(R.string.EditZone);
            int index = 0;
            for (int i : spinnerColorValues) {
                if (i == geofence.getColor()) {
                    break;
                }
                index++;
            }

            // Slot 1 now holds the zone's colour, so getColorIndex finds it there. For a green
            // zone, index 0 holds 0 and index 1 holds green, so the search stops at 1 and the
            // spinner opens on the zone's colour.
            spinnerColorValues[1] = geofence.getColor();

            // Order matters because of the ViewHolder listeners: checking one box unchecks the
            // other. A zone stored with both flags set therefore opens with only exit checked.
            getViewHolder().enterBox.setChecked(geofence.getSendEnterSms());
            getViewHolder().exitBox.setChecked(geofence.getSendExitSms());

        }
        //add mode
        else {
            isInEditMode = false;
            getViewHolder().dialogHeader.setText(R.string.Label_AddGeofence);
            // Add mode uses four colours with no custom slot; position 1 (blue) is preselected
            // further down.
            spinnerColorValues = new int[]{
                    0,
                    Color.parseColor("#0000FF"),
                    Color.parseColor("#007f00"),
                    Color.parseColor("#FF0000")
            };
        }

        // Applies the same channel layout as the tap handler, but for the channel the zone starts
        // with.
        if (geofence.getSendText() == Chats.email) {
            viewHolder.childScrollView.setVisibility(View.GONE);
            viewHolder.searchContactLayout.setVisibility(View.GONE);
            viewHolder.email.setVisibility(View.VISIBLE);
            viewHolder.searchEmailLayout.setVisibility(View.VISIBLE);

            viewHolder.pushContactsLayout.setVisibility(View.GONE);

        } else {
            viewHolder.childScrollView.setVisibility(View.VISIBLE);
            viewHolder.searchContactLayout.setVisibility(View.VISIBLE);
            viewHolder.email.setVisibility(View.GONE);
            viewHolder.searchEmailLayout.setVisibility(View.GONE);
            viewHolder.pushContactsLayout.setVisibility(View.GONE);

        }

        // The push layout is applied after the general branch and overrides its search-box
        // visibility for the iamhere channel.
        if (geofence.getSendText() == Chats.iamhere) {
            if (!PushHelper.getInstance().isLoggedIn(getContext())) {
                showLoginDialog();
            }
            viewHolder.searchContactLayout.setVisibility(View.GONE);
            viewHolder.searchEmailLayout.setVisibility(View.GONE);
            viewHolder.pushContactsLayout.setVisibility(View.VISIBLE);
        }


        // The icon spinner runs over the icons array; setOnClickListeners sets its selection from
        // the zone's icon.
        SpinnerAdapter adapterIcons = new SpinnerAdapter(getContext(), R.layout.spinner_row, icons, true, null);
        viewHolder.iconSpinner.setAdapter(adapterIcons);

        // When the custom picker returns a colour, the colour is stored in slot 1 and in the
        // shared static, and then slot 1 is selected, so Save reads the custom colour from that
        // slot.
        SpinnerAdapter adapterColors = new SpinnerAdapter(getContext(), R.layout.spinner_row, spinnerColorValues, false, new SpinnerAdapter.SpinnerAdapterListener() {
            @Override
            public void customColorSelected(int hexColor) {
                spinnerColorValues[1] = hexColor;
                lastCustomColor = hexColor;
                getViewHolder().colorSpinner.setSelection(1);
            }
        });
        viewHolder.colorSpinner.setAdapter(adapterColors);

        // Add mode opens on position 1; setOnClickListeners sets the same selection again.
        if (!isInEditMode) {
            getViewHolder().colorSpinner.setSelection(1);
        }

        // These calls need the ViewHolder, and the final colour array for preselection, so they
        // run only after both exist.
        setAutocompleteEmail();
        setAutocomplete();
        setOnClickListeners();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The builder's Save and Cancel listeners are placeholders; the real handlers are put on
        // the button views in onShow.
        builder.setView(view).setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.i("tag", "on click");
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


            }
        });
        final AlertDialog dialog = builder.create();

        // The handlers are attached to the buttons after the dialog is shown, because a listener
        // given to the builder dismisses the dialog on any press. Attached here, a failed check
        // can simply return and leave the dialog open with its input intact.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //check for SMS permission
                        if (selectedType == Chats.messages) {
                            if (!checkPermissionsAndAllowSms()) {
                                return;
                            }
                        }

                        //check for sending emails
                        if (selectedType == Chats.email) {

                            //check for login again
                            PrefManager prefManager = new PrefManager(getContext());
                            if (prefManager.getAccountName() == null) {
                                MapsActivity.getInstance().startActivityForResult(
                                        GmailApi2.getInstance().mCredential.newChooseAccountIntent(),
                                        MapsActivity.ACCOUNT_PICKER_REQUEST);
                                return;
                            }

                            GmailApi2.getInstance().listEmails(getContext());
                        }

                        //check for iamhere sending
                        if (selectedType == Chats.iamhere) {

                            //check for login again
                            if (!PushHelper.getInstance().isLoggedIn(getContext())) {
                                showLoginDialog();
                                return;
                            }
                        }

                        // Text left in the contact box is saved as a number, so typed text alone
                        // passes the non-empty check below. It is appended to contactsToSave
                        // before any other validation and gets its row, which empties the box,
                        // so a refused save does not add it again.
                        if (!TextUtils.isEmpty(getViewHolder().contacts_autocomplete.getText())) {
                            Contact contact = new Contact();
                            contact.setNumber(getViewHolder().contacts_autocomplete.getText().toString());
                            contactsToSave.add(contact);
                            AddSingleContactLayout(contact);
                        }

                        // At least one recipient is required; with an empty list, the else branch
                        // at the end shows the validation toast.
                        if (contactsToSave.size() != 0) {

                            // The checkbox listeners allow at most one of the two boxes to be
                            // checked, so getting past this check means exactly one is checked.
                            if (!getViewHolder().enterBox.isChecked() && !getViewHolder().exitBox.isChecked()) {
                                Toast.makeText(getContext(), getContext().getString(R.string.selectedEnterOrExitMessage), Toast.LENGTH_LONG).show();
                                return;
                            } else {

                                // Per-channel checks: email needs at least one contact with an
                                // email, messages and whatsapp need at least one with a number,
                                // and iamhere has no extra check.
                                if (selectedType == Chats.email) {
                                    boolean contactsContainsEmail = false;

                                    for (Contact contact : contactsToSave) {
                                        if (contact.getEmail() != null) {
                                            contactsContainsEmail = true;
                                            break;
                                        }
                                    }

                                    if (!contactsContainsEmail) {
                                        Toast.makeText(getContext(), getContext().getString(R.string.addEmails), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } else if (selectedType == Chats.messages || selectedType == Chats.whatsapp) {
                                    boolean contactsContainsNumber = false;
                                    for (Contact contact : contactsToSave) {
                                        if (contact.getNumber() != null) {
                                            contactsContainsNumber = true;
                                            break;
                                        }
                                    }

                                    if (!contactsContainsNumber) {
                                        showValidationErrorToast();
                                        return;
                                    }
                                }

                                //make sure we are only sending one whatsapp message
                                int howManyNumbers = 0;
                                for (Contact contact : contactsToSave) {
                                    if (contact.hasNumber()) {
                                        howManyNumbers++;
                                    }
                                }

                                if (selectedType == Chats.whatsapp && howManyNumbers > 1) {
                                    Toast.makeText(getContext(), "Only one contact allowed", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                geofence.setSendText(selectedType);
                                // An empty name gets the default name followed by the lowest free
                                // zone number at or above the controller's suggestion; a typed
                                // name is kept as it is, with indexNumber 0.
                                if (TextUtils.isEmpty(getViewHolder().nameEditText.getText().toString())) {
                                    int availableIndexInt = GeofenceController.getInstance(getContext()).getAvailableIndexForNewZone();
                                    geofence.indexNumber = returnNumberOfZone(availableIndexInt);
                                    geofence.setName(getContext().getString(R.string.DefaultGeofenceName) + geofence.indexNumber);

                                    // Analytics record whether a name was typed; the collection is
                                    // initialised on demand before each item is added.
                                    if (AnalyticsDataCollection.getInstance().shouldInit()) {
                                        AnalyticsDataCollection.getInstance().init(getContext());
                                    }

                                    AnalyticsData data = new AnalyticsData(Constants.ZONES_STATISTICS, Constants.TYPED_ZONE_NAME, 0, Constants.NO);
                                    AnalyticsDataCollection.getInstance().addItem(data, getContext());

                                } else {

                                    if (AnalyticsDataCollection.getInstance().shouldInit()) {
                                        AnalyticsDataCollection.getInstance().init(getContext());
                                    }

                                    AnalyticsData data = new AnalyticsData(Constants.ZONES_STATISTICS, Constants.TYPED_ZONE_NAME, 0, Constants.YES);
                                    AnalyticsDataCollection.getInstance().addItem(data, getContext());

                                    geofence.setName(getViewHolder().nameEditText.getText().toString());
                                    geofence.indexNumber = 0;
                                }

                                if (!choseTemplateMessage) {

                                    AnalyticsData data = new AnalyticsData(Constants.ZONES_STATISTICS, Constants.USED_TEMPLATE_MESSAGE, 0, Constants.NO);
                                    AnalyticsDataCollection.getInstance().addItem(data, getContext());

                                }

                                // An empty message text falls back to the default entering or
                                // exiting string.
                                if (!getViewHolder().enteringSmsTextEdit.getText().toString().isEmpty()) {
                                    geofence.setEnteringSmsText(getViewHolder().enteringSmsTextEdit.getText().toString());
                                } else {
                                    geofence.setEnteringSmsText(getResources().getString(R.string.DefaultEnteringSmsText));
                                }

                                if (!getViewHolder().exitingSmsTextEdit.getText().toString().isEmpty()) {
                                    geofence.setExitingSmsText(getViewHolder().exitingSmsTextEdit.getText().toString());
                                } else {
                                    geofence.setExitingSmsText(getResources().getString(R.string.DefaultExitingSmsText));
                                }

                                if (contactNumberToSave != null) {
                                    geofence.number = contactNumberToSave;
                                }
                                if (contactNameToSave != null) {
                                    geofence.contactName = contactNameToSave;
                                }

                                // The type is replaced below only when the spinner type differs
                                // from typeValue, so an edit keeps the zone's own type.
                                long curTime = System.currentTimeMillis();
                                // The spinner position indexes possibleGeofenceTypeValues; value
                                // is that type's number, which the expiration step further down
                                // reads.
                                int spinnerValue = getViewHolder().timePickerSpinner.getSelectedItemPosition();
                                int value = possibleGeofenceTypeValues[spinnerValue].getValue();



                                int selectedIconId = getViewHolder().iconSpinner.getSelectedItemPosition();
                                // Position -1 means nothing is selected, and the first icon is
                                // stored instead.
                                if (selectedIconId != -1) {
                                    geofence.setIcon(ResourcesHelper.getResourceName(getContext(), icons[selectedIconId]));
                                } else {
                                    geofence.setIcon(ResourcesHelper.getResourceName(getContext(), icons[0]));
                                }

                                // Add mode stores the selected slot as it is. In edit mode,
                                // position 0 holds 0, so that choice stores slot 1 instead, which
                                // is the zone's colour or the custom one; an unchanged green zone
                                // therefore stays green.
                                if (!isInEditMode) {
                                    geofence.setColor(spinnerColorValues[getViewHolder().colorSpinner.getSelectedItemPosition()]);
                                } else {
                                    if (spinnerColorValues[getViewHolder().colorSpinner.getSelectedItemPosition()] == 0) {
                                        geofence.setColor(spinnerColorValues[1]);
                                    } else {
                                        geofence.setColor(spinnerColorValues[getViewHolder().colorSpinner.getSelectedItemPosition()]);
                                    }
                                }

                                //setting contacts in zone
                                geofence.setContacts(contactsToSave);
                                geofence.setEmails(contactsToSave);

                                // A value below 1 is stored as the expiration directly; any other
                                // value counts hours from now. For value 24: curTime + 24 * 3600 *
                                // 1000 = curTime + 86,400,000 ms. The expiration string is
                                // recomputed in either case.
                                if (possibleGeofenceTypeValues[spinnerValue] != typeValue) {
                                    geofence.type = possibleGeofenceTypeValues[spinnerValue];
                                    if (value < 1) {
                                        geofence.setExpirationDate(value);
                                    } else {
                                        geofence.setExpirationDate(curTime + value * 3600 * 1000);
                                    }
                                    geofence.recalculateExpirationDateString();
                                }
                                geofence.setSendExitSms(getViewHolder().exitBox.isChecked());
                                geofence.setSendEnterSms(getViewHolder().enterBox.isChecked());

                                if (addListener != null) {
                                    //save geofence

                                    geofence.setAddedOn(curTime);

                                    // limit of the the active geofences, set them to inactive
                                    if (GeofenceController.getInstance(getContext()).getActiveGeofencesSize() == Constants.getMaxActiveGeofencesNumber()) {
                                        geofence.setOn(false);

                                        //show dialog indicating the limit of active geofences has been reached, next ones will be set to inactive
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setMessage(String.format(getString(R.string.InactiveZoneMessage), String.valueOf(Constants.getMaxActiveGeofencesNumber())))
                                                .setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }

                                    // The controller's list is sorted after the add, so the
                                    // listener sees the list already in order with the new zone in
                                    // it.
                                    GeofenceController.getInstance(getContext()).addComplexGeofence(getContext(), geofence, null);
                                    Collections.sort(GeofenceController.getInstance(getContext()).getComplexGeofences());
                                    addListener.onGeofenceAdded(geofence);
                                }

                                if (editListener != null) {
                                    //update stored zone
                                    GeofenceController.getInstance(getContext()).saveComplexGeofenceToPrefs(geofence);
                                    Collections.sort(GeofenceController.getInstance(getContext()).getComplexGeofences());
                                    editListener.onGeofenceAdded(geofence);

                                }

                                if (AnalyticsDataCollection.getInstance().shouldInit()) {
                                    AnalyticsDataCollection.getInstance().init(getContext());
                                }

                                // Logs how many recipients the zone now has; the dialog closes
                                // only after storing and logging are done.
                                AnalyticsData data = new AnalyticsData(Constants.ZONES_STATISTICS, Constants.NUMBER_OF_CONTACTS_ADDED_TO_GEOFENCE, geofence.getContactsCount(), "");
                                AnalyticsDataCollection.getInstance().addItem(data, getContext());

                                dialog.dismiss();
                            }
                        } else {
                            showValidationErrorToast();
                        }
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //navigating back callback
                        if (addListener != null)
                            addListener.onDialogCanceled();

                        dialog.dismiss();
                    }
                });
            }
        });

        // Lets the dialog window resize when the keyboard opens, so the scroll views shrink to the
        // space above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    /**
     * Returns false for null or empty text; otherwise the whole text must match Android's email
     * address pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        //navigating back callback
        if (addListener != null)
            addListener.onDialogCanceled();

        if (editListener != null)
            editListener.onDialogCanceled();
    }

    /**
     * Steps up from the given index until no stored zone uses it. If the controller suggests 3 and
     * zones 3 and 4 already exist, the result is 5.
     */
    private int returnNumberOfZone(int index) {
        while (indexNumberExists(index)) {
            index++;
        }
        return index;
    }

    /**
     * Scans the controller's zones in a linear pass for a matching indexNumber.
     */
    private boolean indexNumberExists(int indexNumber) {
        List<ComplexGeofence> geofences = GeofenceController.getInstance(getContext()).getComplexGeofences();

        for (ComplexGeofence geofence : geofences) {
            if (geofence.indexNumber == indexNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wires the two template-message buttons and sets the icon and colour spinner selections,
     * which need the adapters and the final colour array to be in place.
     */
    private void setOnClickListeners(){

        viewHolder.chooseEnteringMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a single-choice list of entering templates with the first one preselected;
                // on confirm, the chosen text fills the entering box, is logged to analytics and
                // sets choseTemplateMessage.
                View layout = inflater.inflate(R.layout.custom_dialog, null);
                final String[] list = getResources().getStringArray(R.array.entering_template_messages);
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(list, 0, null)
                        .setTitle(R.string.ChooseMessage)
                        .setPositiveButton(R.string.ChooseMessage, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The checked position comes from the dialog's list view; with the
                                // first item preselected it is 0 unless another item is picked.
                                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                                getViewHolder().enteringSmsTextEdit.setText(list[selectedPosition]);
                                getViewHolder().enteringSmsTextEdit.setSelection(list[selectedPosition].length());

                                //analytics data
                                if (AnalyticsDataCollection.getInstance().shouldInit()) {
                                    AnalyticsDataCollection.getInstance().init(getContext());
                                }

                                AnalyticsData data = new AnalyticsData(Constants.ZONES_STATISTICS, Constants.USED_TEMPLATE_MESSAGE, 0, list[selectedPosition]);
                                AnalyticsDataCollection.getInstance().addItem(data, getContext());

                                choseTemplateMessage = true;

                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // Same flow for the exiting message box and the exiting templates.
        viewHolder.chooseExitingMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View layout = inflater.inflate(R.layout.custom_dialog, null);

                final String[] list = getResources().getStringArray(R.array.exiting_template_messages);
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(list, 0, null)
                        .setTitle(R.string.ChooseMessage)
                        .setPositiveButton(R.string.ChooseMessage, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                getViewHolder().exitingSmsTextEdit.setText(list[selectedPosition]);
                                getViewHolder().exitingSmsTextEdit.setSelection(list[selectedPosition].length());

                                if (AnalyticsDataCollection.getInstance().shouldInit()) {
                                    AnalyticsDataCollection.getInstance().init(getContext());
                                }

                                AnalyticsData data = new AnalyticsData(Constants.ZONES_STATISTICS, Constants.USED_TEMPLATE_MESSAGE, 0, list[selectedPosition]);
                                AnalyticsDataCollection.getInstance().addItem(data, getContext());

                                choseTemplateMessage = true;

                                dialog.dismiss();
                            }
                        })
                        .show();

            }
        });

        // Position of the zone's stored icon; it is set here and set again for edit mode below.
        getViewHolder().iconSpinner.setSelection(getIconIndex());

        if(isInEditMode){
            // Edit mode opens the colour spinner on the zone's colour slot that getColorIndex
            // finds.
            getViewHolder().colorSpinner.setSelection(getColorIndex());
            getViewHolder().iconSpinner.setSelection(getIconIndex());
        }else{
            getViewHolder().colorSpinner.setSelection(1);
        }


        getViewHolder().colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Returns the index of the first colour equal to the zone's, or -1 when none matches.
     */
    private int getColorIndex(){
        for (int i = 0;i < spinnerColorValues.length;i++){
            if(spinnerColorValues[i] == geofence.getColor()){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the icon whose resource id matches the id looked up from the zone's
     * stored icon name, or -1.
     */
    private int getIconIndex(){
        for (int i =0; i< icons.length;i++){
            if(icons[i] == ResourcesHelper.getDrawableResourceId(getContext(),geofence.getIcon())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the zone type's index in possibleGeofenceTypeValues, or -1.
     */
    private int getTypeIndex(){
        for(int i = 0;i< possibleGeofenceTypeValues.length;i++){
            if(possibleGeofenceTypeValues[i] == geofence.type){
                return i;
            }
        }
        return -1;
    }

    /**
     * Must be called before the dialog is shown; Save fills in this same object.
     */
    public void setObject(ComplexGeofence geofence) {
        this.geofence = geofence;
    }

    private void showErrorToast() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.Toast_Error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the phone search box from the contacts in ContactsHelper and wires three inputs:
     * picking a suggestion, tapping the right-hand icon, and typing, which switches that icon.
     */
    public void setAutocomplete(){
        ContactSearchAdapter searchAdapter = new ContactSearchAdapter(getContext(), R.layout.search_item_contact,
                ContactsHelper.getInstance().getContacts(), true);

        getViewHolder().contacts_autocomplete.setAdapter(searchAdapter);

        //adding contact from adapter
        getViewHolder().contacts_autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Contact contact = (Contact) parent.getItemAtPosition(position);

                // The duplicate test relies on Contact's equals; for a duplicate, a toast is shown
                // and the box is cleared instead.
                if (!contactsToSave.contains(contact)) {
                    contactsToSave.add(contact);

                    AddSingleContactLayout(contact);

                    // Posted so that the scroll to the bottom runs after the new row has been laid
                    // out.
                    getViewHolder().childScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            getViewHolder().childScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                } else {
                    showDupContactErrorToast();
                    getViewHolder().contacts_autocomplete.setText("");
                }
            }
        });

        // function on right drawable click
        RightDrawableOnTouchListener drawableOnTouchListener = new RightDrawableOnTouchListener(getViewHolder().contacts_autocomplete) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                return onClickAddContacts();
            }
        };

        getViewHolder().contacts_autocomplete.setOnTouchListener(drawableOnTouchListener);

        getViewHolder().contacts_autocomplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text shows the add-person icon and any text shows the plus icon, matching
                // what a tap on the icon will do.
                changeAddContactIcon(TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Email version of setAutocomplete: it is fed from EmailHelper and adds rows to the email
     * list.
     */
    public void setAutocompleteEmail(){
        EmailSearchAdapter searchAdapter = new EmailSearchAdapter(getContext(), R.layout.search_item_contact,
                EmailHelper.getInstance().getContacts(), true);

        getViewHolder().emails_autocomplete.setAdapter(searchAdapter);

        //adding contact from adapter
        getViewHolder().emails_autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Contact contact = (Contact) parent.getItemAtPosition(position);

                if (!contactsToSave.contains(contact)) {
                    contactsToSave.add(contact);

                    AddSingleEmailsLayout(contact);

                    getViewHolder().email.post(new Runnable() {
                        @Override
                        public void run() {
                            getViewHolder().email.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                } else {
                    showDupContactErrorToast();
                    getViewHolder().emails_autocomplete.setText("");
                }
            }
        });

        // function on right drawable click
        RightDrawableOnTouchListener drawableOnTouchListener = new RightDrawableOnTouchListener(getViewHolder().emails_autocomplete) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                return OnClickAddEmail();
            }
        };

        getViewHolder().emails_autocomplete.setOnTouchListener(drawableOnTouchListener);

        getViewHolder().emails_autocomplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeAddEmailIcon(TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Changes only the right-hand drawable; the left, top and bottom slots stay empty.
     */
    private void changeAddContactIcon(boolean isEmpty) {
        if (isEmpty) {
            getViewHolder().contacts_autocomplete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_person_add_white_24dp, 0);
        } else {
            getViewHolder().contacts_autocomplete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_black_24dp, 0);
        }
    }

    private void changeAddEmailIcon(boolean isEmpty) {
        if (isEmpty) {
            getViewHolder().emails_autocomplete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_person_add_white_24dp, 0);
        } else {
            getViewHolder().emails_autocomplete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_black_24dp, 0);
        }
    }

    private boolean OnClickAddEmail() {
        // With the box empty, the right-hand icon opens the system email picker; otherwise the
        // typed text is added when it is an email address.
        if (TextUtils.isEmpty(getViewHolder().emails_autocomplete.getText())) {
            EmailHelper.getInstance().reReadContacts = false;
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            startActivityForResult(intent, PICK_EMAILS_REQUEST);
        } else {
            String emailString = getViewHolder().emails_autocomplete.getText().toString();
            if (isValidEmail(emailString)) {
                Contact contact = new Contact();
                contact.setEmail(emailString);
                contactsToSave.add(contact);

                AddSingleEmailsLayout(contact);

                getViewHolder().email.post(new Runnable() {
                    @Override
                    public void run() {
                        getViewHolder().email.fullScroll(View.FOCUS_DOWN);
                    }
                });

            } else {
                Toast.makeText(getContext(), R.string.PleaseEnterNumbers, Toast.LENGTH_SHORT).show();
            }

        }

        // Returns true in every branch, and onDrawableTouch passes that value back.
        return true;
    }

    /**
     * With the box empty, the icon opens the system phone picker. Otherwise the text is added as a
     * number only if it is digits only, so '0123456' is added and '+44 123' shows a toast.
     */
    private boolean onClickAddContacts() {
        if (TextUtils.isEmpty(getViewHolder().contacts_autocomplete.getText())) {
            ContactsHelper.getInstance().reReadContacts = false;
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, PICK_CONTACTS_REQUEST);
        } else {
            String numberString = getViewHolder().contacts_autocomplete.getText().toString();
            if (TextUtils.isDigitsOnly(numberString)) {
                Contact contact = new Contact();
                contact.setNumber(numberString);
                contactsToSave.add(contact);

                AddSingleContactLayout(contact);

                getViewHolder().childScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        getViewHolder().childScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });

            } else {
                Toast.makeText(getContext(), R.string.PleaseEnterNumbers, Toast.LENGTH_SHORT).show();
            }

        }

        return true;
    }

    private void showDupContactErrorToast() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.ContactErrorToast), Toast.LENGTH_SHORT).show();
    }

    private void showValidationErrorToast() {
        Toast.makeText(getContext(), getActivity().getString(R.string.Toast_Validation), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when any saved contact has the same id; TextUtils.equals treats two null ids as
     * equal.
     */
    boolean contactsListContains(Contact contact) {
        for (Contact c : contactsToSave) {
            if (TextUtils.equals(c.getId(), contact.getId()))
                return true;
        }
        return false;
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == PICK_CONTACTS_REQUEST) {

            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

            Cursor c = null;
            if (data != null) {
                Uri contactData = data.getData();
                if (contactData != null && getContext() != null) {
                    // Queries the picked phone row for its number, display name and photo URI;
                    // only the first row is read.
                    c = getContext().getContentResolver().query(contactData, projection, null, null, null);
                }
            }

            if (c != null && c.moveToFirst()) {
                int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int photoUriIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

                // These are also the fields that Save writes to the zone's number and contactName,
                // so both follow the last phone pick.
                contactNumberToSave = c.getString(phoneIndex);
                contactNameToSave = c.getString(nameIndex);

                Contact contact = new Contact();
                contact.setNumber(contactNumberToSave);
                contact.setName(contactNameToSave);

                String imageUri = c.getString(photoUriIndex);
                contact.setImageUri(imageUri);

                // A duplicate by Contact's equals shows a toast; the number and name fields above
                // are set either way.
                if (!contactsToSave.contains(contact)) {
                    contactsToSave.add(contact);
                    AddSingleContactLayout(contact);
                } else {
                    showDupContactErrorToast();
                }
            }


            //clean up cursor
            if (c != null) {
                c.close();
            }
        }

        // Email-picker reply: the same steps, but reading the email column and adding the row to
        // the email list.
        if(reqCode == PICK_EMAILS_REQUEST){
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

            Cursor c = null;
            if (data != null) {
                Uri contactData = data.getData();
                if (contactData != null && getContext() != null) {
                    c = getContext().getContentResolver().query(contactData, projection, null, null, null);
                }
            }

            if (c != null && c.moveToFirst()) {
                int emailIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                int photoUriIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI);

                emailToSave = c.getString(emailIndex);
                emailNameToSave = c.getString(nameIndex);

                Contact contact = new Contact();
                contact.setEmail(emailToSave);
                contact.setName(emailNameToSave);


                String imageUri = c.getString(photoUriIndex);
                contact.setImageUri(imageUri);

                if (!contactsToSave.contains(contact)) {
                    contactsToSave.add(contact);
                    AddSingleEmailsLayout(contact);
                } else {
                    showDupContactErrorToast();
                }
            }


            //clean up cursor
            if (c != null) {
                c.close();
            }
            }
        }

    /**
     * Converts dp to pixels for the display density and truncates: at density 2.75, 2dp gives 5.5,
     * which becomes 5 pixels.
     */
    private void CalculateMarginInPixels(){
        Resources r = getResources();
        marginInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
    }

    /**
     * Adds a row to the phone list only for contacts with a number; email-only contacts are
     * skipped. The remove button takes the contact out by equals, so the contact is expected to be
     * in contactsToSave already.
     */
    private void AddSingleContactLayout(Contact contact) {
        if (contact.getNumber() != null) {
            LinearLayout singleContact = (LinearLayout) inflater.inflate(R.layout.contact_layout_dialog, null);

            TextView name = singleContact.findViewById(R.id.contact_name_dialog);
            name.setText(contact.getName());

            TextView number = singleContact.findViewById(R.id.contact_number_dialog);
            number.setText(contact.getNumber());

            if (contact.getImageUri() != null) {
                ImageView imageView = singleContact.findViewById(R.id.contact_image_dialog);
                imageView.setImageURI(Uri.parse(contact.getImageUri()));
            }


            // The same margins are set on the shared params object before each row is attached.
            params.setMargins(0, marginInPixels, 0, marginInPixels);
            singleContact.setLayoutParams(params);

            getViewHolder().contactsList.addView(singleContact);

            //removing
            ImageView remove = singleContact.findViewById(R.id.dialog_remove_contact);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own contact leaves contactsToSave, which also holds the emails.
                    contactsToSave.remove(contact);
                    // The remove icon's parent view is the one taken out of the list.
                    getViewHolder().contactsList.removeView((View) v.getParent());
                }
            });

            //clean search box
            getViewHolder().contacts_autocomplete.setText("");
        }
    }

    /**
     * Email version of AddSingleContactLayout: it builds rows in the email list, and only for
     * contacts with an email.
     */
    private void AddSingleEmailsLayout(Contact contact){
        if (contact.getEmail() != null) {
            LinearLayout singleContact = (LinearLayout) inflater.inflate(R.layout.email_layout_dialog, null);

            TextView name = singleContact.findViewById(R.id.email_name_dialog);
            name.setText(contact.getName());

            TextView email = singleContact.findViewById(R.id.contact_email_dialog);
            email.setText(contact.getEmail());

            if (contact.getImageUri() != null) {
                ImageView imageView = singleContact.findViewById(R.id.email_image_dialog);
                imageView.setImageURI(Uri.parse(contact.getImageUri()));
            }

            params.setMargins(0, marginInPixels, 0, marginInPixels);
            singleContact.setLayoutParams(params);

            getViewHolder().emailsList.addView(singleContact);

            //removing
            ImageView remove = singleContact.findViewById(R.id.dialog_remove_email);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own contact leaves contactsToSave, which also holds the numbers.
                    contactsToSave.remove(contact);
                    getViewHolder().emailsList.removeView((View) v.getParent());
                }
            });

            //clean search box
            getViewHolder().emails_autocomplete.setText("");
            }
    }

    private void AddSingleGeofenceLayout(ComplexGeofence geofence) {

    }

    /**
     * Shows the login dialog through the activity's fragment manager; its finish callbacks do
     * nothing, so the user repeats the action after logging in.
     */
    private void showLoginDialog() {
        LoginDialog loginDialog = new LoginDialog();
        loginDialog.setListener(new LoginDialog.LoginDialogListener() {
            @Override
            public void logoutFinished() {

            }

            @Override
            public void registerFinished() {

            }
        });
        loginDialog.show(getActivity().getSupportFragmentManager(), "LoginDialog");
    }

    /**
     * Returns true only when SEND_SMS is granted. Otherwise it requests the permission through
     * MapsActivity, unless a rationale should be shown, and returns false either way so the caller
     * stops.
     */
    private boolean checkPermissionsAndAllowSms() {
        if (!PermissionsHelper.checkSmsPermission(getContext())) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(MapsActivity.getInstance(), Manifest.permission.SEND_SMS)) {

                ActivityCompat.requestPermissions(MapsActivity.getInstance(),
                        new String[]{Manifest.permission.SEND_SMS},
                        0);
            }

            return false;
        }

        return true;
    }

    /**
     * Holds the form's views, found once in populate, and wires the listeners that belong only to
     * the form: message counters, the enter/exit toggle, drop-down sizing, nested scrolling and
     * the push-contact picker.
     */
    class ViewHolder {

        EditText enteringSmsTextEdit;
        TextView counterTextLength;
        TextView counterTextExitLength;
        EditText exitingSmsTextEdit;
        Spinner timePickerSpinner;
        Spinner iconSpinner;
        Spinner colorSpinner;
        LinearLayout advancedSettingsLayout;
        RelativeLayout advancedSettingsButton;

        EditText nameEditText;
        ImageButton chooseEnteringMessageButton;
        ImageButton chooseExitingMessageButton;

        LinearLayout searchContactLayout;
        LinearLayout searchEmailLayout;
        AutoCompleteTextView contacts_autocomplete;
        AutoCompleteTextView emails_autocomplete;
        LinearLayout contactsList;
        LinearLayout emailsList;
        LinearLayout pushContactsLayout;
        private Button pushContactsButton;
        CustomScrollView email;
        LinearLayout enteringSmsLinLay;
        LinearLayout exitingSmsLinLay;

        TextView dialogHeader;

        CheckBox enterBox;
        CheckBox exitBox;

        ScrollView parentScrollView;
        CustomScrollView childScrollView;

        /**
         * Looks up the views by id, searching inside each search layout for its box, and then
         * attaches the listeners; every view must exist in the layout, or the listener lines fail
         * on null.
         */
        public void populate(View view) {
            nameEditText = view.findViewById(R.id.fragment_add_geofence_name);
            enteringSmsTextEdit = view.findViewById(R.id.fragment_add_geofence_enter_sms);
            counterTextLength = view.findViewById(R.id.counterTextLength);
            counterTextExitLength = view.findViewById(R.id.counterTextExitLength);
            exitingSmsTextEdit = view.findViewById(R.id.fragment_add_geofence_exit_sms);
            timePickerSpinner = view.findViewById(R.id.type_spinner);
            advancedSettingsLayout = view.findViewById(R.id.add_geofence_advanced);
            chooseEnteringMessageButton = view.findViewById(R.id.choose_entering_message_button);
            chooseExitingMessageButton = view.findViewById(R.id.choose_exiting_message_button);

            iconSpinner = view.findViewById(R.id.icon_spinner);
            colorSpinner = view.findViewById(R.id.color_spinner);

            searchContactLayout = view.findViewById(R.id.dialog_search_contact_layout);
            contacts_autocomplete = searchContactLayout.findViewById(R.id.contacts_autocomplete);
            contactsList = view.findViewById(R.id.dialog_contacts_list);

            searchEmailLayout = view.findViewById(R.id.dialog_search_email_layout);
            emails_autocomplete = searchEmailLayout.findViewById(R.id.emails_autocomplete);
            emailsList = view.findViewById(R.id.dialog_emails_list);

            pushContactsLayout = view.findViewById(R.id.pushContactsLayout);
            pushContactsButton = pushContactsLayout.findViewById(R.id.pickPushContactButton);

            parentScrollView = view.findViewById(R.id.parent_scroll_view);
            childScrollView = view.findViewById(R.id.child_scroll_view);

            enteringSmsLinLay = view.findViewById(R.id.fragment_add_geofence_entering_sms_linlay);
            exitingSmsLinLay = view.findViewById(R.id.fragment_add_geofence_exiting_sms_linlay);

            dialogHeader = view.findViewById(R.id.add_geofence_dialog_header);

            enterBox = view.findViewById(R.id.checkbox_enter);
            exitBox = view.findViewById(R.id.checkbox_exit);

            email = view.findViewById(R.id.email);

            enteringSmsTextEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Refreshes the counter on every edit with the remaining characters and the
                    // part count.
                    String message = enteringSmsTextEdit.getText().toString();
                    counterTextLength.setText(getMessageCount(message));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            exitingSmsTextEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String message = exitingSmsTextEdit.getText().toString();
                    counterTextExitLength.setText(getMessageCount(message));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            enterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking enter unchecks exit and checking exit unchecks enter, so at most
                    // one box is ever checked; each box shows or hides its own text area and
                    // counter.
                    if (isChecked) {
                        enteringSmsLinLay.setVisibility(View.VISIBLE);
                        counterTextLength.setVisibility(View.VISIBLE);
                        exitBox.setChecked(false);
                    } else {
                        enteringSmsLinLay.setVisibility(View.GONE);
                        counterTextLength.setVisibility(View.GONE);
                    }
                }
            });

            exitBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        exitingSmsLinLay.setVisibility(View.VISIBLE);
                        counterTextExitLength.setVisibility(View.VISIBLE);
                        enterBox.setChecked(false);
                    } else {
                        exitingSmsLinLay.setVisibility(View.GONE);
                        counterTextExitLength.setVisibility(View.GONE);
                    }
                }
            });

            // Posted so that the layout has been measured first. The drop-down gets the layout's
            // width plus twice its bottom padding and is shifted left by that same amount: with
            // width 600 and padding 8, it is 616 pixels wide at offset -16.
            searchContactLayout.post(new Runnable() {
                @Override
                public void run() {

                    contacts_autocomplete.setDropDownWidth(searchContactLayout.getMeasuredWidth() + 2 * searchContactLayout.getPaddingBottom());
                    contacts_autocomplete.setDropDownHorizontalOffset(-(2 * searchContactLayout.getPaddingBottom()));

                }
            });

            // Any touch on the outer scroll view lets it intercept touches again; returning false
            // keeps normal touch handling.
            parentScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i(MapAddGeofenceFragment.class.getSimpleName(), "Parent scroll view touch");
                    childScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            });

            // When the inner list can scroll, its parent is told not to intercept, so a drag
            // scrolls the list rather than the outer form; otherwise the outer view keeps the
            // gesture.
            childScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (!childScrollView.canScroll()) {
                        return false;
                    }
                    Log.i(MapAddGeofenceFragment.class.getSimpleName(), "Child scroll view touch");
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            pushContactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Push contacts go into contactsToSave and the phone list, with the same
                    // duplicate check as the other pickers.
                    ImHereContactsFragment.show(new ImHereContactsFragment.PushContactsListener() {
                        @Override
                        public void contactSelected(Contact contact) {
                            if (!contactsToSave.contains(contact)) {
                                contactsToSave.add(contact);
                                AddSingleContactLayout(contact);
                            } else {
                                showDupContactErrorToast();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Index 2 of calculateLength's result is the number of code units left in the current
         * part, and divideMessage gives the part count; 'Hello' in the 7-bit alphabet yields
         * 'Characters: 155/1'.
         */
        private String getMessageCount(String message) {
            SmsManager smsManager = SmsManager.getDefault();
            int messageCount = smsManager.divideMessage(message).size();
            return "Characters: " + String.valueOf(SmsMessage.calculateLength(message, false)[2]) + "/" + String.valueOf(messageCount);
        }
    }

}
