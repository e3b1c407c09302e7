/*
 * Dialog that collects an email address and posts it, together with AE.UserCountry and
 * AE.SystemLang, to a form endpoint, then shows a toast for the outcome. The submit button stays
 * disabled until the text contains '@'. card_yandex is hidden unless AE.isRussiaCIS is set.
 * card_chrome gets a click handler only when AE.isChromeInstalled; that handler dismisses the
 * dialog and calls AE.extensionChrome.
 */
package com.ralvivo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.ralvivo.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Dialog_SendEmail extends Dialog {

    /**
     * Kept for AE.extensionChrome, which receives the Activity rather than the dialog's Context.
     */
    private final Activity activity;
    private EditText input;
    private ImageButton buttonSubmit;

    private Context context;

    public Dialog_SendEmail(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_send_email);

        CardView card_chrome = findViewById(R.id.card_chrome);
        CardView card_yandex = findViewById(R.id.card_yandex);
        TextView ttl = findViewById(R.id.ttlModExtension);
        ttl.setVisibility(View.GONE);

        // Hide Yandex Option //
        if (!AE.isRussiaCIS) {
            card_yandex.setVisibility(View.GONE);
        }

        // ADD EXTENSION LISTENER //
        if (AE.isChromeInstalled) {
            // Without this listener, tapping the card does nothing.
            card_chrome.setOnClickListener(v -> {
                dismiss();
                AE.extensionChrome(activity);
            });
        }

        buttonSubmit = findViewById(R.id.submit_dialog_email);
        buttonSubmit.setEnabled(false);
        buttonSubmit.setOnClickListener(v -> submitEmail());

        input = findViewById(R.id.input_dialog_email);
        TextWatcher mTextWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Only the presence of '@' is checked: "a@" enables the button, while "ab"
                // disables it.
                if (text.toString().contains("@")) {
                    buttonSubmit.setEnabled(true);
                    buttonSubmit.setBackgroundColor(ContextCompat.getColor(context, R.color.AEGreen));
                    buttonSubmit.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                } else {
                    buttonSubmit.setEnabled(false);
                    buttonSubmit.setBackgroundColor(ContextCompat.getColor(context, R.color.colorInputBackground));
                    buttonSubmit.setColorFilter(ContextCompat.getColor(context, R.color.AEIconsTrack), PorterDuff.Mode.SRC_IN);
                }
            }

            public void beforeTextChanged(CharSequence text, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable text) {
            }

        };
        input.addTextChangedListener(mTextWatcher);
    }

    /**
     * Sends the POST synchronously on the click thread. A 2xx status shows the sent toast, while
     * any other status or exception shows the retry toast, and the dialog is dismissed in every
     * case.
     */
    private void submitEmail() {
        try {
            OkHttpClient client = new OkHttpClient();

            RequestBody form = new FormBody.Builder()
                    .add("email", input.getText().toString())
                    .add("country", AE.UserCountry)
                    .add("language", AE.SystemLang)
                    .build();

            Request request = new Request.Builder()
                    .url("https://app-maker.example/forms/email_install_extension.php")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .post(form)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                AE.ToastMessageSent(AE.getAppContext().getResources().getString(R.string.txt_email_sent));
            } else {
                AE.ToastMessageSent(AE.getAppContext().getResources().getString(R.string.txt_general_try_again));
            }
            // Releases the response body. An exception thrown before this line skips it.
            response.close();
        } catch (Exception e) {
            AE.ToastMessageSent(AE.getAppContext().getResources().getString(R.string.txt_general_try_again));
        }

        dismiss();
    }
}
