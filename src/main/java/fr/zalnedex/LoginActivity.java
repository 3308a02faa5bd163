package fr.zalnedex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
  private static final String TAG = "LoginActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    
    // get various objects and values
    final TextInputEditText tvMail = findViewById(R.id.etEmail);
    final MaterialButton btCreateAccount = findViewById(R.id.btnCreateAccount);
    final MaterialButton btConnect = findViewById(R.id.btnLogin);
    final MaterialCardView cardContact = findViewById(R.id.btnContact);
    
    // Find the password field
    final TextInputLayout tilPassword = findViewById(R.id.tilPassword);
    final TextInputEditText etPassword = findViewById(R.id.etPassword);
    
    Intent intent = getIntent();
    String strLogin = intent.getStringExtra("login");
    // One-element arrays let the anonymous listeners below change these values, since captured
    // locals must be effectively final.
    final String[] savedPass = {intent.getStringExtra("pass")}; // Track saved password in current session
    final boolean[] isPrefilled = {false};
    
    // Set email
    tvMail.setText(strLogin);
    
    // Prefill password if saved and disable end icon
    if (savedPass[0] != null && !savedPass[0].isEmpty()) {
      // Eight dots stand in for the saved password so its real length never shows. While
      // isPrefilled is true, a login click reads savedPass instead of this text.
      etPassword.setText("••••••••");
      etPassword.setSelection(etPassword.getText().length()); // Move cursor to end
      isPrefilled[0] = true;
      // Disable the end icon when we have a saved password
      tilPassword.setEndIconMode(TextInputLayout.END_ICON_NONE);
    } else {
      // Ensure end icon is enabled when no saved password
      tilPassword.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
    }
    
    // Clear the flag and saved password when user edits the field
    etPassword.addTextChangedListener(new TextWatcher() {
      // Set around the setText below, which calls onTextChanged again before returning. That inner
      // call must not count as a user edit.
      private boolean internalChange = false;
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only clear if this is a user change, not our internal setText
        if (!internalChange && isPrefilled[0]) {
          // The first user edit of the dotted text empties the whole field, including the
          // character just typed. From then on the saved password is dropped and only typed text
          // is used.
          isPrefilled[0] = false;
          savedPass[0] = null; // Clear saved password for this session
          internalChange = true;
          etPassword.setText("");
          // Re-enable end icon when user starts editing
          tilPassword.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
          internalChange = false;
        }
      }
      
      @Override
      public void afterTextChanged(Editable s) {}
    });

    btCreateAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://app.vendor.example/SignIn/wizard.aspx"));
        startActivity(i);
      }
    });

    cardContact.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@vendor.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support vendor mobile");
        startActivity(intent);
      }
    });

    btConnect.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both fields are trimmed, so input made only of spaces counts as empty.
        if (tvMail.getText().toString().trim().length() > 0) {
          String password;
          // If password is prefilled (still has saved credential), use the in-memory saved password
          // This ensures network calls always have the real password, not dots
          if (isPrefilled[0]) {
            password = savedPass[0] != null ? savedPass[0].trim() : "";
          } else {
            password = etPassword.getText() != null ? etPassword.getText().toString().trim() : "";
          }
          
          if (password.length() > 0) {
            String login = tvMail.getText().toString().trim();
            // The button stays disabled until the request ends, which blocks duplicate logins.
            // handleLoginResponse or the IOException path re-enables it.
            v.setEnabled(false);
            performBackendLogin(login, password, btConnect);
          } else {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.app_password_empty), Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(LoginActivity.this, getResources().getString(R.string.app_login_empty), Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    // Check for error login
    if (ContextService.getErrorLogin()) {
      ContextService.setErrorLogin(false);
      Toast.makeText(this, "Le couple mail/mot de passe est incorrect", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Builds the body on the calling thread, then sends it on a new thread because network I/O is
   * not allowed on the main thread. Results return through runOnUiThread because views may only be
   * touched there.
   */
  private void performBackendLogin(String login, String password, Button button) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("userName", login);
      payload.put("password", password);
    } catch (JSONException jsonException) {
      // No request will be sent, so the button must be re-enabled here.
      button.setEnabled(true);
      Toast.makeText(this, R.string.app_backend_error, Toast.LENGTH_SHORT).show();
      Log.e(TAG, "Failed to build login payload", jsonException);
      return;
    }

    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        // The system property fr.zalnedex.backend points the sign-in at another backend, such as the
        // local stand-in in stubs/.
        URL url = new URL(System.getProperty("fr.zalnedex.backend", ContextService.UrlBackend));
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        // Both timeouts are 15000 ms, or 15 s. When one expires it throws SocketTimeoutException,
        // an IOException, which lands in the catch below.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream outputStream = connection.getOutputStream()) {
          outputStream.write(body);
          outputStream.flush();
        }

        int responseCode = connection.getResponseCode();
        // A non-2xx body is only readable from the error stream, because getInputStream throws for
        // those codes. getErrorStream can return null when there is no body, hence the check
        // below.
        InputStream stream = responseCode >= 200 && responseCode < 300
            ? connection.getInputStream()
            : connection.getErrorStream();
        String response = stream != null ? readStream(stream) : "";
        runOnUiThread(() -> handleLoginResponse(responseCode, response, login, password, button));
      } catch (IOException exception) {
        Log.e(TAG, "Unable to contact backend", exception);
        runOnUiThread(() -> {
          button.setEnabled(true);
          Toast.makeText(this, R.string.app_backend_error, Toast.LENGTH_SHORT).show();
        });
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }).start();
  }

  /**
   * Runs on the UI thread. Any 2xx status opens WebViewActivity. If the body is empty or not valid
   * JSON, the tokens and idOi stay "" and goToElloha3000 stays true. So do idOi and goToElloha3000
   * when the accessToken is missing or not a JWT.
   */
  private void handleLoginResponse(int responseCode, String response, String login, String password, Button button) {
    button.setEnabled(true);
    if (responseCode >= 200 && responseCode < 300) {
      boolean goToElloha3000 = true;
      String idOi = "";
      String accessToken = "";
      String refreshToken = "";
      if (response != null && !response.isEmpty()) {
        try {
          JSONObject jsonObject = new JSONObject(response);
          accessToken = jsonObject.optString("accessToken", "");
          refreshToken = jsonObject.optString("refreshToken", "");
          DecodedJWT decodedJWT = JWT.decode(accessToken);
          idOi = decodedJWT.getClaim("idOi").asString();
          String isElloha3000 = decodedJWT.getClaim("isElloha3000").asString();
          if (isElloha3000 != null) {
            // Only the exact string "1" gives true. Any other value gives false, and a missing
            // claim keeps the default true.
            goToElloha3000 = isElloha3000.equals("1");
            // Subscribes only when the isElloha3000 claim is present, and never for a missing or
            // all-zero id. Any other idOi becomes this device's messaging topic.
            if (idOi != null && !idOi.equals("00000000-0000-0000-0000-000000000000")) {
              FirebaseMessaging.getInstance().subscribeToTopic(idOi);
            }
          }
        } catch (JSONException | JWTDecodeException exception) {
          Log.w(TAG, "Unable to parse backend response", exception);
        }
      }

      Intent intent = new Intent(this, WebViewActivity.class);
      intent.putExtra("login", login);
      intent.putExtra("pass", password);
      intent.putExtra("accessToken", accessToken);
      intent.putExtra("refreshToken", refreshToken);
      intent.putExtra("goToElloha3000", goToElloha3000);
      intent.putExtra("idOi", idOi);
      startActivity(intent);
      // Zero for both animations turns off the activity transition.
      overridePendingTransition(0, 0);
    } else {
      Toast.makeText(this, R.string.app_login_failed, Toast.LENGTH_SHORT).show();
      if (response != null && !response.isEmpty()) {
        Log.e(TAG, "Login failed (" + responseCode + "): " + response);
      } else {
        Log.e(TAG, "Login failed with status code " + responseCode);
      }
    }
  }

  /**
   * readLine strips line terminators, so a multi-line body is joined with no separators. Closing
   * the reader also closes the stream.
   */
  private String readStream(InputStream inputStream) throws IOException {
    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    }
    return builder.toString();
  }

  /**
   * Reads the "MobileApp" claim, not the "isElloha3000" claim read in handleLoginResponse. "0"
   * gives false. Any other value, a missing claim, or a token that fails to decode gives true.
   */
  public static boolean shouldGoToElloha3000(String accessToken) {
    try {
      DecodedJWT decodedJWT = JWT.decode(accessToken);
      String mobileApp = decodedJWT.getClaim("MobileApp").asString();
      if (mobileApp != null) {
        return !mobileApp.equals("0");
      }
    } catch (JWTDecodeException ignored) {
      // Default to true when the token cannot be decoded.
    }
    return true;
  }
}
