package fr.zalnedex;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Unlike LoginActivity, this screen makes no network call. It passes the trimmed credentials as
 * the "login" and "pass" extras, the same keys LoginActivity sends to WebViewActivity.
 */
public class MainActivity extends AppCompatActivity {
  /**
   * Called when the activity is first created.
   * This is where you should do all of your normal static set up: create views, bind data to lists, and so on.
   * This method is passed a Bundle object containing the activity's previous state, if that state was captured.
   * Always followed by onStart().
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); // perform normal initialization
    setContentView(R.layout.activity_main); // set the layout to be used
    
    // get various objects and values
    final TextView tvMail = findViewById(R.id.txtMail);
    final TextView tvPassword = findViewById(R.id.txtPassword);
    Button btSignUp = findViewById(R.id.btSignUp);
    Button btConnect = findViewById(R.id.btConnect);
    // The regular face comes from the italic file. Both faces are loaded again on every onCreate.
    Typeface oRegular = Typeface.createFromAsset(getAssets(), "OpenSans-Italic.ttf");
    Typeface oBold = Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf");
    
    // set the font
    tvMail.setTypeface(oRegular);
    tvPassword.setTypeface(oRegular);
    btSignUp.setTypeface(oBold);
    btConnect.setTypeface(oBold);
    
    // listeners
    btSignUp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://app.vendor.example/SignIn/wizard.aspx"));
        startActivity(i); // display the sign-up page
      }
    });
    
    // listeners
    btConnect.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // check the login value (must be more than 0)
        if (tvMail.getText().toString().trim().length() > 0) {
          // check the password value (must be more than 0)
          if (tvPassword.getText().toString().trim().length() > 0) {
            // OK, we can now open the website
            Intent i = new Intent(MainActivity.this, WebViewActivity.class);
            i.putExtra("login", tvMail.getText().toString().trim()); // get the login
            i.putExtra("pass", tvPassword.getText().toString().trim()); // get the password
            startActivity(i);
            // Zero for both animations turns off the activity transition.
            overridePendingTransition(0, 0);
          }
          else
            Toast.makeText(MainActivity.this, getResources().getString(R.string.app_password_empty), Toast.LENGTH_SHORT).show();
        }
        else
          Toast.makeText(MainActivity.this, getResources().getString(R.string.app_login_empty), Toast.LENGTH_SHORT).show();
      }
    });
    
    // check for error login
    if (ContextService.getErrorLogin()) {
      // The flag is cleared before the toast so the message appears once per failed login, not on
      // every later creation.
      ContextService.setErrorLogin(false);
      Toast.makeText(this, "Le couple mail/mot de passe est incorrect",Toast.LENGTH_SHORT).show();
    }
  }
}
