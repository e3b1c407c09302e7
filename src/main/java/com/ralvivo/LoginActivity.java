/*
 * Five buttons each store their login code under "userLogged", set HomeActivity.fromLoginScreen
 * and open HomeActivity, which loads that login.
 */
package com.ralvivo;

import android.content.Intent;
import android.os.Bundle;

import com.ralvivo.utils.AE;

/**
 * Sign-in choice: the chosen login is stored in "userLogged" and HomeActivity loads its page.
 */
public class LoginActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginButton(R.id.loginGG, "gg");
        loginButton(R.id.loginFB, "fb");
        loginButton(R.id.loginTW, "tw");
        loginButton(R.id.loginVK, "vk");
        loginButton(R.id.loginAE, "ae");
    }

    private void loginButton(int id, String loginType) {
        findViewById(id).setOnClickListener(v -> {
            AE.setted.putString("userLogged", loginType).apply();
            HomeActivity.fromLoginScreen = true;
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            // Finishing keeps Back on the home screen from returning to this choice.
            finish();
        });
    }
}
