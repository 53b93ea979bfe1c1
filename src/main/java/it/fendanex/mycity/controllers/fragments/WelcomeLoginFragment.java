/*
 * First sign-in choice screen. Its three buttons delegate to WelcomeActivity: sign in with an
 * account, register, or continue as a guest. It holds no state of its own.
 */
package it.fendanex.mycity.controllers.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import it.fendanex.mycity.R;
import it.fendanex.mycity.controllers.activities.WelcomeActivity;

public class WelcomeLoginFragment extends Fragment {

    public static WelcomeLoginFragment newInstance() {
        return new WelcomeLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_login, container, false);
        // Binding wires the @OnClick methods to this view; without it the buttons do nothing.
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.fragment_welcome_login_mycity)
    void onLoginMyCity() {
        ((WelcomeActivity) getActivity()).goToLoginMyCity();
    }

    @OnClick(R.id.fragment_welcome_login_registration)
    void onRegistration() {
        ((WelcomeActivity) getActivity()).goToRegistration();
    }

    @OnClick(R.id.fragment_welcome_login_guest)
    void onGuest() {
        ((WelcomeActivity) getActivity()).setUserGuest();
    }
}
