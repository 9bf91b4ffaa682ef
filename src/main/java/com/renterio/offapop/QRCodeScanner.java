/*
 * Scans a QR code with the camera and turns it into a merchant's campaign offers. The scanned text
 * is parsed as JSON for a qr_code_id, which is sent to a details request; a reply with status 1
 * fills the merchant and category fields, and the city, branch and merchant ids from it start a
 * second, campaign request. That request is only started from inside the first request's callback,
 * so the second callback always reads fields from the matching details reply. The camera is
 * stopped on each result and started again by a dialog's Okay button, a non-200 reply, or
 * onResume.
 */
package com.renterio.offapop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.OffersResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.utils.ConnectivityChecker;
import com.google.gson.JsonObject;
import com.google.zxing.Result;

import org.json.JSONException;
import org.json.JSONObject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QRCodeScanner extends Activity implements ZXingScannerView.ResultHandler {

    /**
     * Added into R.id.content_frame in onCreate; onPause and onResume stop and start its camera
     * with the activity's visibility.
     */
    private ZXingScannerView scannerView;

    /**
     * Set from the details reply and read later by campaignCallback, which caches offers under
     * these ids and passes the strings on to CampaignDailyOffers.
     */
    int branchId;
    int cityId ;
     String merchantName = "";
     String categoryName = "";
     String categoryImage = "";
     String merchantLogo = "";
     /**
      * Not cancelable, so it stays up from the start of a request until one of the outcome
      * branches dismisses it.
      */
     ProgressDialog progressDialog;
    ApiClient apiClient ;
    Call<OffersResponse> campaignCall;
    AlertDialog.Builder alertBuilder;
    ConnectivityChecker connectivity;
    /**
     * The "loginPref" file, read only for customer_id when the campaign request is built.
     */
    SharedPreferences prefs;
    OfferDatabaseHelper localCache;
    Call<JsonObject> qrDetailsCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.qr_code_scanner);


        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        scannerView = new ZXingScannerView(this);
        contentFrame.addView(scannerView);

        apiClient = ApiClient.getInstance();
        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.progressDialgTheme));
        progressDialog.setCancelable(false);
        connectivity = new ConnectivityChecker(this);
        localCache = OfferDatabaseHelper.getInstance(this);
        prefs = this.getSharedPreferences(
                "loginPref", Context.MODE_PRIVATE);


    }

    @Override
    public void onPause() {
        super.onPause();
          scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        scannerView.startCamera();
    }

    @Override
    public void handleResult(Result result) {

        // Stopping here keeps further codes from arriving while this one is being handled.
        scannerView.stopCamera();
        scannerView.stopCamera();
        // With no connection no request is made; the dialog's button only restarts scanning.
        if(!connectivity.isConnected()){

            alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.progressDialgTheme));
            alertBuilder.setTitle(getResources().getString(R.string.internet_title));
            alertBuilder
                    .setMessage(getResources().getString(R.string.internet_msg))
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The camera was stopped for this scan: it starts again for the next one.
                    scannerView.setResultHandler(QRCodeScanner.this); // Register ourselves as a handler for scan results.
                    scannerView.startCamera();
                }
            });

            alertBuilder.show();

        }else {

            try {
                // The dialog is shown before parsing, so the JSONException branch below has to
                // dismiss it again.
                progressDialog.setMessage("please Wait....");
                progressDialog.show();
                // The code must hold a JSON object with an integer qr_code_id; text {"qr_code_id":
                // 12} leads to getQRCodeDetails(12), while plain text or a missing key throws
                // JSONException.
                JSONObject qrResult = new JSONObject(result.getText());

                qrDetailsCall = apiClient.getService().getQRCodeDetails(qrResult.getInt("qr_code_id"));
                // Asynchronous: the reply arrives in qrDetailsCallback.
                qrDetailsCall.enqueue(qrDetailsCallback);


            }catch (JSONException e){
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                // showMessage's Okay button restarts the camera for the next scan.
                showMessage(getResources().getString(R.string.wrong_qr_scanned));


            }
        }
    }


    /**
     * First stage of the chain: handles the details reply for the scanned qr_code_id.
     */
    Callback<JsonObject> qrDetailsCallback = new Callback<JsonObject>() {
        @Override
        public void onFailure(Call<JsonObject> call, Throwable throwable) {
            Log.v("QRCodeDetails",(throwable.getMessage() != null)?throwable.getMessage():"null");
            showMessage(getResources().getString(R.string.internet_msg));
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            // Only an HTTP 200 body is read, and in it a status of 1 marks a code the server
            // recognised.
            if(response.code() == 200){
                if(response.body().get("status").getAsInt() == 1){
                    cityId = response.body().get("city_id").getAsInt();
                    branchId = response.body().get("branch_id").getAsInt();
                    merchantName = response.body().get("merchant_full_name").getAsString();
                    categoryName = response.body().get("category_name").getAsString();
                    categoryImage = response.body().get("category_image").getAsString();
                    merchantLogo = response.body().get("merchant_logo").getAsString();

                    // customer_id falls back to 0 when no value was stored under "loginPref".
                    campaignCall = apiClient.getService().scanQRCode(prefs.getInt("customer_id",0),
                            response.body().get("city_id").getAsInt(),response.body().get("branch_id").getAsInt(),
                            response.body().get("merchant_id").getAsInt());

                    campaignCall.enqueue(campaignCallback);

                }else{
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    showMessage(getResources().getString(R.string.wrong_qr_scanned));
                }
            }else{
                // A non-200 reply closes the dialog and restarts scanning without showing a
                // message.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                scannerView.setResultHandler(QRCodeScanner.this); // Register ourselves as a handler for scan results.
                scannerView.startCamera();
            }
        }
    };

    /**
     * Second stage of the chain: handles the campaign reply and opens the offers screen in both
     * status cases of a 200 reply.
     */
    Callback<OffersResponse> campaignCallback = new Callback<OffersResponse>() {
        @Override
        public void onFailure(Call<OffersResponse> call, Throwable throwable) {
            Log.v("QRCodeScan",(throwable.getMessage() != null)?throwable.getMessage():"null");


            showMessage(getResources().getString(R.string.internet_msg));

            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        public void onResponse(Call<OffersResponse> call, Response<OffersResponse> response) {

            if(response.code() == 200){
                // With status 1 the cached tables are replaced by this reply; with any other
                // status they are only emptied, and the same screen opens with nothing cached.
                if(response.body().status == 1){
                    // Emptying both tables first means only the campaigns of the latest scan
                    // remain in the local cache.
                    localCache.clearTable("qr_campaign");
                    localCache.clearTable("current_offers");

                    // Rows are stored with the city and branch ids that were taken from the
                    // details reply.
                    localCache.insertQrCampaigns(response.body(),cityId,branchId);
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    Intent intent = new Intent(QRCodeScanner.this, CampaignDailyOffers.class);
                    intent.putExtra("merchant_name", merchantName);
                    intent.putExtra("category_name", categoryName);
                    // Both merchant_name and merchant_full_name carry the same merchantName value.
                    intent.putExtra("merchant_full_name", merchantName);
                    intent.putExtra("category_image", categoryImage);
                    intent.putExtra("merchant_logo", merchantLogo);
                    // The camera stays stopped here; onResume starts it again when the user comes
                    // back to this activity.
                    startActivity(intent);
                }else{

                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    localCache.clearTable("qr_campaign");
                    localCache.clearTable("current_offers");

                    Intent intent = new Intent(QRCodeScanner.this, CampaignDailyOffers.class);
                    intent.putExtra("merchant_name", merchantName);
                    intent.putExtra("category_name", categoryName);
                    intent.putExtra("merchant_full_name", merchantName);
                    intent.putExtra("category_image", categoryImage);
                    intent.putExtra("merchant_logo", merchantLogo);
                    startActivity(intent);
                }
            }else{
                // A non-200 reply closes the dialog and shows no message. As for the details
                // request, the scanner is handed back to this activity directly.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                scannerView.setResultHandler(QRCodeScanner.this); // Register ourselves as a handler for scan results.
                scannerView.startCamera();
            }
        }
    };


    /**
     * Shared info dialog for a wrong code and for request failures; dismissing it re-registers
     * this activity and restarts the camera.
     */
    public void showMessage(String msg){
        alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialogtheme));
        alertBuilder.setTitle(getResources().getString(R.string.info_title));
        alertBuilder
                .setMessage(msg)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        scannerView.setResultHandler(QRCodeScanner.this); // Register ourselves as a handler for scan results.
                        scannerView.startCamera();
                    }
                });

        alertBuilder.show();
    }
}
