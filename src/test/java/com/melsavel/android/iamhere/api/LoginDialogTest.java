/*
 * Drives the login dialog, opened from the main screen's menu, against a PushServer on a free
 * local port. It covers a login, a missing phone, a logout of a phone the server does not know,
 * and a logout and a login with the server stopped. Each test gets a new server and activity, and
 * tearDown stops the server. handler and await are shared with APIHelperTest. handler collects
 * every response, error code or failure in arrival order, and await runs the main looper until a
 * condition holds or ten seconds pass.
 */
package com.melsavel.android.iamhere.api;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.melsavel.android.iamhere.MapsActivity;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.stubs.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    private PushServer server;
    private MapsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new PushServer();
        // Set before the activity starts, because starting MapsActivity already asks the server
        // for its users, as the second start in the login test shows.
        System.setProperty("iamhere.api.url", "http://127.0.0.1:" + server.start(0) + "/");
        activity = Robolectric.setupActivity(MapsActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginRegistersTheUserWhomTheNextStartFindsAmongTheUsers() throws Exception {
        AlertDialog dialog = openDialog();
        ((EditText) dialog.findViewById(R.id.login_name)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.login_phone)).setText("+1 555-0100");
        // The dialog closes itself once the registration is answered, so await waits on isShowing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("Ann", PushHelper.getInstance().getCurrentUser(activity).getName());

        // A second start loads the users from the server; the phone +1 555-0100 must be among them
        // as 15550100, with the non-digits dropped.
        Robolectric.setupActivity(MapsActivity.class);
        await(() -> PushHelper.getInstance().getPushNumbers().contains("15550100"));
    }

    @Test
    public void emptyPhoneShowsFieldsRequired() {
        AlertDialog dialog = openDialog();
        ((EditText) dialog.findViewById(R.id.login_name)).setText("Ann");
        // The toast is checked without await, so the empty-phone check answers at once and no
        // request is awaited.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(activity.getString(R.string.fieldsRequired), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void logoutOfAPhoneUnknownToTheServerLogsOut() throws Exception {
        // The server has no user with this phone, yet the positive button must still log Ann out
        // locally.
        PushHelper.getInstance().setCurrentUser(new User("Ann", "5550100", "", ""), activity);
        AlertDialog dialog = openDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());

        assertNull(PushHelper.getInstance().getCurrentUser(activity));
    }

    @Test
    public void logoutWithTheServerDownShowsToastErrorAndKeepsTheDialog() throws Exception {
        PushHelper.getInstance().setCurrentUser(new User("Ann", "5550100", "", ""), activity);
        // Stopped before the dialog opens, so the logout request cannot connect; Ann stays logged
        // in and the dialog stays up with the error toast.
        server.stop();
        AlertDialog dialog = openDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.Toast_Error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(PushHelper.getInstance().isLoggedIn(activity));
    }

    @Test
    public void aLoginThatFailsAfterTheDialogWasClosedLeavesTheScreenAsItIs() throws Exception {
        // With the server down, the login request is still pending when its progress dialog is
        // cancelled and the login dialog closed; its failure must then show no toast.
        server.stop();
        AlertDialog dialog = openDialog();
        ((EditText) dialog.findViewById(R.id.login_name)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.login_phone)).setText("5550100");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back on the progress, then Cancel.
        ShadowDialog.getLatestDialog().cancel();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A request made after the dialog's fails after it.
        List<Object> answers = new ArrayList<>();
        // Its failure serves as a marker. The ten rounds of 20 ms sleep and idle that follow give
        // any late callback from the dialog's request time to run before the toast is checked.
        APIHelper.register(new User("Bob", "5550101", "", ""), RetrofitRequestTags.EditGeofenceFragment, handler(answers));
        await(() -> !answers.isEmpty());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the dialog from the main screen's menu.
     */
    private AlertDialog openDialog() {
        shadowOf(activity).clickMenuItem(R.id.action_login);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog belongs to a LoginDialog fragment that is found by TAG; the fragment is only
        // there after the idle above.
        return (AlertDialog) ((LoginDialog) activity.getSupportFragmentManager().findFragmentByTag(LoginDialog.TAG)).getDialog();
    }

    /**
     * All three callbacks append to one list, so a test waits on its size and checks the type of
     * each entry: a response object, an Integer error code or a Throwable.
     */
    static ApiResponseHandler handler(List<Object> answers) {
        return new ApiResponseHandler() {
            @Override
            public void onFailure(Throwable error) {
                answers.add(error);
            }

            @Override
            public void onError(int i) {
                answers.add(i);
            }

            @Override
            public void onResponse(Object object) {
                answers.add(object);
            }
        };
    }

    /**
     * Runs the main looper, where the answers arrive, until done holds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Limit of ten seconds. Each round sleeps 20 ms so that network threads can post their
        // answers, then idles the main looper to run them, and fails with timed out once the limit
        // passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
