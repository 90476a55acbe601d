/*
 * Runs the vendor step of sign-up: onCreate copies the sign-up details passed in the Intent, reads
 * the stored user ID and starts LoadTradeCategoriesAsyncTask, whose success fills
 * CategoryArrayList and CategoryHashMap and adds the first trade row. The user adds and removes
 * rows, each a category spinner plus a licence field, inside parentLinearLayout. UpdateTrade joins
 * the rows into one pipe-separated string and starts UpgradeToVendorAsyncTask, and only its
 * "success" reply starts UpdateTradeCategoriesAsyncTask, whose own success opens the insurance,
 * OTP or sign-in screen. Every task POSTs a JSON body holding one key, userDataEncrypted, and
 * trims the reply before parsing it, and every task this activity starts is paired with a
 * TaskCanceler posted on the shared handler after the timeout.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp_VendorTrade extends AppCompatActivity
{
    /**
     * Holds the runtime class's fully qualified name, for example
     * com.example.tthomas.profix.SignUp_VendorTrade, and it tags every Log call in the inner
     * tasks.
     */
    private final String TAG = this.getClass ().getName ();

    /**
     * First bound to the spinner in the activity layout, then reassigned by AddTradeDetails so it
     * always points at the spinner of the row added most recently.
     */
    Spinner SpinnerTradeType;
    /**
     * Rebuilt for every added row, so each row's spinner has its own adapter over whatever list
     * CategoryArrayList held at that moment.
     */
    ArrayAdapter<String> loadSpinnerValues;
    /**
     * Category names in the order the load task read them from the reply; the load task replaces
     * the whole list, it does not add to the old one.
     */
    ArrayList<String> CategoryArrayList = new ArrayList<> ();
    EditText txtLicense;
    Button btnPost;
    ProgressDialog pd;
    private TaskCanceler taskCanceler;       // For task timeout
    /**
     * Holds one inflated trade row per child, and UpdateTrade reads the rows back from it by
     * index.
     */
    private LinearLayout parentLinearLayout;
    /**
     * Read from the AppData preferences in onCreate and sent as the first argument of the upgrade
     * and category tasks, which pass it to Rijndael.encryptUser as the key.
     */
    String strUserID = "";
    /**
     * Returned by the preference lookup when no UserID has been stored, so strUserID is never null
     * after onCreate.
     */
    public static final String DEFAULT1 = "N/A";
    Boolean otpVerification = true;    //used for hiding the otp screen
    String phoneNumber = "";
    /**
     * Starts false, which makes onBackPressed ignore the back key while it stays false.
     */
    Boolean shouldAllowBack = false;
    String companyName = "";
    /**
     * Set by UpdateTrade to the joined "name|license" string just before the upgrade task starts,
     * and read by that task's onPostExecute when it starts the category update.
     */
    String strFilledTradeCats = "";
    String email = "";
    String firstName = "";
    String lastName = "";
    String intentCustomerOrVendor = "";
    /**
     * The three flags below default to "0" and are replaced only when the Intent carries the extra
     * with the same name; they travel to the upgrade task unchanged.
     */
    String strEmailChecked = "0";
    String strSMSchecked = "0";
    String strShareInfoChecked = "0";

    /**
     * Created with the activity on the main thread, so the TaskCanceler runnables posted to it run
     * on that thread once the timeout has passed.
     */
    private Handler handler = new Handler ();
    /**
     * Maps a category name to its code, the reverse of the reply's code-to-name pairs; UpdateTrade
     * uses it to turn the first row's name into the code the upgrade task sends.
     */
    HashMap<String, String> CategoryHashMap = new HashMap<> ();

    @Override
    public void onBackPressed ()
    {
        // When the flag is false the override returns without calling super, so the back key does
        // nothing on this screen.
        if (this.shouldAllowBack)
        {
            super.onBackPressed ();
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_sign_up_vendor_trade);

        // Each optional extra below is copied only when present; a missing extra leaves the field
        // at its initial value, an empty string or "0".
        Intent intent = getIntent ();
        if (getIntent ().hasExtra ("phoneNumber"))
        {
            Bundle extras = intent.getExtras ();
            // hasExtra returned true, so the extras Bundle exists and requireNonNull does not
            // throw here.
            this.phoneNumber = (Objects.requireNonNull (extras)).getString ("phoneNumber");
        }

        if (getIntent ().hasExtra ("intentCustomerOrVendor"))
        {
            Bundle extras = intent.getExtras ();
            this.intentCustomerOrVendor = (Objects.requireNonNull (extras)).getString ("intentCustomerOrVendor");
        }

        if (getIntent ().hasExtra ("email"))
        {
            this.email = Objects.requireNonNull (getIntent ().getExtras ()).getString ("email");
        }

        if (getIntent ().hasExtra ("firstName"))
        {
            this.firstName = Objects.requireNonNull (getIntent ().getExtras ()).getString ("firstName");
        }

        if (getIntent ().hasExtra ("lastName"))
        {
            this.lastName = Objects.requireNonNull (getIntent ().getExtras ()).getString ("lastName");
        }

        if (getIntent ().hasExtra ("companyName"))
        {
            this.companyName = Objects.requireNonNull (getIntent ().getExtras ()).getString ("companyName");
        }

        if (getIntent ().hasExtra ("strEmailChecked"))
        {
            this.strEmailChecked = Objects.requireNonNull (getIntent ().getExtras ()).getString ("strEmailChecked");
        }

        if (getIntent ().hasExtra ("strSMSchecked"))
        {
            this.strSMSchecked = Objects.requireNonNull (getIntent ().getExtras ()).getString ("strSMSchecked");
        }

        if (getIntent ().hasExtra ("strShareInfoChecked"))
        {
            this.strShareInfoChecked = Objects.requireNonNull (getIntent ().getExtras ()).getString ("strShareInfoChecked");
        }

        // These views must be bound before the load task finishes, because its success path calls
        // AddTradeDetails, which adds to parentLinearLayout.
        btnPost = (Button) findViewById (R.id.btnPost);
        txtLicense = (EditText) findViewById (R.id.txtLicense);
        SpinnerTradeType = (Spinner) findViewById (R.id.SpinnerTradeType);
        parentLinearLayout = (LinearLayout) findViewById (R.id.parent_linear_layout);

        /* Change "Complete Sign Up" button text to "Next" if it's going to Insurance Page */
        if (Utils_Main.INSURANCE_STEP_IN_SIGN_UP)
        {
            // The same INSURANCE_STEP_IN_SIGN_UP flag chooses where the success chain goes next:
            // true leads to SignUp_Insurance, false leads to OTP verification or sign-in.
            btnPost.setText ("NEXT");
        }
        else
        {
            btnPost.setText ("COMPLETE SIGN UP");
        }

        /* Get preference values */
        SharedPreferences appData = this.getSharedPreferences ("AppData", Context.MODE_PRIVATE);
        // The preferences file is opened in MODE_PRIVATE, so only this app can read the stored
        // UserID.
        this.strUserID = appData.getString ("UserID", SignUp_VendorTrade.DEFAULT1);

        // Declared final so that its pd field can be handed to the TaskCanceler built just after
        // execute.
        final LoadTradeCategoriesAsyncTask asyncTask = new LoadTradeCategoriesAsyncTask ();

        /* Run task to load Trade Category List */
        asyncTask.execute ("");

        /* Setup Task Canceler (after execute: onPreExecute has made the task's dialog) */
        this.taskCanceler = new TaskCanceler (asyncTask, false, SignUp_VendorTrade.this, null, asyncTask.pd);
        // If the load has not finished within ASYNC_TIMEOUT_AFTER_X_MILISECONDS, the canceler
        // receives the task and its dialog; what it then does is up to TaskCanceler.
        this.handler.postDelayed (this.taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    /**
     * Public and taking a View, the signature a layout onClick handler needs; the View is not
     * read, and each call adds one empty row.
     */
    public void onAddField (View v)
    {
        // Each call appends one more row, so the number of rows equals the number of calls plus
        // the one row the load task adds.
        AddTradeDetails ();
    }

    /**
     * Builds one trade row and appends it, filling its spinner with the categories loaded so far;
     * called only after a successful load or from onAddField.
     */
    private void AddTradeDetails ()
    {
        //Add Trade Category & License details
        LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the row is only inflated here, and addView below attaches it
        // exactly once.
        View rowView = inflater.inflate (R.layout.layout_trade_row_add, parentLinearLayout, false);

        // Add the new row at the end of the list.
        parentLinearLayout.addView (rowView, parentLinearLayout.getChildCount ());

        /* Load Spinner Drop Down Item Texts */
        SpinnerTradeType = (Spinner) rowView.findViewById (R.id.SpinnerTradeType);
        this.loadSpinnerValues = new ArrayAdapter<> (SignUp_VendorTrade.this, R.layout.layout_spinner_item_text, this.CategoryArrayList);
        this.loadSpinnerValues.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        SpinnerTradeType.setAdapter (this.loadSpinnerValues);
        // Selects the category named "Other"; indexOf returns -1 when no such name was loaded, and
        // the spinner receives that position.
        SpinnerTradeType.setSelection (this.CategoryArrayList.indexOf ("Other"), true);
    }

    /**
     * Removes the row that holds the clicked control; it relies on that control sitting two levels
     * below the row's root view.
     */
    public void onDelete (View v)
    {
        // With no rows left there is nothing to remove, so the click is ignored.
        if (parentLinearLayout.getChildCount () > 0)
        {
            // The clicked view's parent is its container and the grandparent is the row added to
            // parentLinearLayout, so that row is removed from the list.
            parentLinearLayout.removeView ((View) v.getParent ().getParent ());
        }
    }

    /**
     * Public and taking a View so the layout's button can call it; the View is not read. It
     * validates the row count, builds the trade string and starts the upgrade chain.
     */
    public void UpdateTrade (View v)
    {
        String saveToDB = "";
        String firstTrade = "";

        //Get Number of Rows
        int count = parentLinearLayout.getChildCount ();
        List<String> dataToSave = new ArrayList<> ();

        // Collect the selected trade of each row
        for (int i = 0; i < count; i++)
        {
            // getChildAt walks the rows in screen order, and the saved string keeps that order.
            View view = parentLinearLayout.getChildAt (i);
            Spinner spinner = (Spinner) view.findViewById (R.id.SpinnerTradeType);
            String strSpSelectTrade = spinner.getSelectedItem ().toString ();
            dataToSave.add (strSpSelectTrade);
        }

        // Prepare Trade Category List for Saving
        for (int i = 0; i < count; i++)
        {
            // The second pass reads the spinner and the licence field of the same row, so each
            // name is paired with its own licence.
            View view = parentLinearLayout.getChildAt (i);
            Spinner spinner = (Spinner) view.findViewById (R.id.SpinnerTradeType);
            EditText license = (EditText) view.findViewById (R.id.txtLicense);

            // Takes the first row whose selected name is not blank; in practice that is row 0,
            // whose name is later turned into the code the upgrade task sends.
            if (firstTrade.trim ().length () == 0)
            {
                firstTrade = spinner.getSelectedItem ().toString ();
            }

            // Each row adds "name|license". Rows are joined with "|" and there is no trailing
            // separator. For example, Plumbing with licence A1 plus Other with an empty licence
            // gives "Plumbing|A1|Other|". A "|" typed into a licence is left out.
            saveToDB += spinner.getSelectedItem ().toString () + "|";
            saveToDB += license.getText ().toString ().replace ("|", "");

            // The separator goes only between rows; the last row ends with its licence text, which
            // is empty when no licence was typed.
            if (i != (count - 1))
            {
                saveToDB += "|";
            }
        }

        // Zero rows means every row was deleted or the load never added one; only a toast is shown
        // and no request is made.
        if (count == 0)
        {
            Toast.makeText (SignUp_VendorTrade.this, "Trade Category is Required (Select Other if None Match)", Toast.LENGTH_SHORT).show ();
        }
        else
        {
            // Stored on the activity because the category request is started later, from the
            // upgrade task's onPostExecute, and it reads the string from this field.
            this.strFilledTradeCats = saveToDB;

            final UpgradeToVendorAsyncTask asyncTask = new UpgradeToVendorAsyncTask ();

            /* Run task to upgrade the account to vendor */
            asyncTask.execute (this.strUserID, this.companyName, this.strEmailChecked, this.strSMSchecked, this.CategoryHashMap.get (firstTrade), this.strShareInfoChecked);

            /* Setup Task Canceler (after execute: onPreExecute has made the task's dialog) */
            this.taskCanceler = new TaskCanceler (asyncTask, false, SignUp_VendorTrade.this, null, asyncTask.pd);
            // This replaces the taskCanceler field, so the field now refers to the canceler of the
            // upgrade request.
            this.handler.postDelayed (this.taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
        }
    }

    /* AsyncTask for Updating Trade Categories */
    @SuppressWarnings("ALL")
    public class UpdateTradeCategoriesAsyncTask extends AsyncTask<String, Void, String>
    {
        /**
         * Sends every row's "name|license" string for the user. It is started only after
         * UpgradeToVendorAsyncTask returns a "success" status.
         */
        ProgressDialog pd;
        /**
         * Stays 1 unless a catch in doInBackground sets it to 0; onPostExecute picks the
         * no-internet toast for 0 and parses the reply for 1.
         */
        int flag = 1;
        String UpdateTradeCategories_URL;

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();

            // Prepare the URL for the Update Trade Categories AsyncTask.
            this.UpdateTradeCategories_URL = getString (R.string.NEW_SITE_URL) + getString (R.string.NEW_UPDATE_TRADE_CATEGORIES);
            // The dialog cannot be cancelled by the user, so it stays up until one of the
            // onPostExecute branches dismisses it, or until the canceler acts on it.
            this.pd = new ProgressDialog (SignUp_VendorTrade.this);
            this.pd.setMessage (getString (R.string.UpdateProfileAsyncTaskMessage));
            this.pd.setProgressStyle (ProgressDialog.STYLE_SPINNER);
            this.pd.setCancelable (false);
            this.pd.show ();
        }

        /**
         * Runs off the main thread: it encrypts the second argument with the first as key, POSTs
         * it and returns the trimmed reply, or null after any exception.
         */
        @Override
        protected String doInBackground (String... arg0)
        {
            String res = null;
            /*
             Prepare Parameters for Client POST
            */
            String strKey = arg0[0];
            // The joined "name|license" string from strFilledTradeCats, which is sent as one
            // encrypted value.
            String strUserData = arg0[1];
            HttpURLConnection conn = null;
            try
            {
                /*
                  Init connection
                 */
                URL url = new URL (this.UpdateTradeCategories_URL);
                conn = (HttpURLConnection) url.openConnection ();
                conn.setRequestMethod ("POST");
                conn.setDoInput (true);
                conn.setDoOutput (true);
                conn.setRequestProperty ("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces an earlier value for the same header, so the request
                // is sent with plain application/json.
                conn.setRequestProperty ("Content-Type", "application/json");
                // The connection must exist before getOutputStream; getResponseCode further down
                // then completes the exchange.
                conn.connect ();

                /*
                  Encrypt user data based on key.
                 */
                String strUserDataEncrypted = Rijndael.encryptUser (strUserData, strKey, SignUp_VendorTrade.this);

                /*
                  Prepare Json Payload to POST
                 */
                JSONObject jsonBody = new JSONObject ();
                jsonBody.put ("userDataEncrypted", strUserDataEncrypted);

                /*
                  POST Request
                 */
                DataOutputStream os = new DataOutputStream (conn.getOutputStream ());
                // writeBytes sends one byte per char, its low eight bits, so the body goes out as
                // the JSON text byte for byte only while it stays within one-byte characters.
                os.writeBytes (jsonBody.toString ());

                os.flush ();
                os.close ();

                /*
                  Get Response from POST
                 */
                StringBuilder sb = new StringBuilder ();
                // Reading the status code waits for the server's reply to the body written above.
                int HttpResult = conn.getResponseCode ();
                Log.d (TAG, "TEST1234567890");
                Log.d (TAG, String.valueOf (HttpResult));

                /*
                  Read response
                 */
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    Log.d (TAG, "HTTP_OK");
                    // Each line read loses its line break and gets "\n" appended, so the buffer
                    // ends with a newline.
                    BufferedReader br = new BufferedReader (new InputStreamReader (conn.getInputStream (), "utf-8"));
                    try
                    {
                        String line;
                        while ((line = br.readLine ()) != null)
                        {
                            sb.append (line).append ("\n");
                        }
                    }
                    finally
                    {
                        // The finally closes the reader even when a readLine throws, before the
                        // exception reaches the outer catches.
                        br.close ();
                    }
                }
                else
                {
                    Log.d (TAG, conn.getResponseMessage ());
                }
                // The six deletes at the front and three at the end trim the reply before
                // cleaning; for one 20-character line the buffer holds 21 characters with its
                // newline, and 12 remain, characters 7 to 18. A non-200 reply leaves the buffer
                // empty, so the first delete throws StringIndexOutOfBoundsException, the final
                // catch sets flag to 0 and the user sees the no-internet toast.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (sb.length () - 1);
                sb.deleteCharAt (sb.length () - 1);
                sb.deleteCharAt (sb.length () - 1);


                Log.d (TAG, sb.toString ().replaceAll ("\\\\", ""));

                // res is set only when every step above succeeds; after any exception it stays
                // null and flag is 0.
                res = Utils_Main.sbToCleanString (sb);

            } catch (MalformedURLException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 1", e);
                this.flag = 0;
            } catch (IOException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 2", e);
                this.flag = 0;
            } catch (JSONException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 3", e);
                this.flag = 0;
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 4", e);
                this.flag = 0;
            }
            finally
            {
                // conn is null only when the URL or openConnection threw, so disconnect runs
                // whenever a connection was opened.
                if (conn != null)
                {
                    conn.disconnect ();
                }
            }

            return res;
        }

        @Override
        protected void onPostExecute (String result)
        {
            // Runs on the main thread, so it can show toasts, start activities and dismiss the
            // dialog.
            super.onPostExecute (result);

            if (this.flag == 1)
            {
                try
                {
                    // The keys status and reason are optional; missing keys leave their strings
                    // empty, which lands in the final else branch below.
                    JSONObject jObj = new JSONObject (result);

                    String tagSuccess = "";
                    String tagReason = "";

                    if (jObj.has ("status"))
                    {
                        tagSuccess = jObj.getString ("status");
                    }

                    if (jObj.has ("reason"))
                    {
                        tagReason = jObj.getString ("reason");
                    }

                    // Only "success" moves the user on, and a non-empty reason is shown before
                    // leaving this screen.
                    if (tagSuccess.equals ("success"))
                    {
                        if (tagReason.length ()>0)
                        {
                            Toast.makeText (SignUp_VendorTrade.this, tagReason, Toast.LENGTH_SHORT).show ();
                        }

                        if (Utils_Main.INSURANCE_STEP_IN_SIGN_UP)
                        {
                            // Carries the same sign-up fields onward and adds strUserID, which
                            // this screen read from preferences.
                            Intent intent = new Intent (SignUp_VendorTrade.this, SignUp_Insurance.class);
                            intent.putExtra ("phoneNumber", SignUp_VendorTrade.this.phoneNumber);
                            intent.putExtra ("intentCustomerOrVendor", SignUp_VendorTrade.this.intentCustomerOrVendor);
                            intent.putExtra ("email", SignUp_VendorTrade.this.email);
                            intent.putExtra ("firstName", SignUp_VendorTrade.this.firstName);
                            intent.putExtra ("lastName", SignUp_VendorTrade.this.lastName);
                            intent.putExtra ("companyName", SignUp_VendorTrade.this.companyName);
                            intent.putExtra ("strUserID", SignUp_VendorTrade.this.strUserID);

                            startActivity (intent);
                            // Close this activity
                            SignUp_VendorTrade.this.finish ();
                        }
                        else
                        {
                            // With otpVerification at its initial true this branch is taken and
                            // the phone number is handed to the OTP screen.
                            if(otpVerification == true)
                            {
                                Intent intent = new Intent (SignUp_VendorTrade.this, SignUp_OtpVerification.class);
                                intent.putExtra ("phoneNumber", SignUp_VendorTrade.this.phoneNumber);
                                intent.putExtra ("intentCustomerOrVendor", SignUp_VendorTrade.this.intentCustomerOrVendor);
                                intent.putExtra ("email", SignUp_VendorTrade.this.email);
                                intent.putExtra ("firstName", SignUp_VendorTrade.this.firstName);
                                intent.putExtra ("lastName", SignUp_VendorTrade.this.lastName);
                                intent.putExtra ("companyName", SignUp_VendorTrade.this.companyName);
                                intent.putExtra ("strUserID", SignUp_VendorTrade.this.strUserID);

                                startActivity (intent);
                                // Close this activity
                                finish ();
                            }
                            else
                            {
                                // Switch to Sign In Page
                                startActivity (new Intent (SignUp_VendorTrade.this, SignIn_Screen.class));
                                // getString throws JSONException when the reply has no Message
                                // key; the catch below then dismisses the dialog and shows the
                                // failure toast.
                                Toast.makeText (SignUp_VendorTrade.this, jObj.getString ("Message"), Toast.LENGTH_SHORT).show ();
                                // Close this activity
                                finish ();
                            }
                        }
                        // Reached after startActivity and finish have been called; finish only
                        // schedules the close, so the dialog can still be dismissed here.
                        this.pd.dismiss ();
                    }
                    else if (tagSuccess.equals ("failure"))
                    {
                        // An explicit "failure" reply and any other status are handled alike: the
                        // dialog closes and the server's reason, or a fixed message, is shown
                        // while the user stays on this screen.
                        this.pd.dismiss ();
                        if(tagReason.length () > 0)
                        {
                            Toast.makeText (SignUp_VendorTrade.this, tagReason, Toast.LENGTH_SHORT).show ();
                        }
                        else
                        {
                            Toast.makeText (SignUp_VendorTrade.this, "Failed to update trade categories", Toast.LENGTH_SHORT).show ();
                        }
                    }
                    else
                    {
                        this.pd.dismiss ();
                        if(tagReason.length () > 0)
                        {
                            Toast.makeText (SignUp_VendorTrade.this, tagReason, Toast.LENGTH_SHORT).show ();
                        }
                        else
                        {
                            Toast.makeText (SignUp_VendorTrade.this, "Failed to update trade categories", Toast.LENGTH_SHORT).show ();
                        }
                    }

                }
                catch (JSONException e)
                {
                    /* Error in Parsing Value */
                    this.pd.dismiss ();
                    // Reached when the reply is not valid JSON, or when the Message lookup in the
                    // sign-in branch fails.
                    Toast.makeText (SignUp_VendorTrade.this, "Failed to update trade categories", Toast.LENGTH_SHORT).show ();
                    e.printStackTrace ();
                }
            }
            else if (this.flag == 0)
            {
                // flag 0 means an exception in doInBackground, including the empty-buffer delete
                // after a non-200 reply, so every such failure shows the no-internet message.
                this.pd.dismiss ();
                Toast.makeText (SignUp_VendorTrade.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show ();
            }
        }
    }//end of UpdateTradeCategoriesAsyncTask
    
    /* AsyncTask for Updating Company Name */
    @SuppressWarnings("ALL")
    public class UpdateCompanyNameAsyncTask extends AsyncTask<String, Void, String>
    {
        /**
         * Sends the activity's companyName, encrypted with the first argument as key, and on any
         * reply that parses as JSON moves on the way the category task does, whatever its status
         * value.
         */
        ProgressDialog pd;
        int flag = 1;
        String UpdateCompanyName_URL;

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();

            // Prepare the URL for the Update Company Name AsyncTask.
            this.UpdateCompanyName_URL = getString (R.string.NEW_SITE_URL) + getString (R.string.NEW_UPDATE_COMPANY_NAME_URL);
            this.pd = new ProgressDialog (SignUp_VendorTrade.this);
            this.pd.setMessage (getString (R.string.UpdateProfileAsyncTaskMessage));
            this.pd.setProgressStyle (ProgressDialog.STYLE_SPINNER);
            this.pd.setCancelable (false);
            this.pd.show ();
        }

        @Override
        protected String doInBackground (String... arg0)
        {
            // Only arg0[0] is read; the value sent is taken from the companyName field at the time
            // the task runs.
            String res = null;
            /*
             Prepare Parameters for Client POST
            */
            String strKey = arg0[0];
            try
            {
                /*
                  Init connection
                 */
                URL url = new URL (this.UpdateCompanyName_URL);
                // conn is local to the try block here, so no finally disconnects it, unlike the
                // other three tasks.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection ();
                conn.setRequestMethod ("POST");
                conn.setDoInput (true);
                conn.setDoOutput (true);
                conn.setRequestProperty ("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty ("Content-Type", "application/json");
                conn.connect ();

                /*
                  Prepare params
                 */
                String strUserData = SignUp_VendorTrade.this.companyName;

                /*
                  Encrypt user data based on key.
                 */
                String strUserDataEncrypted = Rijndael.encryptUser (strUserData, strKey, SignUp_VendorTrade.this);

                Log.d (TAG, strUserData);
                Log.d (TAG, strUserDataEncrypted);
                /*
                  Prepare Json Payload to POST
                 */
                JSONObject jsonBody = new JSONObject ();
                // Same single-key payload as the other tasks, so the server reads the encrypted
                // company name from userDataEncrypted.
                jsonBody.put ("userDataEncrypted", strUserDataEncrypted);

                /*
                  POST Request
                 */
                DataOutputStream os = new DataOutputStream (conn.getOutputStream ());
                os.writeBytes (jsonBody.toString ());

                os.flush ();
                os.close ();

                /*
                  Get Response from POST
                 */
                StringBuilder sb = new StringBuilder ();
                int HttpResult = conn.getResponseCode ();

                /*
                  Read response
                 */
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader (new InputStreamReader (conn.getInputStream (), "utf-8"));
                    String line;
                    while ((line = br.readLine ()) != null)
                    {
                        sb.append (line).append ("\n");
                    }
                    br.close ();
                }
                else
                {
                    Log.d (TAG, conn.getResponseMessage ());
                }
                // The same front-and-back trim as in the category task; an empty buffer after a
                // non-200 reply throws here and ends in flag 0.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (sb.length () - 1);
                sb.deleteCharAt (sb.length () - 1);
                sb.deleteCharAt (sb.length () - 1);


                Log.d (TAG, sb.toString ().replaceAll ("\\\\", ""));

                res = Utils_Main.sbToCleanString (sb);

            } catch (MalformedURLException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 1", e);
                this.flag = 0;
            } catch (IOException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 2", e);
                this.flag = 0;
            } catch (JSONException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 3", e);
                this.flag = 0;
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 4", e);
                this.flag = 0;
            }

            // Returns null after any exception; onPostExecute does not parse it then because flag
            // is 0.
            return res;
        }

        @Override
        protected void onPostExecute (String result)
        {
            super.onPostExecute (result);

            if (this.flag == 1)
            {
                try
                {
                    // Unlike the category task, status is read but never compared, so any parsed
                    // reply leads to the next screen.
                    JSONObject jObj = new JSONObject (result);

                    String tagSuccess = "";
                    String tagReason = "";

                    if (jObj.has ("status"))
                    {
                        tagSuccess = jObj.getString ("status");
                    }

                    if (jObj.has ("reason"))
                    {
                        tagReason = jObj.getString ("reason");
                    }

                    /* Alert w/ reason if there is one */
                    if (tagReason.length ()>0)
                    {
                        Toast.makeText (SignUp_VendorTrade.this, tagReason, Toast.LENGTH_SHORT).show ();
                    }

                    // The dialog is closed before the next activity starts, so it does not stay on
                    // screen over the new activity.
                    this.pd.dismiss ();

                    if (Utils_Main.INSURANCE_STEP_IN_SIGN_UP)
                    {
                        // The extras match the category task's insurance branch, in a different
                        // order, so the next screen reads the same keys.
                        Intent intent = new Intent (SignUp_VendorTrade.this, SignUp_Insurance.class);
                        intent.putExtra ("phoneNumber", SignUp_VendorTrade.this.phoneNumber);
                        intent.putExtra ("strUserID",SignUp_VendorTrade.this.strUserID);
                        intent.putExtra ("intentCustomerOrVendor",SignUp_VendorTrade.this.intentCustomerOrVendor);
                        intent.putExtra ("email", SignUp_VendorTrade.this.email);
                        intent.putExtra ("firstName", SignUp_VendorTrade.this.firstName);
                        intent.putExtra ("lastName", SignUp_VendorTrade.this.lastName);
                        intent.putExtra ("companyName", SignUp_VendorTrade.this.companyName);

                        startActivity (intent);
                        // Close this activity
                        SignUp_VendorTrade.this.finish ();
                    }
                    else
                    {
                        // Same choice as in the category task: OTP verification while
                        // otpVerification stays true, otherwise the sign-in screen with the
                        // reply's Message.
                        if (otpVerification==true)
                        {
                            Intent intent = new Intent (SignUp_VendorTrade.this, SignUp_OtpVerification.class);
                            intent.putExtra ("phoneNumber", SignUp_VendorTrade.this.phoneNumber);
                            intent.putExtra ("intentCustomerOrVendor", SignUp_VendorTrade.this.intentCustomerOrVendor);
                            intent.putExtra ("email", SignUp_VendorTrade.this.email);
                            intent.putExtra ("firstName", SignUp_VendorTrade.this.firstName);
                            intent.putExtra ("lastName", SignUp_VendorTrade.this.lastName);
                            intent.putExtra ("companyName", SignUp_VendorTrade.this.companyName);
                            intent.putExtra ("strUserID", SignUp_VendorTrade.this.strUserID);

                            startActivity (intent);
                            // Close this activity
                            finish ();
                        }
                        else
                        {
                            // Switch to Sign In Page
                            startActivity (new Intent (SignUp_VendorTrade.this, SignIn_Screen.class));
                            // getString throws when Message is missing, and the catch below
                            // handles that.
                            Toast.makeText (SignUp_VendorTrade.this, jObj.getString ("Message"), Toast.LENGTH_SHORT).show ();
                            // Close this activity
                            finish ();
                        }
                    }

                }
                catch (JSONException e)
                {
                    /* Error in Parsing Value */
                    this.pd.dismiss ();
                    Toast.makeText (SignUp_VendorTrade.this, "Failed to update trade categories", Toast.LENGTH_SHORT).show ();
                    e.printStackTrace ();
                }
            }
            else if (this.flag == 0)
            {
                // A caught exception in doInBackground, including a non-200 reply, ends here with
                // the no-internet toast.
                this.pd.dismiss ();
                Toast.makeText (SignUp_VendorTrade.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show ();
            }
        }
    }//end of UpdateCompanyNameAsyncTask

    /* AsyncTask for Updating Vendor Information */
    @SuppressWarnings("ALL")
    public class UpgradeToVendorAsyncTask extends AsyncTask<String, Void, String>
    {
        /**
         * The dialog is dismissed on every onPostExecute path, including before the category task
         * starts on success.
         */
        ProgressDialog pd;
        int flag = 1;
        String UpdateVendor_URL;

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();

            // Prepare the URL for the Update Vendor AsyncTask.
            this.UpdateVendor_URL = getString (R.string.NEW_SITE_URL) + getString (R.string.NEW_UPDATE_TO_VENDOR_URL);
            this.pd = new ProgressDialog (SignUp_VendorTrade.this);
            // This message is a fixed string, while the other tasks read theirs from string
            // resources.
            this.pd.setMessage ("Loading.. Please Wait...");
            this.pd.setProgressStyle (ProgressDialog.STYLE_SPINNER);
            this.pd.setCancelable (false);
            this.pd.show ();
        }

        /**
         * Encrypts the five vendor values as one pipe-joined string keyed by the user ID and
         * returns the trimmed reply; the outcome decides whether the category update runs.
         */
        @Override
        protected String doInBackground (String... arg0)
        {
            String res = null;
            /*
             Prepare Parameters for Client POST
            */
            String strKey = arg0[0];
            String strCompanyName = arg0[1];
            String strEmailInvoice = arg0[2];
            String strSMSInvoice = arg0[3];
            // This is a category code taken from CategoryHashMap, not the category name, and only
            // the first row's trade is sent this way.
            String strTradeCatCode = arg0[4];
            String strShareInfoChecked = arg0[5];

            HttpURLConnection conn = null;
            try
            {
                /*
                  Init connection
                 */
                URL url = new URL (this.UpdateVendor_URL);
                conn = (HttpURLConnection) url.openConnection ();
                conn.setRequestMethod ("POST");
                conn.setDoInput (true);
                conn.setDoOutput (true);
                conn.setRequestProperty ("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty ("Content-Type", "application/json");
                conn.connect ();

                /*
                  Prepare params
                 */
                String strUserData = strCompanyName + "|" +
                        strEmailInvoice + "|" +
                        strSMSInvoice + "|" +
                        strTradeCatCode + "|" +
                        strShareInfoChecked;

                /*
                  Encrypt user data based on key.
                 */
                String strUserDataEncrypted = Rijndael.encryptUser (strUserData, strKey, SignUp_VendorTrade.this);

                /*
                  Prepare Json Payload to POST
                 */
                JSONObject jsonBody = new JSONObject ();
                jsonBody.put ("userDataEncrypted", strUserDataEncrypted);

                /*
                  POST Request
                 */
                DataOutputStream os = new DataOutputStream (conn.getOutputStream ());
                os.writeBytes (jsonBody.toString ());

                os.flush ();
                os.close ();

                /*
                  Get Response from POST
                 */
                StringBuilder sb = new StringBuilder ();
                int HttpResult = conn.getResponseCode ();

                /*
                  Read response
                 */
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader (new InputStreamReader (conn.getInputStream (), "utf-8"));
                    String line;
                    while ((line = br.readLine ()) != null)
                    {
                        sb.append (line).append ("\n");
                    }
                    br.close ();
                }
                else
                {
                    Log.d (TAG, conn.getResponseMessage ());
                }
                // Same trim as the other tasks; a non-200 reply throws on the first delete, so
                // flag becomes 0 and the category update is never started.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (sb.length () - 1);
                sb.deleteCharAt (sb.length () - 1);
                sb.deleteCharAt (sb.length () - 1);

                res = Utils_Main.sbToCleanString (sb);

            } catch (MalformedURLException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 1", e);
                this.flag = 0;
            } catch (IOException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 2", e);
                this.flag = 0;
            } catch (JSONException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 3", e);
                this.flag = 0;
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 4", e);
                this.flag = 0;
            }
            finally
            {
                // The connection is released before onPostExecute starts the next request, so at
                // most one of these connections is open at a time.
                if (conn != null)
                {
                    conn.disconnect ();
                }
            }

            return res;
        }

        @Override
        protected void onPostExecute (String result)
        {
            // Three outcomes: not success or bad JSON shows "Failed to update account", flag 0
            // shows the no-internet toast, and success chains to the category task.
            super.onPostExecute (result);

            if (this.flag == 1)
            {
                try
                {
                    // A reply without status leaves tagSuccess empty, which counts as a failure
                    // below.
                    JSONObject jObj = new JSONObject (result);

                    String tagSuccess = "";

                    if (jObj.has ("status"))
                    {
                        tagSuccess = jObj.getString ("status");
                    }

                    if (!tagSuccess.equals ("success"))
                    {
                        this.pd.dismiss ();
                        Toast.makeText (SignUp_VendorTrade.this, "Failed to update account", Toast.LENGTH_SHORT).show ();
                        return;
                    }

                    // Only a "success" status goes on to the trade-category update. Any other
                    // status, a parse failure or a flag of 0 stops the chain here.
                    this.pd.dismiss ();
                    /* ---------------------------------------------------------------------------------
                        Call the asynctask that will update the trade categories.
                     ---------------------------------------------------------------------------------*/
                    final UpdateTradeCategoriesAsyncTask asyncTask = new UpdateTradeCategoriesAsyncTask ();

                    /* Run task */
                    asyncTask.execute (SignUp_VendorTrade.this.strUserID, SignUp_VendorTrade.this.strFilledTradeCats);

                    /* Setup Task Canceler (after execute: onPreExecute has made the task's dialog) */
                    SignUp_VendorTrade.this.taskCanceler = new TaskCanceler (asyncTask, false, SignUp_VendorTrade.this, null, asyncTask.pd);
                    // The field now refers to this third canceler, paired with the category task's
                    // own dialog.
                    SignUp_VendorTrade.this.handler.postDelayed (SignUp_VendorTrade.this.taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);

                }
                catch (JSONException e)
                {
                    /* Error in Parsing Value */
                    this.pd.dismiss ();
                    // Reached when the reply cannot be parsed; the category update is not started.
                    Toast.makeText (SignUp_VendorTrade.this, "Failed to update account", Toast.LENGTH_SHORT).show ();
                    e.printStackTrace ();
                }
            }
            else if (this.flag == 0)
            {
                this.pd.dismiss ();
                Toast.makeText (SignUp_VendorTrade.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show ();
            }
        }
    }//end of UpgradeToVendorAsyncTask

    /* AsyncTask for Loading the Trade Categories List */
    @SuppressWarnings("ALL")
    public class LoadTradeCategoriesAsyncTask extends AsyncTask<String, Void, String>
    {
        /**
         * Shown while the category list loads; as it cannot be cancelled, no row can be added
         * before a reply or the timeout.
         */
        ProgressDialog pd;
        int flag = 1;
        String LoadCategories_URL;

        @Override
        protected void onPreExecute ()
        {
            // The execute argument from onCreate is never read; this task needs no input.
            super.onPreExecute ();

            // Prepare the URL fo the Load Categories AsynchTask.
            this.LoadCategories_URL = getString (R.string.NEW_SITE_URL) + getString (R.string.NEW_GET_TRADE_CATEGORIES_URL);

            this.pd = new ProgressDialog (SignUp_VendorTrade.this);
            this.pd.setMessage (getString (R.string.LoadCategoriesAsyncTaskMessage));
            this.pd.setProgressStyle (ProgressDialog.STYLE_SPINNER);
            this.pd.setCancelable (false);
            this.pd.show ();
        }

        @Override
        protected String doInBackground (String... arg0)
        {
            // Returns the trimmed category reply, or null with flag 0 after any exception.
            String res = null;

            HttpURLConnection conn = null;
            try
            {
                /*
                  Init connection
                 */
                URL url = new URL (this.LoadCategories_URL);
                conn = (HttpURLConnection) url.openConnection ();
                // The list is fetched with a POST carrying an empty body value, the same request
                // shape as the other tasks.
                conn.setRequestMethod ("POST");
                conn.setDoInput (true);
                conn.setDoOutput (true);
                conn.setRequestProperty ("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty ("Content-Type", "application/json");
                conn.connect ();

                /*
                  Prepare params
                 */
                String strUserData = "";

                /*
                  Prepare Json Payload to POST
                 */
                JSONObject jsonBody = new JSONObject ();
                // The empty string is put in as is, not encrypted, so the body is
                // {"userDataEncrypted":""}.
                jsonBody.put ("userDataEncrypted", strUserData);

                /*
                  POST Request
                 */
                DataOutputStream os = new DataOutputStream (conn.getOutputStream ());
                os.writeBytes (jsonBody.toString ());

                os.flush ();
                os.close ();

                /*
                  Get Response from POST
                 */
                StringBuilder sb = new StringBuilder ();
                int HttpResult = conn.getResponseCode ();

                /*
                  Read response
                 */
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader (new InputStreamReader (conn.getInputStream (), "utf-8"));
                    String line;
                    while ((line = br.readLine ()) != null)
                    {
                        sb.append (line).append ("\n");
                    }
                    br.close ();
                }
                else
                {
                    Log.d (TAG, conn.getResponseMessage ());
                }
                // Same trim as the other tasks; a non-200 reply fails here, flag becomes 0, and no
                // trade row is ever added on this screen.
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (0);
                sb.deleteCharAt (sb.length () - 1);
                sb.deleteCharAt (sb.length () - 1);
                sb.deleteCharAt (sb.length () - 1);

                res = Utils_Main.sbToCleanString (sb);

            } catch (MalformedURLException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 1", e);
                this.flag = 0;
            } catch (IOException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 2", e);
                this.flag = 0;
            } catch (JSONException e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 3", e);
                this.flag = 0;
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                Log.d (TAG, "CATCH 4", e);
                this.flag = 0;
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect ();
                }
            }

            return res;
        }

        @Override
        protected void onPostExecute (String result)
        {
            // Success loads the lists and adds the first row; "invalid" and "failure" show a
            // toast; any other status only closes the dialog.
            super.onPostExecute (result);

            if (this.flag == 1)
            {
                try
                {
                    // A null result (flag still 1 with no body) or text that is not JSON throws
                    // here; the catches below dismiss the dialog.
                    JSONObject jObj = new JSONObject (result);

                    String tagSuccess = "";
                    String tagReason = "";

                    if (jObj.has ("status"))
                    {
                        tagSuccess = jObj.getString ("status");
                    }

                    if (jObj.has ("reason"))
                    {
                        tagReason = jObj.getString ("reason");
                    }

                    // The success reply mixes one "status" entry with pairs of category code and
                    // category name at the top level of the JSON object.
                    if (tagSuccess.equals ("success"))
                    {
                        // Since this query returns a variable amount of values (i.e. an unknown number), have to determine
                        // how many there are by retrieving the list of keys from the response, then use these keys to get values.
                        Iterator iter = jObj.keys ();
                        String key;
                        String value;

                        // Replace the existing list with a new one before adding to it.
                        SignUp_VendorTrade.this.CategoryArrayList = new ArrayList<> ();

                        // Key is the category code #, value is the trade category name corresponding to the key.
                        while (iter.hasNext ())
                        {
                            // Get the next key
                            key = (String) iter.next ();

                            // If the key is "status", that is a status indicator, ***NOT*** an actual trade category
                            // code. So, skip it. We only care about the actual trade category codes.
                            if (key.equals ("status"))
                            {
                                continue;
                            }

                            // Key is an actual trade category code, so use it to access the Category Name value in the
                            // jObj JSON object.
                            value = jObj.getString (key);

                            // Add to the Category ArrayList and the HashMap.
                            SignUp_VendorTrade.this.CategoryArrayList.add (value);
                            // The map is not cleared before loading; a name seen again gets its
                            // newest code, and when two codes share a name the last one read wins.
                            SignUp_VendorTrade.this.CategoryHashMap.put (value, key);
                        }

                        /* Add 1st Default Category Fields  */
                        AddTradeDetails ();
                        this.pd.dismiss ();
                    }
                    else if (tagSuccess.equals ("invalid"))
                    {
                        // Each non-success branch dismisses the dialog first, so it never stays
                        // open after a reply has been parsed.
                        this.pd.dismiss ();
                        Toast.makeText (SignUp_VendorTrade.this, " Invalid User!", Toast.LENGTH_SHORT).show ();
                    }
                    else if (tagSuccess.equals ("failure"))
                    {
                        this.pd.dismiss ();
                        if (tagReason.equals ("TODO"))
                        {
                            Toast.makeText (SignUp_VendorTrade.this, "Profile_EditCustomer", Toast.LENGTH_SHORT).show ();
                        }
                        else
                        {
                            Toast.makeText (SignUp_VendorTrade.this, " Profile_EditCustomer", Toast.LENGTH_SHORT).show ();
                        }
                    }
                    else
                    {
                        // An unknown or missing status closes the dialog with no message and no
                        // row added.
                        this.pd.dismiss ();
                    }

                }
                catch (JSONException e)
                {
                    /* Error in Parsing Value */
                    this.pd.dismiss ();
                    // Parse errors here leave the screen with no rows, and UpdateTrade then stops
                    // at its zero-row toast.
                    Toast.makeText (SignUp_VendorTrade.this, "Failed to load trade categories", Toast.LENGTH_SHORT).show ();
                    e.printStackTrace ();

                }
                catch (Exception e)
                {
                    /* Error in Parsing Value */
                    this.pd.dismiss ();
                    // Catches any other runtime error raised while filling the lists or adding the
                    // row, so the dialog still closes, with no toast shown.
                    e.printStackTrace ();
                }

            }
            else if (this.flag == 0)
            {
                // Reached after any exception in doInBackground, including the empty-buffer delete
                // after a non-200 reply.
                this.pd.dismiss ();
                Toast.makeText (SignUp_VendorTrade.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show ();
            }

        }
    }//end of LoadTradeCategoriesAsyncTask

}
