/*
 * Builds one bid search from the intent extras and the saved preferences in onCreate, sends it
 * through GetMapPostsAsyncTask and fills albumList from the reply. The map's place, the request
 * limit and the trade category are settled in onCreate, while the external filter and the maxStops
 * cap are applied only as the reply is read. albumList is the list handed to Bid_Adapter, refilled
 * in place and then announced with notifyDataSetChanged. The buttons to the advanced search and
 * the list search pass the admin extras on through putAdminExtras, and the advanced one also
 * passes the office and device coordinates.
 */
package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds work on a map: the posts around the map's place (the start address of the advanced map
 * search, else the device's place, else the home office), with the saved bidSearch* criteria and
 * the liveMap* settings (max stops limits the posts, external posts can be left out). The map
 * itself is a plain list of the posts placed on it; a tap opens the post as in the list search.
 */
public class Bid_SearchBidsLiveMap extends AppCompatActivity {

    /**
     * Marks an unset UserID or home office; the office is used only when neither coordinate equals
     * it.
     */
    public static final String DEFAULT1 = "N/A";
    private final String TAG = this.getClass().getName();
    private Handler handler = new Handler();
    private TaskCanceler taskCanceler;
    ProgressDialog pd;

    Boolean searchAsAdmin = false;
    int adminSearchTradeCatCode = 0;
    String adminSearchTradeCatDesc = "";
    String searchAsAdminForUserID = "";
    String adminSearchCompanyName = "";
    Boolean advancedSearchMade = false;

    String strUserID, officeLat, officeLon;
    double myLat, myLon;
    Boolean excludeExternalPosts = false;
    int maxStops;

    private RecyclerView recyclerView;
    private Bid_Adapter adapter;
    private List<Post_Class> albumList = new ArrayList<>();
    TextView txtMapLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_searchbidslivemap);

        if (getIntent().hasExtra("toastOnLoadMessage")) {
            Toast.makeText(this, getIntent().getStringExtra("toastOnLoadMessage"), Toast.LENGTH_LONG).show();
        }
        searchAsAdmin = getIntent().getBooleanExtra("searchAsAdmin", false);
        if (getIntent().hasExtra("searchAsAdminForUserID")) {
            searchAsAdminForUserID = getIntent().getStringExtra("searchAsAdminForUserID");
        }
        adminSearchTradeCatCode = getIntent().getIntExtra("adminSearchTradeCatCode", 0);
        if (getIntent().hasExtra("adminSearchTradeCatDesc")) {
            adminSearchTradeCatDesc = getIntent().getStringExtra("adminSearchTradeCatDesc");
        }
        if (getIntent().hasExtra("adminSearchCompanyName")) {
            adminSearchCompanyName = getIntent().getStringExtra("adminSearchCompanyName");
        }
        // With advancedSearchMade, the admin's trade category no longer stands in for an empty
        // saved one.
        advancedSearchMade = getIntent().getBooleanExtra("advancedSearchMade", false);

        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        strUserID = data.getString("UserID", DEFAULT1);
        // Started from the bottom bar there are no extras: the office comes from the prefs
        officeLat = getIntent().hasExtra("officeLat") ? getIntent().getStringExtra("officeLat") : data.getString("homeOfficeLat_" + strUserID, DEFAULT1);
        officeLon = getIntent().hasExtra("officeLon") ? getIntent().getStringExtra("officeLon") : data.getString("homeOfficeLon_" + strUserID, DEFAULT1);
        // 0 when absent; the place choice below treats 0, 0 as no device position.
        myLat = getIntent().getDoubleExtra("myLat", 0);
        myLon = getIntent().getDoubleExtra("myLon", 0);

        String tradeCat = data.getString("bidSearchTradeCat", "");
        // The saved category wins; the admin's code stands in only when the saved one is empty,
        // the code is not 0 and no advanced search was made, so "" saved, code 12 and no advanced
        // search give "12".
        if (tradeCat.length() == 0 && adminSearchTradeCatCode != 0 && !advancedSearchMade) {
            tradeCat = String.valueOf(adminSearchTradeCatCode);
        }
        String searchText = data.getString("bidSearchTitle", "");
        // Saved title text is searched if there is any, else the saved description text.
        if (searchText.length() == 0) {
            searchText = data.getString("bidSearchDesc", "");
        }
        String maxNumOfStops = data.getString("liveMapMaxNumOfStops", "");
        // Only an all-digit value is taken: "12" gives 12, while "", "-3" or "12a" give 50.
        maxStops = maxNumOfStops.matches("\\d+") ? Integer.parseInt(maxNumOfStops) : 50;
        // at least the default 50 are asked for: the external posts left out below are no stops
        String limit = String.valueOf(Math.max(maxStops, 50));
        excludeExternalPosts = data.getString("liveMapCheckBoxExcludeExternalPosts", "").equals("YES");

        // The map's place: the advanced start address, else the device, else the home office
        String lat = "";
        String lon = "";
        float startLat = data.getFloat("bidSearchLat", 0f);
        float startLon = data.getFloat("bidSearchLon", 0f);
        // Both floats at 0 mean no start address was saved; one nonzero coordinate is enough to
        // use it.
        if (startLat != 0f || startLon != 0f) {
            lat = String.valueOf(startLat);
            lon = String.valueOf(startLon);
        } else if (myLat != 0 || myLon != 0) {
            lat = String.valueOf(myLat);
            lon = String.valueOf(myLon);
        } else if (officeLat != null && officeLon != null && !officeLat.equals(DEFAULT1) && !officeLon.equals(DEFAULT1)
                && officeLat.length() > 0 && officeLon.length() > 0 && !(officeLat.equals("0") && officeLon.equals("0"))) {
            lat = officeLat;
            lon = officeLon;
        }

        txtMapLocation = (TextView) findViewById(R.id.txtMapLocation);
        // With lat "30.5" and lon "-97.25" it reads "Around 30.5, -97.25".
        txtMapLocation.setText(lat.length() > 0 ? "Around " + lat + ", " + lon : "Location Not Found");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new Bid_Adapter(this, albumList, "Search", searchAsAdminForUserID, searchAsAdmin);
        // A grid of one column lays the posts out as a single list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);

        Utils_DbValidation dbValidation = new Utils_DbValidation();
        // Nine pipe-separated fields, with a tenth only when there is a trade category; city
        // "Austin", state "TX", no ZIP, lat "30.5", lon "-97.25", text "roof" and limit "50" give
        // "Austin|TX||30.5|-97.25|roof|50|0|0" if cleaning leaves those values unchanged, and
        // empty fields keep their place so later positions do not shift.
        String search = dbValidation.cleanString(data.getString("bidSearchAddressCity", ""), true)
                + "|" + dbValidation.cleanString(data.getString("bidSearchAddressState", ""), true)
                + "|" + dbValidation.cleanString(data.getString("bidSearchAddressZIP", ""), true)
                + "|" + lat + "|" + lon + "|" + dbValidation.cleanString(searchText, true) + "|" + limit + "|0|0";
        if (tradeCat.length() > 0) {
            search = search + "|" + tradeCat;
        }
        GetMapPostsAsyncTask getMapPostsAsyncTask = new GetMapPostsAsyncTask();
        getMapPostsAsyncTask.execute(search);
        // execute runs onPreExecute before it returns, so the task's pd is set before it is handed
        // to TaskCanceler.
        taskCanceler = new TaskCanceler(getMapPostsAsyncTask, false, Bid_SearchBidsLiveMap.this, null, getMapPostsAsyncTask.pd);
        handler.postDelayed(taskCanceler, Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS);
    }

    /**
     * Passes the admin search state on so the next screen starts with the same admin search.
     */
    private void putAdminExtras(Intent intent) {
        intent.putExtra("searchAsAdminForUserID", searchAsAdminForUserID);
        intent.putExtra("searchAsAdmin", searchAsAdmin);
        intent.putExtra("adminSearchTradeCatCode", adminSearchTradeCatCode);
        intent.putExtra("adminSearchTradeCatDesc", adminSearchTradeCatDesc);
        intent.putExtra("adminSearchCompanyName", adminSearchCompanyName);
    }

    public void OpenAdvancedSearch(View view) {
        Intent intent = new Intent(this, Bid_SearchBidsLiveMap_Advanced.class);
        // The coordinates this screen started with go on, so the advanced screen gets them even
        // when they came from the prefs.
        intent.putExtra("officeLat", officeLat);
        intent.putExtra("officeLon", officeLon);
        intent.putExtra("myLat", myLat);
        intent.putExtra("myLon", myLon);
        putAdminExtras(intent);
        startActivity(intent);
    }

    public void OpenList(View view) {
        Intent intent = new Intent(this, Bid_SearchBids.class);
        intent.putExtra("goToMaps", "NO");
        putAdminExtras(intent);
        startActivity(intent);
        // The list replaces the map rather than stacking on top of it.
        finish();
    }

    /**
     * Posts "city|state|zip|lat|lon|search|limit|0|0[|tradeCat]" to the bid search and places
     * the posts found.
     */
    public class GetMapPostsAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        int flag = 1;
        String BID_SEARCH_URL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BID_SEARCH_URL = getString(R.string.NEW_SITE_URL) + getString(R.string.NEW_BID_SEARCH_URL);
            pd = new ProgressDialog(Bid_SearchBidsLiveMap.this);
            pd.setMessage(getString(R.string.ViewPostsAsynctaskMessage));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The search text is sent encrypted with the user id, as Bid_Description does.
                return Utils_Network.callServer(BID_SEARCH_URL, Rijndael.encryptUser(params[0], strUserID, Bid_SearchBidsLiveMap.this));
            } catch (Exception ex) {
                Log.d(TAG, "CATCH", ex);
                flag = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isDestroyed()) {
                return;
            }
            pd.dismiss();
            if (flag == 0) {
                Toast.makeText(Bid_SearchBidsLiveMap.this, R.string.NoInternetWarningMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // An object carries an error status, while posts come back as an array.
                if (result.startsWith("{")) {
                    if (new JSONObject(result).optString("status").equals("invalidKey")) {
                        Intent intent = new Intent(Bid_SearchBidsLiveMap.this, SignIn_Screen.class);
                        intent.putExtra("toastOnLoad", "Your session has expired");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(Bid_SearchBidsLiveMap.this, "Error getting Posts!", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                JSONArray jsonArray = new JSONArray(result);
                // Cleared before refilling so posts from an earlier reply do not stay.
                albumList.clear();
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject post = jsonArray.getJSONObject(j);
                    boolean external = post.optString("external").equals("true");
                    // Excluded external posts are skipped before the cap check, so they never
                    // count as stops.
                    if (external && excludeExternalPosts) {
                        continue;
                    }
                    // The loop ends once maxStops posts are kept: with maxStops 3, the fourth post
                    // that would be kept ends it, and with 0 no post is kept.
                    if (albumList.size() == maxStops) {
                        break;
                    }
                    String address = post.optString("city");
                    if (post.optString("state").length() > 0) {
                        address = address.length() > 0 ? address + ", " + post.optString("state") : post.optString("state");
                    }
                    // City and state are joined as on the post description; with both empty the
                    // street address is used, else "No Address Given".
                    if (address.length() == 0) {
                        address = post.optString("address").length() > 0 ? post.optString("address") : "No Address Given";
                    }
                    String date = Utils_Main.dateTimeStampToDateStringThree(post.optString("open_date")) + (external ? " (External Opportunity)" : "");
                    // Spaces are stripped from the image name, so "my photo.jpg" becomes
                    // "myphoto.jpg".
                    albumList.add(new Post_Class(post.optString("title"), date, post.optString("image").replaceAll(" ", ""), post.optString("postid"), address, false));
                }
                adapter.notifyDataSetChanged();
                // Also shown when posts came back but all of them were left out by the external
                // filter or the cap.
                if (albumList.isEmpty()) {
                    Toast.makeText(Bid_SearchBidsLiveMap.this, R.string.SearchBidsNoPostsFound, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.d(TAG, "CATCH JSONException", e);
                Toast.makeText(Bid_SearchBidsLiveMap.this, "Error getting Posts!", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void backButton(View view) {
        // As the only activity in its task, going back would leave the app, so the dashboard is
        // opened first.
        if (isTaskRoot()) {
            startActivity(new Intent(this, Dashboard.class));
            finish();
        } else {
            finish();
        }
    }

    public void GoToDashboard(View view) {
        startActivity(new Intent(this, Dashboard.class));
    }

    public void GoToNewPost(View view) {
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        // Customer is checked first, so a user who is both goes to Post_AddNew.
        if (data.getString("IsCustomer", "").equals("YES")) {
            startActivity(new Intent(this, Post_AddNew.class));
        } else if (data.getString("IsVendor", "").equals("YES")) {
            startActivity(new Intent(this, Bid_ViewMyBids.class));
        }
    }

    public void GoToPlaceBid(View view) {
        SharedPreferences data = getSharedPreferences("AppData", MODE_PRIVATE);
        if (data.getString("IsVendor", "").equals("YES")) {
            // finish before startActivity still opens the new screen and closes this one, so
            // tapping here loads a fresh map with the current preferences instead of stacking a
            // second one.
            finish();
            if (data.getString("DefaultSearchScreen", "LIST").equals("MAP")) {
                startActivity(new Intent(this, Bid_SearchBidsLiveMap.class));
            } else {
                startActivity(new Intent(this, Bid_SearchBids.class));
            }
        } else if (data.getString("IsCustomer", "").equals("YES")) {
            finish();
            startActivity(new Intent(this, Post_ViewAllPosts.class));
        }
    }

    public void GoToMessaging(View view) {
        startActivity(new Intent(this, Message_Dashboard.class));
    }

    public void GoToSettings(View view) {
        startActivity(new Intent(this, Settings_Menu.class));
    }
}
