package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(AppTestRunner.class)
public class DialogsTest {
    private Dialog dialog;

    @Before
    public void setUp() {
        HomeActivity.fromLoginScreen = false;
    }

    /** Opens the home screen of a signed-in user and picks a drawer item: the dialog it shows. */
    private void openFromDrawer(int item) {
        AE.setted.putString("userLogged", "gg").apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(2);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(item));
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
        return Files.readString(new File(base, "target/stub/forms.log").toPath());
    }

    @Test
    public void fourOrFiveStarsOfferTheStoreAndStoreTheRating() {
        openFromDrawer(R.id.nav_rate);
        for (int[] star : new int[][]{{R.id.star5, 5}, {R.id.star4, 4}}) {
            view(star[0]).performClick();
            assertEquals(View.VISIBLE, view(R.id.button_rate).getVisibility());
            assertEquals(View.GONE, view(R.id.submit_low_rate).getVisibility());
            assertEquals(star[1], AE.sett.getInt("starRating", 0));
        }
        assertEquals(AE.currAppVersion, AE.sett.getInt("rateAppVersionClicked", 0));

        idle(4);
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.ralvivo",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void lowRatingSendsTheSuggestionFormOnceItIsLongerThanTenCharacters() throws IOException {
        openFromDrawer(R.id.nav_rate);
        view(R.id.star2).performClick();
        assertEquals(View.VISIBLE, view(R.id.submit_low_rate).getVisibility());
        assertEquals(View.GONE, view(R.id.button_rate).getVisibility());

        EditText suggestion = (EditText) view(R.id.input_suggestion);
        View send = view(R.id.submit);
        suggestion.setText("0123456789");
        assertFalse(send.isEnabled());
        String message = "Please-add-a-dark-mode-" + System.nanoTime();
        suggestion.setText(message);
        assertTrue(send.isEnabled());

        send.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(formsLog().matches("(?s).*\tform_suggestions\\.php\t[^\n]*starRating=2[^\n]*message=" + message + "&.*"));
    }

    @Test
    public void extensionEmailFormIsSentOnceTheAddressHasAnAt() throws IOException {
        openFromDrawer(R.id.nav_edge);
        EditText email = (EditText) view(R.id.input_dialog_email);
        View send = view(R.id.submit_dialog_email);
        email.setText("me.example.com");
        assertFalse(send.isEnabled());
        String address = "me" + System.nanoTime() + "@example.com";
        email.setText(address);
        assertTrue(send.isEnabled());

        send.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("E-mail sent. Check your inbox.", ShadowToast.getTextOfLatestToast());
        assertTrue(formsLog().contains("\temail_install_extension.php\temail=" + address.replace("@", "%40")));
        assertTrue(AE.sett.getBoolean("dialogInstallExtension", false));
    }
}
