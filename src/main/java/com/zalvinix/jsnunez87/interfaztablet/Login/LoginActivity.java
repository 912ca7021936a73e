/*
 * Checks the login form on the device and then posts the email and password as a form on a
 * background task. If the reply parses as JSON with every expected field, it becomes the session
 * through AdminSesion and the school id goes into the login preferences; MainActivity is then
 * opened and this screen finishes. A reply that is not such JSON is shown to the user as a toast.
 * No reply at all shows the connection message instead.
 */
package com.zalvinix.jsnunez87.interfaztablet.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.ForgotPasswordActivity;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that checks the monitor's email and password with the server.
 */
public class LoginActivity extends Activity {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // (LINK TO FORGOT PASSWORD)
        TextView mForgotPassword = (TextView) findViewById(R.id.link_to_forgot_password);
        // The forgot-password link opens its own screen and leaves this one on the back stack.
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * Shows the form's errors, or posts the email and password when there are none.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        // Old errors are cleared first, so a field the user has fixed since the last attempt no
        // longer shows its previous message.
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        EditText focusView = null;

        // Check for a password, then for a valid email address.
        if (TextUtils.isEmpty(password)) {
            // Both checks can run on one attempt, and each wrong field shows its error and shakes.
            // Because the email check assigns focusView last, the email field gets focus when both
            // fields are wrong.
            focusView = showError(mPasswordView, R.string.error_field_required);
        }
        if (TextUtils.isEmpty(email)) {
            focusView = showError(mEmailView, R.string.error_field_required);
        } else if (!email.contains("@")) {
            focusView = showError(mEmailView, R.string.error_invalid_email);
        }

        if (focusView != null) {
            // There was an error; don't send the request and focus the form field with an error.
            focusView.requestFocus();
        } else {
            Toast.makeText(getBaseContext(), "Verificando sus datos en el servidor...", Toast.LENGTH_LONG).show();
            // The email and password are passed in this order and read back by doInBackground as
            // credentials[0] and credentials[1].
            new Login_AsyncTask().execute(email, password);
        }
    }

    /**
     * Returns the field it marked so the caller can keep it as the one to focus.
     */
    private EditText showError(EditText field, int message) {
        field.setError(getString(message));
        Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
        field.startAnimation(shake);
        return field;
    }

    /**
     * Posts Email and Password off the UI thread. A JSON reply is the session; any other reply is
     * the server's error, shown to the user.
     */
    private class Login_AsyncTask extends AsyncTask<String, Integer, String> {

        private final String LOG_TAG = Login_AsyncTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... credentials) {
            // Runs on the task's worker thread. Android does not allow network calls on the main
            // thread.
            return postData(credentials[0], credentials[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v(LOG_TAG, String.valueOf(result));

            // A null result comes from postData when the request failed on protocol or IO, so no
            // server reply exists to show.
            if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // getString throws JSONException when a key is missing, so a JSON reply that lacks
                // any of these fields falls into the catch and is shown raw, the same as a
                // plain-text reply.
                JSONObject usuario = new JSONObject(result);
                String idColegio = usuario.getString("Id_Colegio");
                // The six session values are passed by position in this order: Nombres, Apellidos,
                // Id_Usuario, Email, uid, PassKey.
                new AdminSesion(getApplicationContext()).crearSesionLogin(
                        usuario.getString("Nombres"), usuario.getString("Apellidos"),
                        usuario.getString("Id_Usuario"), usuario.getString("Email"),
                        usuario.getString("uid"), usuario.getString("PassKey"));
                // The school id goes into a separate preferences file, under KEY_ID_COLEGIO in
                // PREF_USUARIO_LOGIN. apply() writes it to disk in the background.
                getSharedPreferences(Ctes.PREF_USUARIO_LOGIN, MODE_PRIVATE).edit()
                        .putString(Ctes.KEY_ID_COLEGIO, idColegio)
                        .apply();

                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen from the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
            } catch (JSONException e) {
                // Muestra al usuario la respuesta del servidor en un pop-up.
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        public String postData(String email, String password) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://rutas.example/Ubic_login_POST.php");

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("Email", email));
                nameValuePairs.add(new BasicNameValuePair("Password", password));
                // The form is encoded as UTF-8, so non-ASCII characters in the email or password
                // are sent as percent-escaped UTF-8 bytes.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                // The HTTP status is not looked at. Whatever body comes back, such as an error
                // page, reaches onPostExecute and is shown as a toast when it is not JSON.
                return EntityUtils.toString(response.getEntity());

            } catch (ClientProtocolException ex) {

            } catch (IOException ex) {

            }
            // Reached on a protocol or IO failure; the caller then gets null.
            return null;
        }
    }
}
