package com.melsavel.android.iamhere.email;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;
import com.melsavel.android.iamhere.email.helper.InternetDetector;
import com.melsavel.android.iamhere.helpers.PrefManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sends a zone's message by Gmail from the Google account the user picked (request 1000 of the
 * main screen, remembered by PrefManager).
 */
public class GmailApi2 {

    //region Singleton
    private static GmailApi2 Instance;

    public static GmailApi2 getInstance() {
        if (Instance == null)
            Instance = new GmailApi2();
        return Instance;
    }
    //endregion

    private static final String TAG = "GmailApi2";
    private static final String APPLICATION_NAME = "IamHere";
    /**
     * Sending needs gmail.send, and listing the account's mail for the consent check needs
     * gmail.readonly. Both are asked for in one consent.
     */
    private static final String[] SCOPES = {GmailScopes.GMAIL_SEND, GmailScopes.GMAIL_READONLY};

    /**
     * Signs the Gmail requests with a token for the selected account. Its newChooseAccountIntent()
     * is the account picker that the dialog starts.
     */
    public GoogleAccountCredential mCredential;

    private String mailTo;
    private String mailSubject;
    private String mailBody;

    private GmailApi2() {
    }

    /**
     * Builds the credential on the first call only, then selects the account stored by
     * PrefManager, which is null until one is picked.
     */
    public void init(Context context) {
        if (mCredential == null) {
            mCredential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
        }
        mCredential.setSelectedAccountName(new PrefManager(context).getAccountName());
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public void setMailBody(String mailBody) {
        this.mailBody = mailBody;
    }

    /**
     * Sends one message with the current recipient, subject and body on a background thread. The
     * fields are read now, so a later set does not change this message. Without a connection
     * nothing is sent, and a failure is only logged.
     */
    public void sendClick(Context context) {
        if (!new InternetDetector(context).checkMobileInternetConn()) {
            Log.e(TAG, "No connection, mail to " + mailTo + " not sent");
            return;
        }

        final Message message = new Message().encodeRaw(createEmail(mailTo, mailSubject, mailBody));
        final Gmail service = createService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message sent = service.users().messages().send("me", message).execute();
                    Log.i(TAG, "Mail sent, id " + sent.getId());
                } catch (IOException e) {
                    Log.e(TAG, "Mail not sent", e);
                }
            }
        }).start();
    }

    /**
     * Lists one message of the account on a background thread, only to make an authorised
     * request when an email zone is saved: if the user has not yet allowed the app to use the
     * account's mail, the consent screen is started now and not at the first send.
     */
    public void listEmails(final Context context) {
        if (!new InternetDetector(context).checkMobileInternetConn()) {
            return;
        }

        final Gmail service = createService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.users().messages().list("me").setMaxResults(1L).execute();
                } catch (UserRecoverableAuthIOException e) {
                    context.startActivity(e.getIntent());
                } catch (IOException e) {
                    Log.e(TAG, "Mail not listed", e);
                }
            }
        }).start();
    }

    /**
     * The Gmail API client around the current credential. Its root URL is a setting, so a run
     * points it at another server with -Diamhere.gmail.url.
     */
    private Gmail createService() {
        return new Gmail.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), mCredential)
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(System.getProperty("iamhere.gmail.url", Gmail.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * The RFC 822 text of a plain text mail in UTF-8: a subject that is not ASCII is written as
     * an encoded word, and a body that is not ASCII is given in base64 lines.
     */
    private static byte[] createEmail(String to, String subject, String body) {
        StringBuilder mail = new StringBuilder();
        mail.append("To: ").append(to).append("\r\n");
        mail.append("Subject: ").append(isAscii(subject) ? subject
                : "=?UTF-8?B?" + base64(subject, Base64.NO_WRAP) + "?=").append("\r\n");
        mail.append("MIME-Version: 1.0\r\n");
        mail.append("Content-Type: text/plain; charset=UTF-8\r\n");
        if (isAscii(body)) {
            mail.append("Content-Transfer-Encoding: 7bit\r\n\r\n").append(body);
        } else {
            mail.append("Content-Transfer-Encoding: base64\r\n\r\n").append(base64(body, Base64.CRLF));
        }
        return mail.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean isAscii(String text) {
        return StandardCharsets.US_ASCII.newEncoder().canEncode(text);
    }

    private static String base64(String text, int flags) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), flags);
    }
}
