/*
 * Shows one city guide as a local HTML page in a WebView and links the page's custom links to
 * native screens. onCreate reads the screen metrics, wires the title bar and WebView, and calls
 * reload. reload picks the guide whose id equals the intent's CURRENT_GUIDE_ID, builds PoiItems
 * from its items, reads the HTML file from disk, rewrites its viewport and loads it. On each
 * resume, QueryTask reads the stored favorite and share lists in the background and hands them to
 * the page's init JavaScript function, while PoiQuotaTask sends the guide's POI ids to poi_quota.
 * YSWebViewClient turns clicked custom-scheme URLs into native actions, and two broadcast
 * receivers close the screen or refresh it after a share is saved.
 */
package com.tc.yuanshi.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.TCFlurryAgent;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.FavoriteHandler;
import com.tc.yuanshi.MyWebViewClient;
import com.tc.yuanshi.ShareHandler;
import com.tc.yuanshi.YSBaseNoMapActivity;
import com.tc.yuanshi.YSPoiQuota;
import com.tc.yuanshi.YSRequester;
import com.tc.yuanshi.YSSetPoiStatus;
import com.tc.yuanshi.YSTask;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.data.item.PoiItems;
import com.tc.yuanshi.discover.NewDiscoverGuide;
import com.tc.yuanshi.discover.NewDiscoverGuideItem;
import com.tc.yuanshi.record.RecordMainActivity;
import com.tc.yuanshi.record.RecordUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSHtmlActivityNoMapLoadData extends YSBaseNoMapActivity {
    private final static String TAG = YSHtmlActivityNoMapLoadData.class.getSimpleName();
    /**
     * Read from the incoming intent and passed on to the POI screen and to nested guide screens.
     */
    public final static String KEY_CITY_NAME = "city_name";
    public final static String CURRENT_GUIDE_ID = "CURRENT_GUIDE_ID";
    
    private String[] guide_filter_type_array;
    private TextView title_right_button;
    private View title_left_closeall;
    private ArrayList<NewDiscoverGuideItem> pois; 
    /**
     * Built by reload; its ids_map values are parsed by getFavorite and getShare as "type:id1,id2"
     * strings, and the map is the input of both background tasks.
     */
    private PoiItems poi_items;
    /**
     * Raw list from favoriteHandler.getPois, searched with contains for "type:id,", so each stored
     * entry is expected to end with a comma.
     */
    private String favorite_pois;
    private FavoriteHandler favoriteHandler;
    private ShareHandler shareHandler;
    private QueryTask query_task;
    private String city_name;
    /**
     * Raw list from shareHandler.getPois, searched the same way as favorite_pois.
     */
    private String share_pois;
    
    YSSetPoiStatus set_poi_status;
    SetPoiStatusTask set_poi_status_task;
    
    YSPoiQuota poi_quota;
    PoiQuotaTask poi_quota_task;
    
    private int share_id;
    private String share_type;
    
    private WebView webview;
    private int width;
    private int height;
    private float density;
    private int densityDpi;
    private YSWebViewClient webViewClient;
    private int view_state = 0;
    private String currentGuideId;
    private String data;
    private String base_url;
    private String file_path;
    /**
     * Request code for PoiActivity; an OK result from it finishes this screen too, in
     * onActivityResult.
     */
    private final int POI_REQUEST_CODE = 1000;
    /**
     * Records a share once a matching record is saved, then refreshes the page's favorite and
     * share marks.
     */
    private BroadcastReceiver recordDoneBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            int type = intent.getIntExtra("COMMENT_TYPE", -1);
            // The POI type arrives as a numeric id and is mapped back to a name, then compared to
            // share_type ignoring case.
            String poi_type = RecordUtil.poiTypeId2PoiType(intent.getIntExtra("COMMENT_POI_TYPE", 0));
            int poi_id = intent.getIntExtra("COMMENT_POI_ID", 0);
            // A broadcast without IS_DRAFT defaults to RECORD_DB_TRUE, so it counts as a draft and
            // is ignored.
            int isDraft = intent.getIntExtra("IS_DRAFT", RecordUtil.RECORD_DB_TRUE);
            if(isDraft == RecordUtil.RECORD_DB_FALSE 
                    && share_type != null
                    && share_type.equalsIgnoreCase(poi_type)
                    && poi_id == share_id
                    && type == 2) {
                // Only the first share of a POI is stored; a repeat share leaves the list as it is
                // and skips the refresh.
                boolean hasShared = shareHandler.hasPoi(city_id, share_type, share_id);
                if(!hasShared) {
                    shareHandler.insertPoi(city_id, share_type, share_id);
                    
                    // Any running query is cancelled first, so only the new one, which reads the
                    // updated share list, calls init on the page.
                    if (query_task != null) {
                        query_task.cancel();
                    }
                    query_task = new QueryTask();
                    query_task.execute(poi_items.ids_map);
                }
            }
        }
    };
    private BroadcastReceiver closeAllBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    
    /**
     * Reads the whole text file and appends "\r\n" after every line, including the last. I/O
     * errors are swallowed, so a missing or unreadable file yields whatever was read so far,
     * possibly an empty string. FileReader decodes with the platform default charset.
     */
    private String readFileByLines(String fileName) {
        StringBuffer sb = new StringBuffer();
        File file = new File(fileName);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                sb.append(tempString).append("\r\n");
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return sb.toString();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both request helpers are set up before reload and before any task can run on resume.
        poi_quota = new YSPoiQuota();
        poi_quota.init(ysApplication, applicationContext, YSRequester.POIQUOTA_METHOD);

        currentGuideId = getIntent().getStringExtra(CURRENT_GUIDE_ID);
        city_name = getIntent().getStringExtra(KEY_CITY_NAME);
        
        set_poi_status = new YSSetPoiStatus();
        set_poi_status.init(ysApplication, applicationContext, YSRequester.SETPOISTATUS_METHOD);
        
        favoriteHandler = new FavoriteHandler(applicationContext);
        shareHandler = new ShareHandler(applicationContext);
        
        // Screen metrics must be read before reload, which writes them into the page's viewport
        // tag.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        width = metric.widthPixels;
        height = metric.heightPixels;
        density = metric.density;
        densityDpi = metric.densityDpi;
        
        setContentView(R.layout.ys_html_no_map_activity);
        
        title_left_closeall = findViewById(R.id.title_left_closeall);
        title_left_closeall.setVisibility(View.VISIBLE);
        title_left_closeall.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Broadcasting, rather than finishing directly, lets every open instance of this
                // screen close as well.
                sendBroadcast(new Intent("ACTION_CLOSE_ALL"));
                
            }
        });
        registerReceiver(closeAllBroadcastReceiver, new IntentFilter("ACTION_CLOSE_ALL"));
        
        title_right_button = (TextView) findViewById(R.id.title_right_button);
        title_right_button.setVisibility(View.GONE);
        
        guide_filter_type_array = getResources().getStringArray(R.array.guide_filter_type_array);
        
        webview = (WebView) findViewById(R.id.webview);
        // JavaScript is needed because the screen calls the page's init and showGuideAnchors
        // functions through javascript: URLs.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        webViewClient = new YSWebViewClient(this);
        webview.setWebViewClient(webViewClient);

        // Runs only after the WebView and its client are set, since it loads the page straight
        // away.
        reload();
        
        registerReceiver(recordDoneBroadcastReceiver, new IntentFilter("EVENT_DO_RECORD_DONE"));
    }
    
    /**
     * Scans the city's guides for the one whose id equals currentGuideId; if none matches, nothing
     * is loaded and the guide fields keep their values.
     */
    private void reload() {
        for (NewDiscoverGuide guide : CityService.newDiscoverGuides) {
            if(!guide.id.equals(currentGuideId)) {
                continue;
            }
        
            pois = guide.newDiscoverGuideItems;
            
            setTitleText(guide.title);

            // The items are registered first and then queried; this builds poi_items.ids_map,
            // which onResume passes to the tasks.
            poi_items = new PoiItems(ysApplication, applicationContext, guide.title);
            poi_items.initNewItems(ysApplication, city_id, pois);
            poi_items.queryItems(ysApplication, city_id);
            
            file_path = toFilePath(guide.uri);
            base_url = "file://" + file_path.substring(0, file_path.lastIndexOf("/") + 1);
        
            // The page is read into memory so its viewport tag can be rewritten before loading.
            // The pattern has no regex metacharacters, so it matches only that exact tag text, and
            // a page with any other viewport tag loads unchanged. On a 720-pixel-wide screen the
            // scale is 720/640 - 0.01 = 1.115, used as the initial, minimum and maximum scale, so
            // the page cannot be zoomed.
            data = readFileByLines(file_path);
            // 将 640 宽的 viewport 换成按屏幕宽度缩放的 viewport
            data = data.replaceAll("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=640\" />", 
                    String.format("<meta name=\"viewport\" content=\"target-densitydpi=%1$d, width=%2$d, height=%3$d, initial-scale=%4$f, minimum-scale=%5$f, maximum-scale=%6$f\" />", 
                            densityDpi, width, height, width/640.0F - 0.01, width/640.0F - 0.01, width/640.0F - 0.01));
            // Loading with the folder base URL lets the page reach images and scripts in the guide
            // folder.
            webview.loadDataWithBaseURL(base_url, data, null, "utf-8", null);
            
            // Stops at the first match, so later guides with the same id are ignored.
            break;
        }
    }
    
    /**
     * Joins all ids_map values with ';', splits them into "type:ids" parts, keeps each id whose
     * "type:id," appears in the lowercased favorite list, and groups the kept ids by type. It
     * returns a JSON object mapping each type to an array of id strings, or "" when the map is
     * empty or nothing matches. Example: value "sight:3,5" and favorites "Sight:5,Hotel:2," give
     * {"sight":["5"]}.
     */
    private String getFavorite(Map<String, StringBuffer> ids_map) {
        
        if (!ids_map.isEmpty()) {
            StringBuffer pois = new StringBuffer();
            for (Entry<String, StringBuffer> entry : ids_map.entrySet()) {
                if (pois.length() > 0) {
                    pois.append(";").append(entry.getValue().toString());
                } else {
                    pois.append(entry.getValue().toString());
                }
            }

            String favorite_pois = this.favorite_pois.toLowerCase();
            String[] poisa = pois.toString().split(";");
            Map<String, StringBuffer> pois_map = new HashMap<String, StringBuffer>();
            for (int i = 0; i < poisa.length; i++) {
                String[] sa = poisa[i].split(":");
                String type = sa[0];
                String[] ids_array = null;
                if(sa[1].contains(",")) {
                    ids_array = sa[1].split(",");
                } else {
                    ids_array = new String[] {sa[1]};
                }
                for (int j = 0; j < ids_array.length; j++) {
                    Log.i(TAG, favorite_pois);
                    Log.i(TAG, type + ":" + ids_array[j] + ",");
                    // The trailing comma keeps id 1 from matching a stored id 12.
                    if (favorite_pois.contains(type + ":" + ids_array[j] + ",")) {
                        if (pois_map.containsKey(type)) {
                            StringBuffer sb = pois_map.get(type);
                            sb.append(",").append(ids_array[j]);
                        } else {
                            pois_map.put(type, new StringBuffer(ids_array[j]));
                        }
                    }
                }
            }

            if (!pois_map.isEmpty()) {
                JSONObject holder = new JSONObject();
                for (Entry<String, StringBuffer> entry : pois_map.entrySet()) {
                    String key = entry.getKey();
                    if(key.equals("restaurant")) {
                        key = "rest";
                    }
                    StringBuffer value = entry.getValue();
                    String[] sa = value.toString().split(",");
                    JSONArray array = new JSONArray();
                    try {
                        for (int i = 0; i < sa.length; i++) {
                            array.put(sa[i]);
                        }

                        holder.put(key, array);
                    } catch (JSONException e) {
                        Log.e(TAG, "json 写入出错", e);
                    }
                }
                // Key order follows HashMap iteration and is not fixed.
                return holder.toString();
            }
        }

        return "";
    }    
    
    /**
     * Same steps as getFavorite, but against the share list; share entries are stored with the
     * type the page sends, after "rest" becomes "restaurant".
     */
    private String getShare(Map<String, StringBuffer> ids_map) {
        
        if (!ids_map.isEmpty()) {
            StringBuffer pois = new StringBuffer();
            for (Entry<String, StringBuffer> entry : ids_map.entrySet()) {
                if (pois.length() > 0) {
                    pois.append(";").append(entry.getValue().toString());
                } else {
                    pois.append(entry.getValue().toString());
                }
            }

            String share_pois = this.share_pois.toLowerCase();
            String[] poisa = pois.toString().split(";");
            Map<String, StringBuffer> pois_map = new HashMap<String, StringBuffer>();
            for (int i = 0; i < poisa.length; i++) {
                String[] sa = poisa[i].split(":");
                String type = sa[0];
                String[] ids_array = null;
                if(sa[1].contains(",")) {
                    ids_array = sa[1].split(",");
                } else {
                    ids_array = new String[] {sa[1]};
                }
                for (int j = 0; j < ids_array.length; j++) {
                    Log.i(TAG, share_pois);
                    Log.i(TAG, type + ":" + ids_array[j] + ",");
                    if (share_pois.contains(type + ":" + ids_array[j] + ",")) {
                        if (pois_map.containsKey(type)) {
                            StringBuffer sb = pois_map.get(type);
                            sb.append(",").append(ids_array[j]);
                        } else {
                            pois_map.put(type, new StringBuffer(ids_array[j]));
                        }
                    }
                }
            }

            if (!pois_map.isEmpty()) {
                JSONObject holder = new JSONObject();
                for (Entry<String, StringBuffer> entry : pois_map.entrySet()) {
                    String key = entry.getKey();
                    if(key.equals("restaurant")) {
                        key = "rest";
                    }
                    StringBuffer value = entry.getValue();
                    String[] sa = value.toString().split(",");
                    JSONArray array = new JSONArray();
                    try {
                        for (int i = 0; i < sa.length; i++) {
                            array.put(sa[i]);
                        }

                        holder.put(key, array);
                    } catch (JSONException e) {
                        Log.e(TAG, "json 写入出错", e);
                    }
                }
                return holder.toString();
            }
        }

        return "";
    }    
    
    /**
     * Joins every ids_map value with ';' and sends the result through poi_quota.request on the
     * background thread; the returned string is not used here. The map must not be empty, or
     * sb_pois stays null, and onResume checks this before starting the task.
     */
    private class PoiQuotaTask extends YSTask {
        @Override
        protected Object doInBackground(Object... params) {
            @SuppressWarnings("unchecked")
            Map<String, StringBuffer> ids_map = (Map<String, StringBuffer>) params[0];
            
            StringBuffer sb_pois = null;
            for (Entry<String, StringBuffer> entry : ids_map.entrySet()) {
                StringBuffer sb = entry.getValue();
                if(sb_pois == null) {
                    sb_pois = new StringBuffer(sb.toString());
                } else {
                    sb_pois.append(";").append(sb.toString());
                }
            }
            
            poi_quota.request(sb_pois.toString());
            
            return sb_pois.toString();
        }
        
    }
    
    /**
     * Reads both stored lists off the UI thread, then passes the matching ids to the page.
     */
    private class QueryTask extends YSTask {

        @Override
        protected Object doInBackground(Object... params) {
            
            @SuppressWarnings("unchecked")
            Map<String, StringBuffer> ids_map = (Map<String, StringBuffer>) params[0];

            // These fields are filled here and read by getFavorite and getShare in the same call.
            favorite_pois = favoriteHandler.getPois(city_id);
            share_pois = shareHandler.getPois(city_id);

            // The two JSON strings are joined by the marker "SPLIT"; with no favorites and one
            // shared sight the result is "SPLIT{\"sight\":[\"5\"]}".
            return getFavorite(ids_map) + "SPLIT" + getShare(ids_map);
        }
        
        /** 调用cancel之后在 ui线程的onCancelled中执行*/
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            String poistring = (String) result;
            String favorite = "";
            // The favorite part is the text before the first "SPLIT" and the share part is the
            // text after it; "{\"rest\":[\"7\"]}SPLIT" gives that JSON as favorite and "" as
            // share.
            if(poistring.length() > "SPLIT".length())
                favorite = poistring.substring(0, poistring.indexOf("SPLIT"));
            String share = poistring.substring(poistring.indexOf("SPLIT") + "SPLIT".length());
            // Hands both strings, possibly empty, to the page's init function as single-quoted
            // JavaScript arguments.
            webview.loadUrl("javascript:init('" + favorite + "' , '" + share + "')");
            super.onPostExecute(result);
        }
    }
    
    /**
     * Sends a POI's favorite status change; params are type, id and the increase flag in that
     * order, and a failed request is only logged.
     */
    private class SetPoiStatusTask extends YSTask {

        @Override
        protected Object doInBackground(Object... params) {
            
            String poitype = (String) params[0];
            Integer poiid = (Integer) params[1];
            Boolean increase = (Boolean) params[2];

            return set_poi_status.request(poitype, poiid, increase);
        }
        
        /** 调用cancel之后在 ui线程的onCancelled中执行*/
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            if(!success) Log.i(TAG, "error");
            super.onPostExecute(result);
        }
    }
    
    public String toFileScheme(String path) {
        return "file://" + getCityRootPath() + path;
    }
    
    public String toFilePath(String path) {
        return getCityRootPath() + path;
    }
    
    /**
     * Unregisters both receivers, closes the favorite and share stores, and cancels any pending
     * task so none outlives the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(closeAllBroadcastReceiver);
        favoriteHandler.close();
        shareHandler.close();
        
        if(query_task != null) {
            query_task.cancel();
            query_task = null;
        }
        
        if(poi_quota_task != null) {
            poi_quota_task.cancel();
            poi_quota_task = null;
        }
        
        if(set_poi_status_task != null) {
            set_poi_status_task.cancel();
            set_poi_status_task = null;
        }
        
        unregisterReceiver(recordDoneBroadcastReceiver);
    }
    
    /**
     * Refreshes on every return to the screen, since favorites and shares may have changed
     * elsewhere; earlier tasks are cancelled before new ones start, and nothing runs when the
     * guide has no POI ids.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        if(!poi_items.ids_map.isEmpty()) {
            if (query_task != null) {
                query_task.cancel();
                query_task = null;
            }
            query_task = new QueryTask();
            query_task.execute(poi_items.ids_map);
            
            if (poi_quota_task != null) {
                poi_quota_task.cancel();
                poi_quota_task = null;
            }
            poi_quota_task = new PoiQuotaTask();
            poi_quota_task.execute(poi_items.ids_map);
        }
    }
    
    
    /**
     * An OK result from the POI screen closes this guide screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK
                && POI_REQUEST_CODE == requestCode) {
            finish();
        }
    }

    /**
     * Left empty; the title bar of this screen is set up in onCreate from the layout's views.
     */
    @Override
    protected void initActionBar() { 
       
    }
    /**
     * Maps the page's custom URL schemes to native actions; any other URL goes to MyWebViewClient.
     */
    private class YSWebViewClient extends MyWebViewClient {

        public YSWebViewClient(Activity activity) {
            super(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("image://")) {
                String image_uri = url.substring("image://".length());
                
                if(!image_uri.contains("://")) {
                    String path = file_path.substring(0, file_path.lastIndexOf(File.separator) + 1);
                    image_uri = "image://" + path + image_uri;
                } else {
                    image_uri = "image://" + image_uri;
                }
                
                return super.shouldOverrideUrlLoading(view, image_uri);
            } else if(url.startsWith("poi://")) {
                String type_id = url.substring("poi://".length());
                String [] sa = type_id.split(":");
                String type = firstCharUpperCase(sa[0]);
                int id = Integer.parseInt(sa[1]);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", String.valueOf(id));                
                TCFlurryAgent.onEvent("RaidersToPOI ", map);
                
                Intent intent = new Intent(applicationContext, PoiActivity.class);
                intent.putExtra("poi_id", id);
                intent.putExtra("poi_type", type);
                intent.putExtra(KEY_CITY_NAME, city_name);
                intent.putExtra("has_home", true);
                intent.putExtra("title", "");
                // Started for a result so that an OK result from the POI screen closes this one
                // too.
                startActivityForResult(intent, POI_REQUEST_CODE);
                return true;
            } else if(url.startsWith("favorite://")) {
                favorite_pois = favoriteHandler.getPois(city_id);
                boolean increase = true;
                String type_id = url.substring("favorite://".length());
                String [] sa = type_id.split(":");
                String type = firstCharUpperCase(sa[0]);
                int id = Integer.parseInt(sa[1]);
                if(favorite_pois.contains(type + ":" + id + ",")) {
                    increase = false;
                }
                
                if(!increase) {
                    favoriteHandler.deletePoi(city_id, type, id);
                } else {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", String.valueOf(id));                
                    TCFlurryAgent.onEvent("RaidersBookmark", map);                    
                    
                    favoriteHandler.insertPoi(city_id, type, id);
                    showMyToast(R.drawable.favorite, R.string.favorite);
                }
                
                // The server is told of the change with the same increase flag; an earlier pending
                // request is cancelled first.
                if(set_poi_status_task != null) {
                    set_poi_status_task.cancel();
                    set_poi_status_task = null;
                }
                set_poi_status_task = new SetPoiStatusTask();
                set_poi_status_task.execute(type, id, increase);
                return true;
            } else if(url.startsWith("share://")) {
                // The page sends "rest", which is mapped back to "restaurant" both for the type-id
                // lookup and for the record's type.
                String type_id = url.substring("share://".length());
                String [] sa = type_id.split(":");
                String type = sa[0];
                if(type.equals("rest")) {
                    type = "restaurant";
                }
                int id = Integer.parseInt(sa[1]);
                
                int segment_id = 0;
                String pic = null;
                NewDiscoverGuideItem item;
                // Finds the guide item with the same id and type id to get its segment id and
                // image path; if none matches, the segment stays 0 and the picture null.
                for (int i=0; i<pois.size(); i++) {
                    item = pois.get(i);
                    int poi_type_id = ysApplication.ys_items_type2_map.get(type);
                    
                    if (item.id==id && item.typeId==poi_type_id) {
                        segment_id = item.segmentId;
                        pic = YSUtil.YS_ROOT + CityDownloadUtil.getDefaultCityId(applicationContext) + "/" + item.image;
                        break;
                    }
                }
                
                // Builds the share text from string resources with the share name, the city name
                // and a guide link formatted with the segment id.
                String content = String.format(getString(R.string.guide_format), 
                        getString(R.string.share_name), 
                        city_name, 
                        String.format(getString(R.string.guide_html_format), segment_id));
                Intent intent = new Intent(applicationContext, RecordMainActivity.class);
                intent.putExtra("COMMENT_TYPE", 2);
                intent.putExtra("COMMENT_POI_ID", id);
                intent.putExtra("COMMENT_POI_TYPE", type);
                intent.putExtra("RECORD_CONTENT", content);
                intent.putExtra("RECORD_PIC", pic);
                
                // Remembered so recordDoneBroadcastReceiver can match the saved record to this
                // POI.
                share_id = id;
                share_type = type;

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", String.valueOf(id));                
                TCFlurryAgent.onEvent("RaidersShare", map);  

                startActivity(intent);
                
                return true;
            } else if(url.startsWith("tcvideo://")) {
                // Rewritten to http and opened in an external video player on API 14 and up; on
                // older versions the link is consumed and nothing happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {                        
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url.replace("tcvideo://", "http://")), "video/mp4");
                    startActivity(intent);
                }  
                return true;
            } else if(url.startsWith("guide://")) {
                // Opens another instance of this screen for the guide id after the prefix; the
                // stack of such screens closes together through ACTION_CLOSE_ALL.
                Intent intent = new Intent(YSHtmlActivityNoMapLoadData.this, YSHtmlActivityNoMapLoadData.class);
                
                intent.putExtra(KEY_CITY_NAME, city_name);
                intent.putExtra(CURRENT_GUIDE_ID, url.replace("guide://", ""));

                startActivity(intent);
                
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After every page load, calls showGuideAnchors in the page.
            webview.loadUrl("javascript:showGuideAnchors()");
        }
    }
    
}
