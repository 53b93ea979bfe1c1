package it.fendanex.mycity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import it.fendanex.mycity.stubs.APIServer;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the app under Robolectric, its host here, as a user starts it, and prints what it
 * shows. It starts the API stand-in and does the host's part: the placeholder video for
 * ShadowMediaPlayer and Picasso's provider. The tests launch the app through it too.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @BeforeClass
    public static void startServer() throws Exception {
        // Retrofit hands its callbacks to the main thread only on Dalvik; the host runs as one.
        System.setProperty("java.vm.name", "Dalvik");
        APIServer.start();
    }

    public static Intent launcherIntent() {
        Application application = RuntimeEnvironment.getApplication();
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    }

    /**
     * Starts the activity that the intent names, as the host does, and lets it settle.
     */
    public static Activity launch(Intent intent) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Uri video = Uri.parse("android.resource://" + application.getPackageName() + "/" + R.raw.welcome_splash_test);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(PicassoProvider.class, application.getPackageName() + ".com.squareup.picasso");
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper while the API stand-in and Picasso answer.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(15);
        }
    }

    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(launcherIntent());
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        System.out.println("Fragment: " + activity.getFragmentManager().findFragmentById(R.id.activity_welcome_fragments_container));
        System.out.println("Texts:");
        printTexts(activity.getWindow().getDecorView());
    }
}
