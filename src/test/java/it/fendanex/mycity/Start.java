/*
 * Starts the local API server once for the class, then launches the app's launcher activity under
 * Robolectric and prints the activity, its fragment and every visible text. launch resets Picasso,
 * registers its provider and the splash video's media info, and builds the activity from the
 * intent, keeping its controller in a static field. settle advances the main looper while real
 * time passes. The click, type, shown and city helpers act on the activity that launch returns.
 */
package it.fendanex.mycity;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.squareup.picasso.*;

import it.fendanex.mycity.model.City;
import it.fendanex.mycity.stubs.APIServer;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the API stand-in, then the app's launcher intent under Robolectric; prints what it
 * shows. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Holds the controller of the most recent launch; each call to launch replaces it.
     */
    public static ActivityController<? extends Activity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        // Retrofit hands its callbacks to the main thread only on Dalvik: the host passes for one.
        System.setProperty("java.vm.name", "Dalvik");
        // Returns at once if the server is already running, and publishes its address in the
        // mycity.api system property.
        APIServer.start();
    }

    public static MyCityApplication app() {
        return (MyCityApplication) RuntimeEnvironment.getApplication();
    }

    public static City city(int id) throws Exception {
        // Blocks on the calling thread for the whole city list and picks the first city with that
        // id; findFirst().get() throws NoSuchElementException when none matches.
        return app().api.getCities().execute().body().stream().filter(city -> city.id == id).findFirst().get();
    }

    public static Intent launcherIntent() {
        // PackageManager returns null here if the package declares no launcher activity.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    public static Activity launch(Intent intent) throws Exception {
        Uri video = Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.welcome_splash_test);
        // Registers a 1000 ms duration with no preparation delay for the splash video's data
        // source, so ShadowMediaPlayer has media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each test is a new process: Picasso's singleton does not outlive it.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Once the singleton is cleared, Picasso needs its provider to give it a context, so the
        // provider is registered under the authority Picasso expects.
        Robolectric.setupContentProvider(PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        // setup() drives create, start, postCreate, resume and visible, on the activity class
        // named in the intent's component.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        settle();
        return controller.get();
    }

    public static void settle() throws InterruptedException {
        // 40 rounds give 2 s of looper time (40 × 50 ms) and about 1 s of real sleep (40 × 25 ms),
        // so background work such as HTTP calls can post its results.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    public static void click(Activity activity, int id) throws Exception {
        // Settles after the click so that asynchronous results are in place before the caller
        // checks the screen.
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Sets the text directly, without key events, and does not settle.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static Fragment shown(Activity activity) {
        // Looks in the framework FragmentManager and returns null while the container holds no
        // fragment.
        return activity.getFragmentManager().findFragmentById(R.id.activity_welcome_fragments_container);
    }

    static void print(View view) {
        // isShown() is true only if the view and all of its ancestors are visible and attached to
        // a window.
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + ((TextView) view).getText());
        // Walks the tree depth-first, so texts print in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(launcherIntent());
        System.out.println(activity.getClass().getSimpleName() + " showing " + shown(activity).getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }
}
