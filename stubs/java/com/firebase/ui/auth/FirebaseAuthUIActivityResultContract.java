// Stand-in for FirebaseUI Auth's sign-in contract (FirebaseUI needs firebase-auth, which is not
// served here): answers RESULT_OK at once, through getSynchronousResult, for the one local account
// in stubs/resources/auth_account.properties, which it signs in to the FirebaseAuth stand-in.
// Without that setting it answers RESULT_CANCELED. No activity is started.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FirebaseAuthUIActivityResultContract
        extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        // This stub ignores the Intent and gives no IdpResponse, unlike FirebaseUI, which reads
        // the response from the result Intent.
        return new FirebaseAuthUIAuthenticationResult(resultCode, null);
    }

    @Override
    public SynchronousResult<FirebaseAuthUIAuthenticationResult> getSynchronousResult(Context context, Intent input) {
        Properties account = readAccount();
        String uid = account.getProperty("uid", "");
        if (uid.isEmpty()) {
            return new SynchronousResult<>(new FirebaseAuthUIAuthenticationResult(Activity.RESULT_CANCELED, null));
        }
        FirebaseAuth.getInstance().signInLocalAccount(new FirebaseUser(
                uid, account.getProperty("email", ""), account.getProperty("display_name", ""),
                account.getProperty("photo_url", "")));
        IdpResponse response = new IdpResponse(account.getProperty("idp_token", ""));
        return new SynchronousResult<>(new FirebaseAuthUIAuthenticationResult(Activity.RESULT_OK, response));
    }

    private static Properties readAccount() {
        Properties account = new Properties();
        try (InputStream in = FirebaseAuthUIActivityResultContract.class.getClassLoader()
                .getResourceAsStream("auth_account.properties")) {
            if (in != null) {
                account.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            account.clear();
        }
        return account;
    }
}
