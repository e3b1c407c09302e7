/*
 * Opens the home screen as a signed-in user, picks the rate or extension item from the drawer, and
 * works the dialog that appears. High stars schedule the store page and low stars show a
 * suggestion form; time goes forward by idling the main looper. Sent forms go to the stub server
 * and are checked in its forms.log. Failed sends are forced by pointing the default proxy at a
 * dead port for one click.
 */
package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(AppTestRunner.class)
public class DialogsTest {
    private Dialog dialog;

    @Before
    public void setUp() {
        // A static flag left by another test would change how HomeActivity starts.
        HomeActivity.fromLoginScreen = false;
    }

    /** Opens the home screen of a signed-in user and picks a drawer item: the dialog it shows. */
    private void openFromDrawer(int item) {
        AE.setted.putString("userLogged", "gg").apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Two seconds of virtual time let the start-up work posted to the main looper run.
        idle(2);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(item));
        // The latest dialog Robolectric saw; view() looks up every id in it.
        dialog = ShadowDialog.getLatestDialog();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private static String formsLog() throws IOException {
        File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        // The stub server appends each form it receives to this file: a tab, the form's file name,
        // a tab, then the encoded body.
        return Files.readString(new File(base, "target/stub/forms.log").toPath());
    }

    /** Taps send with no way out to the network: requests go to a proxy port that nothing serves. */
    private static void tapOffline(View send) {
        ProxySelector proxies = ProxySelector.getDefault();
        // Port 1 on the loopback refuses connections, so every request fails at once.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        try {
            // The test reads the toast straight after this, so the send is expected to fail during
            // the click itself.
            send.performClick();
        } finally {
            // Restored in finally so later tests reach the stub server even if the click throws.
            ProxySelector.setDefault(proxies);
        }
    }

    private static String tryAgain() {
        return RuntimeEnvironment.getApplication().getString(R.string.txt_general_try_again);
    }

    @Test
    public void fourOrFiveStarsOfferTheStoreAndStoreTheRating() {
        openFromDrawer(R.id.nav_rate);
        // 5 stars and then 4: each must show the store button, hide the low-rate form and store
        // the rating.
        for (int[] star : new int[][]{{R.id.star5, 5}, {R.id.star4, 4}}) {
            view(star[0]).performClick();
            assertEquals(View.VISIBLE, view(R.id.button_rate).getVisibility());
            assertEquals(View.GONE, view(R.id.submit_low_rate).getVisibility());
            assertEquals(star[1], AE.sett.getInt("starRating", 0));
        }
        assertEquals(AE.currAppVersion, AE.sett.getInt("rateAppVersionClicked", 0));

        // After 4 virtual seconds the dialog is closed and exactly one store intent was started;
        // the second read being null shows it did not fire twice.
        idle(4);
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.ralvivo",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aLowerStarOrTheRateButtonCancelsTheStoreThatAHighStarScheduled() {
        openFromDrawer(R.id.nav_rate);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // 5 stars schedule the store; choosing 2 stars next must cancel it, so the dialog is still
        // open after 4 s and nothing started.
        view(R.id.star5).performClick();
        view(R.id.star2).performClick();
        idle(4);
        assertTrue(dialog.isShowing());
        assertNull(app.getNextStartedActivity());

        view(R.id.star4).performClick();
        // The rate button opens the store itself; the second null read shows the launch that 4
        // stars scheduled was cancelled.
        view(R.id.button_rate).performClick();
        idle(4);
        assertNotNull(app.getNextStartedActivity());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void lowRatingSendsTheSuggestionFormOnceItIsLongerThanTenCharacters() throws IOException {
        openFromDrawer(R.id.nav_rate);
        view(R.id.star2).performClick();
        assertEquals(View.VISIBLE, view(R.id.submit_low_rate).getVisibility());
        assertEquals(View.GONE, view(R.id.button_rate).getVisibility());

        EditText suggestion = (EditText) view(R.id.input_suggestion);
        View send = view(R.id.submit);
        // Exactly ten characters keeps send disabled; eleven or more enable it.
        suggestion.setText("0123456789");
        assertFalse(send.isEnabled());
        // nanoTime makes the text unique, so the log match cannot hit a line from another test or
        // run.
        String message = "Please-add-a-dark-mode-" + System.nanoTime();
        suggestion.setText(message);
        assertTrue(send.isEnabled());

        send.performClick();
        assertFalse(dialog.isShowing());
        // (?s) lets the outer .* cross lines, [^\n]* keeps the rating and message on one log line,
        // and the trailing & requires another field after the message.
        assertTrue(formsLog().matches("(?s).*\tform_suggestions\\.php\t[^\n]*starRating=2[^\n]*message=" + message + "&.*"));
    }

    @Test
    public void aSuggestionThatCannotBeSentStaysInTheFormWithTryAgain() {
        openFromDrawer(R.id.nav_rate);
        view(R.id.star1).performClick();
        ((EditText) view(R.id.input_suggestion)).setText("The app closes when I open a product");
        // The failed send leaves the dialog open with the typed text and shows the try-again
        // toast.
        tapOffline(view(R.id.submit));
        assertTrue(dialog.isShowing());
        assertEquals(tryAgain(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmailThatCannotBeSentShowsTryAgain() {
        openFromDrawer(R.id.nav_edge);
        ((EditText) view(R.id.input_dialog_email)).setText("me@example.com");
        tapOffline(view(R.id.submit_dialog_email));
        assertEquals(tryAgain(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extensionEmailFormIsSentOnceTheAddressHasAnAt() throws IOException {
        openFromDrawer(R.id.nav_edge);
        EditText email = (EditText) view(R.id.input_dialog_email);
        View send = view(R.id.submit_dialog_email);
        // With no @ the send button stays disabled.
        email.setText("me.example.com");
        assertFalse(send.isEnabled());
        String address = "me" + System.nanoTime() + "@example.com";
        email.setText(address);
        assertTrue(send.isEnabled());

        send.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("E-mail sent. Check your inbox.", ShadowToast.getTextOfLatestToast());
        // The body is URL-encoded, so @ appears as %40.
        assertTrue(formsLog().contains("\temail_install_extension.php\temail=" + address.replace("@", "%40")));
        // The flag is stored only after the send succeeds.
        assertTrue(AE.sett.getBoolean("dialogInstallExtension", false));
    }
}
