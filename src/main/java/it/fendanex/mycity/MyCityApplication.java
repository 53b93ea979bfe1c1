/*
 * Holds process-wide state: the selected city, the signed-in user, the guest flag, the theme
 * colors and the Retrofit API client. Each value is mirrored into one private SharedPreferences
 * file named by R.string.preferences_name. onCreate loads the stored colors first, installs the
 * default font through ViewPump, and builds the API over an OkHttp client with a request
 * interceptor. It then restores city, user, guest flag and background path from preferences.
 * Setters change the in-memory field and the stored value together, so the public fields match
 * what the next launch reloads.
 */
package it.fendanex.mycity;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import it.fendanex.mycity.api.API;
import it.fendanex.mycity.api.APIRequestInterceptor;
import it.fendanex.mycity.api.APIToken;
import it.fendanex.mycity.model.City;
import it.fendanex.mycity.model.User;
import it.fendanex.mycity.util.Env;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyCityApplication extends Application {

    public User user;
    /**
     * Kept only in memory and never written to preferences, so it starts false in every new
     * process.
     */
    private boolean isTokenValid;
    public City city;
    public API api;
    /**
     * These three hold colors already parsed to ARGB ints; only initTemplate and the setColor
     * methods assign them.
     */
    public int START_COLOR;
    public int END_COLOR;
    public int PRIMARY_COLOR;
    public boolean isUserGuest;
    /**
     * Local path read by WelcomeActivity as an image file or a video path; it is an empty string
     * when nothing has been stored.
     */
    public String app_background_local;

    public boolean installationRegistered() {
        return openPreferences().getBoolean("INSTALL", false);
    }

    public void setInstallationRegistered() {
        // commit() writes synchronously, so the flag is on disk when this returns; the other
        // setters use the asynchronous apply().
        openPreferences().edit().putBoolean("INSTALL", true).commit();
    }

    private void initTemplate(){
        // Color.parseColor throws IllegalArgumentException on a malformed string; the getters only
        // substitute the resource defaults for missing or empty values.
        PRIMARY_COLOR = Color.parseColor(getColorPrimary());
        START_COLOR = Color.parseColor(getColorStart());
        END_COLOR = Color.parseColor(getColorEnd());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before anything else in onCreate, so the color fields are set before any screen
        // builds a gradient.
        initTemplate();
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Titillium-Regular.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Both timeouts are 15 seconds; callTimeout bounds the whole call, including any retries
        // done under retryOnConnectionFailure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .callTimeout(15L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .addInterceptor(new APIRequestInterceptor(MyCityApplication.this))
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Env.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        // Created once per process and shared through the public field; every call goes through
        // the interceptor and the Gson converter configured above.
        api = retrofit.create(API.class);


        city = getCity();
        user = getSavedUser();
        // The right-hand side calls the private method of the same name, which reads the stored
        // flag into the field.
        isUserGuest = isUserGuest();

        app_background_local = getAppBackground();
    }

    private boolean isUserGuest() {
        return openPreferences().getBoolean("IS_USER_GUEST", false);
    }

    public void setUserGuest(boolean value) {
        isUserGuest = value;
        openPreferences().edit().putBoolean("IS_USER_GUEST", value).apply();
    }

    private String getColorStart() {
        // The default is used in two cases: when the key is missing, and when an empty string was
        // stored. For example, a stored value of "" yields color_start_default.
        String colorStart = openPreferences().getString("COLOR_START", getString(R.string.color_start_default));
        return (colorStart == null || colorStart.isEmpty()) ?
                getString(R.string.color_start_default) : colorStart;
    }

    /**
     * Parsing happens before the write, so a malformed value throws and never reaches preferences.
     */
    public void setColorStart(String value) {
        START_COLOR = Color.parseColor(value);
        openPreferences().edit().putString("COLOR_START", value).apply();
    }

    public String getAppBackground() {
        return openPreferences().getString("APP_BACKGROUND", "");
    }

    public void setAppBackground(String value) {
        app_background_local = value;
        openPreferences().edit().putString("APP_BACKGROUND", value).apply();
    }

    private String getColorEnd() {
        String colorEnd = openPreferences().getString("COLOR_END", getString(R.string.color_end_default));
        return (colorEnd == null || colorEnd.isEmpty()) ?
                getString(R.string.color_end_default) : colorEnd;

    }

    public void setColorEnd(String value) {
        END_COLOR = Color.parseColor(value);
        openPreferences().edit().putString("COLOR_END", value).apply();
    }


    private String getColorPrimary() {
        String colorPrimary = openPreferences().getString("COLOR_PRIMARY", getString(R.string.color_primary_default));
        return (colorPrimary == null || colorPrimary.isEmpty()) ?
                getString(R.string.color_primary_default) : colorPrimary;
    }


    public void setColorPrimary(String value) {
        PRIMARY_COLOR = Color.parseColor(value);
        openPreferences().edit().putString("COLOR_PRIMARY", value).apply();
    }


    /**
     * An empty or missing CITY entry means no city is selected and yields null; anything else is
     * parsed by Gson as City JSON.
     */
    private City getCity() {
        String city = openPreferences().getString("CITY", "");
        if (city == null || city.isEmpty())
            return null;

        return new Gson().fromJson(openPreferences().getString("CITY", ""), City.class);
    }

    /**
     * With null, all three colors go back to the resource defaults and an empty string is stored,
     * which getCity reads back as null. Otherwise the city's app_colors are parsed and saved
     * before the city JSON itself is written.
     */
    public void setCity(City city) {
        this.city = city;
        if (city == null) {
            setColorPrimary(getString(R.string.color_primary_default));
            setColorEnd(getString(R.string.color_end_default));
            setColorStart(getString(R.string.color_start_default));
        } else {
            setColorPrimary(city.app_colors.primary);
            setColorEnd(city.app_colors.end);
            setColorStart(city.app_colors.start);
        }
        openPreferences().edit().putString("CITY", (city == null ? "" : new Gson().toJson(city))).apply();
    }


    private User getSavedUser() {
        String json = openPreferences().getString("USER", "");

        // An empty string marks a signed-out state; setUser(null) stores exactly that.
        if (json.isEmpty())
            return null;

        return new Gson().fromJson(json, User.class);

    }

    public void setUser(User user) {
        this.user = user;
        openPreferences().edit().putString("USER", (user == null ? "" : new Gson().toJson(user))).apply();
    }

    /**
     * Each call opens the same private preferences file by name, so every reader and writer here
     * shares one store.
     */
    private SharedPreferences openPreferences() {
        return this.getSharedPreferences(getString(R.string.preferences_name), MODE_PRIVATE);
    }

    public APIToken getToken() {
        String json = openPreferences().getString("TOKEN", "");

        if (json.isEmpty())
            return null;

        return new Gson().fromJson(json, APIToken.class);
    }

    /**
     * A null token is stored as an empty string, which getToken turns back into null.
     */
    public void setToken(APIToken token) {
        try {
            openPreferences().edit().putString("TOKEN", (token == null ? "" : new Gson().toJson(token))).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFCMToken() {
        return openPreferences().getString("FCM_TOKEN", "");
    }

    public void setFCMToken(String token) {
        try {
            openPreferences().edit().putString("FCM_TOKEN", token).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLastPrivacyAccepted() {
        return openPreferences().getString("LAST_PRIVACY_ACCEPTED", "");
    }

    public void setLastPrivacyAccepted(String acceptedPrivacyDate) {
        try {
            openPreferences().edit().putString("LAST_PRIVACY_ACCEPTED", acceptedPrivacyDate).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the current START_COLOR and END_COLOR at call time, so a drawable built earlier keeps
     * its old colors after a setColor call. This variant runs right to left; the home variant
     * below runs from bottom-left to top-right.
     */
    public Drawable createGradientDrawable() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int[] colors = {START_COLOR, END_COLOR};
        gradientDrawable.setColors(colors);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        return gradientDrawable;
    }
    public Drawable createGradientDrawableForHome() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int[] colors = {START_COLOR, END_COLOR};
        gradientDrawable.setColors(colors);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setOrientation(GradientDrawable.Orientation.BL_TR);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        return gradientDrawable;
    }

    public boolean isTokenValid() {
        return isTokenValid;
    }

    /**
     * Only sets the in-memory flag; WelcomeActivity checks it together with getToken to decide
     * whether to refresh.
     */
    public void setTokenValid(boolean tokenValid) {
        isTokenValid = tokenValid;
    }
}
