/*
 * Shows a five-star rating dialog. One to three stars reveal a suggestion form, while four or five
 * stars hide it, show a Rate button and schedule openMarket to run after 3000 ms on AE.handler.
 * Each tap first calls resetStars, which cancels any pending openMarket, so only the last tap's
 * timer survives; each tap also saves the rating and AE.currAppVersion. submitSuggestion collects
 * device data and the typed text into static fields, then SubmitForm posts them with OkHttp and
 * waits for the reply. On failure the dialog stays open and shows a retry toast.
 */
package com.ralvivo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvivo.R;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Dialog_Rate extends Dialog implements View.OnClickListener {

    /**
     * Static, so the value survives across dialog instances. It is 0 until a star is first tapped,
     * and submitSuggestion sends whatever it holds.
     */
    private static int starRating;

    /**
     * These static fields are filled by submitSuggestion or onCreate just before SubmitForm reads
     * them.
     */
    private static String form_appVersion;
    private static String form_stars;
    private static String form_deviceInfo;
    private static String form_message;

    private static String form_email_from;
    private static String loginType;
    private static String userName;
    private static String userAvatar;

    private EditText editText;
    private EditText editTextEmail;
    private ImageButton buttonSubmit;
    private Button buttonRate;

    private ImageButton star1;
    private ImageButton star2;
    private ImageButton star3;
    private ImageButton star4;
    private ImageButton star5;
    private LinearLayout submitLowRate;

    private Context context;

    /**
     * Dismisses the dialog first, then calls AE.goToMarket. Only resetStars, goToMarket and the
     * Rate button cancel it.
     */
    private final Runnable openMarket = () -> {
        dismiss();
        AE.goToMarket();
    };

    public Dialog_Rate(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);

        star1 = findViewById(R.id.star1);
        star2 = findViewById(R.id.star2);
        star3 = findViewById(R.id.star3);
        star4 = findViewById(R.id.star4);
        star5 = findViewById(R.id.star5);
        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        buttonRate = findViewById(R.id.button_rate);
        // Hidden until star4 or star5 shows it.
        buttonRate.setVisibility(View.GONE);
        buttonRate.setOnClickListener(view -> {
            AE.handler.removeCallbacks(openMarket);
            AE.goToMarket();
            dismiss();
        });

        submitLowRate = findViewById(R.id.submit_low_rate);
        // The form stays hidden until the first star tap, when resetStars shows it.
        submitHide();

        buttonSubmit = findViewById(R.id.submit);
        // Stays disabled until the suggestion is longer than 10 characters.
        buttonSubmit.setEnabled(false);

        editText = findViewById(R.id.input_suggestion);
        editTextEmail = findViewById(R.id.input_email);
        TextWatcher mTextWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ten characters keep the button disabled and eleven enable it. The email field
                // has no watcher.
                if (s.length() > 10) {
                    buttonSubmit.setEnabled(true);
                    buttonSubmit.setBackgroundColor(ContextCompat.getColor(context, R.color.AEGreen));
                    buttonSubmit.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                } else {
                    buttonSubmit.setEnabled(false);
                    buttonSubmit.setBackgroundColor(ContextCompat.getColor(context, R.color.colorInputBackground));
                    buttonSubmit.setColorFilter(ContextCompat.getColor(context, R.color.AEIconsTrack), PorterDuff.Mode.SRC_IN);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        };
        editText.addTextChangedListener(mTextWatcher);
        // Next moves focus to the email field and raises the keyboard there.
        editText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                editTextEmail.requestFocus();
                AE.showKeyboard(editTextEmail);
                return true;
            }
            return false;
        });
        // Send on the email field calls submitSuggestion even while buttonSubmit is disabled, so
        // the length rule is not applied on this path.
        editTextEmail.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitSuggestion();
                return true;
            }
            return false;
        });
        buttonSubmit.setOnClickListener(v -> submitSuggestion());

        TextView no_suggestion = findViewById(R.id.no_suggestion);
        no_suggestion.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        no_suggestion.setOnClickListener(view -> dismiss());

        // These preference values are sent with the form, and the defaults fill in when nothing is
        // stored. AE.currencyCode is reassigned globally here.
        userAvatar = AE.sett.getString("userAvatar", "https://app-maker.example/_src-app/user-avatar-default.png");
        userName = AE.sett.getString("userName", "AliExplorer User");
        AE.currencyCode = AE.defaultPref.getString("preference_list_currency", "USD");
        loginType = AE.sett.getString("userLogged", "--");
    }

    /**
     * Stars fill cumulatively. For example, tapping star4 fills star1 to star4 and sets 4, and the
     * ifs are independent but each id matches only one. For star5, star4() and star5() both call
     * goToMarket, but the second call removes the first, so one openMarket stays pending.
     */
    @Override
    public void onClick(View v) {

        resetStars();

        if (v.getId() == R.id.star1) {
            star1();
            starRating = 1;
        }

        if (v.getId() == R.id.star2) {
            star1();
            star2();
            starRating = 2;
        }

        if (v.getId() == R.id.star3) {
            star1();
            star2();
            star3();
            starRating = 3;
        }

        if (v.getId() == R.id.star4) {
            star1();
            star2();
            star3();
            star4();
            starRating = 4;
        }

        if (v.getId() == R.id.star5) {
            star1();
            star2();
            star3();
            star4();
            star5();
            starRating = 5;

        }

        //RE SET CONFIG //
        AE.setted.putInt("starRating", starRating).apply();
        // Saved with starRating on every tap, so the last tap wins. If no id matches, the old
        // starRating is saved again.
        AE.setted.putInt("rateAppVersionClicked", AE.currAppVersion).apply();
    }

    /**
     * Cancels any pending openMarket and shows the form before repainting all five stars as empty.
     * star4 and star5 then hide the form again for high ratings.
     */
    private void resetStars() {
        AE.handler.removeCallbacks(openMarket);
        submitShow();
        star1.setImageResource(R.drawable.ic_rate_empty);
        star1.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        star2.setImageResource(R.drawable.ic_rate_empty);
        star2.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        star3.setImageResource(R.drawable.ic_rate_empty);
        star3.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        star4.setImageResource(R.drawable.ic_rate_empty);
        star4.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        star5.setImageResource(R.drawable.ic_rate_empty);
        star5.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    }

    private void star1() {
        star1.setImageResource(R.drawable.ic_rate);
        star1.setColorFilter(ContextCompat.getColor(getContext(), R.color.AEYellow), PorterDuff.Mode.SRC_IN);
    }

    private void star2() {
        star2.setImageResource(R.drawable.ic_rate);
        star2.setColorFilter(ContextCompat.getColor(getContext(), R.color.AEYellow), PorterDuff.Mode.SRC_IN);
    }

    private void star3() {
        star3.setImageResource(R.drawable.ic_rate);
        star3.setColorFilter(ContextCompat.getColor(getContext(), R.color.AEYellow), PorterDuff.Mode.SRC_IN);
    }

    private void star4() {
        star4.setImageResource(R.drawable.ic_rate);
        star4.setColorFilter(ContextCompat.getColor(getContext(), R.color.AEYellow), PorterDuff.Mode.SRC_IN);
        submitHide();
        buttonRate.setVisibility(View.VISIBLE);
        goToMarket();
    }

    private void star5() {
        star5.setImageResource(R.drawable.ic_rate);
        star5.setColorFilter(ContextCompat.getColor(getContext(), R.color.AEYellow), PorterDuff.Mode.SRC_IN);
        submitHide();
        buttonRate.setVisibility(View.VISIBLE);
        goToMarket();
    }

    /**
     * Also hides the Rate button, so that button is visible only after star4 or star5 show it
     * again.
     */
    private void submitShow() {
        submitLowRate.setVisibility(View.VISIBLE);
        buttonRate.setVisibility(View.GONE);
    }

    private void submitHide() {
        submitLowRate.setVisibility(View.GONE);
    }

    /**
     * Removing before posting keeps a single pending run, set 3000 ms after the most recent call.
     */
    private void goToMarket() {
        AE.handler.removeCallbacks(openMarket);
        AE.handler.postDelayed(openMarket, 3000);
    }

    /**
     * Runs the POST on the thread that triggers it, which is the UI thread for both the button and
     * the IME action, and blocks until the server replies.
     */
    private void submitSuggestion() {

        form_appVersion = Integer.toString(AE.currAppVersion);
        form_stars = Integer.toString(starRating);

        String deviceInfo_phonemanufacturer = Build.MANUFACTURER.toUpperCase();
        String deviceInfo_phonemodel = Build.MODEL;
        String deviceInfo_phonebrand = Build.PRODUCT;
        String deviceInfo_androidVersionRelease = Build.VERSION.RELEASE;
        String deviceInfo_androidVersionSDK = Integer.toString(Build.VERSION.SDK_INT);
        // Builds a string of the form MANUFACTURER MODEL PRODUCT | Android RELEASE - SDK N, with
        // the manufacturer upper-cased.
        form_deviceInfo = deviceInfo_phonemanufacturer + " " + deviceInfo_phonemodel + " " + deviceInfo_phonebrand + " | Android " + deviceInfo_androidVersionRelease + " - SDK " + deviceInfo_androidVersionSDK;

        form_message = editText.getText().toString();
        form_email_from = editTextEmail.getText().toString();

        //SUBMIT FORM //
        try {
            // On any exception it shows a toast and returns without dismissing, so the typed text
            // stays for a retry.
            SubmitForm();
        } catch (Exception e) {
            AE.ToastMessageSent(AE.getAppContext().getResources().getString(R.string.txt_general_try_again));
            return;
        }

        dismiss();
    }

    /**
     * FormBody.Builder.add throws on a null value, so a null AE.UserCountry, AE.SystemLang or
     * AE.currencyCode ends up as the retry toast. The key "AE.currencyCode" is sent literally, as
     * written.
     */
    private void SubmitForm() throws Exception {

        OkHttpClient client = new OkHttpClient();

        RequestBody form = new FormBody.Builder()
                .add("system", "Android - NEW")
                .add("appVersion", form_appVersion)
                .add("deviceInfo", form_deviceInfo)
                .add("starRating", form_stars)
                .add("loginType", loginType)
                .add("userCountry", AE.UserCountry)
                .add("userLang", AE.SystemLang)
                .add("message", form_message)
                .add("emailFrom", form_email_from)
                .add("userName", userName)
                .add("userAvatar", userAvatar)
                .add("AE.currencyCode", AE.currencyCode)
                .build();

        Request request = new Request.Builder()
                .url("https://app-maker.example/forms/form_suggestions.php")
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .post(form)
                .build();

        // A non-2xx status becomes an IOException, and try-with-resources closes the response in
        // both cases.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        }
    }
}
