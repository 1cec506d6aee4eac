/*
 * Exercises APIHelper against local servers whose base address comes from the iamhere.api.url
 * system property. The first test registers two users on PushServer, loads them back as push
 * users, and has an iamhere zone entry message three contacts. Only registered contacts get a
 * push, which the server files under the number with its non-digits dropped, for example +1
 * 555-0101 as 15550101. The second test points the API at a socket that accepts and closes every
 * connection. It counts the connections to check how often a request is tried before the handler
 * gets an IOException.
 */
package com.melsavel.android.iamhere.api;

import android.content.Context;

import com.melsavel.android.iamhere.ComplexGeofence;
import com.melsavel.android.iamhere.GeofenceNotifications;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.stubs.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.melsavel.android.iamhere.api.LoginDialogTest.await;
import static com.melsavel.android.iamhere.api.LoginDialogTest.handler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class APIHelperTest {

    @Test
    public void anIamhereZoneEntrySendsOnePushPerPushContact() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PushServer server = new PushServer();
        // Port 0 asks for any free port, and start returns the one it bound.
        System.setProperty("iamhere.api.url", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            List<Object> answers = new ArrayList<>();
            APIHelper.register(new User("Bob", "+1 555-0101", "", ""), RetrofitRequestTags.EditGeofenceFragment, handler(answers));
            APIHelper.register(new User("Cy", "555 0102", "", ""), RetrofitRequestTags.EditGeofenceFragment, handler(answers));
            // Answers arrive on the main looper, which await idles. The two registrations fill the
            // first two slots, so the user list from getAllUsers is the third answer.
            await(() -> answers.size() == 2);
            APIHelper.getAllUsers(RetrofitRequestTags.EditGeofenceFragment, handler(answers));
            await(() -> answers.size() == 3);
            PushHelper.getInstance().setPushUsers((ArrayList<UserResponse>) answers.get(2));
            PushHelper.getInstance().setCurrentUser(new User("Ann", "5550100", "", ""), context);

            ComplexGeofence zone = ComplexGeofence.FromAnnotation(null);
            zone.setName("Home");
            zone.setSendText(ComplexGeofence.Chats.iamhere);
            zone.setEnteringSmsText("I'm home");
            // Dan was never registered, so only Bob and Cy can receive a push; the wait for
            // exactly two pushes relies on that.
            zone.setContacts(new ArrayList<>(Arrays.asList(contact("Bob", "+1 555-0101"),
                    contact("Cy", "555 0102"), contact("Dan", "555 0103"))));
            GeofenceNotifications.sendMeesage(zone, true, context);
            await(() -> server.getPushes("15550101").size() + server.getPushes("5550102").size() == 2);

            Map<String, String> push = server.getPushes("15550101").get(0);
            assertEquals("Ann", push.get("fromName"));
            assertEquals("Home", push.get("zoneName"));
            assertEquals("I'm home", push.get("message"));
            assertEquals(1, server.getPushes("5550102").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerThatNeverAnswersIsTriedOncePlusTheRetriesThenFailureIsReported() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Bound to loopback only, with a backlog of 50. The accept thread counts each connection
        // and closes it without a reply, so every attempt fails. Closing the socket when the try
        // ends makes accept throw, which ends the thread.
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket connection = socket.accept();
                        attempts.incrementAndGet();
                        connection.close();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            System.setProperty("iamhere.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");

            List<Object> answers = new ArrayList<>();
            APIHelper.getAllUsers(RetrofitRequestTags.EditGeofenceFragment, handler(answers));
            await(() -> !answers.isEmpty());

            assertTrue(answers.get(0) instanceof IOException);
            // One first attempt plus MY_RETRIES retries: with two retries the socket would see
            // three connections.
            assertEquals(1 + APIHelper.MY_RETRIES, attempts.get());
        }
    }

    /**
     * Only the name and number are set.
     */
    private static Contact contact(String name, String number) {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setNumber(number);
        return contact;
    }
}
