/*
 * Home screen. It paints the home gradient as the window background and shows the city name and
 * the user's name, or a guest label when no user is stored. It then forwards any deep link passed
 * in the intent.
 */
package it.fendanex.mycity.controllers.activities;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.fendanex.mycity.R;
import it.fendanex.mycity.util.NavigationManager;

public class HomeActivity extends MyCityActivity {

    @BindView(R.id.activity_home_city)
    TextView city;
    @BindView(R.id.activity_home_user)
    TextView user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        getWindow().getDecorView().setBackground(myCityApplication.createGradientDrawableForHome());
        // A city must be stored on the application before this screen starts, or this line throws.
        city.setText(myCityApplication.city.name);
        user.setText(myCityApplication.user != null ? myCityApplication.user.name : getString(R.string.home_guest));
        String deeplink = getIntent().getStringExtra("DEEPLINK");
        // The link opens as a view intent on top of home.
        if (deeplink != null)
            startActivity(NavigationManager.resolveDeepLink(deeplink, this));
    }
}
