/*
 * Shows the user's profile from the private preference file "loginPref" and lets the user edit
 * date of birth, gender, email, address, city and area, then posts the edits to the server. In
 * onResume, city and area lists are fetched from the network. Each callback, on status 1, replaces
 * its local table, and on any outcome reloads the list from the local database into its
 * autocomplete adapter, so cached entries still appear when a request fails. A shared `changed`
 * flag, set by the first edit, decides through invalidateOptionsMenu whether the Save item is
 * visible. Saving maps the typed city and area names back to ids, sends them, and on success
 * writes the server's returned values back into preferences and clears the flag.
 */
package com.renterio.offapop;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.renterio.offapop.adapter.AutoCompleteAdapter;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.AreasResponse;
import com.renterio.offapop.api.model.CitiesResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.NameIdChoice;
import com.renterio.offapop.model.NameIdItem;
import com.renterio.offapop.utils.ConnectivityChecker;
import com.renterio.offapop.utils.DateUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Profile extends AppCompatActivity {
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView nameView;
    TextInputEditText dobInput;
    TextInputEditText genderInput;
    TextInputEditText ageInput;
    TextInputEditText mobileNoInput;
    TextInputEditText emailInput;
    TextInputEditText addressInput;
    AutoCompleteTextView cityInput;
    TextView cityErrorView;
    /**
     * Rebuilt by loadCities from the local database, with the "Others" entry at index 0; the
     * name-to-id lookups on item click and on save search this list.
     */
    ArrayList<NameIdChoice> cities = new ArrayList<>();
    /**
     * Rebuilt by loadAreas from the local database; save looks up the area id here by name.
     */
    ArrayList<NameIdItem> areas = new ArrayList<>();
    AutoCompleteTextView areaInput;
    AutoCompleteAdapter areaAdapter;
    ProgressBar cityProgress;
    ProgressBar areaProgress;
    ArrayAdapter<NameIdChoice> cityAdapter;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Calendar calendar;
    Call<CitiesResponse> cityListCall;
    Call<AreasResponse> areaListCall;
    Call<JsonObject> saveCall;
    OfferDatabaseHelper localCache;
    ApiClient apiFactory;
    AlertDialog.Builder alertBuilder;
    /**
     * Goes true on the first edit and back to false only after a successful save;
     * onCreateOptionsMenu reads it to show or hide Save, so each change of value is followed by
     * invalidateOptionsMenu.
     */
    boolean changed = false;
    private Dialog genderDialog;
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    ConnectivityChecker networkHelper;
    /**
     * Written only by the city popup's dismiss listener: true unless the typed text equals some
     * city name, ignoring case and surrounding spaces.
     */
    boolean cityInvalid;
    /**
     * The month arrives zero-based, as Calendar uses it, so the values go straight into the shared
     * calendar. That calendar also seeds the next picker, so the picker reopens on the last chosen
     * date.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int
                year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            if (!changed) {
                changed = true;
                invalidateOptionsMenu();
            }
            // The displayed date and the computed age are both refreshed from the same picked
            // values.
            updateDobText();
            ageInput.setText(calculateAge(year, month, day));
        }
    };
    /**
     * Whatever the outcome, loadCities runs afterwards, so the field becomes usable with the
     * cached list even when the network call fails or returns another status.
     */
    Callback<CitiesResponse> cityCallback = new Callback<CitiesResponse>() {
        @Override
        public void onResponse(Call<CitiesResponse> call, Response<CitiesResponse> response) {
            // Only a 200 with status 1 clears the city table before inserting, so a failed refresh
            // leaves the previous cache in place.
            if (response.code() == 200 && response.body().status == 1) {
                localCache.clearTable("city");
                localCache.insertCities(response.body());
            }
            loadCities();
        }

        @Override
        public void onFailure(Call<CitiesResponse> call, Throwable t) {
            Log.v("CitiesList", (t.getMessage() != null) ? t.getMessage() : "null");
            loadCities();
        }
    };
    /**
     * Same refresh-then-reload pattern as the city callback, for the area table and the area
     * field.
     */
    Callback<AreasResponse> areaCallback = new Callback<AreasResponse>() {
        @Override
        public void onResponse(Call<AreasResponse> call, Response<AreasResponse> response) {
            if (response.code() == 200 && response.body().status == 1) {
                localCache.clearTable("area");
                localCache.insertAreas(response.body());
            }
            loadAreas();
        }

        @Override
        public void onFailure(Call<AreasResponse> call, Throwable t) {
            Log.v("AreaList", (t.getMessage() != null) ? t.getMessage() : "null");
            loadAreas();
        }
    };

    /**
     * Makes the area field focusable and hides its spinner only once a list is attached; onCreate
     * leaves the field unfocusable until this point.
     */
    private void loadAreas() {
        areas = localCache.getAreas();
        areaAdapter = new AutoCompleteAdapter(Profile.this, R.layout.profile, R.id.autoCompleteText, areas);
        areaInput.setAdapter(areaAdapter);
        areaInput.setFocusable(true);
        areaInput.setFocusableInTouchMode(true);
        areaProgress.setVisibility(View.GONE);
    }

    /**
     * Called after every city request finishes, so the adapter and list are replaced on each
     * resume.
     */
    private void loadCities() {
        cities = localCache.getCities();
        // "Others" entry with id 0 is always offered first
        NameIdChoice others = new NameIdChoice();
        others.id = 0;
        others.name = "Others";
        cities.add(0, others);
        // The drop-down rows are built by getView, so they use the same spinner_txt layout as the
        // closed view, and their text is forced to black. This relies on that layout holding a
        // TextView with id android.R.id.text1.
        cityAdapter = new ArrayAdapter<NameIdChoice>(Profile.this, R.layout.spinner_txt, cities) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                return view;
            }
        };
        cityInput.setAdapter(cityAdapter);
        cityInput.setFocusable(true);
        cityInput.setFocusableInTouchMode(true);
        cityProgress.setVisibility(View.GONE);
    }

    /**
     * Uses the dd-MMM-yyyy pattern, which onCreate uses to show the stored date and which save
     * parses back to yyyy-MM-dd, so the three must stay in step.
     */
    private void updateDobText() {
        String myFormat = "dd-MMM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        dobInput.setText(sdf.format(calendar.getTime()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Profile");
        // The edits below are saved only after a successful server reply, not as the user types.
        prefs = getSharedPreferences("loginPref", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        apiFactory = ApiClient.getInstance();
        localCache = OfferDatabaseHelper.getInstance(this);
        // Starts at the current time and is not set from the stored birth date, so the picker
        // opens on today until a date is picked.
        calendar = Calendar.getInstance();
        // Not cancelable, so the user cannot dismiss it while a save request is pending; the save
        // callbacks dismiss it.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(Profile.this, R.style.progressDialgTheme));
        progressDialog.setCancelable(false);
        nameView = (TextView) findViewById(R.id.name);
        nameView.setText(prefs.getString("name", ""));
        networkHelper = new ConnectivityChecker(Profile.this);
        // Built once here and reused by showGenderPicker on each open, without a title bar and
        // with a transparent window background.
        genderDialog = new Dialog(Profile.this);
        genderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        genderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        genderDialog.setContentView(R.layout.gender_selection);
        genderDialog.setCancelable(true);
        scrollView = (ScrollView) findViewById(R.id.profileScroll);
        dobInput = (TextInputEditText) findViewById(R.id.dob);
        // The stored date is in yyyy-MM-dd form and is shown as dd-MMM-yyyy; an empty stored value
        // leaves the field empty.
        if (!prefs.getString("dob", "").equalsIgnoreCase(""))
            dobInput.setText(DateUtils.formatDate(prefs.getString("dob", ""), "yyyy-MM-dd", "dd-MMM-yyyy"));
        else
            dobInput.setText("");
        dobInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(Profile.this, dateListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        genderInput = (TextInputEditText) findViewById(R.id.gender);
        genderInput.setText(prefs.getString("gender", ""));
        genderInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderPicker(genderInput);
            }
        });
        ageInput = (TextInputEditText) findViewById(R.id.age);
        // A missing age shows as "0".
        ageInput.setText(String.valueOf(prefs.getInt("age", 0)));
        mobileNoInput = (TextInputEditText) findViewById(R.id.mobile_no);
        mobileNoInput.setText(prefs.getString("mobileNo", ""));
        emailInput = (TextInputEditText) findViewById(R.id.emailId);
        // The text is set before the watcher is attached, so filling the field from preferences
        // does not count as an edit; the same order holds for address and city.
        emailInput.setText(prefs.getString("emailID", ""));
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!changed) {
                    changed = true;
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        addressInput = (TextInputEditText) findViewById(R.id.address);
        addressInput.setText(prefs.getString("address", ""));
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!changed) {
                    changed = true;
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        areaInput = (AutoCompleteTextView) findViewById(R.id.areaAutoComplete);
        // Shown as name, hyphen, pincode: area "Central" with pincode "400001" reads
        // "Central-400001". An empty stored area name gives an empty field.
        if (!prefs.getString("area_name", "").equalsIgnoreCase(""))
            areaInput.setText(String.format("%1$s-%2$s", prefs.getString("area_name", ""), prefs.getString("pincode", "")));
        else
            areaInput.setText("");
        // City and area stay unfocusable until loadCities or loadAreas attaches a list, so no
        // typing happens before suggestions can be offered.
        areaInput.setFocusable(false);
        areaInput.setFocusableInTouchMode(false);
        areaProgress = (ProgressBar) findViewById(R.id.areaPb);
        areaProgress.setVisibility(View.GONE);
        cityErrorView = (TextView) findViewById(R.id.validCityError);
        cityErrorView.setVisibility(View.GONE);
        cityInput = (AutoCompleteTextView) findViewById(R.id.cityAutoComplete);
        cityInput.setText(prefs.getString("city_name", ""));
        cityInput.setFocusable(false);
        cityInput.setFocusableInTouchMode(false);
        cityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Three or more characters with no suggestion popup open show the error; shorter
                // text or an open popup hides it. The dismiss listener below later replaces this
                // message with its own check.
                if ((s.toString().length() >= 3) && (!cityInput.isPopupShowing())) {
                    cityErrorView.setVisibility(View.VISIBLE);
                    cityErrorView.setText(Profile.this.getString(R.string.cityErrorMsg));
                } else {
                    cityErrorView.setVisibility(View.GONE);
                }
                // The first city edit also blanks the area, because the shown area belongs to the
                // previously saved city.
                if (!changed) {
                    changed = true;
                    areaInput.setText("");
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The dismiss listener exists only from API 17 on; on older devices only the text-length
        // check above drives the error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cityInput.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    cityInvalid = true;
                    // An empty field hides the error instead of flagging it. Otherwise the trimmed
                    // text is compared with each city name ignoring case, "Others" included.
                    if (!cityInput.getText().toString().equalsIgnoreCase("")) {
                        for (NameIdChoice city : cities) {
                            if (city.name.toLowerCase().equalsIgnoreCase(cityInput.getText().toString().trim().toLowerCase())) {
                                cityInvalid = false;
                                break;
                            }
                        }
                        if (cityInvalid) {
                            cityErrorView.setVisibility(View.VISIBLE);
                            cityErrorView.setText(Profile.this.getString(R.string.validCityDismissed));
                        } else {
                            cityErrorView.setVisibility(View.GONE);
                        }
                    } else {
                        cityErrorView.setVisibility(View.GONE);
                    }
                }
            });
        }
        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stays 0 when no city name matches, and getAreas is then called with 0.
                int cityId = 0;
                for (NameIdChoice city : cities) {
                    if (city.name.toLowerCase().equalsIgnoreCase(cityInput.getText().toString().trim().toLowerCase())) {
                        cityId = city.id;
                        break;
                    }
                }
                // The spinner is hidden by loadAreas when the area callback finishes, on success
                // or failure.
                areaProgress.setVisibility(View.VISIBLE);
                areaListCall = apiFactory.getService().getAreas(cityId);
                areaListCall.enqueue(areaCallback);
            }
        });
        // Shown until the city request started in onResume reaches loadCities.
        cityProgress = (ProgressBar) findViewById(R.id.cityPb);
        cityProgress.setVisibility(View.VISIBLE);
        areaInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking an area counts as an edit; typing in the area field alone has no watcher
                // and does not.
                if (!changed) {
                    changed = true;
                    invalidateOptionsMenu();
                }
                // The keyboard is hidden because a choice from the list ends the input.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        // Assumes the first item of profile_menu is the save item; its title is rebuilt in white
        // at 1.2 times the size.
        MenuItem item = menu.getItem(0);
        SpannableString colorString = new SpannableString("Save");
        colorString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, colorString.length(), 0);
        colorString.setSpan(new RelativeSizeSpan(1.2f), 0, colorString.length(), 0);
        item.setTitle(colorString);
        // Runs again after each invalidateOptionsMenu, so Save appears only while there are
        // unsaved edits.
        item.setVisible(changed);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // With no connection, only an alert is shown and the edits stay on screen, with
            // changed still set.
            if (networkHelper.isConnected()) {
                // Each id stays 0 when no list entry's name matches the field text, ignoring case
                // and surrounding spaces, and 0 is then sent.
                int selectedCity_id = 0, selectedArea_id = 0;
                for (NameIdChoice city : cities) {
                    if (city.name.toLowerCase().equalsIgnoreCase(cityInput.getText().toString().trim().toLowerCase())) {
                        selectedCity_id = city.id;
                        break;
                    }
                }
                for (NameIdItem area : areas) {
                    if (area.name.toLowerCase().equalsIgnoreCase(areaInput.getText().toString().trim().toLowerCase())) {
                        selectedArea_id = area.id;
                        break;
                    }
                }
                // An empty date field is sent as an empty string; otherwise dd-MMM-yyyy is turned
                // back into yyyy-MM-dd, for example 05-Mar-1990 becomes 1990-03-05.
                String dob = "";
                if (!dobInput.getText().toString().equalsIgnoreCase(""))
                    dob = DateUtils.formatDate(dobInput.getText().toString(), "dd-MMM-yyyy", "yyyy-MM-dd");

                progressDialog.show();
                progressDialog.setMessage("please Wait....");

                // Customer id, name and mobile number are read from preferences, not from the
                // screen; the rest comes from the fields.
                saveCall = apiFactory.getService().saveProfile(prefs.getInt("customer_id", 0),
                        prefs.getString("name", ""), prefs.getString("mobileNo", ""), emailInput.getText().toString().trim(),
                        addressInput.getText().toString().trim(), dob, genderInput.getText().toString(),
                        Integer.valueOf(ageInput.getText().toString()), selectedCity_id, selectedArea_id);
                saveCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.code() == 200) {
                            // The stored profile is overwritten with the server's returned fields,
                            // not with the typed text, so the next opening shows what the server
                            // accepted.
                            if (response.body().get("status").getAsInt() == 1) {
                                prefsEditor.putString("name", response.body().get("name").getAsString());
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
                                // apply writes the preferences in the background; this screen
                                // reads only the in-memory values, which already hold the new
                                // data.
                                prefsEditor.apply();
                                // Clearing the flag and invalidating the menu hides Save until the
                                // next edit.
                                changed = false;
                                invalidateOptionsMenu();
                                scrollView.fullScroll(View.FOCUS_UP);
                                InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                View focused = getCurrentFocus();
                                if (focused != null) {
                                    inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                                }
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } else {
                                // A 200 reply with any other status shows the server's message in
                                // an alert.
                                showAlert(response.body().get("message").getAsString());
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        } else {
                            // A non-200 reply only closes the progress dialog, with no alert.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network and parsing failures are logged and reported with the
                        // no-internet message.
                        Log.v("saveProfile", (t.getMessage() != null) ? t.getMessage() : "null");
                        showAlert(getResources().getString(R.string.internet_msg));
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else {
                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Profile.this, R.style.progressDialgTheme));
                alertBuilder.setTitle(getResources().getString(R.string.internet_title));
                alertBuilder.setMessage(getResources().getString(R.string.internet_msg));
                alertBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                alertBuilder.show();
            }
        }
        // Runs for every item, Save included, after any handling above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The city list is refreshed on every resume; loadCities fills the field once the request
        // finishes.
        cityListCall = apiFactory.getService().getCities();
        cityListCall.enqueue(cityCallback);
        // Areas are fetched only when a city id is stored, so a profile without a saved city waits
        // for a city to be picked.
        if (prefs.getInt("city_id", 0) != 0) {
            areaProgress.setVisibility(View.VISIBLE);
            areaListCall = apiFactory.getService().getAreas(prefs.getInt("city_id", 0));
            areaListCall.enqueue(areaCallback);
        }
    }

    /**
     * Marks the radio button whose label matches the current text, ignoring case and spaces; any
     * other text leaves both unmarked.
     */
    private void showGenderPicker(final TextInputEditText genderInput) {
        final RadioButton male = (RadioButton) genderDialog.findViewById(R.id.male);
        final RadioButton female = (RadioButton) genderDialog.findViewById(R.id.female);
        if (genderInput.getText().toString().trim().equalsIgnoreCase("male")) {
            male.setChecked(true);
            female.setChecked(false);
        } else if (genderInput.getText().toString().trim().equalsIgnoreCase("female")) {
            male.setChecked(false);
            female.setChecked(true);
        } else {
            male.setChecked(false);
            female.setChecked(false);
        }
        // The listeners are set again on each open and replace the previous ones, so they always
        // write to the given field.
        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored text is the button's label, so it follows the gender_selection
                // layout's wording.
                genderInput.setText(male.getText().toString());
                genderDialog.dismiss();
            }
        });
        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                genderInput.setText(female.getText().toString());
                genderDialog.dismiss();
            }
        });
        genderDialog.show();
    }

    /**
     * The month is zero-based, as the date picker passes it; only calendar fields are compared, so
     * the time of day left on dob plays no part.
     */
    private String calculateAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.set(year, month, day);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // A birthday later in the year than today has not been reached yet. Born on 19 July
        // 1990, on 29 May 2024 gives 34 - 1 = 33. Month and day are compared, not the day of the
        // year, which a 29 February shifts.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return String.valueOf(age);
    }

    public void showAlert(String message) {
        // A new builder is made on each call, so alerts are independent; this uses the Dialogtheme
        // style, whereas the offline alert uses progressDialgTheme.
        alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Profile.this, R.style.Dialogtheme));
        alertBuilder.setTitle(getResources().getString(R.string.alert_title));
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        alertBuilder.show();
    }
}
