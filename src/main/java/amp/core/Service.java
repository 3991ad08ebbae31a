/*
 * Declares the Retrofit HTTP endpoints, each keyed by a path segment and returning the raw
 * response body. The configuration and error paths start with a slash, while observe and decide
 * paths are relative.
 */
package amp.core;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface Service {

    @GET("/config/{key}.json") Call<ResponseBody> configuration(@Path("key")String key);

    @POST("{key}/observe") Call<ResponseBody> observe(
        @Path("key") String key, @Body RequestBody body);

    @POST("{key}/decide") Call<ResponseBody> decide(
        @Path("key") String key, @Body RequestBody body);

    @POST("/api/error/{key}") Call<ResponseBody> error(
        @Path("key") String key, @Body RequestBody body);
}
