/*
 * Tests ContactListActivity under Robolectric. Contacts come from a TestContactsProvider
 * registered under the ContactsContract authority and are loaded into the ContactsHelper singleton
 * before the activity is built. One test checks rows by tapping them, narrows the list with the
 * search box, confirms through the menu, and reads the CONTACTS extra of the result intent. The
 * other test checks that the toolbar's confirm text contrasts with the bar's colour. awaitCount
 * has to poll because the filter finishes on another thread.
 */
package com.melsavel.android.iamhere.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavel.android.iamhere.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    private ListView list;

    @Test
    public void confirmReturnsTheCheckedContacts() throws InterruptedException {
        TestContactsProvider provider = TestContactsProvider.register();
        provider.add("1", "Ana", "0641111111");
        provider.add("2", "Bora", "0642222222");
        provider.add("3", "Ceca", "0643333333");
        // clear() empties whatever an earlier test left in the singleton, so readContacts yields
        // exactly these three contacts.
        ContactsHelper.getInstance().clear();
        ContactsHelper.getInstance().readContacts(RuntimeEnvironment.getApplication());

        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        list = activity.findViewById(R.id.contacts_activity_list);
        // Rows exist as child views only after layout, so the wait needs both the adapter count
        // and the child count to match.
        awaitCount(3);

        // Checks the first and second rows; tap passes the row view, its position and its id, as a
        // real click would.
        tap(0);
        tap(1);
        // The search box narrows the list to Ana, whose second tap unchecks her.
        ((EditText) activity.findViewById(R.id.contact_search_edit)).setText("an");
        // After filtering only the first contact remains, now at position 0, and it stays checked
        // from the earlier tap.
        awaitCount(1);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.contact_layout_checkbox)).isChecked());
        tap(0);
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.contact_layout_checkbox)).isChecked());

        ShadowActivity shadow = shadowOf(activity);
        // clickMenuItem triggers the confirm action, which is expected to finish the activity with
        // a result intent.
        shadow.clickMenuItem(R.id.action_confirm);

        assertTrue(activity.isFinishing());
        Intent result = shadow.getResultIntent();
        @SuppressWarnings("unchecked")
        ArrayList<Contact> contacts = (ArrayList<Contact>) result.getSerializableExtra("CONTACTS");
        // The second contact was checked at position 1 and never touched after filtering, so it is
        // the only one returned; it must equal the helper's own entry at index 1.
        assertEquals(Collections.singletonList(ContactsHelper.getInstance().getContacts().get(1)), contacts);
    }

    @Test
    public void toolbarTextStandsOutFromItsBar() {
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        // Runs pending main-looper work before the toolbar's views are searched.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView done = findText(toolbar, activity.getString(R.string.confirm));

        // Luminance runs from 0 to 1; a gap above 0.5 between the text and the bar is the contrast
        // this test demands.
        float bar = Color.luminance(((ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue(Math.abs(Color.luminance(done.getCurrentTextColor()) - bar) > 0.5f);
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares the view's CharSequence directly, without converting it to a
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Depth-first search: the instanceof guard ends the loop at once for views that are not
        // groups, and the first match in child order wins, otherwise null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tap(int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /**
     * The search filter runs on its own thread and hands its result to the main looper.
     */
    private void awaitCount(int count) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds, before the assertion reports the child
        // count it found.
        for (int i = 0; i < 200 && !(list.getCount() == count && list.getChildCount() == count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getChildCount());
    }
}
