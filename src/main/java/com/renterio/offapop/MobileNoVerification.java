/*
 * Verifies the stored mobile number through Firebase phone sign-in, then activates the account on
 * the server and loads offers before opening the main screen. Each start asks Firebase to send a
 * code to the number saved in the "loginPref" preferences, and the callbacks keep the verification
 * id it returns. The verify button combines that id with the typed or SMS-filled code into a
 * credential. A successful sign-in starts a server verification call. If that call reports status
 * 1, the code saves active_status, sends an audit call, fetches the offer list and queues campaign
 * work. The offer callback, on success or failure, clears the task and starts MainActivity with
 * the contest extras.
 */
package com.renterio.offapop;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.OffersListResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.services.LatestCampaign;
import com.renterio.offapop.services.SyncCampaignOffers;
import com.renterio.offapop.utils.ConnectivityChecker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MobileNoVerification extends AppCompatActivity {

	TextView subhead;
	private Button verifyButton;
	EditText verificationCodeField;
	Bundle extras;
	/**
	 * Defaults to "No" and is always forwarded to MainActivity; contestMessage is forwarded only
	 * when this equals "Yes", ignoring case.
	 */
	String contest = "No";
	String contestMessage = "";
	SharedPreferences loginPrefs;
	SharedPreferences.Editor prefsEditor;
	ProgressDialog progressDialog;
	private String mobileNo;
    /**
     * Null until onCodeSent fires, and the verify button refuses to build a credential while it is
     * null.
     */
    private String verificationId;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthCallbacks;
    private FirebaseAuth auth;
    private boolean verificationInProgress;
    private PhoneAuthProvider.ForceResendingToken resendToken;
	AlertDialog.Builder dialogBuilder;
	OfferDatabaseHelper offerStore;
	String versionName;
	int versionCode;

	ApiClient serviceFactory;
	Call<JsonObject> usersAuditCall;
	Call<JsonObject> customerVerifyCall;
	Call<OffersListResponse> offerListCall;

	// Back returns to the login screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Both branches return false, so no key press is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			Intent i = new Intent(MobileNoVerification.this, Login.class);
			startActivity(i);
			return false;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		setContentView(R.layout.mobile_no_verification);
		extras = getIntent().getExtras();


		// The contest flag and message are kept only when the "contest" extra equals "Yes", ignoring case.
		if ((extras != null)
                &&
                extras.containsKey("contest")
                &&
                extras.getString("contest").equalsIgnoreCase("Yes")) {
			contest = extras.getString("contest");
			contestMessage = extras.getString("contestMessage");
		}

		auth = FirebaseAuth.getInstance();

		offerStore = new OfferDatabaseHelper(this);
		serviceFactory = ApiClient.getInstance();

		progressDialog = new ProgressDialog(this);
		// The dialog cannot be dismissed by the user, so it stays up until a sign-in or network callback
		// dismisses it.
		progressDialog.setCancelable(false);
		loginPrefs = getSharedPreferences("loginPref", MODE_PRIVATE);
		prefsEditor = loginPrefs.edit();

		new ConnectivityChecker(MobileNoVerification.this);

		TextView head = (TextView) findViewById(R.id.verify_mobileno_head);
		subhead = (TextView) findViewById(R.id.verify_mobileno_subhead);

		// If the package lookup fails, versionCode stays 0 and versionName stays null, and those
		// values are still sent in the audit call.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);

			versionCode = pInfo.versionCode;
			versionName = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		verifyButton = (Button) findViewById(R.id.b_verify);

		// The listener reads verificationCodeField, which is assigned below; a click can only
		// arrive after onCreate returns, when the field is set.
		verifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty string is refused; a code of spaces passes on to verifyCode.
				if (verificationCodeField.getText().toString().equalsIgnoreCase(""))
					showToast("Please enter verification code");
				else if (verificationId == null)
					// onCodeSent has not delivered an id yet, and no credential can be made without one.
					showToast("Please wait for the verification code");
				else {
					progressDialog.setMessage("Please wait, activation going on...");
					progressDialog.show();
					verifyCode(verificationId, verificationCodeField.getText().toString());
				}
			}
		});

		verificationCodeField = (EditText) findViewById(R.id.et_verification_code);
		// The stored number fills the format string; a missing number gives an empty string in
		// both places.
		subhead.setText(String.format(getResources().getString(R.string.verifyMobileNoMsg), loginPrefs.getString("mobileNo", "")));
		mobileNo = loginPrefs.getString("mobileNo", "");

		// Firebase calls onVerificationCompleted when it verifies the number without a typed code,
		// so that path signs in directly and never shows the progress dialog first.
		phoneAuthCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

			@Override
			public void onVerificationCompleted(PhoneAuthCredential credential) {
				signInWithCredential(credential);
			}

			@Override
			public void onVerificationFailed(FirebaseException e) {
				verificationInProgress = false;
				// Other failures show no message, and the user is left on the screen.
				if (e instanceof FirebaseTooManyRequestsException) {
					showToast("Quota exceeded.");
				}
			}

			@Override
			public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
				verificationId = id;
				resendToken = token;
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Constants.signInScreenShown is true only while this screen is between onResume and onPause.
		Constants.signInScreenShown = false;

	}

	@Override
	protected void onResume() {
		super.onResume();

		Constants.signInScreenShown = true;

		// Broadcasts with this action carry the code under "verification_code", which smsReceiver
		// copies into the input field.
		registerReceiver(smsReceiver, new IntentFilter("VERIFICATION_SMS_RECEIVER"));

	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible again, so each return sends a fresh
		// code request; the stored number gets the "+91" prefix, e.g. a ten-digit number d becomes
		// "+91d".
		requestSmsCode("+91" + mobileNo);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(smsReceiver);
	}


	private void requestSmsCode(String phoneNumber) {

		auth.useAppLanguage();

		// The code times out after 60 seconds, and passing the activity ties the callbacks to its
		// lifecycle.
		PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, this, phoneAuthCallbacks);
	}

	private void verifyCode(String verificationId, String code) {
		// Building the credential does not check the code; a wrong code only surfaces as a failed
		// sign-in task below.
		PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
		signInWithCredential(credential);
	}

	private void signInWithCredential(PhoneAuthCredential credential) {
		auth.signInWithCredential(credential)
				.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							// The server verification takes customer_id from the launching
							// intent's extras, while the later audit and offer calls read
							// customer_id from preferences.
							customerVerifyCall = serviceFactory.getService().verifyMobileNo(extras.getInt("customer_id"));
							customerVerifyCall.enqueue(verifyCallback);
						} else if (progressDialog.isShowing()) {
							// A wrong code: the non-cancelable dialog goes, so another code can be typed.
							progressDialog.dismiss();
						}
					}
				});
	}

	Callback<JsonObject> verifyCallback = new Callback<JsonObject>() {
		@Override
		public void onFailure(Call<JsonObject> call, Throwable t) {
			Log.v("mobileVerify", (t.getMessage() != null ? t.getMessage() : "null"));
			showAlert(getResources().getString(R.string.internet_msg));
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}

		@Override
		public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

			// A non-200 reply dismisses the dialog and shows the same message as a failure.
			if (response.code() == 200) {
				// Status 1 means the server accepted the number; any other status shows the
				// server's "message" text instead.
				if (response.body().get("status").getAsInt() == 1) {

					// active_status 1 is what New_update_available checks to open MainActivity
					// instead of Login.
					prefsEditor.putInt("active_status", 1);
					prefsEditor.apply();

					progressDialog.setMessage("Please wait, configure the Application...");
					// On the automatic-verification path the dialog was never shown, so it is
					// shown here for the configuration phase.
					if ((progressDialog != null) && (!progressDialog.isShowing())) {
						progressDialog.show();
					}

					// The audit sends customer and city ids, with 0 when absent, plus the device
					// ANDROID_ID and app version. Its reply is ignored and a failure is only
					// logged, so it never blocks navigation.
					usersAuditCall = serviceFactory.getService().auditAppUsers(loginPrefs.getInt("customer_id", 0),
							loginPrefs.getInt("city_id", 0), Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), versionCode, versionName);
					usersAuditCall.enqueue(new Callback<JsonObject>() {
						@Override
						public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

						}

						@Override
						public void onFailure(Call<JsonObject> call, Throwable t) {
							Log.v("UsersAudit", (t.getMessage() != null ? t.getMessage() : "null"));
						}
					});

					// The offer list callback, not the audit, decides when this screen closes.
					offerListCall = serviceFactory.getService().getOffersList(loginPrefs.getInt("customer_id", 0));
					offerListCall.enqueue(offerSyncCallback);

					LatestCampaign.enqueueCampaignWork(MobileNoVerification.this, new Intent());


				} else {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					showAlert(response.body().get("message").getAsString());
				}

			} else {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				showAlert(getResources().getString(R.string.internet_msg));
			}
		}
	};

	Callback<OffersListResponse> offerSyncCallback = new Callback<OffersListResponse>() {
		@Override
		public void onFailure(Call<OffersListResponse> call, Throwable t) {

			Log.v("OfferList", (t.getMessage() != null ? t.getMessage() : "null"));

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			ActivityCompat.finishAffinity(MobileNoVerification.this);

			Intent i = new Intent(MobileNoVerification.this, MainActivity.class);
			i.putExtra("contest", contest);
			if (contest.equalsIgnoreCase("Yes"))
				i.putExtra("contestMessage", contestMessage);
			startActivity(i);
		}

		@Override
		public void onResponse(Call<OffersListResponse> call, Response<OffersListResponse> response) {

			if (response.code() == 200) {
				// Offers are stored only when the body's status is 1, but any 200 reply marks
				// dbOfferSyncd true.
				if (response.body().status == 1)
					offerStore.insertOffersFromServer(response.body());

				prefsEditor.putBoolean("dbOfferSyncd", true);
				prefsEditor.apply();
			}

			// The campaign sync service starts only after a response; the failure path skips it.
			Intent in = new Intent(MobileNoVerification.this, SyncCampaignOffers.class);
			startService(in);

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			// finishAffinity closes this activity and those below it in the task, so Back from
			// MainActivity cannot return to verification.
			ActivityCompat.finishAffinity(MobileNoVerification.this);

			Intent i = new Intent(MobileNoVerification.this, MainActivity.class);
			i.putExtra("contest", contest);
			if (contest.equalsIgnoreCase("Yes"))
				i.putExtra("contestMessage", contestMessage);
			startActivity(i);
		}
	};

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle smsExtras = intent.getExtras();

			if (smsExtras != null) {
				verificationCodeField.setText(smsExtras.getString("verification_code"));
			}
		}
	};

	public void showAlert(String msg) {

		// Each call builds a new themed dialog, so repeated errors stack separate alerts.
		dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(MobileNoVerification.this, R.style.Dialogtheme));

		dialogBuilder.setTitle(getResources().getString(R.string.alert_title));
		dialogBuilder.setMessage(msg);

		dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});

		dialogBuilder.show();

	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		// From API 30 (and under Robolectric) a text toast has no view of its own: it shows at the system's size.
		if (toast.getView() != null) {
			TextView messageTextView = (TextView) toast.getView().findViewById(
					android.R.id.message);
			// The size comes from a string resource parsed as an integer, and setTextSize(float)
			// reads it in sp.
			messageTextView.setTextSize(Integer.valueOf(getResources().getString(R.string.text_size)));
		}
		toast.show();

	}

}
