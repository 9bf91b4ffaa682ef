/*
 * Shows the details of one offer from the launching intent's extras. It fills the text rows, hides
 * each row whose extra is empty, and loads the merchant logo and the offer image through the
 * shared Universal Image Loader instance. A logo, when given, replaces the merchant name text.
 * When the activity is opened with the fromNotification extra, it compares the expiry date with
 * today and, for an expired offer, shows a dialog that leads to MainActivity. Back from such a
 * launch also goes to MainActivity.
 */
package com.renterio.offapop;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.renterio.offapop.utils.DateUtils;
import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CampaignDetails extends AppCompatActivity {

    /**
     * Read only for customer_id, which tags the crash reports sent from onCreate.
     */
    SharedPreferences loginPrefs;
    TextView merchantName;
    TextView offerMessage;
    TextView validDate;
    TextView offerPercent;
    TextView offerCode;
    TextView merchantUrl;
    TextView termsText;
    ImageView merchantLogoView;
    public TextView toolbarTitle;
    Toolbar toolbar;
    Bundle extras;
    AlertDialog.Builder dialogBuilder;
    LinearLayout urlLayout;
    LinearLayout termsLayout;
    LinearLayout percentLayout;
    LinearLayout offerCodeLayout;
    LinearLayout validLayout;
    ImageView categoryImage;
    DisplayImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notifiy_offers);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        extras = getIntent().getExtras();
        loginPrefs = getSharedPreferences("loginPref", MODE_PRIVATE);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Offer Details");

        merchantName = (TextView) findViewById(R.id.merchant_name);
        offerCode = (TextView) findViewById(R.id.offer_code);
        offerMessage = (TextView) findViewById(R.id.offer_msg);
        validDate = (TextView) findViewById(R.id.valid_date);
        offerPercent = (TextView) findViewById(R.id.offer_perc);
        merchantUrl = (TextView) findViewById(R.id.mer_url);
        termsText = (TextView) findViewById(R.id.tc);
        categoryImage = (ImageView) findViewById(R.id.categoryImage);

        merchantLogoView = (ImageView) findViewById(R.id.merchantLogo);
        // Default state is name text shown and logo hidden, until the merchant_logo extra is
        // checked further down.
        merchantLogoView.setVisibility(View.GONE);
        merchantName = (TextView) findViewById(R.id.merchant_name);
        merchantName.setVisibility(View.VISIBLE);

        offerCodeLayout = (LinearLayout) findViewById(R.id.offerCodeLay);
        // A missing offer_cpn yields null and throws inside this try, so an absent code and an
        // empty code both hide the code row.
        try {
            if (extras.getString("offer_cpn").equalsIgnoreCase("")) {
                offerCodeLayout.setVisibility(View.GONE);
            } else {
                offerCode.setText(extras.getString("offer_cpn"));
            }
        } catch (Exception e) {
            offerCodeLayout.setVisibility(View.GONE);
        }

        // getString returns null for a missing key, so the first absent extra throws here and
        // every field after it keeps its layout default. The failure is only reported to
        // Crashlytics with the stored customer_id. A missing expiry date reads as "" and only
        // hides its row.
        try {
            validLayout = (LinearLayout) findViewById(R.id.offerValidLay);
            if (extras.getString("expiry_date", "").equalsIgnoreCase("")) {
                validLayout.setVisibility(View.GONE);
            }

            percentLayout = (LinearLayout) findViewById(R.id.offerPercentLay);
            if (extras.getString("offer_amt").equalsIgnoreCase("")) {
                percentLayout.setVisibility(View.GONE);
            }

            urlLayout = (LinearLayout) findViewById(R.id.merUrlLay);
            if (extras.getString("site_link").equalsIgnoreCase("")) {
                urlLayout.setVisibility(View.GONE);
            }

            termsLayout = (LinearLayout) findViewById(R.id.TCLay);
            if (extras.getString("t_c").equalsIgnoreCase("")) {
                termsLayout.setVisibility(View.GONE);
            }

            merchantName.setText(extras.getString("merchant_name"));
            offerMessage.setText(extras.getString("body"));
            // DateUtils receives the yyyy-MM-dd pattern, the same one used to parse the expiry for
            // the notification check below, together with the display pattern dd-MMM-yyyy.
            validDate.setText(DateUtils.formatDate(extras.getString("expiry_date"), "yyyy-MM-dd", "dd-MMM-yyyy"));
            merchantUrl.setText(extras.getString("site_link"));
            termsText.setText(extras.getString("t_c"));

            // Places the amount around offer_model according to the model's content. "20" with "%"
            // shows "20%", "500" with "Rs" shows "Rs500", and "1" with "free" falls through to the
            // spaced form "1 free". A model containing both % and Rs takes this first branch.
            if(extras.getString("offer_model").contains("%")){
                offerPercent.setText(String.format("%1$s%2$s", extras.getString("offer_amt"), extras.getString("offer_model")));
            }
            else if(extras.getString("offer_model").contains("Rs")){
                offerPercent.setText(String.format("%1$s%2$s", extras.getString("offer_model"), extras.getString("offer_amt")));
            }
            else {
                offerPercent.setText(String.format("%1$s %2$s", extras.getString("offer_amt"), extras.getString("offer_model")));
            }

            // Either the logo image or the merchant name text ends up visible, never both.
            if (extras.getString("merchant_logo").equalsIgnoreCase("")) {
                merchantLogoView.setVisibility(View.GONE);
                merchantName.setVisibility(View.VISIBLE);

            } else {
                merchantLogoView.setVisibility(View.VISIBLE);
                merchantName.setVisibility(View.GONE);

                ImageLoader.getInstance().displayImage(extras.getString("merchant_logo"), merchantLogoView);
            }

            // The campaign image takes precedence; the category image is used only when
            // campaign_image is empty.
            if (extras.getString("campaign_image").equalsIgnoreCase("")) {
                ImageLoader.getInstance().displayImage(extras.getString("category_image"), categoryImage, imageOptions);
            } else {
                ImageLoader.getInstance().displayImage(extras.getString("campaign_image"), categoryImage, imageOptions);
            }

        } catch (Exception e) {
            Crashlytics.setInt("user_id", loginPrefs.getInt("customer_id", 0));
            Crashlytics.logException(e);
        }
        // Runs even when the try block above threw, because it needs only fromNotification and
        // expiry_date.
        if (extras.containsKey("fromNotification")) {
            // Today is formatted and then reparsed with the same pattern to drop the time of day,
            // so both dates sit at midnight and compare by day alone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar now = Calendar.getInstance();

            String currentDate = dateFormat.format(now.getTime());
            Date todayDate = null;
            Date expiredDate = null;

            try {
                todayDate = dateFormat.parse(currentDate);
                expiredDate = dateFormat.parse(extras.getString("expiry_date", ""));

                // after means strictly later, so an offer is still valid on its expiry day. When
                // the expiry equals today no dialog appears; from the next day on it does.
                if (todayDate.after(expiredDate)) {
                    dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.progressDialgTheme));
                    dialogBuilder.setTitle(getResources().getString(R.string.error_info));
                    dialogBuilder.setMessage(getResources().getString(R.string.error_msg_3));
                    dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // The detail screen finishes before MainActivity starts, so it is not
                            // kept below it.
                            finish();
                            Intent i = new Intent(CampaignDetails.this, MainActivity.class);
                            startActivity(i);
                        }
                    });
                    dialogBuilder.show();
                }
            } catch (ParseException ex) {
                // a missing or unparsable expiry date shows no dialog
            }
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:

                // A notification launch leads back to MainActivity instead of just closing, while
                // other launches only finish. The method returns false for every key without
                // calling super.
                if (extras.containsKey("fromNotification")) {
                    finish();
                    Intent i = new Intent(CampaignDetails.this, MainActivity.class);
                    startActivity(i);
                } else {
                    finish();
                }


                break;
        }
        return false;
    }
}
