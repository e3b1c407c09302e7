/*
 * Lets the user enter a tracking code and an optional name, saves new codes to the track database
 * and shows their tracking page in an embedded WebView. onCreate reads intent extras and the
 * public static fields trackOpenCode, trackCreate and navigateToPage to choose a mode: show the
 * input zone, load a code's page directly, or open a given URL. It then opens the database and,
 * half a second later, tries to prefill the code from the clipboard. trackFunction checks the
 * entered code against saved codes case-insensitively, then inserts a row or shows an error
 * dialog. The static state outlives each instance and is cleared by resetPage when the user
 * leaves.
 */
package com.ralvivo.track;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.ralvivo.BaseActivity;
import com.ralvivo.R;
import com.ralvivo.utils.AE;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

public class TrackAddActivity extends BaseActivity {

    /**
     * Static, so it keeps the saved codes from the last trackFunction call until the next call
     * clears it.
     */
    public static ArrayList<String> arrayCodes = new ArrayList<>();
    public static Long dbRowID;
    public static boolean trackOpenCode;
    public static String trackNumber;
    public static String trackName;
    public static boolean trackCreate;
    /**
     * Replaced by openDB on each onCreate; trackFunction needs it opened before it queries rows.
     */
    @SuppressLint("StaticFieldLeak")
    private static Adapter_TrackSQL myDB;
    /**
     * A value containing "http" makes onCreate hide the input zone, load that URL once and then
     * clear the field.
     */
    public static String navigateToPage = "";
    /**
     * Empty by default; trackFunction decides whether a stored date is kept.
     */
    private static String trackDate = "";
    private static String trackStatus;
    private EditText editTextName;
    private EditText editTextCode;
    private WebView trackWebView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_add);

        final ActionBar actionBar = getSupportActionBar();

        // Init variables
        progressBar = findViewById(R.id.progressBar);
        trackWebView = findViewById(R.id.add_code_webview);

        // Init Webview parameters
        final WebSettings webSettings = trackWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        WebViewNavigation();
        trackWebView.loadUrl("about:blank");
        trackWebView.setVisibility(View.GONE);

        final Intent intent = getIntent();
        try {
            // Extras are compared as the string "true"; a missing extra gives null and fails the
            // check.
            if (Objects.equals(intent.getStringExtra("trackOpenCode"), "true")) {
                closeTrackInput();
                trackOpenCode = true;
                trackNumber = intent.getStringExtra("trackNumber");
                trackDate = intent.getStringExtra("trackDate");
                // If the action bar is null, the exception is swallowed after trackNumber and
                // trackDate have already been set.
                actionBar.setTitle(intent.getStringExtra("trackName"));
            }
        } catch (Exception ignored) {
        }

        try {
            if (Objects.equals(intent.getStringExtra("trackCreate"), "true")) {
                trackCreate = true;
            }
        } catch (Exception ignored) {
        }


        editTextName = findViewById(R.id.add_code_editext_name);
        editTextCode = findViewById(R.id.add_code_editext);

        modifyImeActions();

        editTextName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                editTextCode.requestFocus();
                AE.showKeyboard(editTextCode);
                return true;
            } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                trackFunction();
                return true;
            }
            return false;
        });

        editTextCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                trackFunction();
                return true;
            }
            return false;
        });

        // Default status, replaced with the click-to-check text when a code is saved.
        trackStatus = getResources().getString(R.string.txt_general_try_again);

        // When not creating, only the WebView is shown; when creating, the code field is prefilled
        // from the static trackNumber.
        if (!trackCreate) {
            closeTrackInput();
        } else {
            editTextCode.setText(trackNumber);
        }

        if (trackOpenCode) {
            trackWebView.loadUrl("https://global.cainiao.com/detail.htm?mailNoList=" + trackNumber);
            progressBar.setVisibility(View.VISIBLE);
        }

        if (navigateToPage.contains("http")) {
            closeTrackInput();
            trackWebView.loadUrl(navigateToPage);
            navigateToPage = "";
            progressBar.setVisibility(View.VISIBLE);
        }

        openDB();
        // pasteClipboard can overwrite a code field prefilled from trackNumber if the clipboard
        // holds a qualifying code.
        AE.handler.postDelayed(this::pasteClipboard, 500);
    }

    /**
     * Clears the static state so the next launch starts in plain add mode; each exit path here
     * calls it.
     */
    private void resetPage() {
        trackCreate = false;
        trackOpenCode = false;
        trackNumber = null;
        trackName = null;
        trackDate = "";
    }

    private void pasteClipboard() {
        final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        try {
            final ClipData clipData = clipboardManager.getPrimaryClip();

            // A null clip, or a clip with no items, throws here and is swallowed, leaving the
            // field unchanged.
            String clipdataText = Objects.requireNonNull(clipData).getItemAt(0).coerceToText(getApplicationContext()).toString();

            final Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");

            // Only a whole string of letters and digits exactly 13 long is pasted, e.g.
            // "ab123456789cn" becomes "AB123456789CN"; text with spaces or of another length is
            // ignored.
            if (pattern.matcher(clipdataText).matches()) {

                if (clipdataText.length() == 13) {
                    editTextCode.setText(clipdataText.toUpperCase());
                    modifyImeActions();
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * With the code field empty, the name field's IME action moves focus to the code field;
     * otherwise it starts the search directly, matching the two branches of its listener.
     */
    private void modifyImeActions() {
        if (editTextCode.getText().toString().matches("")) {
            editTextName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            editTextName.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        editTextName.requestFocus();
        AE.showKeyboard(editTextName);
    }

    private void openDB() {
        myDB = new Adapter_TrackSQL(this);
        myDB.open();
    }

    @Override
    public boolean onSupportNavigateUp() {
        resetPage();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The state is reset and finish called after the default back handling.
        super.onBackPressed();
        resetPage();
        finish();
    }

    public void WebViewNavigation() {

        trackWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A link with this scheme carries a code after "add/", which goes into the code
                // field before the input zone is shown and the page blanked; if "add/" is absent,
                // the split yields one element and indexing [1] throws.
                if (url.contains("aliexplorer://")) {
                    editTextCode.setText(url.split("add/")[1]);
                    openTrackInput();
                    trackWebView.loadUrl("about:blank");
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AE.dismissKeyboard(view);
                // The functions script is injected at every page start; the extra head injection
                // runs only for URLs containing that host fragment.
                AE.injectJsCssFile(trackWebView, "js/app_functions.js", "js", "head");
                if (url.contains("aliexpress.")) {
                    webviewInjectOnHead(view);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished load clears the pending code and create flag, so a later onCreate
                // without extras neither prefills nor enters creation mode.
                trackNumber = null;
                trackCreate = false;
                if (url.contains("aliexpress")) {
                    webviewInjectOnBody(view);
                }
                progressBar.setVisibility(View.GONE);
                System.gc();
            }
        });
    }

    private void closeTrackInput() {
        findViewById(R.id.add_code_zone).setVisibility(View.GONE);

        // Removing the top margin lets the WebView take the space the hidden input zone used.
        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) trackWebView.getLayoutParams();
        marginLayoutParams.topMargin = 0;
        trackWebView.setLayoutParams(marginLayoutParams);
        trackWebView.setVisibility(View.VISIBLE);
    }

    private void openTrackInput() {
        findViewById(R.id.add_code_zone).setVisibility(View.VISIBLE);
        editTextName.requestFocus();
        AE.showKeyboard(editTextName);
    }

    public void clickTrackButton(View v) {
        trackFunction();
    }

    private void trackFunction() {

        String trackCode = editTextCode.getText().toString();

        arrayCodes.clear();
        final Cursor dataCursor = myDB.getAllRows();
        if (dataCursor.moveToFirst()) {
            while (!dataCursor.isAfterLast()) {
                // Saved codes are compared in upper case. The static list is refilled on every
                // call.
                arrayCodes.add(dataCursor.getString(dataCursor.getColumnIndex(Adapter_TrackSQL.KEY_CODE)).toUpperCase());
                dataCursor.moveToNext();
            }
        }
        dataCursor.close();

        // A duplicate, compared in upper case, shows an error dialog whose OK resets the state and
        // closes the activity; otherwise a row is inserted.
        if (!arrayCodes.contains(trackCode.toUpperCase())) {

            String enteredName = editTextName.getText().toString();

            // A blank name falls back to the code itself.
            if (enteredName.equals("")) {
                enteredName = trackCode;
            }

            trackName = enteredName;
            trackNumber = trackCode;
            trackStatus = getResources().getString(R.string.txt_orders_click_to_check);

            // A date passed in the extras is kept only if it contains ':'. Otherwise, including
            // the "" it is reset to after each insert and on leaving, the current time is used.
            if (!trackDate.contains(":")) {
                final Date currentTime = Calendar.getInstance().getTime();
                trackDate = AE.dateFormat.format(currentTime);
            }

            // The row is inserted before the page loads; trackDate is then cleared so the next
            // insert gets a fresh time.
            myDB.insertRow(trackName, trackNumber, trackStatus, trackDate, "WHCACCEPT");
            trackDate = "";

            trackWebView.loadUrl("https://global.cainiao.com/detail.htm?mailNoList=" + trackCode);
            closeTrackInput();
            progressBar.setVisibility(View.VISIBLE);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.txt_error));
            builder.setMessage(getResources().getString(R.string.txt_track_code_exists));
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                resetPage();
                finish();
            });
            builder.show();
        }
    }
}
