/*
 * Registration screen built on the sign-in screen. It reuses the parent's layout, bindings and
 * confirm flow, shows the name field and relabels the confirm button. Its request also requires
 * and sends a name.
 */
package it.fendanex.mycity.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;

import it.fendanex.mycity.R;
import it.fendanex.mycity.api.API;
import it.fendanex.mycity.model.User;

import retrofit2.Call;

public class WelcomeRegistrationFragment extends WelcomeLoginMyCityFragment {

    @BindView(R.id.fragment_welcome_registration_name)
    EditText name;
    @BindView(R.id.fragment_welcome_confirm)
    Button confirm;

    public static WelcomeRegistrationFragment newInstance() {
        return new WelcomeRegistrationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's ButterKnife.bind also fills name and confirm, so both are usable right
        // after super returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        name.setVisibility(View.VISIBLE);
        confirm.setText(R.string.login_registration);
        return view;
    }

    @Override
    Call<User> request(API api) {
        // All three fields must be non-blank; otherwise null makes onConfirm show the empty-fields
        // message.
        if (text(name).isEmpty() || text(email).isEmpty() || text(password).isEmpty())
            return null;
        return api.register(text(name), text(email), text(password));
    }
}
