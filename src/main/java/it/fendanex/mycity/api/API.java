/*
 * Declares the backend endpoints as a Retrofit service. The calls are a token request, the city
 * list, login and registration (each returning a User), and a city's policy answer.
 */
package it.fendanex.mycity.api;

import it.fendanex.mycity.model.City;
import it.fendanex.mycity.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface API {

    @POST("token")
    Call<APIToken> getToken();

    @GET("cities")
    Call<List<City>> getCities();

    @FormUrlEncoded
    @POST("login")
    Call<User> login(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("register")
    Call<User> register(@Field("name") String name, @Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("policy")
    Call<BooleanResponse> acceptUserPolicy(@Field("city_id") int cityId, @Field("accepted") boolean accepted);
}
