package it.fendanex.mycity.controllers.fragments;

import android.widget.EditText;

import butterknife.BindView;

import it.fendanex.mycity.R;
import it.fendanex.mycity.api.API;
import it.fendanex.mycity.model.User;

import retrofit2.Call;

/**
 * Registration: as signing in, with a name, through the API's registration.
 */
public class WelcomeRegistrationFragment extends WelcomeLoginMyCityFragment {

    @BindView(R.id.fragment_welcome_registration_name)
    EditText name;

    public static WelcomeRegistrationFragment newInstance() {
        return new WelcomeRegistrationFragment();
    }

    @Override
    int layout() {
        return R.layout.fragment_welcome_registration;
    }

    @Override
    Call<User> request(API api) {
        if (isEmpty(name) || isEmpty(email) || isEmpty(password))
            return null;
        return api.register(text(name), text(email), text(password));
    }
}
