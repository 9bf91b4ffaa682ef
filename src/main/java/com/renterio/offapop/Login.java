/*
 * Runs the sign-in screen: the user enters a name, a 10-digit mobile number, a city and an
 * optional area, and is sent to mobile verification or to the main screen. City and area
 * suggestions come from the local offer database. Cities are refreshed from the server on every
 * resume, and areas are refreshed each time a city is picked; both callbacks rebuild the adapters
 * whether or not the request succeeded. On login, typed city and area names are matched to ids by
 * a case-insensitive scan of the shared `cities` and `areas` lists, and the login request is sent
 * with referral and notification extras. A verified account is stored with active_status 1, then
 * an audit call and an offers download run, and `offerCallback` opens MainActivity. An unverified
 * account is stored with active_status 0 and sent to MobileNoVerification.
 */
package com.renterio.offapop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.adapter.AutoCompleteAdapter;
import com.renterio.offapop.api.model.AreasResponse;
import com.renterio.offapop.api.model.CitiesResponse;
import com.renterio.offapop.api.model.OffersListResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.fcm.PushNotifyRegister;
import com.renterio.offapop.model.NameIdChoice;
import com.renterio.offapop.model.NameIdItem;
import com.renterio.offapop.services.SyncCampaignOffers;
import com.renterio.offapop.services.SyncFavMerchants;
import com.renterio.offapop.utils.ConnectivityChecker;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends AppCompatActivity {

    /**
     * loginPrefs receives the profile written after a successful login. referralPrefs only
     * supplies the referral id and source sent with the login request.
     */
    SharedPreferences loginPrefs, referralPrefs;
    SharedPreferences.Editor prefsEditor;
    EditText nameInput, mobileInput;
    AutoCompleteTextView cityAutoComplete, areaAutoComplete;
    Button loginButton;
    ProgressDialog progressDialog;
    AlertDialog.Builder dialogBuilder;
    ApiClient apiClient;
    Bundle intentExtras;
    /**
     * Replaced wholesale by populateCities. The item-click listener, the dismiss listener and the
     * login button all scan it by name, so until the first populate it is empty and no typed city
     * can match.
     */
    ArrayList<NameIdChoice> cities = new ArrayList<>();
    /**
     * Replaced by populateAreas. Only the login button reads it, to turn the typed area name into
     * an id.
     */
    ArrayList<NameIdItem> areas = new ArrayList<>();
    ArrayAdapter<NameIdChoice> cityAdapter;
    AutoCompleteAdapter areaAdapter;
    Call<JsonObject> loginCall;
    Call<JsonObject> auditCall;
    ConnectivityChecker connectionChecker;
    TextView privacyPolicyView, cityErrorView;
    /**
     * Shared by the dismiss listener and the login button. Each sets it to true before scanning
     * `cities` and clears it on the first name match.
     */
    boolean cityInvalid;
    ProgressBar cityProgress, areaProgress;
    OfferDatabaseHelper offerDatabase;
    Call<CitiesResponse> cityListCall;
    Call<AreasResponse> areaCall;
    /**
     * notificationId stays 0 unless the screen was opened from a notification; it is sent
     * unchanged with the login request.
     */
    int versionCode, notificationId = 0;
    /**
     * contest defaults to "No" and may be overwritten from the launching intent. contestMessage is
     * filled from the login response only when contest equals "Yes", ignoring case.
     */
    String versionName, contest = "No", contestMessage = "";
    Call<OffersListResponse> offerCall;


    /**
     * Reloads areas from the database on every path, so if the network request failed the
     * previously stored rows are shown. It also makes the area field typeable, which onCreate
     * disabled, and hides its spinner.
     */
    private void populateAreas(){
        areas = offerDatabase.getAreas();
        areaAdapter = new AutoCompleteAdapter(Login.this, R.layout.login_screen, R.id.autoCompleteText, areas);
        areaAutoComplete.setAdapter(areaAdapter);
        areaAutoComplete.setFocusable(true);
        areaAutoComplete.setFocusableInTouchMode(true);
        areaProgress.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the city list from the database and, like populateAreas, runs after both success
     * and failure of the city request.
     */
    private void populateCities(){
        cities = offerDatabase.getCities();
        // extra entry with id 0 for cities not in the list
        NameIdChoice others = new NameIdChoice();
        others.id = 0;
        others.name = "Others";
        // "Others" is always placed first with id 0. Matching it at login gives cityInvalid false
        // and sends cityId 0. The same id 0 is also used when the item-click scan finds no match.
        cities.add(0, others);
        // Drop-down rows reuse getView's row and force black text on android.R.id.text1, so they
        // look like the collapsed field.
        cityAdapter = new ArrayAdapter<NameIdChoice>(Login.this, R.layout.spinner_txt, cities){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                TextView mTextView = mView.findViewById(android.R.id.text1);
                mTextView.setTextColor(Color.BLACK);
                return  mView;
            }
        };
        cityAutoComplete.setAdapter(cityAdapter);
        cityAutoComplete.setFocusable(true);
        cityAutoComplete.setFocusableInTouchMode(true);
        cityProgress.setVisibility(View.GONE);
    }

    /**
     * The city table is cleared and refilled only on HTTP 200 with status 1. Any other code or
     * status keeps the existing rows, and populateCities runs in every case, so the field is
     * always re-enabled.
     */
    Callback<CitiesResponse> cityCallback = new Callback<CitiesResponse>() {
        @Override
        public void onResponse(Call<CitiesResponse> call, Response<CitiesResponse> response) {
            if(response.code() == 200) {
                if (response.body().status == 1) {
                    // Clearing first keeps rows from an earlier sync from piling up alongside the
                    // new ones.
                    offerDatabase.clearTable("city");
                    offerDatabase.insertCities(response.body());
                }
            }
            populateCities();
        }

        @Override
        public void onFailure(Call<CitiesResponse> call, Throwable t) {
            Log.v("CitiesList", t.getMessage() != null ? t.getMessage() : "null");
            populateCities();
        }
    };

    /**
     * Mirrors cityCallback for areas: the table is replaced only on HTTP 200 with status 1, and
     * populateAreas runs on every outcome to hide the spinner and enable the field.
     */
    Callback<AreasResponse> areaCallback = new Callback<AreasResponse>() {
        @Override
        public void onResponse(Call<AreasResponse> call, Response<AreasResponse> response) {
            if(response.code() == 200) {
                if (response.body().status == 1) {
                    offerDatabase.clearTable("area");
                    offerDatabase.insertAreas(response.body());
                }
            }
            populateAreas();
        }

        @Override
        public void onFailure(Call<AreasResponse> call, Throwable t) {
            Log.v("AreaList", t.getMessage() != null ? t.getMessage() : "null");
            populateAreas();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);
        // Both editors write to the same "loginPref" file that the login callbacks later read back
        // from.
        loginPrefs = getSharedPreferences("loginPref", MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();
        referralPrefs = getSharedPreferences("referralDetails", MODE_PRIVATE);
        apiClient = ApiClient.getInstance();
        offerDatabase = OfferDatabaseHelper.getInstance(this);



        // Notification extras are honoured only when "loginFromNotify" is present and true.
        // Otherwise notificationId stays 0 and contest stays "No".
        intentExtras = getIntent().getExtras();
        if(intentExtras != null){
            if(intentExtras.containsKey("loginFromNotify") && intentExtras.getBoolean("loginFromNotify")) {
                notificationId = intentExtras.getInt("notificationId");
                contest = intentExtras.getString("contest");
            }
        }

        // Version code and name are used only by the audit call. If the lookup throws, they stay 0
        // and null.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        connectionChecker = new ConnectivityChecker(Login.this);

        cityErrorView = (TextView) findViewById(R.id.validCityError);
        // The city error line starts hidden and is toggled by the text watcher and the dismiss
        // listener.
        cityErrorView.setVisibility(View.GONE);
        privacyPolicyView = (TextView) findViewById(R.id.privacyPolicy);
        privacyPolicyView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent privacyIntent = new Intent(Login.this, PrivacyPolicy.class);
                startActivity(privacyIntent);
            }
        });
        areaAutoComplete = (AutoCompleteTextView) findViewById(R.id.areaAutoComplete);
        // The area field cannot take focus until populateAreas enables it. Its spinner starts
        // hidden because no area request runs until a city is picked.
        areaAutoComplete.setFocusable(false);
        areaAutoComplete.setFocusableInTouchMode(false);
        areaProgress = (ProgressBar) findViewById(R.id.areaPb);
        areaProgress.setVisibility(View.GONE);

        cityAutoComplete = (AutoCompleteTextView) findViewById(R.id.cityAutoComplete);
        // The city field is disabled and its spinner shown because onResume starts the city
        // request at once, and populateCities later reverses both.
        cityAutoComplete.setFocusable(false);
        cityAutoComplete.setFocusableInTouchMode(false);
        cityProgress = (ProgressBar) findViewById(R.id.cityPb);
        cityProgress.setVisibility(View.VISIBLE);

        cityAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The popup state is checked at the moment each change happens. For example,
                // typing "Xyz" with no suggestions leaves the popup closed and shows cityErrorMsg,
                // while a prefix that opens suggestions hides it. Text shorter than 3 characters
                // always hides it.
                if(charSequence.toString().length() >= 3 && !cityAutoComplete.isPopupShowing()){
                    cityErrorView.setVisibility(View.VISIBLE);
                    cityErrorView.setText(getString(R.string.cityErrorMsg));
                } else{
                    cityErrorView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // The drop-down position refers to the filtered list, so the selected text is matched back
        // to `cities` by name to find the id. If nothing matches, areas are requested for id 0.
        cityAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                int cityId = 0;
                for(NameIdChoice city : cities){
                    // Only the field text is trimmed and the comparison ignores case; for example
                    // " pune " matches a stored "Pune".
                    if(city.name.toLowerCase().equalsIgnoreCase(cityAutoComplete.getText().toString().trim().toLowerCase())){
                        cityId = city.id;
                        break;
                    }
                }
                // The spinner stays visible until areaCallback reaches populateAreas.
                areaProgress.setVisibility(View.VISIBLE);
                areaCall = apiClient.getService().getAreas(cityId);
                areaCall.enqueue(areaCallback);
                // The keyboard is hidden once a suggestion is chosen so the rest of the form is
                // visible.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });

        areaAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });

        // setOnDismissListener exists only from API 17. On older devices, closing the popup does
        // not check the city name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            cityAutoComplete.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Assumes the text is invalid until a name in `cities` matches. Empty text
                    // skips the scan and simply hides the error.
                    cityInvalid = true;
                    if(!cityAutoComplete.getText().toString().equalsIgnoreCase("")) {
                        for (NameIdChoice city : cities) {
                            if (city.name.toLowerCase().equalsIgnoreCase(cityAutoComplete.getText().toString().trim().toLowerCase())) {
                                cityInvalid = false;
                                break;
                            }
                        }
                        if(cityInvalid) {
                            // Shows validCityDismissed, a different message from the watcher's
                            // cityErrorMsg, when the popup closes on text that matches no city.
                            cityErrorView.setVisibility(View.VISIBLE);
                            cityErrorView.setText(getString(R.string.validCityDismissed));
                        } else{
                            cityErrorView.setVisibility(View.GONE);
                        }
                    } else{
                        cityErrorView.setVisibility(View.GONE);
                    }
                }
            });
        }

        nameInput = (EditText) findViewById(R.id.name);
        // An InputFilter accepts the inserted text by returning it and rejects it by returning "".
        // An empty source means characters are being removed, so it is passed through.
        nameInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if(source.equals("")){//for backspace
                    return source;
                }
                // The whole inserted chunk must match, so pasting "Ann2" is dropped entirely
                // rather than trimmed to "Ann".
                if(source.toString().matches("[a-zA-Z ]+")){ //allow only letters and spaces
                    return source;
                }

                return "";
            }
        }});
        mobileInput = (EditText) findViewById(R.id.mobile_no);
        // Same approach as the name filter, but digits only. The exact length of 10 is enforced by
        // the login button rather than here.
        mobileInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if(source.equals("")){//for backspace
                    return source;
                }
                if(source.toString().matches("[0-9]+")){ //allow only digits
                    return source;
                }

                return "";
            }
        }});
        loginButton = (Button) findViewById(R.id.b_login);
        // The dialog is not cancelable, so the user cannot dismiss it while requests are running;
        // each callback dismisses it itself.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(Login.this, R.style.progressDialgTheme));
        progressDialog.setCancelable(false);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure is shown: empty name, then a
                // mobile length other than 10, then an empty city.
                if(nameInput.getText().toString().trim().equalsIgnoreCase(""))
                    showAlert("Please enter your Name");
                else if(mobileInput.getText().toString().length() != 10)
                    showAlert("Please enter a valid Mobile No.");
                else if(cityAutoComplete.getText().toString().trim().equalsIgnoreCase(""))
                    showAlert("Please select the City");
                else {
                    // Without a connection, no lookup or request is made and the internet dialog
                    // below is shown instead.
                    if(connectionChecker.isConnected()) {
                        cityInvalid = true;
                        // The city must match a name in `cities`, "Others" included. The area is
                        // optional, and an empty or unmatched area name sends areaId 0.
                        int cityId = 0;
                        for (NameIdChoice city : cities) {
                            if (city.name.toLowerCase().equalsIgnoreCase(cityAutoComplete.getText().toString().trim().toLowerCase())) {
                                cityId = city.id;
                                cityInvalid = false;
                                break;
                            }
                        }
                        int areaId = 0;
                        for(NameIdItem area : areas){
                            if(area.name.toLowerCase().equalsIgnoreCase(areaAutoComplete.getText().toString().trim().toLowerCase())){
                                areaId = area.id;
                                break;
                            }
                        }
                        if (cityInvalid) {
                            showAlert("Please select the City");
                        } else {
                            progressDialog.setMessage("please Wait....");
                            progressDialog.show();
                            // The third argument is sent as an empty string. Referral values fall
                            // back to 0 and "UNKNOWN" when nothing was stored in referralDetails.
                            loginCall = apiClient.getService().login(nameInput.getText().toString(), mobileInput.getText().toString(), "", cityId, areaId,
                                    referralPrefs.getInt("referral_id", 0), referralPrefs.getString("source", "UNKNOWN"), notificationId, contest);
                            loginCall.enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    // A non-200 response only closes the dialog with no message. A
                                    // 200 response with status other than 1 shows the server's
                                    // "message" field.
                                    if (response.code() == 200) {
                                        if (response.body().get("status").getAsInt() == 1) {
                                            // An unverified account is stored with active_status 0
                                            // and goes straight to verification, without the audit
                                            // or offers calls.
                                            if (response.body().get("verified").getAsString().equalsIgnoreCase("No")) {
                                                prefsEditor.putInt("customer_id", response.body().get("customer_id").getAsInt());
                                                prefsEditor.putString("name", response.body().get("name").getAsString());
                                                prefsEditor.putString("mobileNo", response.body().get("mobileNo").getAsString());
                                                prefsEditor.putInt("active_status", 0);
                                                prefsEditor.putString("emailID", response.body().get("email_id").getAsString());
                                                prefsEditor.putInt("city_id", response.body().get("city_id").getAsInt());
                                                prefsEditor.putInt("area_id", response.body().get("area_id").getAsInt());
                                                prefsEditor.putString("city_name", response.body().get("city_name").getAsString());
                                                prefsEditor.putString("area_name", response.body().get("area_name").getAsString());
                                                prefsEditor.putString("gender", response.body().get("gender").getAsString());
                                                prefsEditor.putString("dob", response.body().get("dob").getAsString());
                                                prefsEditor.putInt("age", response.body().get("age").getAsInt());
                                                prefsEditor.putString("pincode", response.body().get("pincode").getAsString());
                                                prefsEditor.putString("address", response.body().get("address").getAsString());
                                                prefsEditor.apply();
                                                if (progressDialog.isShowing())
                                                    progressDialog.dismiss();
                                                // finishAffinity runs before startActivity so that
                                                // back from the next screen cannot return to this
                                                // login screen or earlier screens in the task.
                                                androidx.core.app.ActivityCompat.finishAffinity(Login.this);
                                                Intent verification = new Intent(Login.this, MobileNoVerification.class);
                                                verification.putExtra("mobile_no", response.body().get("mobileNo").getAsString());
                                                verification.putExtra("customer_id", response.body().get("customer_id").getAsInt());
                                                verification.putExtra("contest", contest);
                                                // contestMessage is read from the response only when
                                                // contest is "Yes", so the response needs that field
                                                // only in the contest case.
                                                if(contest.equalsIgnoreCase("Yes")){
                                                    contestMessage = response.body().get("contestMessage").getAsString();
                                                    verification.putExtra("contestMessage", response.body().get("contestMessage").getAsString());
                                                }
                                                startActivity(verification);
                                            } else {
                                                // A verified account is stored with active_status 1.
                                                // The dialog stays up with a new message until
                                                // offerCallback finishes, and it is re-shown in case
                                                // it was already closed.
                                                prefsEditor.putInt("customer_id", response.body().get("customer_id").getAsInt());
                                                prefsEditor.putString("name", response.body().get("name").getAsString());
                                                prefsEditor.putString("mobileNo", response.body().get("mobileNo").getAsString());
                                                prefsEditor.putInt("active_status", 1);
                                                prefsEditor.putString("emailID", response.body().get("email_id").getAsString());
                                                prefsEditor.putInt("city_id", response.body().get("city_id").getAsInt());
                                                prefsEditor.putInt("area_id", response.body().get("area_id").getAsInt());
                                                prefsEditor.putString("city_name", response.body().get("city_name").getAsString());
                                                prefsEditor.putString("area_name", response.body().get("area_name").getAsString());
                                                prefsEditor.putString("gender", response.body().get("gender").getAsString());
                                                prefsEditor.putString("dob", response.body().get("dob").getAsString());
                                                prefsEditor.putInt("age", response.body().get("age").getAsInt());
                                                prefsEditor.putString("pincode", response.body().get("pincode").getAsString());
                                                prefsEditor.putString("address", response.body().get("address").getAsString());
                                                prefsEditor.apply();
                                                if(contest.equalsIgnoreCase("Yes")){
                                                    contestMessage = response.body().get("contestMessage").getAsString();
                                                }

                                                progressDialog.setMessage("Please wait, configure the Application...");

                                                if(!progressDialog.isShowing())
                                                    progressDialog.show();
                                                // customer_id is read back from loginPrefs right
                                                // after apply(). apply() updates the in-memory
                                                // preferences at once, so the value just written is
                                                // returned.
                                                auditCall = apiClient.getService().auditAppUsers(loginPrefs.getInt("customer_id", 0),
                                                        response.body().get("city_id").getAsInt(), Settings.Secure.getString(Login.this.getContentResolver(), Settings.Secure.ANDROID_ID),
                                                        versionCode, versionName);
                                                // The audit result is ignored and failures are only
                                                // logged, so it never blocks moving on to the main
                                                // screen.
                                                auditCall.enqueue(new Callback<JsonObject>() {
                                                    @Override
                                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {}

                                                    @Override
                                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                                        Log.v("UsersAudit", t.getMessage() != null ? t.getMessage() : "null");
                                                    }
                                                });

                                                // The offers download drives navigation:
                                                // offerCallback dismisses the dialog and opens
                                                // MainActivity on both success and failure.
                                                offerCall = apiClient.getService().getOffersList(loginPrefs.getInt("customer_id", 0));
                                                offerCall.enqueue(offerCallback);

                                            }
                                            // Both branches start the favourite-merchant sync.
                                            // Push registration starts only while the
                                            // "fcm_registered" flag is false.
                                            Intent syncMerchants = new Intent(Login.this, SyncFavMerchants.class);
                                            startService(syncMerchants);
                                            if(!loginPrefs.getBoolean("fcm_registered", false)){
                                                Intent registerDevice = new Intent(Login.this, PushNotifyRegister.class);
                                                startService(registerDevice);
                                            }

                                        } else {
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                            showAlert(response.body().get("message").getAsString());
                                        }
                                    } else {
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                    // Runs after every HTTP response, including non-200 codes.
                                    loginButton.setClickable(true);
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    // A network failure shows the internet message and closes the
                                    // progress dialog. No preferences are written.
                                    loginButton.setClickable(true);
                                    Log.v("login", t.getMessage() != null ? t.getMessage() : "null");
                                    showAlert(getResources().getString(R.string.internet_msg));
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }
                            });
                        }
                    } else{
                        // Built with the progress-dialog theme and the internet title and message;
                        // pressing Okay only closes it.
                        dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Login.this, R.style.progressDialgTheme));
                        dialogBuilder.setTitle(getResources().getString(R.string.internet_title));
                        dialogBuilder.setMessage(getResources().getString(R.string.internet_msg));
                        dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialogBuilder.show();
                    }
                }
            }
        });

    }

    /**
     * On HTTP 200, "dbOfferSyncd" is set even if status is not 1, in which case no offers are
     * inserted. Any response then starts the campaign-offer sync and opens MainActivity, carrying
     * contest and, when it is "Yes", contestMessage.
     */
    Callback<OffersListResponse> offerCallback = new Callback<OffersListResponse>() {
        @Override
        public void onResponse(Call<OffersListResponse> call, Response<OffersListResponse> response) {
            if (response.code() == 200) {
                if (response.body().status == 1) {
                    offerDatabase.insertOffersFromServer(response.body());
                }
                prefsEditor.putBoolean("dbOfferSyncd", true);
                prefsEditor.apply();
            }
            Intent syncCampaigns = new Intent(Login.this, SyncCampaignOffers.class);
            startService(syncCampaigns);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            androidx.core.app.ActivityCompat.finishAffinity(Login.this);
            Intent main = new Intent(Login.this, MainActivity.class);
            main.putExtra("contest", contest);
            if(contest.equalsIgnoreCase("Yes")){
                main.putExtra("contestMessage", contestMessage);
            }
            startActivity(main);
        }

        @Override
        public void onFailure(Call<OffersListResponse> call, Throwable t) {
            Log.v("OfferList", t.getMessage() != null ? t.getMessage() : "null");
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            androidx.core.app.ActivityCompat.finishAffinity(Login.this);
            Intent main = new Intent(Login.this, MainActivity.class);
            main.putExtra("contest", contest);
            if(contest.equalsIgnoreCase("Yes")){
                main.putExtra("contestMessage", contestMessage);
            }
            startActivity(main);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Constants.signInScreenShown is false while paused and true while resumed. The keyboard
        // is hidden only if some view has focus, since the window token comes from that view.
        Constants.signInScreenShown = false;
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.signInScreenShown = true;
        // The city request runs on every resume, including a return from PrivacyPolicy, so the
        // city table and adapter are rebuilt each time the screen comes back.
        cityListCall = apiClient.getService().getCities();
        cityListCall.enqueue(cityCallback);
    }

    public void showAlert(String message) {
        // A new builder replaces dialogBuilder on each call. Every message gets a fresh dialog in
        // the Dialogtheme style with a single Okay button that closes it.
        dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Login.this, R.style.Dialogtheme));
        dialogBuilder.setTitle(getResources().getString(R.string.alert_title));
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }
}
