/*
 * Shows one stored offer in detail, fills it in with fields parsed from its message, and handles a
 * rating prompt and a QR scan button. onCreate loads the offer by the "offerId" intent extra,
 * fills the name, images and full message, and hides every optional row. If the database has no
 * parsed result for that id, the message is sent to the analysis service. A status-1 reply is
 * saved with insertNluOffer, read back with getNluOffer and handed to showOfferDetails; otherwise
 * a saved result is shown at once. Two preference files decide whether the scan button and the
 * rating prompt appear.
 */
package com.renterio.offapop;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.OfferAnalysisResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Offer;
import com.renterio.offapop.model.OffersNLUModel;
import com.renterio.offapop.utils.DateUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OffersAnalysisWithIBMNLU extends AppCompatActivity {

    Toolbar toolbar;
    TextView toolbarTitle;
    TextView merchantName,merchantPhone,termsAndConditions,merchantUrl,offerCode,cashBack,offerMessage
                ,validTill,offers,offerBranch,points,bonus,offerApplicable,offerTime;
    ImageView merchantLogo,categoryImage;
    DisplayImageOptions imageOptions;
    OfferDatabaseHelper offerDatabase;
    Offer offer;
    ApiClient apiClient;
    ProgressDialog progressDialog;
    /**
     * Holds the intent extras; onCreate and the network callback both read "offerId" from here,
     * and Bundle.getInt gives 0 when that key is absent.
     */
    Bundle extras;
    /**
     * Row containers, one per optional detail; onCreate hides them all and showOfferDetails is the
     * only code that turns them back on.
     */
    LinearLayout validTillLayout,offersLayout,offerBranchLayout,termsLayout,merchantUrlLayout,
            merchantPhoneLayout,cashBackLayout,pointsLayout,bonusLayout,offerApplicableLayout,
            offerTimeLayout,ratingLayout,offerProductLayout,offerCodeLayout;
    Button rateButton,noThanksButton;
    NestedScrollView detailsScroll;
    /**
     * Editor on "feedbackPref"; the two rating buttons write its "detailsRatingVisible" and
     * "completed" flags, which the end of onCreate reads on each later visit.
     */
    SharedPreferences.Editor feedbackEditor;
    SharedPreferences feedbackPrefs,appDetailsPrefs;
    CoordinatorLayout coordinatorLayout;
    FloatingActionButton qrCodeScanButton;
    Snackbar snackbar;
    /**
     * Set only when no saved analysis exists; its callback runs after onCreate has returned, so
     * every view it touches is already bound by then.
     */
    Call<OfferAnalysisResponse> analysisCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.offer_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Shared options for the campaign or category image: default_img stands in while loading,
        // for an empty URI and on failure, and results are cached in memory and on disk; RGB_565
        // stores two bytes per pixel instead of four.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.default_img)
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = builder.build();
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Offer Details");

        extras = getIntent().getExtras();
        appDetailsPrefs = getSharedPreferences("appDetails_pref", MODE_PRIVATE);
        feedbackPrefs = getSharedPreferences("feedbackPref", MODE_PRIVATE);
        feedbackEditor = feedbackPrefs.edit();

        offerDatabase = OfferDatabaseHelper.getInstance(this);
        // The offer is loaded before any view is filled because the name, images and message below
        // are read straight from the returned object.
        offer = offerDatabase.getOfferDetail(extras.getInt("offerId"));

        categoryImage = (ImageView) findViewById(R.id.categoryImage);
        merchantLogo = (ImageView) findViewById(R.id.merchantLogo);
        merchantLogo.setVisibility(View.GONE);

        merchantName = (TextView) findViewById(R.id.merchant_name);
        merchantName.setText(offer.merchantName);
        merchantName.setVisibility(View.VISIBLE);

        // A null or empty campaignImage both fall back to the category image, so an offer without
        // its own picture still shows one.
        if(offer.campaignImage == null){
            ImageLoader.getInstance().displayImage(offer.categoryImage, categoryImage, imageOptions);
        }else{
            if(offer.campaignImage.equalsIgnoreCase("")){
                ImageLoader.getInstance().displayImage(offer.categoryImage, categoryImage, imageOptions);
            }else{
                ImageLoader.getInstance().displayImage(offer.campaignImage, categoryImage, imageOptions);
            }
        }

        // Logo and name are exclusive. A non-empty logo URL shows the logo and hides the name,
        // while null or "" keeps the name. This load passes no options, so imageOptions does not
        // apply to the logo.
        if(offer.merchantLogo == null){
            merchantLogo.setVisibility(View.GONE);
            merchantName.setVisibility(View.VISIBLE);
        }else{
            if(offer.merchantLogo.equalsIgnoreCase("")){
                merchantLogo.setVisibility(View.GONE);
                merchantName.setVisibility(View.VISIBLE);
            }else {
                merchantLogo.setVisibility(View.VISIBLE);
                merchantName.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(offer.merchantLogo, merchantLogo);
            }
        }

        offerCode = (TextView) findViewById(R.id.offer_code);
        cashBack = (TextView) findViewById(R.id.cashBack);
        offerMessage = (TextView) findViewById(R.id.offer_msg);
        offerMessage.setText(offer.fullMessage);

        validTill = (TextView) findViewById(R.id.valid_till);
        offers = (TextView) findViewById(R.id.offers);
        offerBranch = (TextView) findViewById(R.id.offer_branch);
        termsAndConditions = (TextView) findViewById(R.id.tc);
        merchantUrl = (TextView) findViewById(R.id.mer_url);
        merchantPhone = (TextView) findViewById(R.id.mer_phNo);
        points = (TextView) findViewById(R.id.points);
        bonus = (TextView) findViewById(R.id.bonus);
        offerApplicable = (TextView) findViewById(R.id.offerApplicable);
        TextView offerProduct = (TextView) findViewById(R.id.offerProduct);
        offerTime = (TextView) findViewById(R.id.offerTime);

        // Every optional row starts hidden, so after a failed call or a reply whose status is not
        // 1 only the name, image and full message remain visible.
        cashBackLayout = (LinearLayout) findViewById(R.id.cashBackLay);
        cashBackLayout.setVisibility(View.GONE);
        offerCodeLayout = (LinearLayout) findViewById(R.id.offerCodeLay);
        offerCodeLayout.setVisibility(View.GONE);

        validTillLayout = (LinearLayout) findViewById(R.id.offerValidLay);
        validTillLayout.setVisibility(View.GONE);
        offersLayout = (LinearLayout) findViewById(R.id.offersLay);
        offersLayout.setVisibility(View.GONE);
        offerBranchLayout = (LinearLayout) findViewById(R.id.offerBranchLay);
        offerBranchLayout.setVisibility(View.GONE);
        merchantUrlLayout = (LinearLayout) findViewById(R.id.merUrlLay);
        merchantUrlLayout.setVisibility(View.GONE);
        termsLayout = (LinearLayout) findViewById(R.id.TCLay);
        termsLayout.setVisibility(View.GONE);
        merchantPhoneLayout = (LinearLayout) findViewById(R.id.merPhNoLay);
        merchantPhoneLayout.setVisibility(View.GONE);
        pointsLayout = (LinearLayout) findViewById(R.id.pointsLay);
        pointsLayout.setVisibility(View.GONE);
        bonusLayout = (LinearLayout) findViewById(R.id.bonusLay);
        bonusLayout.setVisibility(View.GONE);
        offerApplicableLayout = (LinearLayout) findViewById(R.id.offerApplicableLay);
        offerApplicableLayout.setVisibility(View.GONE);
        offerProductLayout = (LinearLayout) findViewById(R.id.offerProductLay);
        offerProductLayout.setVisibility(View.GONE);
        offerTimeLayout = (LinearLayout) findViewById(R.id.offerTimeLay);
        offerTimeLayout.setVisibility(View.GONE);

        ratingLayout = (LinearLayout)findViewById(R.id.ratingLay);

        apiClient = ApiClient.getInstance();
        progressDialog = new ProgressDialog(new ContextThemeWrapper(OffersAnalysisWithIBMNLU.this, R.style.progressDialgTheme));

        // Not cancelable, so back or an outside touch cannot close it while the request runs; only
        // the two callbacks dismiss it.
        progressDialog.setCancelable(false);

        // When isOfferNluDone returns false the message is sent for analysis; otherwise the
        // stored result is shown at once with no network call.
        if(!offerDatabase.isOfferNluDone(extras.getInt("offerId"))){
            progressDialog.setMessage("Analyzing your message, please Wait....");
            progressDialog.show();

            analysisCall = apiClient.getService().analyzeOffer(offer.fullMessage);
            analysisCall.enqueue(new Callback<OfferAnalysisResponse>() {
                @Override
                public void onResponse(Call<OfferAnalysisResponse> call, Response<OfferAnalysisResponse> response) {
                    // Only HTTP 200 is handled; any other code skips both the save and the toast
                    // and just closes the dialog.
                    if (response.code() == 200) {
                        if(response.body().status == 1) {
                            // The reply is saved together with the offer's validDate and
                            // validDateManual, then read back by id. This screen therefore shows
                            // the same stored model that the cached branch shows on the next
                            // visit.
                            offerDatabase.insertNluOffer(response.body(), extras.getInt("offerId"), offer.validDate, offer.validDateManual);
                            showOfferDetails(offerDatabase.getNluOffer(extras.getInt("offerId")));
                        }else {
                            Toast.makeText(OffersAnalysisWithIBMNLU.this, "Server Down", Toast.LENGTH_LONG).show();
                        }
                    }
                    // The isShowing check keeps dismiss from running on a dialog that is already
                    // gone; both callbacks use it.
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<OfferAnalysisResponse> call, Throwable t) {
                    // getMessage() may be null, so the literal "null" is logged in that case.
                    Log.v("OfferAnalysis", t.getMessage() != null ? t.getMessage() : "null");
                    Toast.makeText(OffersAnalysisWithIBMNLU.this, "Please Check your Internet Connection / Server Down", Toast.LENGTH_LONG).show();
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            });
        }else {
            // Cached path: no dialog and no request, and the rows are filled synchronously inside
            // onCreate.
            showOfferDetails(offerDatabase.getNluOffer(extras.getInt("offerId")));
        }

        noThanksButton = (Button) findViewById(R.id.fb_noThanks);
        // Hides the prompt and stores detailsRatingVisible=false, which keeps it hidden on later
        // visits unless "completed" is set.
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingLayout.setVisibility(View.GONE);
                feedbackEditor.putBoolean("detailsRatingVisible",false);
                feedbackEditor.apply();
            }
        });
        rateButton = (Button) findViewById(R.id.fb_sureIllRate);
        // Sets completed=true, which outranks detailsRatingVisible in the check at the end of
        // onCreate. It then opens the store listing through the market: scheme. When no app
        // handles that scheme, ActivityNotFoundException leads to the web listing instead.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingLayout.setVisibility(View.GONE);
                feedbackEditor.putBoolean("completed",true);
                feedbackEditor.apply();
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="+getPackageName())));
                }catch(android.content.ActivityNotFoundException anfe){
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
            }
        });

        qrCodeScanButton = (FloatingActionButton) findViewById(R.id.qr_code_scan);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mainCoordinationLay);
        detailsScroll = (NestedScrollView) findViewById(R.id.detailsScroll);

        // A missing key defaults to "DISABLE", so the button shows only when the stored value
        // reads "enable" in any letter case.
        if(appDetailsPrefs.getString("qr_code_scan_option","DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")){
            qrCodeScanButton.setVisibility(View.VISIBLE);
        }else{
            qrCodeScanButton.setVisibility(View.GONE);
        }

        if(appDetailsPrefs.getString("qr_code_scan_option","DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")){
            // The listener is attached only when scanning is enabled, since otherwise the button
            // is already gone. Reaching the exact bottom hides it so it does not cover the last
            // content, and any other position shows it again.
            detailsScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX,
                                   int oldScrollY) {
                    // Distance between the last child's bottom and the visible bottom edge
                    if ((v.getChildAt(v.getChildCount() - 1).getBottom()-(v.getHeight()
                            +v.getScrollY())) == 0) {
                        // Example: last child bottom 2400, view height 1600, scrollY 800 gives
                        // 2400 - 2400 = 0, so the button hides; at scrollY 700 the gap is 100 and
                        // it shows.
                        qrCodeScanButton.hide();
                    }else{
                        qrCodeScanButton.show();
                    }
                }
            });
        }

        qrCodeScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When camera permission is granted, the tap opens QRCodeScanner. Otherwise
                // permission is requested with request code 9. When the system reports that a
                // rationale is due, a snackbar with a Settings action is shown as well. After a
                // grant, the button must be tapped again, because this handler does not open the
                // scanner itself.
                if(ContextCompat.checkSelfPermission(OffersAnalysisWithIBMNLU.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED){
                    if(ActivityCompat.shouldShowRequestPermissionRationale(OffersAnalysisWithIBMNLU.this, Manifest.permission.CAMERA)){
                        showSnackbar(getString(R.string.camera_permission));
                        ActivityCompat.requestPermissions(OffersAnalysisWithIBMNLU.this,
                                new String[]{Manifest.permission.CAMERA}, 9);
                    }else{
                        ActivityCompat.requestPermissions(OffersAnalysisWithIBMNLU.this,
                                new String[]{Manifest.permission.CAMERA},9);
                    }
                }else{
                    Intent intent = new Intent(OffersAnalysisWithIBMNLU.this,QRCodeScanner.class);
                    startActivity(intent);
                }
            }
        });

        // "completed" wins: once set, the prompt stays hidden whatever detailsRatingVisible holds.
        // Otherwise the prompt shows unless it was dismissed, since that flag reads true when
        // nothing is stored.
        if(!feedbackPrefs.getBoolean("completed",false)){
            if(feedbackPrefs.getBoolean("detailsRatingVisible",true)){
                ratingLayout.setVisibility(View.VISIBLE);
            }else{
                ratingLayout.setVisibility(View.GONE);
            }
        }else{
            ratingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a stored analysis onto the rows: each field equal to "" hides its row and any other
     * value shows it, then every text view is set. Each string field is used with
     * equalsIgnoreCase, so each must be non-null.
     */
    private void showOfferDetails(OffersNLUModel offersNLUModel){
        // The name is first taken from the analysis; the blank check further down may replace it
        // with the offer's own merchantName.
        merchantName.setText(offersNLUModel.nluMerchantName);

        if(offersNLUModel.offers.equalsIgnoreCase("")){
            offersLayout.setVisibility(View.GONE);
        }else{
            offersLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.cashBack.equalsIgnoreCase("")){
            cashBackLayout.setVisibility(View.GONE);
        }else{
            cashBackLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.offerCode.equalsIgnoreCase("")){
            offerCodeLayout.setVisibility(View.GONE);
        }else{
            offerCodeLayout.setVisibility(View.VISIBLE);
        }

        // Unlike the other rows, validTill is cleared on the empty branch and set only here, so it
        // never keeps text from an earlier value.
        if(offersNLUModel.offersValidity.equalsIgnoreCase("")){
            validTillLayout.setVisibility(View.GONE);
            validTill.setText("");
        }else{
            validTillLayout.setVisibility(View.VISIBLE);
            // The same "dd-MMM-yyyy" pattern is passed as both the input and the output format, so
            // the stored validity must already be in that form.
            String validTillDate = DateUtils.formatDate(offersNLUModel.offersValidity,
                    "dd-MMM-yyyy", "dd-MMM-yyyy");
            validTill.setText(validTillDate);
        }

        if(offersNLUModel.bonus.equalsIgnoreCase("")){
            bonusLayout.setVisibility(View.GONE);
        }else{
            bonusLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.points.equalsIgnoreCase("")){
            pointsLayout.setVisibility(View.GONE);
        }else{
            pointsLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.offerApplicable.equalsIgnoreCase("")){
            offerApplicableLayout.setVisibility(View.GONE);
        }else{
            offerApplicableLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.offerTime.equalsIgnoreCase("")){
            offerTimeLayout.setVisibility(View.GONE);
        }else{
            offerTimeLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.offerBranch.equalsIgnoreCase("")){
            offerBranchLayout.setVisibility(View.GONE);
        }else{
            offerBranchLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.t_c.equalsIgnoreCase("")){
            termsLayout.setVisibility(View.GONE);
        }else{
            termsLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.uRL.equalsIgnoreCase("")){
            merchantUrlLayout.setVisibility(View.GONE);
        }else{
            merchantUrlLayout.setVisibility(View.VISIBLE);
        }

        if(offersNLUModel.phno.equalsIgnoreCase("")){
            merchantPhoneLayout.setVisibility(View.GONE);
        }else{
            merchantPhoneLayout.setVisibility(View.VISIBLE);
        }

        // A blank or whitespace-only parsed name restores the offer's merchantName; for example "
        // " trims to "" and triggers the fallback.
        if(offersNLUModel.nluMerchantName.trim().equalsIgnoreCase("")){
            merchantName.setText(offer.merchantName);
        }

        // Texts are set even for hidden rows; for those rows the text is just "".
        offers.setText(offersNLUModel.offers);
        offerBranch.setText(offersNLUModel.offerBranch);
        offerCode.setText(offersNLUModel.offerCode);
        cashBack.setText(offersNLUModel.cashBack);
        points.setText(offersNLUModel.points);
        bonus.setText(offersNLUModel.bonus);
        offerApplicable.setText(offersNLUModel.offerApplicable);
        offerTime.setText(offersNLUModel.offerTime);
        merchantPhone.setText(offersNLUModel.phno);
        merchantUrl.setText(offersNLUModel.uRL);
        termsAndConditions.setText(offersNLUModel.t_c);
    }

    /**
     * Shows a long snackbar on the coordinator layout whose Settings action opens this app's
     * details page in system settings, where camera permission can be granted by hand. NEW_TASK,
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep that settings screen out of this task's back stack
     * and the recents list.
     */
    public void showSnackbar(String message){
        snackbar = Snackbar.make(coordinatorLayout,
                message,
                Snackbar.LENGTH_LONG);
        snackbar.setAction("Settings",new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
        TextView textView = (TextView)
                snackbar.getView().findViewById(R.id.snackbar_text);
        // The text_size string resource must parse as a whole number, or Integer.valueOf throws
        // NumberFormatException; setTextSize reads the value in sp.
        textView.setTextSize(Integer.valueOf(getResources().getString(R.string.text_size)));
        snackbar.show();
    }
}
