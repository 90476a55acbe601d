/*
 * Lets a signing-up user enter any number of insurance rows, flattens them into one delimited
 * string and posts it to the server, encrypted with the stored user ID. onCreate and the add
 * handler inflate rows into parentInsuranceLinearLayout, and the delete handler removes them.
 * UpdateInsurance reads every row, starts UpdateInsuranceAsyncTask and schedules a TaskCanceler
 * with the same progress dialog. The task's flag records how the request ended: 1 when a body was
 * read, 0 after an exception, 2 after a non-200 reply. On a "success" status the activity forwards
 * its incoming extras plus phoneNumber and strUserID to SignUp_OtpVerification and finishes.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp_Insurance extends AppCompatActivity {

    private final String TAG = this.getClass().getName();
    /**
     * Returned by getString when the "AppData" preferences hold no "UserID".
     */
    public static final String DEFAULT1 = "N/A";
    private TaskCanceler taskCanceler;
    /**
     * Created while the activity is constructed on the main thread, so the runnable posted to it
     * later runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * phoneNumber keeps "" unless the launching intent carries that extra. strUserID is read in
     * onCreate and sent with every update.
     */
    String strUserID, phoneNumber = "";
    /**
     * Assigned in onPreExecute, which runs inside execute(). The TaskCanceler built just after
     * receives this dialog.
     */
    ProgressDialog pd;

    private LinearLayout parentInsuranceLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_insurance);

        // pass phone number
        Intent intent = getIntent();
        if (getIntent().hasExtra("phoneNumber")){
            phoneNumber = Objects.requireNonNull(intent.getExtras()).getString("phoneNumber");
        }
        parentInsuranceLinearLayout = (LinearLayout)findViewById(R.id.parent_insurance_linear_layout);

        // Restore saved data from SharedPreference
        SharedPreferences prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // If no ID is stored, DEFAULT1 ("N/A") is used and sent as the user ID.
        strUserID = prefs.getString("UserID", DEFAULT1);

        // One empty row is added at start, so the screen opens with a row ready to fill.
        AddInsuranceDetails();
    }

    public void onAddInsuranceField(View v) {
        AddInsuranceDetails();
    }

    // dynamically add layout row
    public void AddInsuranceDetails(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // inflate a new insurance row and append it to the end of the list
        View rowView = inflater.inflate(R.layout.layout_insurance_row_add, parentInsuranceLinearLayout, false);
        // inflate gets the parent with attachToRoot false, so the row takes that parent's layout
        // params without being attached twice. Index getChildCount() appends it after the existing
        // rows.
        parentInsuranceLinearLayout.addView(rowView, parentInsuranceLinearLayout.getChildCount());
    }

    public void onInsuranceDelete(View v) {
        if (parentInsuranceLinearLayout.getChildCount() > 0) {
            // The tapped control's grandparent is taken to be the row, so the delete control must
            // sit exactly two levels inside its row. Removing it drops only the row whose button
            // was tapped.
            parentInsuranceLinearLayout.removeView((View) v.getParent().getParent());
        }
    }

    /**
     * Rows are flattened into one "|"-separated list of four fields each, e.g. two rows give
     * "A|P|G|1|B|Q|H|2". A "|" typed into a field is left out, since it would shift every later
     * field, and no rows gives "".
     * Every child must hold all four EditText ids.
     */
    public void UpdateInsurance(View view){
        int count = parentInsuranceLinearLayout.getChildCount();
        String values = "";
        for (int i = 0; i < count; i++) {
            View child = parentInsuranceLinearLayout.getChildAt(i);

            EditText txtProviderName = (EditText) child.findViewById(R.id.txtProviderName);
            EditText txtPlan = (EditText) child.findViewById(R.id.txtPlan);
            EditText txtGroupName = (EditText) child.findViewById(R.id.txtGroupName);
            EditText txtGroupNumber = (EditText) child.findViewById(R.id.txtGroupNumber);

            String insuranceProviderName = txtProviderName.getText().toString().replace("|", "");
            String insurancePlan = txtPlan.getText().toString().replace("|", "");
            String insuranceGroupName = txtGroupName.getText().toString().replace("|", "");
            String insuranceGroupNumber = txtGroupNumber.getText().toString().replace("|", "");

            // The separator is added only between rows, so one row gives "A|P|G|1" with no leading
            // "|". An empty first row contributes "|||", which already makes values non-empty, so
            // a second row is still preceded by "|".
            if (values.length() > 0) {
                values += "|";
            }

            values += insuranceProviderName + "|";
            values += insurancePlan + "|";
            values += insuranceGroupName + "|";
            values += insuranceGroupNumber;
        }

        // The two strings reach doInBackground as args[0] (user ID) and args[1] (flattened rows).
        UpdateInsuranceAsyncTask task = new UpdateInsuranceAsyncTask();
        task.execute(strUserID, values);
        taskCanceler = new TaskCanceler(task, false, this, null, pd);
        // Scheduled right after execute(), so the canceler holds the dialog shown for this
        // request.
        handler.postDelayed(taskCanceler,  Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS.intValue());
    }

    /**
     * Writes to the activity's pd field rather than a field of its own, so the dialog it shows is
     * the one UpdateInsurance hands to TaskCanceler.
     */
    public class UpdateInsuranceAsyncTask extends AsyncTask<String, Void, String> {

        int flag = 1;
        String UpdateInsurance_URL;
        protected void onPreExecute() {
            super.onPreExecute();
            UpdateInsurance_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_UPDATE_USER_INSURANCE_URL);
            pd = new ProgressDialog(SignUp_Insurance.this);
            pd.setMessage("Updating Profile... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        protected String doInBackground(String... args) {

            String user_id = args[0];
            String user_insurance_data = args[1];

            StringBuilder sb = new StringBuilder();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(UpdateInsurance_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();

                // The user ID and this activity are passed to encryptUser along with the row
                // string. Only the encrypted result goes into the JSON body.
                String encryptedData = Rijndael.encryptUser(user_insurance_data, user_id, SignUp_Insurance.this);
                Log.d(TAG, user_insurance_data);
                Log.d(TAG, encryptedData);

                JSONObject mainJsonObject = new JSONObject();
                mainJsonObject.put("userDataEncrypted", encryptedData);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(mainJsonObject.toString());
                wr.flush();
                wr.close();

                int HttpResult =conn.getResponseCode();

                Log.d(TAG, "TEST1234567890");
                Log.d(TAG, String.valueOf(HttpResult));

                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    Log.d(TAG, "HTTP_OK");
                    BufferedReader br = null;
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    br.close();

                    Log.d(TAG, sb.toString());
                    Log.d(TAG, "TEST123456789");

                    Log.d(TAG, sb.toString().replaceAll("\\\\", ""));
                } else
                {
                    Log.d(TAG, conn.getResponseMessage());
                    // Returning here skips the trimming. onPostExecute then gets null with flag 2
                    // and shows the generic failure toast.
                    flag = 2;
                    return null;
                }

                // strip the wrapping characters around the JSON payload
                sb.deleteCharAt(0);
                // Six characters come off the front and three off the end, the first end deletion
                // being the "\n" appended after the last line. A body under nine characters makes
                // deleteCharAt throw, which is caught below as flag 0.
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                Log.d(TAG, Utils_Main.sbToCleanString(sb));
                return Utils_Main.sbToCleanString(sb);
            } catch (MalformedURLException e) {
                Log.d(TAG, "CATCH 1", e);
                flag = 0;
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "CATCH 2", e);
                flag = 0;
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d(TAG, "CATCH 3", e);
                flag = 0;
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            }
            // Reached only after a catch, with flag already 0.
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (flag == 1){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String STATUS = "";
                    String reason = "";
                    // The has() checks let a missing key fall back to "". A reply without a status
                    // ends in the last else branch, and one without a reason shows a fixed
                    // message.
                    if (jsonObject.has("status")) {
                        STATUS = jsonObject.getString("status");
                    }

                    if (jsonObject.has("reason")) {
                        reason = jsonObject.getString("reason");
                    }

                    if (STATUS.equals("success")){
                        // Stop progressdialog
                        pd.dismiss();

                        Intent intent = new Intent(SignUp_Insurance.this, SignUp_OtpVerification.class);
                        //send this data to next activity (with what SignUp_VendorTrade passed on)
                        intent.putExtras(getIntent());
                        intent.putExtra("phoneNumber", phoneNumber);
                        intent.putExtra("strUserID", strUserID);
                        startActivity(intent);
                        // finish() removes this screen, so going back from OTP verification does
                        // not return to it.
                        finish();
                    } else if (STATUS.equals("failure")){
                        // Stop progressdialog
                        pd.dismiss();
                        if (reason.length() > 0){
                            Toast.makeText(SignUp_Insurance.this, reason, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SignUp_Insurance.this, "Error!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Stop progressdialog
                        pd.dismiss();
                        if (reason.length() > 0){
                            Toast.makeText(SignUp_Insurance.this, reason, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SignUp_Insurance.this, "Failed to update insurance", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    // Reached when result is not valid JSON. getString is only called after has(),
                    // so a missing key does not land here.
                    pd.dismiss();
                    Toast.makeText(SignUp_Insurance.this, "Failed to update insurance", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (flag == 0){
                // Stop progressdialog
                pd.dismiss();
                Toast.makeText(SignUp_Insurance.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
            } else {
                // Stop progressdialog
                pd.dismiss();
                // flag 2: the server answered with a non-200 code.
                Toast.makeText(SignUp_Insurance.this, "Failed to update insurance", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
