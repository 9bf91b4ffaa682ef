/*
 * Runs a Retrofit call synchronously while keeping the Callback style used for queued calls, so
 * one callback class can serve both ways of calling.
 */
package com.renterio.offapop.utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallUtils {

    /**
     * Runs the call on the calling (worker) thread and hands the outcome to the callback, as
     * enqueue would: a call that fails to run or to read its reply goes to onFailure. A service
     * that calls this ends its work only once the reply is handled.
     */
    public static <T> void executeInto(Call<T> call, Callback<T> callback) {
        Response<T> response;
        try {
            response = call.execute();
        } catch (Exception e) {
            callback.onFailure(call, e);
            return;
        }
        // As with enqueue, a reply with an error status such as 500 still arrives here, so the
        // callback must check response.code().
        callback.onResponse(call, response);
    }
}
