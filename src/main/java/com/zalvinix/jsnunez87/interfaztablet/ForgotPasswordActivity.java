/*
 * Shows an email form and sends the address to a recovery endpoint in the background. The button
 * handler first checks the field. If it fails, the field shakes and takes focus. Otherwise a toast
 * is shown and SendMail_AsyncTask posts the address, and the server's reply or a connection
 * message is then shown as a toast.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import android.app.Activity;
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

/**
 * A screen that requests password recovery for an email address.
 */
public class ForgotPasswordActivity extends Activity {

    // UI reference
    private EditText mEmailfgtwdView;
    private Button mSendMail_fgtpwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        // (LINK TO LOGIN)
        mLoginScreen = (TextView) findViewById(R.id.link_to_login);

        mLoginScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing this screen goes back to whichever screen opened it.
                finish();
            }
        });


        // Set up the form.
        mEmailfgtwdView = (EditText) findViewById(R.id.email_fgtpwd);

        mSendMail_fgtpwd = (Button) findViewById(R.id.email_fgtpwd_button);
        mSendMail_fgtpwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Reset errors.
                mEmailfgtwdView.setError(null);

                // cancel is set only together with focusView, so focusView is non-null whenever
                // cancel is true.
                View focusView = null;
                boolean cancel = false;

                String email = mEmailfgtwdView.getText().toString();

                // Check for a valid email address.
                if (TextUtils.isEmpty(email)) {
                    mEmailfgtwdView.setError(getString(R.string.error_field_required));
                    Animation shake = AnimationUtils.loadAnimation(
                            ForgotPasswordActivity.this, R.anim.shake);
                    findViewById(R.id.email_fgtpwd).startAnimation(shake);
                    focusView = mEmailfgtwdView;
                    cancel = true;
                } else if (!isEmailValid(email)) {
                    mEmailfgtwdView.setError(getString(R.string.error_invalid_email));
                    Animation shake = AnimationUtils.loadAnimation(
                            ForgotPasswordActivity.this, R.anim.shake);
                    findViewById(R.id.email_fgtpwd).startAnimation(shake);
                    focusView = mEmailfgtwdView;
                    cancel = true;
                }

                // No request is sent while the field has an error.
                if (cancel) {
                    // There was an error; don't send the request and focus the
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Envía al servidor la información vía AsyncTask.
                    Toast.makeText(getBaseContext(), "Verificando sus datos en el servidor...", Toast.LENGTH_LONG).show();
                    // The email is passed as the only argument and read back as email[0] in
                    // doInBackground.
                    new SendMail_AsyncTask().execute(email);
                }

            }

        });

    }

    private TextView mLoginScreen;

    private boolean isEmailValid(String email) {
        // Only the presence of "@" is checked, so "a@" passes and "abc" fails.
        return email.contains("@");
    }



    private class SendMail_AsyncTask extends AsyncTask<String, Integer, String> {

        private final String LOG_TAG = SendMail_AsyncTask.class.getSimpleName();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... email) {

            // The network post runs on the background thread.
            return postData(email[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // String.valueOf logs the text "null" when the post failed. The toast that follows
            // shows the server reply, or the check-connection message when result is null.
            Log.v(LOG_TAG, String.valueOf(result));

                // Muestra al usuario la respuesta del servidor en un pop-up, o el fallo de conexión.
                Toast.makeText(getApplicationContext(), result != null ? result : getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();

        }

        public String postData(String email) {
            // Create a new HttpClient and Post Header
            HttpClient httpClient = new DefaultHttpClient();
            // A fresh client is created for each request.
            HttpPost httpPost = new HttpPost("https://rutas.example/Ubic_borrar_email_POST.php");

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("Email", email));

                // Sends the address as a URL-encoded form with the single field Email.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);

                // The whole response body, whatever its status code, becomes the text shown to the
                // user.
                return EntityUtils.toString(response.getEntity());

            } catch (ClientProtocolException ex) {

            } catch (IOException ex) {

            }

            // Reached only after a protocol or I/O failure, and onPostExecute treats this null as
            // a connection problem.
            return null;

        }

    }
}
