/*
 * Represents a city entry that is also a downloadable package. The constructor always builds a
 * task for the basic package, adds an offline-map task only when offlinemapLastTimeStamp is above
 * 0, and passes the tasks to the TCDownloadData2 base through init together with a completion
 * listener. Each task asks UPDATE_SERVER for the latest timestamp in detail.modified, and builds
 * its download URL by appending its parameters to DOWNLOAD_SERVER as path segments. When a
 * download finishes, the city is either queued in cityService.wait4unzip or unzipped at once.
 */
package com.tc.yuanshi.city;

import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.download2.TCDownloadService2;
import com.tc.download2.TCDownloadTask;
import com.tc.net.ClientUtils;
import com.tc.net.NetUtil;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.record.RecordUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CityData extends TCDownloadData2{

    private static final String DOWNLOAD_SERVER = "https://service.example/yuanshisvcs/download";
    private static final String UPDATE_SERVER = "https://service.example/yuanshisvcs/package";
    private static final String TYPE_BASIC = "basic";
    private static final String TYPE_OFFLINEMAP = "offlineMap";
    public static final int DOWNLOAD_NUM_LIMITED = 3;

    private CityService cityService;
    private String dataSizePath;

    public String initial;
    public String id;
    public String name;
    public String googleNames;
    public String weatherCode;
    public String yahooWeatherCode;
    public float deltalng;
    public float deltalat;
    public boolean hasMap;
    public boolean inChina;
    public String provinceId;
    /**
     * Set outside this class; CityAdapter shows the province header only on rows where this is
     * true.
     */
    public boolean isFirstInitial;
    /**
     * Gates hasUpdate and is the size shown on the adapter's update button.
     */
    public long updateSize;

    public CityData(String initial, String id, String name, String googleNames, String weatherCode, String yahooWeatherCode, float deltalng, float deltalat, boolean hasMap, boolean inChina, String provinceId, 
                        int basicLastTimeStamp, long basicFileSize, int offlinemapLastTimeStamp, long offlinemapFileSize, CityService cityService){
        // The package root is YS_ROOT + id + "/", the same directory both tasks extract into.
        super(YSUtil.YS_ROOT + id + "/", cityService);
        this.initial = initial;
        this.id = id;
        this.name = name;
        this.googleNames = googleNames;
        this.weatherCode = weatherCode;
        this.yahooWeatherCode = yahooWeatherCode;
        this.deltalng = deltalng;
        this.deltalat = deltalat;
        this.hasMap = hasMap;
        this.inChina = inChina;
        this.provinceId = provinceId;
        this.cityService = cityService;
        ArrayList<TCDownloadTask> tcDownloadTasks = new ArrayList<TCDownloadTask>();
        // The basic task is added first, so it is index 0 in tcDownloadTasks; toUpdateJSON relies
        // on that order. It caches to id/Cache/ and starts from the timestamp and size passed in.
        TCDownloadTask basicTcDownloadTask = new TCDownloadTask(YSUtil.YS_ROOT + id + "/Cache/", TYPE_BASIC, YSUtil.YS_ROOT + id + "/", basicLastTimeStamp, basicFileSize){

            @Override
            protected int onUpdateLatestTimeStamp(){
                // Returns 0 when the request gives no stream, or when the JSON has no
                // detail.modified integer, because the JSONException is caught.
                int timeStamp = 0;
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("type", CityData.TYPE_BASIC);
                parameters.put("id", CityData.this.id);
                InputStream inputStream = ClientUtils.clientGet(CityData.this.cityService, CityData.UPDATE_SERVER, parameters);
                if(inputStream != null){
                    try{
                        JSONObject jsonObject = new JSONObject(TCUtil.inputStream2String(inputStream));
                        JSONObject jsonObject_detail = jsonObject.getJSONObject("detail");
                        timeStamp = jsonObject_detail.getInt("modified");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                return timeStamp;
            }

            @Override
            protected String onDownload(){
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("type", CityData.TYPE_BASIC);
                parameters.put("id", CityData.this.id);
                parameters.put("current", getCurrent());
                parameters.put("upgradeTo", getUpgradeTo());
                // Called only after every other entry is in the map, so NetUtil.addMd5AndTime
                // receives the complete parameter set along with the server time.
                NetUtil.addMd5AndTime(RecordUtil.getServerTime(), parameters);
                String url = CityData.DOWNLOAD_SERVER;
                if(parameters != null){
                    // Each entry becomes "/key/value" after the base URL, for example
                    // "/type/basic/id/<id>". HashMap gives no fixed iteration order, so the order
                    // of the segments is not guaranteed.
                    for(Map.Entry<String, Object> parameter : parameters.entrySet()){
                        url += "/";
                        url += (parameter.getKey() + "/" + parameter.getValue());
                    }
                }

                return url;
            }
        };
        tcDownloadTasks.add(basicTcDownloadTask);
        // The offline-map task exists only for a positive timestamp, so tcDownloadTasks holds one
        // task or two.
        if(offlinemapLastTimeStamp > 0){
            // Mirrors the basic task, with TYPE_OFFLINEMAP as both its type and its request
            // parameter.
            TCDownloadTask offlinemapTcDownloadTask = new TCDownloadTask(YSUtil.YS_ROOT + id + "/Cache/", TYPE_OFFLINEMAP, YSUtil.YS_ROOT + id + "/", offlinemapLastTimeStamp, offlinemapFileSize){

                @Override
                protected int onUpdateLatestTimeStamp(){
                    int timeStamp = 0;
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("type", CityData.TYPE_OFFLINEMAP);
                    parameters.put("id", CityData.this.id);
                    InputStream inputStream = ClientUtils.clientGet(CityData.this.cityService, CityData.UPDATE_SERVER, parameters);
                    if(inputStream != null){
                        try{
                            JSONObject jsonObject = new JSONObject(TCUtil.inputStream2String(inputStream));
                            JSONObject jsonObject_detail = jsonObject.getJSONObject("detail");
                            timeStamp = jsonObject_detail.getInt("modified");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    return timeStamp;
                }

                @Override
                protected String onDownload(){
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("type", CityData.TYPE_OFFLINEMAP);
                    parameters.put("id", CityData.this.id);
                    parameters.put("current", getCurrent());
                    parameters.put("upgradeTo", getUpgradeTo());
                    NetUtil.addMd5AndTime(RecordUtil.getServerTime(), parameters);
                    String url = CityData.DOWNLOAD_SERVER;
                    if(parameters != null){
                        for(Map.Entry<String, Object> parameter : parameters.entrySet()){
                            url += "/";
                            url += (parameter.getKey() + "/" + parameter.getValue());
                        }
                    }

                    return url;
                }
            };
            tcDownloadTasks.add(offlinemapTcDownloadTask);
        }
        init(tcDownloadTasks, new TCDownloadService2.OnTCDownloadDoneListener(){

            @Override
            public void onTCDownloadDone(boolean isOK){
                // The choice depends only on isDownloaded and on whether this is the default city,
                // not on isOK. The default city, when downloaded, is added to wait4unzip instead
                // of being unzipped here.
                if(CityData.this.isDownloaded() && CityData.this.id.equals(CityDownloadUtil.getDefaultCityId(CityData.this.cityService))){
                    CityData.this.cityService.wait4unzip.add(CityData.this.id);
                }else{
                    doUnzip();
                }
            }
        });
    }
    
    /**
     * Formats the base class's latest timestamp through CityDownloadUtil.getDate.
     */
    public String getDate(){
        return CityDownloadUtil.getDate(getLatestTime());
    }

    @Override
    public boolean hasUpdate(){
        return super.hasUpdate() && updateSize > 0;
    }

    /**
     * Returns the base class's update result without the updateSize check.
     */
    public boolean rawHasUpdate(){
        return super.hasUpdate();
    }

    public String toUpdateJSON(){
        // Index 0 is always the basic task, as set up by the constructor.
        String basicSizeJSON = cityService.getString(R.string.update_size_json_format1, TYPE_BASIC, tcDownloadTasks.get(0).getCurrent(), tcDownloadTasks.get(0).getUpgradeTo());
        String offlineMapSizeJSON = null;
        // Present only when the constructor built the offline-map task.
        if(tcDownloadTasks.size() > 1){
            offlineMapSizeJSON = cityService.getString(R.string.update_size_json_format1, TYPE_OFFLINEMAP, tcDownloadTasks.get(1).getCurrent(), tcDownloadTasks.get(1).getUpgradeTo());
        }
        // Example: with both packages the result is "basicJSON,offlineMapJSON"; with only basic it
        // is "basicJSON" with no trailing comma.
        String packagesJSON = basicSizeJSON + (offlineMapSizeJSON == null ? "" : ("," + offlineMapSizeJSON));
        // The joined package entries are wrapped together with the city id using the outer format
        // string.
        return cityService.getString(R.string.update_size_json_format0, id, packagesJSON);
    }
}
