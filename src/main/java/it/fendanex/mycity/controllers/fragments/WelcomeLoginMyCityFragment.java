/*
 * Email and password sign-in screen. On confirm it builds a call from the trimmed fields, shows
 * the progress dialog and sends the call. A returned User is stored on the application, and
 * WelcomeActivity.decideNavigation picks the next screen. An error shows the server's message, or
 * a connection error on network failure. request is the hook that subclasses override to send a
 * different call through the same flow.
 */
package it.fendanex.mycity.controllers.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import it.fendanex.mycity.R;
import it.fendanex.mycity.api.API;
import it.fendanex.mycity.api.APIError;
import it.fendanex.mycity.controllers.activities.WelcomeActivity;
import it.fendanex.mycity.model.User;
import it.fendanex.mycity.util.UI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeLoginMyCityFragment extends Fragment {

    @BindView(R.id.fragment_welcome_email)
    EditText email;
    @BindView(R.id.fragment_welcome_password)
    EditText password;

    public static WelcomeLoginMyCityFragment newInstance() {
        return new WelcomeLoginMyCityFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_login_mycity, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Null when a field is empty.
     */
    Call<User> request(API api) {
        // A field holding only spaces counts as empty, because text trims it first.
        if (text(email).isEmpty() || text(password).isEmpty())
            return null;
        return api.login(text(email), text(password));
    }

    /**
     * Leading and trailing whitespace is dropped, so "  x  " is sent as "x".
     */
    static String text(EditText field) {
        return field.getText().toString().trim();
    }

    @OnClick(R.id.fragment_welcome_confirm)
    void onConfirm() {
        WelcomeActivity activity = (WelcomeActivity) getActivity();
        Call<User> call = request(activity.myCityApplication.api);
        // Null means a required field is blank, so no request is sent.
        if (call == null) {
            UI.showMessage(activity, R.string.alert_empty_fields);
            return;
        }
        // Shown only after validation, so a blank form never leaves the dialog open.
        UI.showProgressDialog(activity);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Hidden first on both callback paths, so the dialog closes whatever the outcome.
                UI.hideProgressDialog(activity);
                if (response.isSuccessful()) {
                    activity.myCityApplication.setUser(response.body());
                    // The user must be stored before decideNavigation runs, since the next screen
                    // depends on it.
                    activity.decideNavigation();
                } else {
                    // The error body carries the server's JSON; APIError falls back to a general
                    // message when it has none.
                    UI.showMessage(activity, new APIError(response.errorBody()).message);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                UI.hideProgressDialog(activity);
                UI.showMessage(activity, R.string.alert_error_connection);
            }
        });
    }
}
