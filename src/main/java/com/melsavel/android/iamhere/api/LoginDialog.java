/*
 * Dialog that logs the user in or out against the server. onCreateDialog shows either a name and
 * phone form or a profile view, depending on whether PushHelper has a stored user, and swaps in
 * its own positive button handler once the dialog is shown. register and logout show a progress
 * dialog and call APIHelper. On success they store or clear the current user in PushHelper, tell
 * the optional listener and dismiss; failures show an error toast and leave the dialog open for
 * another try.
 */
package com.melsavel.android.iamhere.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavel.android.iamhere.R;

public class LoginDialog extends DialogFragment {
    public static final String TAG = "LoginDialog";
    private EditText nameEt;
    private EditText phoneEt;
    private TextView profileText;
    private ProgressDialog progressDialog;
    private LoginDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog attaches the view itself.
        View view = inflater.inflate(R.layout.login_dialog, null);
        nameEt = view.findViewById(R.id.login_name);
        phoneEt = view.findViewById(R.id.login_phone);
        profileText = view.findViewById(R.id.login_text);
        String positive;
        String negative;
        String title;
        // Logged in means PushHelper can read back a stored user.
        if (PushHelper.getInstance().isLoggedIn(this.getContext())) {
            positive = "Logout";
            negative = "Ok";
            title = "Profile";
            nameEt.setVisibility(View.GONE);
            phoneEt.setVisibility(View.GONE);
            profileText.setVisibility(View.VISIBLE);
            // Appends the stored phone number to the label text from the layout.
            profileText.setText(String.format("%s%s", profileText.getText(), PushHelper.getInstance().getCurrentUser(this.getContext()).getPhone()));
        } else {
            positive = "Login";
            negative = "Cancel";
            title = "Login";
            nameEt.setVisibility(View.VISIBLE);
            phoneEt.setVisibility(View.VISIBLE);
            profileText.setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(positive, (dialog, id) -> {
                    // Only logs; once the dialog is shown, the show listener replaces this
                    // button's click handler, so this never runs.
                    Log.d(TAG, "on click positive");
                })
                .setNegativeButton(negative, (dialog, id) -> {
                    Log.d(TAG, "on click negative");
                });
        builder.setTitle(title);
        // Back and outside taps do not close it; only the negative button or a finished request
        // do. DialogFragment sets its own cancelable flag on the dialog, so it is cleared there.
        builder.setCancelable(false);
        setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);
        AlertDialog dialog = builder.create();
        // Replace the positive button handler so the dialog stays open until the request finishes
        dialog.setOnShowListener(dialog1 -> {
            // getButton returns the button only after the dialog is shown, which is why this runs
            // in the show listener.
            Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            buttonPositive.setOnClickListener(v -> {
                // Login state is read again at click time, so the button acts on whatever user is
                // stored right now.
                if (PushHelper.getInstance().isLoggedIn(this.getContext())) {
                    logout(PushHelper.getInstance().getCurrentUser(this.getContext()).getPhone());
                } else {
                    // Both fields must be non-empty; otherwise a toast is shown and no request is
                    // sent.
                    if (TextUtils.isEmpty(nameEt.getText()) || TextUtils.isEmpty(phoneEt.getText())) {
                        Toast.makeText(this.getContext(), this.getActivity().getString(R.string.fieldsRequired), Toast.LENGTH_SHORT).show();
                    } else {
                        // The note is sent empty.
                        register(String.valueOf(nameEt.getText()), String.valueOf(phoneEt.getText()), "");
                    }
                }
            });
        });
        // Resizes the window for the soft keyboard so the fields and buttons stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    private void register(String name, String phone, String note) {
        // The token comes from PushHelper's stored value and is empty if none was saved.
        User user = new User(name, phone, PushHelper.getInstance().getToken(this.getContext()), note);

        // Each request gets a new progress dialog, and every callback dismisses it before
        // reacting. An answer that comes after this dialog was closed, or after its screen was
        // rebuilt, finds no screen to show on and is dropped.
        progressDialog = new ProgressDialog(this.getContext());
        progressDialog.show();
        // Register and logout both use the EditGeofenceFragment tag.
        APIHelper.register(user, RetrofitRequestTags.EditGeofenceFragment, new ApiResponseHandler() {
            @Override
            public void onFailure(Throwable error) {
                if (!isAdded()) return;
                Log.d("Register", "onFailure");
                progressDialog.dismiss();
                showErrorToast();
            }

            @Override
            public void onError(int errorCode) {
                if (!isAdded()) return;
                Log.d("Register", "onError");
                progressDialog.dismiss();
                showErrorToast();
            }

            @Override
            public void onResponse(Object object) {
                if (!isAdded()) return;
                Log.d("register", "onResponse");
                // The user is saved before the listener runs, so registerFinished sees isLoggedIn
                // return true.
                PushHelper.getInstance().setCurrentUser(user, getContext());
                progressDialog.dismiss();
                if (listener != null)
                    listener.registerFinished();
                dismiss();
            }
        });
    }

    private void logout(String phone) {
        // Sends only the phone number; the server's reply decides whether the local user is
        // cleared.
        LogoutParams logoutParams = new LogoutParams(phone);

        progressDialog = new ProgressDialog(this.getContext());
        progressDialog.show();
        APIHelper.logout(logoutParams, RetrofitRequestTags.EditGeofenceFragment, new ApiResponseHandler() {
            @Override
            public void onFailure(Throwable error) {
                if (!isAdded()) return;
                Log.d("logout", "onFailure");
                progressDialog.dismiss();
                showErrorToast();
            }

            @Override
            public void onError(int errorCode) {
                if (!isAdded()) return;
                Log.d("logout", "onError");
                progressDialog.dismiss();
                // 400 still counts as logged out locally
                if (errorCode == 400) {
                    // Same effect as onResponse: the user is cleared, the listener is told and the
                    // dialog closes.
                    PushHelper.getInstance().setCurrentUser(null, getContext());
                    if (listener != null)
                        listener.logoutFinished();
                    dismiss();
                } else {
                    // Any other code, for example 500, keeps the stored user and leaves the dialog
                    // open.
                    showErrorToast();
                }
            }

            @Override
            public void onResponse(Object object) {
                if (!isAdded()) return;
                Log.d("logout", "onResponse");
                // The stored user becomes null, so isLoggedIn turns false and the next opening
                // shows the login form.
                PushHelper.getInstance().setCurrentUser(null, getContext());
                progressDialog.dismiss();
                if (listener != null)
                    listener.logoutFinished();
                dismiss();
            }
        });
    }

    /**
     * Uses getActivity, so it must run only while the fragment is attached; every caller checks
     * isAdded first.
     */
    private void showErrorToast() {
        Toast.makeText(this.getContext(), this.getActivity().getString(R.string.Toast_Error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Optional; with null, results only change PushHelper and close the dialog.
     */
    public void setListener(LoginDialogListener listener) {
        this.listener = listener;
    }

    public interface LoginDialogListener {
        void registerFinished();
        void logoutFinished();
    }
}
