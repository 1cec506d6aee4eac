/*
 * Stand-in for the account token that Google Play services hands GoogleAccountCredential
 * (GoogleAuthUtil.getToken), which needs Play services on the device and Google's sign-in,
 * neither to be had here. GmailApi2 does not know this class: a run (a test or a launcher)
 * calls install(context), which puts it in GmailApi2's mCredential field in place of the
 * credential init built, with the same scope and account. Its token is the one GmailServer
 * takes: it names the selected account and the scope asked for.
 */
package com.melsavel.android.iamhere.stubs;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.melsavel.android.iamhere.email.GmailApi2;

public class StandInAccountCredential extends GoogleAccountCredential {

    public StandInAccountCredential(Context context, String scope) {
        super(context, scope);
    }

    /**
     * Lets GmailApi2 build its credential, then swaps in this one with the same scope and
     * selected account. GmailApi2.init keeps it from then on and selects the stored account on it.
     */
    public static void install(Context context) {
        GmailApi2.getInstance().init(context);
        GoogleAccountCredential built = GmailApi2.getInstance().mCredential;
        StandInAccountCredential standIn = new StandInAccountCredential(built.getContext(), built.getScope());
        standIn.setSelectedAccountName(built.getSelectedAccountName());
        GmailApi2.getInstance().mCredential = standIn;
    }

    /**
     * Like GoogleAuthUtil, refuses when no account is selected.
     */
    @Override
    public String getToken() throws GoogleAuthException {
        if (getSelectedAccountName() == null) {
            throw new GoogleAuthException("No account selected");
        }
        return GmailServer.tokenFor(getSelectedAccountName(), getScope());
    }
}
