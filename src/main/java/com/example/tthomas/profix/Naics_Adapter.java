/*
 * Shows a list of NAICS codes in a RecyclerView, one card per code with a delete button, and saves
 * the list to the server after each deletion. A tap on a card's button goes through deleteButton
 * to deleteNaicsCode, which rebuilds the shared albumList without that code, redraws, and calls
 * saveNaicsCodes. saveNaicsCodes joins the remaining codes with "|" and starts
 * UpdateUserNaicCodesAsyncTask, which shows a progress dialog, posts the encrypted codes in the
 * background, then reports failure and restarts the hosting activity. mContext must be an
 * Activity, because the task casts it to one to restart the screen.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Naics_Adapter extends RecyclerView.Adapter<Naics_Adapter.MyViewHolder> {
    private final String TAG = getClass().getName();
    private Context mContext;
    /**
     * Held by reference, not copied, so deletions made here change the caller's list as well.
     */
    private List<NAICS> albumList;
    /**
     * Sent as the first task parameter and used with the codes when they are encrypted.
     */
    public String strUserID;

    ProgressDialog pd;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView code;
        public Button deleteX;

        public MyViewHolder(View view) {
            super(view);
            code = (TextView) view.findViewById(R.id.code);
            deleteX = (Button) view.findViewById(R.id.btnDelete);

            deleteX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives NO_POSITION while the holder is not bound to a
                    // current item, for example right after notifyDataSetChanged; the guard keeps
                    // -1 from being used as a list index.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    deleteButton(position);
                }
            });

        } //End MyViewHolder(View view)

    }

    /**
     * mContext has to be an Activity, since onPostExecute casts it to restart the screen.
     */
    public Naics_Adapter(Context mContext, List<NAICS> albumList, String userID) {
        this.mContext = mContext;
        this.albumList = albumList;
        this.strUserID = userID;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_naic_code_card, parent, false);

        // Return a new holder instance
        MyViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // position indexes straight into albumList; it stays in range because getItemCount reads
        // the same list.
        holder.code.setText(albumList.get(position).getCode());
    }

    @Override
    public int getItemCount() {
        return albumList.size();
    }

    public void deleteButton(int position){

        String strCodeToDelete = albumList.get(position).getCode();

        // A card with an empty code starts no delete and no save.
        if(strCodeToDelete.length()>0){

            deleteNaicsCode(strCodeToDelete);

        }// END if(strCodeToDelete.length()>0){

    }

    //REMOVES A CODE FROM THE NAICS LIST
    public void deleteNaicsCode(String strDeleteThis){

        // KEEP A COPY OF THE CURRENT LIST, THEN REBUILD albumList IN PLACE (THE SCREEN SHARES IT)
        List<NAICS> tempAlbumList = new ArrayList<NAICS>(albumList);

        // The copy made above is what the loop reads, so clearing the live list first does not
        // disturb the iteration.
        albumList.clear();

        //REBUILD NAICS LIST BUT DONT ADD DELETED CODE (strDeleteThis)
        for ( int i=0; i<tempAlbumList.size(); i++ ) {
            // Every entry equal to strDeleteThis is removed, duplicates included, and empty codes
            // are dropped as well. Example: ["111", "", "222", "111"] with "111" to delete becomes
            // ["222"].
            String naicsCode = tempAlbumList.get(i).getCode();
            if(naicsCode.length()>0){
                //CHECK IF THE CODE INS THE ONE TO DELETE
                if(!strDeleteThis.equals(naicsCode)){
                    // Kept entries are rebuilt as new NAICS objects that carry only the code.
                    NAICS tNAICS = new NAICS(naicsCode);
                    albumList.add(tNAICS);
                }
            }// END if(naicsCode.length()>0){
        }
        // Redraws before the network save, so the card disappears at once whatever the server
        // answers.
        notifyDataSetChanged();

        // The whole remaining list is saved, not just the removed code.
        saveNaicsCodes();

    }//END public void deleteNaicsCode(String strDeleteThis){

    //BUILDS NAICS CODE STRING AND RUN ASYNCTASK TO UPDATE CODES
    public void saveNaicsCodes(){

        //GET THE CODES AND BUILD STRING
        String strNaics = "";
        for ( int i=0; i<albumList.size(); i++ ) {
            String naicsCode = albumList.get(i).getCode();
            if(naicsCode.length()>0){
                // The separator is added only between codes, so ["111", "", "222"] gives
                // "111|222", and an empty list sends "".
                if(strNaics.length()>0){
                    strNaics = strNaics + "|";
                }//END if(strNaics.length()>0){
                strNaics = strNaics + naicsCode;
            }// END if(naicsCode.length()>0){
        }

        //asnc task, update naic code
        new UpdateUserNaicCodesAsyncTask().execute(strUserID, strNaics);
    }

    public class UpdateUserNaicCodesAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Stays 1 unless doInBackground catches an exception; onPostExecute picks its branch from
         * this value.
         */
        int flag = 1;
        String UpdateNaic_URL;

        /**
         * Created in onPreExecute and dismissed in onPostExecute on each path.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The URL is read from resources here on the UI thread and kept in UpdateNaic_URL for
            // the background step.
            String SITE_URL = mContext.getString(R.string.NEW_SITE_URL);
            String UPDATE_USER_NAICS_URL = mContext.getString(R.string.NEW_UPDATE_USER_NAIC_URL);

            UpdateNaic_URL = SITE_URL+UPDATE_USER_NAICS_URL;

            pd = new ProgressDialog(mContext);
            pd.setMessage("Updating NAICS codes... Please Wait...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot close the dialog while the request runs.
            pd.setCancelable(false);
            pd.show();
        } //protected void onPreExecute() {

        @Override
        protected String doInBackground(String... params) {

            Utils_DbValidation utils_DbValidation = new Utils_DbValidation();

            String userID = params[0];
            String naics = params[1];

            HttpURLConnection urlConnection = null;
            try {

                URL url = new URL(UpdateNaic_URL);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // setRequestProperty replaces the earlier value, so the header actually sent is
                // "application/json".
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // codes are separated by |
                String strEncrypted = Rijndael.encryptUser(naics,userID,mContext);

                JSONObject jsonParam = new JSONObject();
                // The request body is a JSON object with one key holding the encrypted text.
                jsonParam.put("userDataEncrypted", strEncrypted);

                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                StringBuilder sb = new StringBuilder();
                int HttpResult = urlConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Each line gets a "\n", so the final newline is one of the three
                        // characters removed from the end below.
                        sb.append(line + "\n");
                    }
                    br.close();
                } else {
                    // A non-200 reply returns "{}" with flag still 1; onPostExecute then finds no
                    // status, shows the failure toast and still restarts the screen.
                    return "{}";
                }// END if (HttpResult == HttpURLConnection.HTTP_OK) {

                // strip the wrapper characters around the JSON response
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                // A body shorter than nine characters makes deleteCharAt throw, which the last
                // catch turns into flag 0.
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);
                sb.deleteCharAt(sb.length()-1);

                String cleanSb = Utils_Main.sbToCleanString(sb);
                 return cleanSb;

            }//try
            catch (MalformedURLException e) {
                // Every catch sets flag 0 and falls through to return null, so any error ends in
                // the no-internet message.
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
            }catch (Exception e) {
                Log.d(TAG, "CATCH 4", e);
                flag = 0;
                e.printStackTrace();
            }// END catch (Exception e) {
            finally {
                // Runs on both the return inside try and the fall-through after a catch.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }// END doInBackground(String... params)

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (flag == 1) {
                try {
                    pd.dismiss();
                    // result is not null here, since flag stays 1 only when the try block returned
                    // a string.
                    JSONObject jsonObj = new JSONObject(result);

                    String resStatus = "";
                    if (jsonObj.has("status")) {
                        resStatus = jsonObj.getString("status").trim();
                    }


                    // Anything other than exactly "success", after trimming, counts as failure,
                    // including a missing status.
                    if(!resStatus.equals("success")){

                        Toast.makeText(mContext, "Unable to update NAICS codes", Toast.LENGTH_SHORT).show();
                    }

                    notifyDataSetChanged();

                    // Restarts the screen with its own intent, so it reloads after both success
                    // and failure.
                    Intent i = ((Activity)mContext).getIntent();

                    ((Activity)mContext).finish();
                    mContext.startActivity(i);

                    ((Activity)mContext).finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(mContext, "Unable to uodate NAICS codes", Toast.LENGTH_SHORT).show();
                }

            } else if (flag == 0) {
                pd.dismiss();
                Toast.makeText(mContext, mContext.getString(R.string.NoInternetWarningMessage), Toast.LENGTH_SHORT).show();
            }// END if (flag == 1) {

        }//end onPostExecute(String result)


    }

}
