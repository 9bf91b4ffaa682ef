/*
 * Shows one stored offer, chosen by the "offerId" argument, together with the fields extracted
 * from its message. onCreateView loads the Offer from OfferDatabaseHelper, shows its image,
 * merchant and full text, and hides every detail section; bindOffer then shows only the sections
 * whose extracted value is non-empty. When isOfferNluDone reports a stored result, the extracted
 * fields come from the database. Otherwise they come from analyzeOffer through Retrofit, whose
 * callback stores the result and binds it. progressDialog is always created in onCreateView, but
 * analysisCall only when the server is asked, so onDestroyView checks it for null. The same method
 * decides whether the rating prompt shows and, when the scan option is enabled, adds the scroll
 * listener for the scan button.
 */
package com.renterio.offapop.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.OfferAnalysisResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Offer;
import com.renterio.offapop.model.OffersNLUModel;
import com.renterio.offapop.utils.DateUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfferDetailsFragment extends Fragment {

    View rootView;
    OfferDatabaseHelper offerRepository;
    /**
     * Offer row read in onCreateView; bindOffer uses its merchantName when the extracted name is
     * blank, and its validDate and validDateManual are stored along with the analysis result.
     */
    Offer offerModel;
    Bundle arguments;
    ApiClient apiClient;
    DisplayImageOptions imageOptions;
    ImageView categoryImage;
    ImageView merchantLogo;
    ProgressDialog progressDialog;
    TextView merchantName;
    TextView offerMsgText;
    TextView validTillText;
    TextView offerCodeText;
    TextView offersText;
    TextView offerBranchText;
    TextView merUrlText;
    TextView merPhNoText;
    TextView tcText;
    TextView cashBackText;
    TextView pointsText;
    TextView bonusText;
    TextView offerApplicableText;
    TextView offerTimeText;
    LinearLayout offerCodeLay;
    LinearLayout offerValidLay;
    LinearLayout offersLay;
    LinearLayout offerBranchLay;
    LinearLayout merUrlLay;
    LinearLayout tcLay;
    LinearLayout merPhNoLay;
    LinearLayout cashBackLay;
    LinearLayout pointsLay;
    LinearLayout bonusLay;
    LinearLayout offerApplicableLay;
    LinearLayout offerProductLay;
    LinearLayout offerTimeLay;
    /**
     * Preferences file "feedbackPref": the keys "completed" and "detailsRatingVisible" decide
     * whether ratingLay shows, and both rating buttons write them through feedbackPrefsEditor.
     */
    SharedPreferences feedbackPrefs;
    SharedPreferences.Editor feedbackPrefsEditor;
    LinearLayout ratingLay;
    Button noThanksButton;
    Button sureRateButton;
    NestedScrollView detailsScroll;
    /**
     * Stays null when a stored analysis is used, which is why onDestroyView checks it before
     * cancelling.
     */
    Call<OfferAnalysisResponse> analysisCall;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();
        // analytics is assigned in onCreateView, which the fragment lifecycle runs before
        // onResume, so it is set by now.
        analytics.setCurrentScreen(getActivity(),"OfferDetailsFragment",OfferDetailsFragment.class.getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending analysis goes with the view it was asked for (a new view asks again), and
        // so does its dialog, which the cancelled call's callback leaves alone.
        if (analysisCall != null) {
            analysisCall.cancel();
        }
        // progressDialog is created in every onCreateView, so it exists whenever a view was made,
        // whether or not it was ever shown.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Static field on MainActivity, so the value stays until another screen overwrites it.
        MainActivity.currentScreen = "IBMNLUANALYSIS";
        rootView = inflater.inflate(R.layout.offer_details_frag,container,false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        ((MainActivity)getActivity()).toolbarTitle.setText("Offer Details");
        arguments = getArguments();
        feedbackPrefs = getActivity().getSharedPreferences("feedbackPref", Context.MODE_PRIVATE);
        feedbackPrefsEditor = feedbackPrefs.edit();
        offerRepository = OfferDatabaseHelper.getInstance(getActivity());
        // Options for the offer image: default_img stands in while loading, for an empty URI and
        // on failure. Results are cached in memory and on disk, and EXIF orientation is honoured.
        // RGB_565 uses two bytes per pixel instead of four.
        final DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.showImageOnLoading(R.drawable.default_img);
        imageOptionsBuilder.showImageForEmptyUri(R.drawable.default_img);
        imageOptionsBuilder.showImageOnFail(R.drawable.default_img);
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        imageOptionsBuilder.considerExifParams(true);
        imageOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        imageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = imageOptionsBuilder.build();
        // getInt yields 0 when the arguments lack "offerId"; the same id is read again for the
        // analysis check, the insert and the read-back below.
        offerModel = offerRepository.getOfferDetail(arguments.getInt("offerId"));
        categoryImage = (ImageView) rootView.findViewById(R.id.categoryImage);
        merchantLogo = (ImageView) rootView.findViewById(R.id.merchantLogo);
        // The text name is the default; the checks below switch to the logo only when a non-empty
        // URL is present.
        merchantLogo.setVisibility(View.GONE);
        merchantName = (TextView) rootView.findViewById(R.id.merchant_name);
        merchantName.setText(offerModel.merchantName);
        merchantName.setVisibility(View.VISIBLE);
        // the offer's own image wins over the category image
        if(offerModel.campaignImage==null)
        {
            ImageLoader.getInstance().displayImage(offerModel.categoryImage, categoryImage, imageOptions);
        }
        else if (offerModel.campaignImage.equalsIgnoreCase(""))
        {
            ImageLoader.getInstance().displayImage(offerModel.categoryImage, categoryImage, imageOptions);
        }
        else
        {
            ImageLoader.getInstance().displayImage(offerModel.campaignImage, categoryImage, imageOptions);
        }
        // show the logo instead of the merchant name when there is one
        if(offerModel.merchantLogo==null)
        {
            merchantLogo.setVisibility(View.GONE);
            merchantName.setVisibility(View.VISIBLE);
        }
        else if(offerModel.merchantLogo.equalsIgnoreCase(""))
        {
            merchantLogo.setVisibility(View.GONE);
            merchantName.setVisibility(View.VISIBLE);
        }
        else {
            merchantLogo.setVisibility(View.VISIBLE);
            merchantName.setVisibility(View.GONE);
            // The logo is loaded without imageOptions, so the loader's default display options
            // apply to it.
            ImageLoader.getInstance().displayImage(offerModel.merchantLogo, merchantLogo);
        }
        offerCodeText = (TextView) rootView.findViewById(R.id.offer_code);
        cashBackText = (TextView) rootView.findViewById(R.id.cashBack);
        offerMsgText = (TextView) rootView.findViewById(R.id.offer_msg);
        // The raw message is shown at once, so the screen has content while the analysis runs or
        // if it never succeeds.
        offerMsgText.setText(offerModel.fullMessage);
        validTillText = (TextView) rootView.findViewById(R.id.valid_till);
        offersText = (TextView) rootView.findViewById(R.id.offers);
        offerBranchText = (TextView) rootView.findViewById(R.id.offer_branch);
        tcText = (TextView) rootView.findViewById(R.id.tc);
        merUrlText = (TextView) rootView.findViewById(R.id.mer_url);
        merPhNoText = (TextView) rootView.findViewById(R.id.mer_phNo);
        pointsText = (TextView) rootView.findViewById(R.id.points);
        bonusText = (TextView) rootView.findViewById(R.id.bonus);
        offerApplicableText = (TextView) rootView.findViewById(R.id.offerApplicable);
        TextView offerProductText = (TextView) rootView.findViewById(R.id.offerProduct);
        offerTimeText = (TextView) rootView.findViewById(R.id.offerTime);
        cashBackLay = (LinearLayout) rootView.findViewById(R.id.cashBackLay);
        // Every detail section starts hidden and only bindOffer shows any. After a failed or
        // rejected analysis, the screen keeps just the image, the name and the message.
        cashBackLay.setVisibility(View.GONE);
        offerCodeLay = (LinearLayout) rootView.findViewById(R.id.offerCodeLay);
        offerCodeLay.setVisibility(View.GONE);
        offerValidLay = (LinearLayout) rootView.findViewById(R.id.offerValidLay);
        offerValidLay.setVisibility(View.GONE);
        offersLay = (LinearLayout) rootView.findViewById(R.id.offersLay);
        offersLay.setVisibility(View.GONE);
        offerBranchLay = (LinearLayout) rootView.findViewById(R.id.offerBranchLay);
        offerBranchLay.setVisibility(View.GONE);
        merUrlLay = (LinearLayout) rootView.findViewById(R.id.merUrlLay);
        merUrlLay.setVisibility(View.GONE);
        tcLay = (LinearLayout) rootView.findViewById(R.id.TCLay);
        tcLay.setVisibility(View.GONE);
        merPhNoLay = (LinearLayout) rootView.findViewById(R.id.merPhNoLay);
        merPhNoLay.setVisibility(View.GONE);
        pointsLay = (LinearLayout) rootView.findViewById(R.id.pointsLay);
        pointsLay.setVisibility(View.GONE);
        bonusLay = (LinearLayout) rootView.findViewById(R.id.bonusLay);
        bonusLay.setVisibility(View.GONE);
        offerApplicableLay = (LinearLayout) rootView.findViewById(R.id.offerApplicableLay);
        offerApplicableLay.setVisibility(View.GONE);
        offerProductLay = (LinearLayout) rootView.findViewById(R.id.offerProductLay);
        offerProductLay.setVisibility(View.GONE);
        offerTimeLay = (LinearLayout) rootView.findViewById(R.id.offerTimeLay);
        offerTimeLay.setVisibility(View.GONE);
        ratingLay = (LinearLayout) rootView.findViewById(R.id.ratingLay);
        apiClient = ApiClient.getInstance();
        // The dialog cannot be cancelled by the user, so every callback path below must dismiss it
        // itself, but for a call cancelled in onDestroyView, which dismisses it there.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(),R.style.progressDialgTheme));
        progressDialog.setCancelable(false);
        // analyze the message on the server only once, afterwards use the stored result
        if(!offerRepository.isOfferNluDone(arguments.getInt("offerId"))) {
            progressDialog.setMessage("Analyzing your message, please Wait....");
            progressDialog.show();
            // The full message is the only input passed to analyzeOffer.
            analysisCall = apiClient.getService().analyzeOffer(offerModel.fullMessage);
            analysisCall.enqueue(new Callback<OfferAnalysisResponse>() {
                @Override
                public void onFailure(Call<OfferAnalysisResponse> call, Throwable throwable) {
                    // getMessage can be null, so the literal "null" is logged in that case.
                    Log.v("OfferAnalysis", throwable.getMessage()!=null?throwable.getMessage():"null");
                    // Cancelled in onDestroyView: the fragment may have no activity left.
                    if (call.isCanceled()) {
                        return;
                    }
                    Toast.makeText(getActivity(),"Please Check your Internet Connection / Server Down",Toast.LENGTH_LONG).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onResponse(Call<OfferAnalysisResponse> call, Response<OfferAnalysisResponse> response) {
                    // Only HTTP 200 is examined. Any other code shows no toast, stores nothing and
                    // only dismisses the dialog below, so the sections stay hidden. Within a 200,
                    // status 1 means success and any other status gives the "Server Down" toast.
                    if (response.code() == 200) {
                        if (response.body().status == 1) {
                            // The result is saved with the offer's valid date and its manual flag, then
                            // read back from the database. The screen therefore shows exactly what
                            // a later, offline open would show.
                            offerRepository.insertNluOffer(response.body(),arguments.getInt("offerId"),offerModel.validDate,offerModel.validDateManual);
                            bindOffer(offerRepository.getNluOffer(arguments.getInt("offerId")));
                        } else {
                            Toast.makeText(getActivity(), "Server Down", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs for every onResponse outcome (status 1, another status, or a non-200
                    // code), so the non-cancellable dialog does not stay up after a response.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
        else{
            // Stored path: no request and no dialog; the saved result is bound straight away.
            bindOffer(offerRepository.getNluOffer(arguments.getInt("offerId")));
        }
        noThanksButton = (Button) rootView.findViewById(R.id.fb_noThanks);
        // Declining hides the prompt on later opens through detailsRatingVisible but leaves
        // "completed" false.
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingLay.setVisibility(View.GONE);
                feedbackPrefsEditor.putBoolean("detailsRatingVisible",false);
                feedbackPrefsEditor.apply();
            }
        });
        sureRateButton = (Button) rootView.findViewById(R.id.fb_sureIllRate);
        sureRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingLay.setVisibility(View.GONE);
                // With completed set to true, the prompt is hidden on every later open, whatever
                // detailsRatingVisible says.
                feedbackPrefsEditor.putBoolean("completed",true);
                feedbackPrefsEditor.apply();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                }
            }
        });
        detailsScroll = (NestedScrollView) rootView.findViewById(R.id.detailsScroll);
        // Example: on a first open neither key exists, so completed is false, detailsRatingVisible
        // defaults to true and the prompt shows. After "No thanks" the second key is false and it
        // hides. After the rate button, completed is true and it hides regardless.
        if(!feedbackPrefs.getBoolean("completed",false)){
            if(feedbackPrefs.getBoolean("detailsRatingVisible",true)){
                ratingLay.setVisibility(View.VISIBLE);
            }
            else {
                ratingLay.setVisibility(View.GONE);
            }
        }
        else{
            ratingLay.setVisibility(View.GONE);
        }
        // The stored option defaults to "DISABLE" and the comparison ignores case, so "enable"
        // also turns the listener on; without it, scrolling never touches the button.
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")){
            detailsScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // at the very bottom of the details the scan button is hidden
                    View view = v.getChildAt(v.getChildCount() - 1);
                    // Distance still hidden below the viewport: child bottom minus (viewport
                    // height plus scroll offset). Example: bottom 2000, height 800 and scrollY
                    // 1200 give 0, which hides the button; scrollY 1000 gives 200, which shows it.
                    // Only an exact 0 hides it.
                    int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                    if (diff == 0) {
                        ((MainActivity)getActivity()).qrScanFab.hide();
                    }
                    else
                    {
                        ((MainActivity)getActivity()).qrScanFab.show();
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Fills the sections from an analysis result. Every string field read here must be non-null,
     * since equalsIgnoreCase is called on each. A section is visible exactly when its value is not
     * the empty string, so a value of only spaces still shows its section, unlike the trimmed
     * merchant name check at the end.
     */
    private void bindOffer(OffersNLUModel offer){
        // Set first and possibly replaced below, so a blank extracted name never leaves the name
        // view empty.
        merchantName.setText(offer.nluMerchantName);
        if(offer.offers.equalsIgnoreCase("")){
            offersLay.setVisibility(View.GONE);
        }
        else{
            offersLay.setVisibility(View.VISIBLE);
        }
        if(offer.cashBack.equalsIgnoreCase("")){
            cashBackLay.setVisibility(View.GONE);
        }
        else{
            cashBackLay.setVisibility(View.VISIBLE);
        }
        if(offer.offerCode.equalsIgnoreCase("")){
            offerCodeLay.setVisibility(View.GONE);
        }
        else{
            offerCodeLay.setVisibility(View.VISIBLE);
        }
        if(offer.offersValidity.equalsIgnoreCase("")){
            offerValidLay.setVisibility(View.GONE);
            // Cleared so the valid-till text is empty whenever its section is hidden.
            validTillText.setText("");
        }
        else{
            offerValidLay.setVisibility(View.VISIBLE);
            // DateUtils.formatDate is given the same dd-MMM-yyyy pattern for input and output.
            validTillText.setText(DateUtils.formatDate(offer.offersValidity,"dd-MMM-yyyy","dd-MMM-yyyy"));
        }
        if(offer.bonus.equalsIgnoreCase("")){
            bonusLay.setVisibility(View.GONE);
        }
        else{
            bonusLay.setVisibility(View.VISIBLE);
        }
        if(offer.points.equalsIgnoreCase("")){
            pointsLay.setVisibility(View.GONE);
        }
        else{
            pointsLay.setVisibility(View.VISIBLE);
        }
        if(offer.offerApplicable.equalsIgnoreCase("")){
            offerApplicableLay.setVisibility(View.GONE);
        }
        else{
            offerApplicableLay.setVisibility(View.VISIBLE);
        }
        if(offer.offerTime.equalsIgnoreCase("")){
            offerTimeLay.setVisibility(View.GONE);
        }
        else{
            offerTimeLay.setVisibility(View.VISIBLE);
        }
        if(offer.offerBranch.equalsIgnoreCase("")){
            offerBranchLay.setVisibility(View.GONE);
        }
        else{
            offerBranchLay.setVisibility(View.VISIBLE);
        }
        if(offer.t_c.equalsIgnoreCase("")){
            tcLay.setVisibility(View.GONE);
        }
        else{
            tcLay.setVisibility(View.VISIBLE);
        }
        if(offer.uRL.equalsIgnoreCase("")){
            merUrlLay.setVisibility(View.GONE);
        }
        else{
            merUrlLay.setVisibility(View.VISIBLE);
        }
        if(offer.phno.equalsIgnoreCase("")){
            merPhNoLay.setVisibility(View.GONE);
        }
        else{
            merPhNoLay.setVisibility(View.VISIBLE);
        }
        // Trimmed here, so a name of only spaces also falls back: an extracted "  " shows the
        // merchant name from the offer row.
        if(offer.nluMerchantName.trim().equalsIgnoreCase("")){
            merchantName.setText(offerModel.merchantName);
        }
        // Texts are set even for hidden sections, which receive their empty values.
        offersText.setText(offer.offers);
        offerBranchText.setText(offer.offerBranch);
        offerCodeText.setText(offer.offerCode);
        cashBackText.setText(offer.cashBack);
        pointsText.setText(offer.points);
        bonusText.setText(offer.bonus);
        offerApplicableText.setText(offer.offerApplicable);
        offerTimeText.setText(offer.offerTime);
        merPhNoText.setText(offer.phno);
        merUrlText.setText(offer.uRL);
        tcText.setText(offer.t_c);
    }
}
