/*
 * Fragment that lists the cities. On view creation it fetches them asynchronously and fills the
 * ListView. A tap hands the chosen City to WelcomeActivity.confirmCity.
 */
package it.fendanex.mycity.controllers.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import it.fendanex.mycity.R;
import it.fendanex.mycity.controllers.activities.WelcomeActivity;
import it.fendanex.mycity.model.City;
import it.fendanex.mycity.util.UI;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeCitySelectionFragment extends Fragment {

    @BindView(R.id.fragment_welcome_city_selection_list)
    ListView list;

    public static WelcomeCitySelectionFragment newInstance() {
        return new WelcomeCitySelectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_city_selection, container, false);
        ButterKnife.bind(this, view);
        // Captured once so the async callbacks below use the activity that created this view.
        WelcomeActivity activity = (WelcomeActivity) getActivity();
        activity.myCityApplication.api.getCities().enqueue(new Callback<List<City>>() {
            @Override
            public void onResponse(Call<List<City>> call, Response<List<City>> response) {
                // A non-success response leaves the list empty with no message; only a network
                // failure shows the connection error.
                if (response.isSuccessful())
                    list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, response.body()));
            }

            @Override
            public void onFailure(Call<List<City>> call, Throwable t) {
                UI.showMessage(activity, R.string.alert_error_connection);
            }
        });
        return view;
    }

    @OnItemClick(R.id.fragment_welcome_city_selection_list)
    void onCityClick(int position) {
        ((WelcomeActivity) getActivity()).confirmCity((City) list.getItemAtPosition(position));
    }
}
