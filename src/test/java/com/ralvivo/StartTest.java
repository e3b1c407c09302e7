package com.ralvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ralvivo.utils.AE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        HomeActivity.fromLoginScreen = false;
    }

    private Intent launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralvivo");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    private HomeActivity openHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return home;
    }

    @Test
    public void userWhoNeverChoseASignInLandsOnLogin() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void googleUserLandsOnHomeWhoseHiddenWebViewLoadsTheGoogleLogin() {
        AE.setted.putString("userLogged", "gg").apply();
        Intent next = launch();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = openHome(next);
        WebView loginWebView = home.findViewById(R.id.loginWebView);
        assertTrue(shadowOf(loginWebView).getLastLoadedUrl().contains("login.htm?type=gg"));
    }

    @Test
    public void choosingASignInStoresItAndHomeLoadsThatLoginPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginFB).performClick();
        assertEquals("fb", AE.sett.getString("userLogged", "no"));

        openHome(shadowOf(login).getNextStartedActivity());
        assertTrue(shadowOf(HomeActivity.webView).getLastLoadedUrl().contains("login.htm?type=fb"));
    }
}
