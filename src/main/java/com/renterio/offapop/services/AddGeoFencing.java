/*
 * Registers geofences around malls with the Play services geofencing client, and transitions are
 * sent to GeofenceBroadcastReceiver. onHandleWork chooses the source by connectivity. Offline, it
 * builds fences from the stored malls. Online, it fetches malls from the server, registers them,
 * then replaces the stored malls with that response, which gives the offline path its data. Both
 * paths register nothing without fine location permission. They share the geofences list, which
 * buildGeofencingRequest reads, and the lazily created PendingIntent.
 */
package com.renterio.offapop.services;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.renterio.offapop.api.model.MallsResponse;
import com.renterio.offapop.broadcast.receiver.GeofenceBroadcastReceiver;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.GeofenceZone;
import com.renterio.offapop.utils.CollectionUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class will add geo fencing for malls.
 */
public class AddGeoFencing extends JobIntentService {
    /**
     * Each of these is reassigned on every onHandleWork run.
     */
    private GeofencingClient geofencingClient;
    private ArrayList<Geofence> geofences;
    private ArrayList<GeofenceZone> zones;
    private PendingIntent geofencePendingIntent;

    OfferDatabaseHelper localDatabase;
    com.renterio.offapop.api.ApiClient offerService;
    Call<MallsResponse> zonesCall;

    /**
     * Cached per service instance. Request code 51 with FLAG_UPDATE_CURRENT yields the same
     * broadcast PendingIntent across runs, which lets the client address the registered fences
     * through it.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        geofencePendingIntent = PendingIntent.getBroadcast(this, 51,
                new Intent(this, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    /**
     * Reads the geofences field, so call it only after the list is filled. INITIAL_TRIGGER_ENTER
     * makes a fence that already contains the device fire an enter event as soon as it is added.
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo is null), and true only
     * if the active network is both available and connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() &&
                connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * JobIntentService needs one fixed job id per service class, here 501, for all work enqueued
     * to it.
     */
    public static void enqueueGeofenceWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, AddGeoFencing.class, 501, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        localDatabase = OfferDatabaseHelper.getInstance(this);
        offerService = com.renterio.offapop.api.ApiClient.getInstance();

        // A new list on each run keeps fences from an earlier run from being added a second time.
        geofences = new ArrayList<>();
        geofencingClient = LocationServices.getGeofencingClient(getApplicationContext());

        if (!isNetworkAvailable()) {
            // Offline: register the malls stored locally
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                zones = localDatabase.getMalls();

                for (int i = 0; i < zones.size(); i++) {
                    // The request id is the fence id, and registering an id again replaces the
                    // earlier fence. The fence never expires. Null coordinates or radius
                    // throw here.
                    geofences.add(new Geofence.Builder()
                            .setRequestId(String.valueOf(zones.get(i).fenceId))
                            .setCircularRegion(zones.get(i).latitude, zones.get(i).longitude, zones.get(i).radius)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                }

                // An empty mall table registers nothing, because a request must carry at least one
                // fence.
                if (zones.size() > 0) {
                    geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent());
                }
            }
        } else {
            // enqueue returns at once, and Retrofit runs the callback later, so onHandleWork ends
            // before any fences from this path are added.
            zonesCall = offerService.getService().getMalls();
            zonesCall.enqueue(new Callback<MallsResponse>() {
                @Override
                public void onResponse(Call<MallsResponse> call, Response<MallsResponse> response) {
                    // Permission is checked again when the response arrives, because it can change
                    // while the call is in flight.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // Only HTTP 200 with status 1 is used. Any other answer leaves both the
                        // registered fences and the stored malls unchanged.
                        if (response.code() == 200 && response.body().status == 1) {

                            for (MallsResponse.Mall mall : CollectionUtils.emptyIfNull(response.body().malls)) {
                                // The mall id becomes the request id and geofencingMeters the
                                // radius. A mall that reappears replaces its earlier fence rather
                                // than adding a second one.
                                geofences.add(new Geofence.Builder()
                                        .setRequestId(String.valueOf(mall.mallId))
                                        .setCircularRegion(mall.latitude, mall.longitude, mall.geofencingMeters)
                                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                        .build());
                            }

                            // A request needs at least one fence, so a city with no malls registers none.
                            if (geofences.size() > 0) {
                                geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent());
                            }

                            // The stored malls are cleared before the response is inserted, so the
                            // table holds only this response and no rows from earlier fetches.
                            // This runs even when no fences were registered.
                            localDatabase.clearTable("malls");
                            localDatabase.insertMalls(response.body());
                        }
                    }
                }

                @Override
                public void onFailure(Call<MallsResponse> call, Throwable t) {
                    // A failed call changes nothing and is only logged.
                    Log.v("MallsDetails", (t.getMessage() != null) ? t.getMessage() : "null");
                }
            });
        }
    }

}
