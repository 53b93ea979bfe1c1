/*
 * Robolectric tests that run the app against a stub API server started once for the class. They
 * drive the welcome flow through its screens and cover stored state and colour fallbacks, token
 * and city selection, login, registration and guest choices, intent commands, deep links, the
 * background video, the policy dialogs, and the server being down. Most helpers are statically
 * imported from Start.
 */
package it.fendanex.mycity;

import static android.content.DialogInterface.*;
import static it.fendanex.mycity.Start.*;
import static it.fendanex.mycity.util.Utils.checkPrivacyUser;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.GradientDrawable;
import android.widget.*;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import it.fendanex.mycity.api.APIToken;
import it.fendanex.mycity.controllers.activities.HomeActivity;
import it.fendanex.mycity.controllers.fragments.*;
import it.fendanex.mycity.model.*;
import it.fendanex.mycity.stubs.APIServer;
import it.fendanex.mycity.util.Env;
import it.fendanex.mycity.view.viewpagers.TextureVideoView2;

import java.io.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyCityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Start.startServer();
    }

    /**
     * Builds a second application over the same base context, calling the non-public
     * Application.attach through reflection, then onCreate. It shares no fields with app(), so its
     * state must come from persisted storage.
     */
    static MyCityApplication restarted() {
        MyCityApplication application = new MyCityApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, application, "attach", ReflectionHelpers.ClassParameter.from(Context.class, app().getBaseContext()));
        application.onCreate();
        return application;
    }

    /**
     * getNextStartedActivity consumes the intent it returns.
     */
    static void goesHome(Activity activity) {
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the title of the dialog just answered, so callers can check which one it was.
     */
    static String answer(int button) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        settle();
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * The ids are shared by the sign-in and registration screens; type the registration name
     * first.
     */
    static void signIn(Activity activity, String password) throws Exception {
        type(activity, R.id.fragment_welcome_email, "mario.rossi@example.org");
        type(activity, R.id.fragment_welcome_password, password);
        click(activity, R.id.fragment_welcome_confirm);
    }

    /**
     * Every stored value must survive a restart except token validity, which comes back false.
     */
    @Test
    public void storedStateComesBackAfterRestartAndColoursFallBack() throws Exception {
        app().setCity(city(2));
        app().setUser(new User());
        app().setUserGuest(true);
        app().setToken(new APIToken());
        app().setFCMToken("fcm");
        app().setLastPrivacyAccepted("2026-01-01");
        app().setInstallationRegistered();
        app().setAppBackground("/bg.jpg");
        app().setTokenValid(true);
        MyCityApplication restarted = restarted();
        assertEquals(Color.parseColor("#6A1B9A"), restarted.PRIMARY_COLOR);
        assertTrue(restarted.city.id == 2 && restarted.user != null && restarted.isUserGuest && restarted.getToken() != null);
        assertEquals("fcm 2026-01-01 /bg.jpg", restarted.getFCMToken() + " " + restarted.getLastPrivacyAccepted() + " " + restarted.app_background_local);
        assertTrue(restarted.installationRegistered() && !restarted.isTokenValid());
        app().setCity(null);
        assertEquals(Color.parseColor(app().getString(R.string.color_end_default)), app().END_COLOR);
        assertNull(restarted().city);
        // commit writes synchronously, so the next restart reads the empty start colour and falls
        // back to the default.
        app().getSharedPreferences(app().getString(R.string.preferences_name), 0).edit().putString("COLOR_START", "").commit();
        assertEquals(Color.parseColor(app().getString(R.string.color_start_default)), restarted().START_COLOR);
        app().setColorStart("#112233");
        GradientDrawable gradient = (GradientDrawable) app().createGradientDrawable();
        GradientDrawable home = (GradientDrawable) app().createGradientDrawableForHome();
        // 0xFF112233 is #112233 with full alpha. The home gradient goes from start to end.
        assertArrayEquals(new int[]{0xFF112233, app().END_COLOR}, home.getColors());
        assertEquals(GradientDrawable.Orientation.RIGHT_LEFT, gradient.getOrientation());
        assertEquals(GradientDrawable.Orientation.BL_TR, home.getOrientation());
    }

    @Test
    public void firstStartGetsATokenAndAnInactiveCityIsChangedOrClosed() throws Exception {
        Activity activity = launch(launcherIntent());
        assertTrue(app().isTokenValid() && app().getToken() != null);
        // Row 2 holds the city with id 3; choosing it keeps the city selection screen shown.
        shadowOf((ListView) activity.findViewById(R.id.fragment_welcome_city_selection_list)).performItemClick(2);
        settle();
        assertTrue(app().city.id == 3 && shown(activity) instanceof WelcomeCitySelectionFragment);
        activity = launch(launcherIntent());
        // Relaunching with that city raises a dialog. Declining clears the city and finishes;
        // accepting clears it and returns to the list.
        assertEquals("Errore", answer(BUTTON_NEGATIVE));
        assertTrue(app().city == null && activity.isFinishing());
        app().setCity(city(3));
        activity = launch(launcherIntent());
        answer(BUTTON_POSITIVE);
        assertTrue(app().city == null && shown(activity) instanceof WelcomeCitySelectionFragment);
        shadowOf((ListView) activity.findViewById(R.id.fragment_welcome_city_selection_list)).performItemClick(0);
        settle();
        assertTrue(shown(activity) instanceof WelcomeLoginFragment);
    }

    @Test
    public void loginScreenLeadsEachWayAndBack() throws Exception {
        app().setCity(city(1));
        Activity activity = launch(launcherIntent());
        TextView guest = activity.findViewById(R.id.fragment_welcome_login_guest);
        // assertSame relies on TypefaceUtils caching one Typeface per asset path.
        assertSame(TypefaceUtils.load(app().getAssets(), "fonts/Titillium-Regular.otf"), guest.getTypeface());
        click(activity, R.id.fragment_welcome_login_registration);
        assertTrue(shown(activity) instanceof WelcomeRegistrationFragment);
        activity.onBackPressed();
        settle();
        click(activity, R.id.fragment_welcome_login_guest);
        assertTrue(app().isUserGuest);
        goesHome(activity);
        // Command 1 opens city selection and back finishes the activity. An unknown command shows
        // no fragment. Command 2 backs out with RESULT_CANCELED.
        activity = launch(launcherIntent().putExtra(Env.INTENT_EXTRAS_COMMAND, 1));
        assertTrue(shown(activity) instanceof WelcomeCitySelectionFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shown(launch(launcherIntent().putExtra(Env.INTENT_EXTRAS_COMMAND, 9))));
        activity = launch(launcherIntent().putExtra(Env.INTENT_EXTRAS_COMMAND, 2));
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInForAResultAndRegistrationTellWhatIsWrong() throws Exception {
        app().setCity(city(1));
        Activity activity = launch(launcherIntent().putExtra(Env.INTENT_EXTRAS_COMMAND, 2));
        click(activity, R.id.fragment_welcome_login_mycity);
        // Blank fields must give the empty-fields toast.
        click(activity, R.id.fragment_welcome_confirm);
        assertEquals(app().getString(R.string.alert_empty_fields), ShadowToast.getTextOfLatestToast());
        signIn(activity, "wrong");
        // The server's wrong-password text reaches the toast through APIError. A correct sign-in
        // under command 2 sets RESULT_OK.
        assertEquals("Password errata", ShadowToast.getTextOfLatestToast());
        signIn(activity, "mario");
        assertEquals("Mario Rossi", app().user.name);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        app().setUser(null);
        activity = launch(launcherIntent());
        click(activity, R.id.fragment_welcome_login_registration);
        type(activity, R.id.fragment_welcome_registration_name, "Anna");
        signIn(activity, "anna");
        assertEquals("E-mail già registrata", ShadowToast.getTextOfLatestToast());
        // nanoTime makes the email unique; the name and password keep their earlier values.
        type(activity, R.id.fragment_welcome_email, "anna" + System.nanoTime() + "@example.org");
        click(activity, R.id.fragment_welcome_confirm);
        assertEquals("Anna", app().user.name);
        goesHome(activity);
    }

    @Test
    public void deepLinkOpensOverLoginOrAtHome() throws Exception {
        app().setCity(city(1));
        Intent intent = launcherIntent().putExtra("DEEPLINK", "https://example.org/news");
        Activity activity = launch(intent);
        // The login screen is shown and the deep link still starts. As a guest, the welcome screen
        // finishes and home starts the link.
        assertTrue(shown(activity) instanceof WelcomeLoginFragment);
        assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
        app().setUserGuest(true);
        activity = launch(intent);
        assertTrue(activity.isFinishing());
        Activity home = launch(shadowOf(activity).getNextStartedActivity());
        assertEquals("Valfiore", ((TextView) home.findViewById(R.id.activity_home_city)).getText());
        assertEquals("Ospite", ((TextView) home.findViewById(R.id.activity_home_user)).getText());
        assertEquals("https://example.org/news", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoPausesOnStopAndCityBackgroundIsItsImageOrVideo() throws Exception {
        TextureVideoView2 video = launch(launcherIntent()).findViewById(R.id.activity_welcome_videoview);
        controller.pause().stop();
        assertFalse(video.isPlaying());
        controller.restart().resume();
        settle();
        assertTrue(video.isPlaying());
        // A 40x60 PNG stored as the app background must appear in the welcome ImageView.
        File file = new File(app().getFilesDir(), "background");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app().setAppBackground(file.getPath());
        City city = city(1);
        app().setCity(city);
        assertNotNull(((ImageView) launch(launcherIntent()).findViewById(R.id.activity_welcome_background)).getDrawable());
        city.app_login_background = "video";
        app().setCity(city);
        // ShadowMediaPlayer needs media info for the path (duration 1000 ms, preparation delay 0)
        // before playback can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(((TextureVideoView2) launch(launcherIntent()).findViewById(R.id.activity_welcome_videoview)).isPlaying());
    }

    @Test
    public void acceptedPolicyIsStoredThenHomeAndItsRules() throws Exception {
        app().setCity(city(2));
        Activity activity = launch(launcherIntent());
        click(activity, R.id.fragment_welcome_login_mycity);
        signIn(activity, "mario");
        // With city 2, signing in raises the policy dialog. Accepting toasts success and stores an
        // acceptance that checkPrivacyUser passes.
        assertEquals(app().getString(R.string.privacy_title), answer(BUTTON_POSITIVE));
        assertEquals("Informativa accettata correttamente", ShadowToast.getTextOfLatestToast());
        assertTrue(checkPrivacyUser(app().user.user_policy_last_acceptance, app().city.user_policy_last_update));
        goesHome(activity);
        // No update passes, an empty acceptance fails, an equal instant passes, and 01:00+02:00
        // precedes 00:00Z and fails.
        String update = "2026-11-30T00:00:00.000Z";
        assertTrue(checkPrivacyUser(null, null));
        assertFalse(checkPrivacyUser("", update));
        assertTrue(checkPrivacyUser(update, update));
        assertFalse(checkPrivacyUser("2026-11-30T01:00:00.000+02:00", update));
    }

    @Test
    public void declinedPolicyIsAskedAgainOrSignsOut() throws Exception {
        app().setCity(city(2));
        app().setUser(new User());
        launch(launcherIntent());
        answer(BUTTON_NEGATIVE);
        // Declining raises a second dialog; a further positive answer ends with a toast asking to
        // sign in.
        assertEquals("Attenzione", answer(BUTTON_POSITIVE));
        answer(BUTTON_POSITIVE);
        assertEquals("Accesso richiesto per accettare l'informativa", ShadowToast.getTextOfLatestToast());
        Activity activity = launch(launcherIntent());
        answer(BUTTON_NEGATIVE);
        answer(BUTTON_NEGATIVE);
        // Declining twice signs out fully and returns to city selection.
        assertTrue(app().getToken() == null && app().user == null && app().city == null && !app().isUserGuest
                && shown(activity) instanceof WelcomeCitySelectionFragment);
    }

    @Test
    public void withTheServerDownTheWelcomeScreenStillOpens() throws Exception {
        APIServer.stop();
        try {
            Activity activity = launch(launcherIntent());
            assertTrue(shown(activity) instanceof WelcomeCitySelectionFragment && !app().isTokenValid());
            assertEquals(app().getString(R.string.alert_error_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted in finally so later tests still have a server.
            APIServer.start();
        }
    }
}
