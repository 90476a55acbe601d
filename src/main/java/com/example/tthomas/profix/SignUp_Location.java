/*
 * Collects the sign-up address, pre-filling city, state and ZIP from the device's position where
 * it can, and forwards it with the values received from the previous screen. onCreate reads the
 * incoming extras and sets the title by account type. It then either uses the last cached GPS fix
 * at once or asks for a single network update. onLocationChanged reverse-geocodes that one fix and
 * removes the listener. btnNextAction validates the form, converts the state through
 * Utils_DbValidation and starts SignUp_Notifications with every value as an extra, including the
 * coordinates held in GPSLatitude and GPSLongtitude.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SignUp_Location extends AppCompatActivity implements LocationListener {
    private final String TAG = getClass().getName();

    /**
     * Values carried along the sign-up chain. Because they start as "", an absent extra is
     * forwarded as an empty string, and the customerOrVendor equals checks still have a receiver.
     */
    String LinkedAuthEmail = "", authMethod = "", customerOrVendor = "", email = "", username = "", phone = "";

    EditText txtAddressOne;
    EditText txtAddressTwo;
    EditText txtCity;
    EditText txtState;
    EditText txtZip;
    Button btnNext;
    TextView textViewTitle;


    // Device location
    double GPSLongtitude;
    /**
     * These stay 0.0 until a fix arrives, so without one the next screen receives "0.0" for both
     * lat and lon.
     */
    double GPSLatitude;
    // From coordinates >> street address
    List<Address> addresses;
    Geocoder geocoder;
    // Location Manager
    LocationManager locationManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_location);

        btnNext = findViewById(R.id.btnNext);
        txtAddressOne = findViewById(R.id.txtAddressOne);
        txtAddressTwo = findViewById(R.id.txtAddressTwo);
        txtCity = findViewById(R.id.txtCity);
        txtState = findViewById(R.id.txtState);
        txtZip = findViewById(R.id.txtZip);
        textViewTitle = findViewById(R.id.textViewTitle);

        if (this.getIntent().hasExtra("LinkedAuthEmail")) LinkedAuthEmail = Objects.requireNonNull(this.getIntent().getExtras()).getString("LinkedAuthEmail");
        if (this.getIntent().hasExtra("authMethod")) authMethod = Objects.requireNonNull(this.getIntent().getExtras()).getString("authMethod");
        if (this.getIntent().hasExtra("customerOrVendor")) customerOrVendor = Objects.requireNonNull(this.getIntent().getExtras()).getString("customerOrVendor");
        if (this.getIntent().hasExtra("email")) email = Objects.requireNonNull(this.getIntent().getExtras()).getString("email");
        if (this.getIntent().hasExtra("username")) username = Objects.requireNonNull(this.getIntent().getExtras()).getString("username");
        if (this.getIntent().hasExtra("phone")) phone = Objects.requireNonNull(this.getIntent().getExtras()).getString("phone");

        // Header Text
        if ( customerOrVendor.equals("CUSTOMER") ) {
            textViewTitle.setText("Your Home Location");
        } else if ( customerOrVendor.equals("VENDOR") ) {
            textViewTitle.setText("Your Office Location");
        }

        // Get device location
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The lookup runs only when the device has a GPS provider and it is switched on. Otherwise
        // the form is left for manual entry.
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Check permissions
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without fine location permission, onCreate stops here; the views are already
                // bound, so manual entry still works.
                return;
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // With no cached GPS fix, updates are requested from the network provider at least
            // 1000 ms apart with a 0 m minimum distance. onLocationChanged unregisters on the
            // first callback, so at most one update is used.
            if (location == null)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            else onLocationChanged(location);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing the listener first makes the lookup happen once, whether this is called
        // directly from onCreate or as a callback.
        locationManager.removeUpdates(this);
        if ( location != null ) {
            GPSLongtitude = location.getLongitude();
            GPSLatitude = location.getLatitude();

            geocoder = new Geocoder( this, Locale.getDefault() );

            // Convert current location coordinates to street address
            try {
                // The Geocoder lookup can throw IOException when the service cannot answer; the
                // catch below shows a toast and leaves the fields untouched.
                addresses = geocoder.getFromLocation(GPSLatitude, GPSLongtitude, 1); // max 1 address
                if (addresses != null && addresses.size() > 0) {
                    String address = addresses.get(0).getAddressLine(0); // full address
                    String city = addresses.get(0).getLocality();
                    String state = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();
                    String zip = addresses.get(0).getPostalCode();

                    // Only fields that are empty after trimming are filled, so anything the user
                    // typed before the fix arrived is kept. Address line one is never filled from
                    // the result.
                    if ( txtCity.getText().toString().trim().length() == 0 ) txtCity.setText(city);
                    if ( txtState.getText().toString().trim().length() == 0 ) txtState.setText(state);
                    if ( txtZip.getText().toString().trim().length() == 0 ) txtZip.setText(zip);
                }
            } catch (IOException e) {
                Toast.makeText(this, "Could not get location!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else Toast.makeText(this, "Could not get location!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    protected void onDestroy() {
        // Unregisters here so that a network request still pending when the screen closes does not
        // call back into a finished activity.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    public void backButton(View view) { finish(); }

    public void btnNextAction(View view){
        // The address lines and city go through Utils_Main.upperCaseWords. State and ZIP keep the
        // user's text until the state is converted below.
        String addressOne = Utils_Main.upperCaseWords( txtAddressOne.getText().toString() );
        String addressTwo = Utils_Main.upperCaseWords( txtAddressTwo.getText().toString() );
        String city = Utils_Main.upperCaseWords(txtCity.getText().toString());
        String state = txtState.getText().toString();
        String zip = txtZip.getText().toString();

        // ===== Validation ===== //
        // Address
        if ( zip.trim().length() == 0 ) {
            Toast.makeText(this, "Please Enter a ZIP Code/Postal Code", Toast.LENGTH_SHORT).show();
        } else if ( !Utils_Main.MINIMAL_PROFILE_REQUIREMENTS && addressOne.trim().length() == 0 ) {
            Toast.makeText(this, "Please Enter an Address Line One", Toast.LENGTH_SHORT).show();
        } else if ( !Utils_Main.MINIMAL_PROFILE_REQUIREMENTS && city.trim().length() == 0 ) {
            Toast.makeText(this, "Please Enter a City", Toast.LENGTH_SHORT).show();
        } else if ( !Utils_Main.MINIMAL_PROFILE_REQUIREMENTS && state.trim().length() == 0 ) {
            Toast.makeText(this, "Please Enter a State", Toast.LENGTH_SHORT).show();
        } else { // ready to check address
            Utils_DbValidation db_validation = new Utils_DbValidation("USE_STATES");
            // The converted state replaces the typed one, both for the validity check and in the
            // extras sent on.
            state = db_validation.convertState(state);

            // Check the database for a valid state
            if ( state.trim().length() > 0 && !db_validation.isValidState(state) ) {
                Toast.makeText(this, "Please Enter a Valid State", Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(this, SignUp_Notifications.class);

                i.putExtra("LinkedAuthEmail", LinkedAuthEmail);
                i.putExtra("authMethod", authMethod);
                i.putExtra("customerOrVendor", customerOrVendor);
                i.putExtra("email", email);
                i.putExtra("username", username);
                i.putExtra("phone", phone);
                // Location
                i.putExtra("addressOne", addressOne);
                i.putExtra("addressTwo", addressTwo);
                i.putExtra("city", city);
                i.putExtra("state", state);
                i.putExtra("zip", zip);
                // The coordinates are sent as strings, for example "0.0" when no fix was obtained.
                i.putExtra("lat", String.valueOf(GPSLatitude));
                i.putExtra("lon", String.valueOf(GPSLongtitude));

                startActivity(i);
            }
        }
    }
}
