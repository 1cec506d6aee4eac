package com.melsavel.android.iamhere.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavel.android.iamhere.ComplexGeofence;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.ZoneDialogDriver;
import com.melsavel.android.iamhere.api.PushHelper;
import com.melsavel.android.iamhere.api.User;
import com.melsavel.android.iamhere.stubs.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The push contact picker opened from the add-zone dialog's push type, with the server's users read
 * at start-up from the stand-in push server. A phone wide enough for the dialog's whole row of
 * message types, the push type last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ImHereContactsFragmentTest {

    @Test
    public void pushContactJoinsTheZoneAndAnyOtherIsInvited() throws Exception {
        PushServer server = new PushServer();
        String url = "http://127.0.0.1:" + server.start(0) + "/";
        try {
            HttpURLConnection register = (HttpURLConnection) new URL(url + "register").openConnection();
            register.setRequestMethod("POST");
            register.setDoOutput(true);
            register.setRequestProperty("Content-Type", "application/json");
            register.getOutputStream().write("{\"name\":\"Ana\",\"phone\":\"381652223333\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, register.getResponseCode());
            System.setProperty("iamhere.api.url", url);

            ZoneDialogDriver driver = new ZoneDialogDriver();
            driver.contacts.add("1", "Ana", "+381 65 222 3333");
            driver.contacts.add("2", "Bob", "065 999 8888");
            PushHelper.getInstance().setCurrentUser(new User("Me", "0600000000", "", null), RuntimeEnvironment.getApplication());
            driver.open();
            for (int i = 0; i < 300 && !PushHelper.getInstance().getPushNumbers().contains("381652223333"); i++) {
                Thread.sleep(50);
                ZoneDialogDriver.idle();
            }
            AlertDialog dialog = driver.drawZone();
            ZoneDialogDriver.chooseType(dialog, ComplexGeofence.Chats.iamhere);

            android.support.v7.app.AlertDialog picker = openPicker(driver, dialog);
            RecyclerView list = picker.findViewById(R.id.imhere_contacts_rv);
            assertEquals(List.of("Ana", "Bob"), names(list));
            ((TabLayout) picker.findViewById(R.id.tabs)).getTabAt(1).select();
            ZoneDialogDriver.idle();
            assertEquals(List.of("Ana"), names(list));
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            ZoneDialogDriver.idle();

            assertFalse(picker.isShowing());
            LinearLayout added = dialog.findViewById(R.id.dialog_contacts_list);
            assertEquals(1, added.getChildCount());
            assertEquals("+381 65 222 3333", ((TextView) added.getChildAt(0).findViewById(R.id.contact_number_dialog)).getText().toString());

            picker = openPicker(driver, dialog);
            ((RecyclerView) picker.findViewById(R.id.imhere_contacts_rv)).findViewHolderForAdapterPosition(1).itemView.performClick();
            ZoneDialogDriver.idle();
            // Only what Yes starts: the start's permission request is left out.
            shadowOf(driver.activity).clearNextStartedActivities();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ZoneDialogDriver.idle();
            Intent share = shadowOf(driver.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("please join me"));

            ZoneDialogDriver.save(dialog);
            ComplexGeofence zone = ZoneDialogDriver.storedZones().get(0);
            assertEquals(ComplexGeofence.Chats.iamhere, zone.getSendText());
            assertEquals(1, zone.getContactsCount());
            assertEquals("Ana", zone.getContacts().get(0).getName());
        } finally {
            System.clearProperty("iamhere.api.url");
            server.stop();
        }
    }

    private static android.support.v7.app.AlertDialog openPicker(ZoneDialogDriver driver, AlertDialog dialog) {
        dialog.findViewById(R.id.pickPushContactButton).performClick();
        ZoneDialogDriver.idle();
        return (android.support.v7.app.AlertDialog) ((DialogFragment) driver.activity.getSupportFragmentManager()
                .findFragmentByTag(ImHereContactsFragment.TAG)).getDialog();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imhere_contact_name)).getText().toString());
        }
        return names;
    }
}
