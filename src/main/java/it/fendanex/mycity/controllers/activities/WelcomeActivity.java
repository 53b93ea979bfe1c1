/*
 * Hosts the welcome flow: a full-screen backdrop behind a container whose fragment is swapped
 * between city selection, login and registration screens. onCreate picks the backdrop and starts a
 * token refresh when no valid token is held. It then chooses where to start from the intent: a
 * deep link, an explicit command, or decideNavigation. A Stack of fragments tracks the path:
 * goToNext pushes and shows, and goToPrevious pops and either shows the new top or finishes.
 * decideNavigation and checkPolicyForStartApp read city, user and guest state from
 * MyCityApplication and end on a fragment, a dialog, a result to the caller, or the home activity.
 */
package it.fendanex.mycity.controllers.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import it.fendanex.mycity.R;
import it.fendanex.mycity.api.APIError;
import it.fendanex.mycity.api.APITokenCallback;
import it.fendanex.mycity.api.APITokenManager;
import it.fendanex.mycity.api.BooleanResponse;
import it.fendanex.mycity.controllers.fragments.WelcomeCitySelectionFragment;
import it.fendanex.mycity.controllers.fragments.WelcomeLoginFragment;
import it.fendanex.mycity.controllers.fragments.WelcomeLoginMyCityFragment;
import it.fendanex.mycity.controllers.fragments.WelcomeRegistrationFragment;
import it.fendanex.mycity.model.City;
import it.fendanex.mycity.model.User;
import it.fendanex.mycity.util.Env;
import it.fendanex.mycity.util.NavigationManager;
import it.fendanex.mycity.util.UI;
import it.fendanex.mycity.util.Utils;
import it.fendanex.mycity.view.viewpagers.TextureVideoView2;

import java.io.File;
import java.util.Stack;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class WelcomeActivity extends MyCityActivity {

    /**
     * These values arrive in the Env.INTENT_EXTRAS_COMMAND extra; a value matching no case shows
     * no fragment at all.
     */
    public static final int WELCOME_COMMAND_CITY_SELECTION = 1;
    public static final int WELCOME_COMMAND_LOGIN = 2;
    public static final int WELCOME_COMMAND_FROM_DEEPLINK = 3;
    @BindView(R.id.activity_welcome_videoview)
    TextureVideoView2 videoView;
    @BindView(R.id.activity_welcome_background)
    ImageView background;
    /**
     * Fragments in the order they were shown, with the current one on top; it must be created
     * before the first goToNext call.
     */
    private Stack<Fragment> stack;
    /**
     * Each screen is built once per activity, so going back shows the same instance again.
     */
    private WelcomeLoginFragment welcomeLoginFragment = WelcomeLoginFragment.newInstance();
    private WelcomeRegistrationFragment welcomeRegistrationFragment = WelcomeRegistrationFragment.newInstance();
    private WelcomeLoginMyCityFragment welcomeLoginMyCityFragment = WelcomeLoginMyCityFragment.newInstance();
    private WelcomeCitySelectionFragment welcomeCitySelectionFragment = WelcomeCitySelectionFragment.newInstance();
    /**
     * Set only by WELCOME_COMMAND_LOGIN. decideNavigation then returns RESULT_OK instead of
     * opening home, and backing out of the last fragment returns RESULT_CANCELED.
     */
    private boolean finishWithResult = false;
    private APITokenCallback apiTokenCallback;
    private boolean isStartingFromDeeplink = false;
    /**
     * Saved from the DEEPLINK extra so that startHome can forward it to the home activity.
     */
    private String deeplink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Together with the transparent bars, FLAG_LAYOUT_NO_LIMITS lets the backdrop extend under
        // the status and navigation bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);

        // A city-specific backdrop is used only when scenario_id is non-empty and scenarios_ids is
        // empty; otherwise the bundled video plays. With a city, app_login_background chooses
        // between the stored image ("gallery") and video ("video"). Any other value leaves both
        // views empty.
        if(!getString(R.string.scenario_id).isEmpty() && getString(R.string.scenarios_ids).isEmpty()){
            if (myCityApplication.city!=null){
                if(myCityApplication.city.app_login_background != null
                        && myCityApplication.city.app_login_background.equalsIgnoreCase("gallery")){

                    int[] sizes = Utils.getScreenSizePx(WelcomeActivity.this);
                    // getScreenSizePx returns {width, height} in pixels; the image is scaled to
                    // cover the screen and the overflow is cropped.
                    Picasso.get().load(new File(myCityApplication.app_background_local)).resize(sizes[0],sizes[1]).centerCrop().into(background);
                } else if(myCityApplication.city.app_login_background != null
                        && myCityApplication.city.app_login_background.equalsIgnoreCase("video")){
                    videoView.setVideoPath(myCityApplication.app_background_local);
                    videoView.setScaleType(TextureVideoView2.ScaleType.CENTER_CROP);
                    videoView.start();
                }
            } else {
                if(getString(R.string.scenarios_ids).isEmpty()){
                    // The android.resource URI addresses a raw resource inside this package.
                    String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.welcome_splash_test;
                    videoView.setVideoURI(Uri.parse(videoPath));
                    videoView.setScaleType(TextureVideoView2.ScaleType.CENTER_CROP);
                    videoView.start();
                }
            }
        } else {
            String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.welcome_splash_test;
            videoView.setVideoURI(Uri.parse(videoPath));
            videoView.setScaleType(TextureVideoView2.ScaleType.CENTER_CROP);
            videoView.start();
        }

        // Runs when no token is stored or when this process has not marked it valid. The callback
        // body is empty, so the navigation below does not wait for the refresh.
        if (myCityApplication.getToken() == null || !myCityApplication.isTokenValid()) {
            APITokenManager.refreshToken(WelcomeActivity.this, apiTokenCallback = new APITokenCallback(WelcomeActivity.this, myCityApplication, apiTokenCallbackResponse -> {
            }));
        }


        stack = new Stack<>();

        // A DEEPLINK extra takes precedence over a command extra; with neither, decideNavigation
        // runs.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("DEEPLINK")) {
            isStartingFromDeeplink = true;
            deeplink = getIntent().getExtras().getString("DEEPLINK");
            // When the user is neither a guest nor signed in, the login fragment goes under the
            // activity that resolveDeepLink returns. Otherwise this activity finishes and home
            // receives the link.
            if (!myCityApplication.isUserGuest && myCityApplication.user == null) {
                goToNext(welcomeLoginFragment);
                Intent intent = NavigationManager.resolveDeepLink(deeplink, WelcomeActivity.this);
                WelcomeActivity.this.startActivity(intent);
            } else {
                Intent intent = NavigationManager.startHomeActivity(WelcomeActivity.this);
                intent.putExtra("DEEPLINK", deeplink);
                finish();
                WelcomeActivity.this.startActivity(intent);
            }
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(Env.INTENT_EXTRAS_COMMAND)) {
            int welcomeCommand = getIntent().getExtras().getInt(Env.INTENT_EXTRAS_COMMAND);
            switch (welcomeCommand) {
                case WELCOME_COMMAND_CITY_SELECTION:
                    goToNext(welcomeCitySelectionFragment);
                    break;
                case WELCOME_COMMAND_LOGIN:
                    // Set before goToNext so that the login outcome is reported to the caller
                    // rather than opening home.
                    finishWithResult = true;
                    goToNext(welcomeLoginFragment);
                    break;
            }
        } else {
            decideNavigation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate; the check avoids restarting a video that is
        // already playing. It pairs with the pause in onStop.
        if(!videoView.isPlaying()){
            videoView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(videoView.isPlaying()){
            videoView.pause();
        }
    }

    public void goToRegistration() {
        goToNext(welcomeRegistrationFragment);
    }

    public void goToLoginMyCity() {
        goToNext(welcomeLoginMyCityFragment);
    }

    /**
     * The city and its colors are saved even when inactive, but only is_active == 1 continues; any
     * other value leaves the current fragment on screen.
     */
    public void confirmCity(City city) {
        myCityApplication.setCity(city);
        if (city.is_active == 1)
            decideNavigation();
    }

    public void decideNavigation() {
        // The checks run in this order: no city, inactive city, guest or signed-in user, and
        // otherwise login. Both dialog buttons clear the city: one returns to city selection and
        // the other finishes the activity.
        if (myCityApplication.city == null) {
            goToNext(welcomeCitySelectionFragment);
        } else if (myCityApplication.city.is_active == 0) {
            new AlertDialog.Builder(WelcomeActivity.this)
                    .setTitle("Errore")
                    .setMessage("Il servizio non è più attivo. Cambia Ente per continuare ad utilizzare MyCity")
                    .setPositiveButton("Cambia", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myCityApplication.setCity(null);
                            goToNext(welcomeCitySelectionFragment);
                        }
                    })
                    .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myCityApplication.setCity(null);
                            finish();
                        }
                    }).create().show();
        } else if (myCityApplication.isUserGuest || myCityApplication.user != null) {
            // When the caller asked for a result, control returns to it with RESULT_OK and the
            // privacy check is skipped.
            if (finishWithResult) {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                checkPolicyForStartApp();
            }
        } else {
            goToNext(welcomeLoginFragment);
        }
    }

    private void checkPolicyForStartApp() {
        // Only a signed-in user whose last acceptance fails Utils.checkPrivacyUser against the
        // city's user_policy_last_update sees the dialog. Guests, who have no user, go straight to
        // startHome.
        if (myCityApplication.user != null && !Utils.checkPrivacyUser(myCityApplication.user.user_policy_last_acceptance, myCityApplication.city.user_policy_last_update)) {
            // The first listener handles acceptance and the second handles refusal.
            Utils.showPrivacyUser(WelcomeActivity.this, view -> {
                myCityApplication.api
                        .acceptUserPolicy(myCityApplication.city.id, true)
                        .enqueue(new retrofit2.Callback<BooleanResponse>() {
                            @Override
                            public void onResponse(Call<BooleanResponse> call, Response<BooleanResponse> response) {
                                UI.hideProgressDialog(WelcomeActivity.this);
                                // Success needs both HTTP 200 and success true in the body. For
                                // other status codes, APIError builds the message from the error
                                // body.
                                if (response.code() == 200) {
                                    User user = myCityApplication.user;
                                    BooleanResponse booleanResponse = response.body();
                                    if (booleanResponse.success) {
                                        UI.showMessage(WelcomeActivity.this, "Informativa accettata correttamente");
                                        // The acceptance time is recorded locally as the current
                                        // UTC time and saved with the user, so checkPrivacyUser
                                        // compares against it on the next launch.
                                        user.user_policy_last_acceptance = DateTime.now().withZone(DateTimeZone.UTC).toString();
                                        myCityApplication.setUser(user);
                                        startHome();
                                    } else
                                        UI.showMessage(WelcomeActivity.this, R.string.alert_error_response_api_invalid_response);
                                } else {
                                    UI.showMessage(WelcomeActivity.this, new APIError(response.errorBody()).message);
                                }

                            }

                            @Override
                            public void onFailure(Call<BooleanResponse> call, Throwable t) {
                                UI.hideProgressDialog(WelcomeActivity.this);
                                UI.showMessage(WelcomeActivity.this, R.string.alert_error_connection);
                            }
                        });
            }, view -> {
                new AlertDialog.Builder(WelcomeActivity.this).setTitle("Attenzione")
                        .setMessage("Gentile visitatore, per poter proseguire come utente autenticato è necessario accettare l'informativa al trattamento dei dati. Se preferisce non acconsentire al trattamento, può proseguire sulla App come utente ospiite.")
                        .setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the policy dialog again; each refusal can loop back here
                                // until the user accepts or disconnects.
                                checkPolicyForStartApp();
                            }
                        }).setNegativeButton("Disconnetti profilo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Clears token, user, guest flag and city. Because setCity(null) also
                        // resets the theme colors to defaults, the flow restarts from city
                        // selection.
                        myCityApplication.setToken(null);
                        myCityApplication.setUser(null);
                        myCityApplication.setUserGuest(false);
                        myCityApplication.setCity(null);
                        goToNext(welcomeCitySelectionFragment);

                    }
                }).create().show();
            });
        } else {
            startHome();
        }
    }

    /**
     * Finishes this screen first, so back from home does not return to welcome; the link is
     * forwarded only if the activity was started from one.
     */
    public void startHome() {
        Intent intent = NavigationManager.startHomeActivity(WelcomeActivity.this);
        if (isStartingFromDeeplink) {
            intent.putExtra("DEEPLINK", deeplink);
        }
        finish();
        startActivity(intent);
    }

    public void setUserGuest() {
        myCityApplication.setUserGuest(true);
        // With the guest flag saved, decideNavigation reaches the guest branch. With no signed-in
        // user, for example, checkPolicyForStartApp goes straight to startHome.
        decideNavigation();
    }

    public void goToNext(Fragment fragment) {
        // Pushing an instance already on the stack adds a second entry, so going back passes that
        // screen twice.
        stack.push(fragment);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // The transaction is not added to the FragmentManager back stack; the local stack alone
        // drives back navigation.
        fragmentTransaction.replace(R.id.activity_welcome_fragments_container, fragment)
                .commit();
    }

    /**
     * For example, with the stack [city selection, login], back shows city selection, and back
     * again empties the stack and finishes.
     */
    public void goToPrevious() {
        if (stack.isEmpty()) {
            finish();
            return;
        }
        stack.pop();
        if (stack.isEmpty()) {
            if (finishWithResult) {
                setResult(Activity.RESULT_CANCELED, new Intent());
            }
            finish();
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        fragmentTransaction.replace(R.id.activity_welcome_fragments_container, stack.peek())
                .commit();
    }

    /**
     * ****************************************************************************************************************
     * Events
     * ****************************************************************************************************************
     */

    @Override
    public void onBackPressed() {
        // Routes the back button through goToPrevious, so back steps through the local fragment
        // stack before finishing the activity.
        goToPrevious();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
