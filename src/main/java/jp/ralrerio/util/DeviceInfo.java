/*
 * Looks up per-device audio settings and a library name in a JSON device list, and also reports
 * the phone's line number. The first getter call runs init(), which builds a single
 * DeviceConfigurationList. Its constructor resets the two shared DeviceLibConfiguration records
 * and fills them from the bundled asset android_device_list.json. It then starts a download thread
 * and waits up to about half a second for it. A match in the downloaded list overwrites the
 * asset's values, and the getters turn the unset markers into null, -1 or 0.
 */
package jp.ralrerio.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ralrerio.app.SharedApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private static String SCHEME = "https";
    private static String SERVER = "www2.device-config.example";
    private static final String PATH = "/api_ext/gc/android_device_list.json";

    /**
     * Written by the download thread and polled by the constructor; volatile so the waiting thread
     * sees the write.
     */
    private static volatile boolean isDownloadDone;
    /**
     * Device entry matched on brand, model and SDK range; strBrand stays empty when nothing
     * matched.
     */
    private static DeviceLibConfiguration mDeviceConf;
    /**
     * Library entry matched on SDK range only; only its version bounds and strLibName get filled.
     */
    private static DeviceLibConfiguration mLibConf;
    /**
     * Non-null once init() has run, which keeps the load from running twice.
     */
    private static DeviceConfigurationList mDeviceConfList;

    /**
     * Returns null when the telephony service is absent, the number is unknown, or it is an empty
     * string, so callers need only a null check.
     */
    public static String getPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) SharedApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String mPhoneNumber = null;
        if (tMgr != null) {
            mPhoneNumber = tMgr.getLine1Number();
            if (mPhoneNumber != null && mPhoneNumber.isEmpty()) mPhoneNumber = null;
        }
        return mPhoneNumber;
    }


    /**
     * One parsed list entry; -1 and the empty string mark fields that no matching entry has set,
     * and the getters test these markers.
     */
    private static class DeviceLibConfiguration {
        String strBrand;
        String strModel;
        int intMinVersion;
        int intMaxVersion;
        String strSystemType;
        int intLatencyTips;
        int intAudioBuffer;
        String strLibName;
        DeviceLibConfiguration() {
            strBrand = "";
            strModel = "";
            intMinVersion = -1;
            intMaxVersion = -1;
            strSystemType = "";
            intLatencyTips = -1;
            intAudioBuffer = -1;
            strLibName = "";
        }
    }

    /**
     * Being static and void, this is an ordinary method, not a constructor; it only forwards to
     * init().
     */
    private static void DeviceInfo(){
        init();
    }

    /**
     * Synchronized so that concurrent first callers build the list only once. The first call
     * blocks for the asset read and the download wait; later calls return at once.
     */
    public static synchronized void init(){
        if(mDeviceConfList == null){
            mDeviceConfList = new DeviceConfigurationList();
        }
    }

    /**
     * True only after a device_list entry matched, since only a match sets strBrand.
     */
    public static boolean hasDeviceInList(){
        init();
        return (mDeviceConf.strBrand.isEmpty()?false:true);
    }

    public static String getSystemType(){
        init();
        return (mDeviceConf.strSystemType.isEmpty()?null:mDeviceConf.strSystemType);
    }

    /**
     * Zero or below maps to -1. For example, audio_buffer_size 0 gives -1, and so does no match.
     */
    public static int getAudiobufferSize(){
        init();
        return (mDeviceConf.intAudioBuffer>0?mDeviceConf.intAudioBuffer:-1);
    }

    public static String getLibName(){
        init();
        return (mLibConf.strLibName.isEmpty()?null:mLibConf.strLibName);
    }

    /**
     * The unset -1 becomes 0. For example, a matched configuration of 2 returns 2, and no match
     * returns 0.
     */
    public static int getDecoderConfiguration(){
        init();
        return (mDeviceConf.intLatencyTips>-1?mDeviceConf.intLatencyTips:0);
    }

    private static class DeviceConfigurationList {

        DeviceConfigurationList() {

            Log.d("util", "BOARD:"+Build.BOARD);
            Log.d("util", "BOOTLOADER:"+Build.BOOTLOADER);
            Log.d("util", "BRAND:"+Build.BRAND);
            Log.d("util", "DEVICE:"+Build.DEVICE);
            Log.d("util", "DISPLAY:"+Build.DISPLAY);
            Log.d("util", "FINGERPRINT:"+Build.FINGERPRINT);
            Log.d("util", "HARDWARE:"+Build.HARDWARE);
            Log.d("util", "HOST:"+Build.HOST);
            Log.d("util", "ID:"+Build.ID);
            Log.d("util", "MANUFACTURER:"+Build.MANUFACTURER);
            Log.d("util", "MODEL:"+Build.MODEL);
            Log.d("util", "PRODUCT:"+Build.PRODUCT);
            Log.d("util", "TAGS:"+Build.TAGS);
            Log.d("util", "TIME:"+Build.TIME);
            Log.d("util", "TYPE:"+Build.TYPE);
            Log.d("util", "UNKNOWN:"+Build.UNKNOWN);
            Log.d("util", "USER:"+Build.USER);
            Log.d("util", "VERSION.CODENAME:"+Build.VERSION.CODENAME);
            Log.d("util", "VERSION.INCREMENTAL:"+Build.VERSION.INCREMENTAL);
            Log.d("util", "VERSION.RELEASE:"+Build.VERSION.RELEASE);

            // Both records restart with unset markers, so each parse only fills the fields of a
            // matching entry.
            mDeviceConf = new DeviceLibConfiguration();
            mLibConf = new DeviceLibConfiguration();

            //ファイルから端末情報取得
            load_local_device_list();

            // Cleared before the thread starts so the wait loop cannot see a stale true.
            isDownloadDone = false;
            // download_device_list catches its own IO errors, so a failed connection still sets
            // isDownloadDone and ends the wait early.
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try {
                        //ネットから
                        download_device_list();
                        isDownloadDone = true;
                    }catch (Exception e){
                        System.out.println(e);
                    }
                }
            }).start();

            // Sleeps 10 ms per pass and breaks when the counter passes 50, so the wait gives up
            // after about 510 ms. The thread keeps running and may still apply the downloaded list
            // later.
            int downloadWaittime = 0;
            while(true) {
                if (!isDownloadDone) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                    if (++downloadWaittime > 50) {
                        Log.d("util", "time out could not get device configuration from server ... ");
                        break;
                    }
                    Log.d("util", "wait for downloading device configuration... " + downloadWaittime * 10 + "msec");
                }else{
                    break;
                }
            }
            Log.d("util", "*********************Completed get device configuration************************");

        }

        //ファイルより端末情報を取得する
        private void load_local_device_list(){
            // A missing asset makes open throw and leaves both records unset. If reading fails
            // partway, the partial text is still passed on, and the setters catch the resulting
            // parse error.
            try {
                BufferedReader bufferedReader;
                InputStream inputStream;
                inputStream =  SharedApplication.getInstance().getAssets().open("android_device_list.json");
                String json_str = "";
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    String str;
                    // readLine strips line endings, so a newline is re-added after each line.
                    while ((str = bufferedReader.readLine()) != null) {
                        json_str += str + "\n";
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d("util","==========local lib configuration==========");
                set_lib_configuration(json_str);
                Log.d("util","==========local device configuration==========");
                set_device_configuration(json_str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //ネットより端末リストを取得する
        private void download_device_list(){
            URL url = null;
            try {
                String fullAddr = SCHEME + "://" + SERVER + PATH;
                url = new URL(fullAddr);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // A URL that failed to parse is skipped. An IO error, including an HTTP error status
            // that makes getInputStream throw, leaves the asset's values in place.
            if(url != null) {
                try {
                    InputStream inputStream;
                    inputStream = url.openConnection().getInputStream();
                    String json_str = "";
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    try {
                        String str;
                        while ((str = bufferedReader.readLine()) != null) {
                            json_str += str + "\n";
                        }
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                    Log.d("util","==========downloaded lib configuration==========");
                    // Uses the same setters as the asset, so a matching downloaded entry
                    // overwrites earlier values. An empty body fails to parse and changes nothing.
                    set_lib_configuration(json_str);
                    Log.d("util","==========downloaded device configuration==========");
                    set_device_configuration(json_str);
                } catch (IOException ignored) {
                }
            }
        }

        //libのを取得してセットする
        private boolean set_lib_configuration(String json_str){
            boolean bRetParse = false;

            if(json_str != null){
                try {
                    JSONObject json = new JSONObject(json_str);
                    if(!json.isNull("lib_list")) {
                        JSONArray jsonDataArray = json.getJSONArray("lib_list");
                        if (jsonDataArray != null) {
                            JSONObject j;
                            // Entries are checked in order, and the first whose min_ver..max_ver
                            // range, inclusive at both ends, holds SDK_INT wins. For example, on
                            // SDK 29 an entry 21..28 is skipped and 29..33 is taken. An entry
                            // lacking either bound throws and ends the scan.
                            for(int i=0;i<jsonDataArray.length();i++) {
                                j = jsonDataArray.getJSONObject(i);

                                int intMinVersion = j.getInt("min_ver");
                                int intMaxVersion = j.getInt("max_ver");

                                if(Build.VERSION.SDK_INT >= intMinVersion && Build.VERSION.SDK_INT <= intMaxVersion) {
                                    mLibConf.intMinVersion = intMinVersion;
                                    mLibConf.intMaxVersion = intMaxVersion;
                                    mLibConf.strLibName = j.getString("lib_name");

                                    Log.d("util","intMinVersion:"+mLibConf.intMinVersion);
                                    Log.d("util","intMaxVersion:"+mLibConf.intMaxVersion);
                                    Log.d("util","strLibName:"+mLibConf.strLibName);
                                    bRetParse = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return bRetParse;
        }

        //端末情報を取得してセットする
        private boolean set_device_configuration(String json_str){
            boolean bRetParse = false;

            if(json_str != null){

                try {
                    JSONObject json = new JSONObject(json_str);
                    // Unlike lib_list, a missing device_list key throws here; the exception is
                    // caught and false is returned.
                    JSONArray jsonDataArray = json.getJSONArray("device_list");

                    //指定端末チェック
                    JSONObject j;
                    for(int i=0;i<jsonDataArray.length();i++){
                        j = jsonDataArray.getJSONObject(i);

                        String strBrand = j.getString("BRAND");
                        String strModel = j.getString("model");
                        int intMinVersion = j.getInt("min_ver");
                        int intMaxVersion = j.getInt("max_ver");

                        // Brand and model must equal Build.BRAND and Build.MODEL exactly, case
                        // included, and SDK_INT must lie in the inclusive range.
                        if(Build.BRAND.equals(strBrand) &&
                                Build.MODEL.equals(strModel) &&
                                Build.VERSION.SDK_INT >= intMinVersion &&
                                Build.VERSION.SDK_INT <= intMaxVersion){

                            mDeviceConf.strBrand = strBrand;
                            mDeviceConf.strModel = strModel;
                            mDeviceConf.intMinVersion = intMinVersion;
                            mDeviceConf.intMaxVersion = intMaxVersion;
                            // These keys are read only for the matched entry. If one is missing,
                            // the fields already assigned above stay set.
                            mDeviceConf.strSystemType = j.getString("SYS_TYPE");
                            mDeviceConf.intLatencyTips = j.getInt("configuration");
                            mDeviceConf.intAudioBuffer = j.getInt("audio_buffer_size");

                            Log.d("util","strBrand:"+mDeviceConf.strBrand);
                            Log.d("util","strModel:"+mDeviceConf.strModel);
                            Log.d("util","intMinVersion:"+mDeviceConf.intMinVersion);
                            Log.d("util","intMaxVersion:"+mDeviceConf.intMaxVersion);
                            Log.d("util","strSystemType:"+mDeviceConf.strSystemType);
                            Log.d("util","intLatencyTips:"+mDeviceConf.intLatencyTips);
                            Log.d("util","intAudioBuffer:"+mDeviceConf.intAudioBuffer);

                            bRetParse = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return bRetParse;
        }

    }

}
