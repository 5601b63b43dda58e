/*
 * Runs as a started Android service that tracks the device location and warns about nearby speed
 * cameras through a floating window and audio clips. onStartCommand reads preferences, builds the
 * camera list through getData, registers network and GPS listeners in chk_gps, and starts three
 * repeating jobs: the no-move timeout, the clock and pending-add loop, and a one-second timer that
 * recreates the window if it is gone. Each accepted fix flows from
 * MyLocationListener.onLocationChanged into dsp_screen. There it adds to the travelled distance,
 * rebuilds a 20-camera shortlist after 600 m, and picks the colour and clip for the first camera
 * in the sorted shortlist. Static fields such as enable_gps, currentLocation, per5h and
 * flag_pushadd carry state between these callbacks, and they keep their values across service
 * restarts within the same process.
 */
package evbenia.SpeedCamera;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService extends Service {
    /**
     * Two minutes in milliseconds (120000); isBetterLocation uses it as the age gap beyond which
     * time alone decides between two fixes.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * flag_fcam false makes the loaders skip rows of type "F"; flag_angle turns on the heading
     * check in dsp_screen; flag_areaspeed false lets the limit clip play when a new camera becomes
     * the nearest.
     */
    boolean   flag_fcam=false  ,flag_angle=true  , flag_ask_exist=false ,flag_areaspeed=false;
    DisplayMetrics dm;
    int nowColor ;
    String gold_filename;
    /**
     * These two names are bare because they go through openFileInput/openFileOutput, unlike the
     * absolute paths built in onStartCommand for the other files.
     */
    String user_add_filename = "user_add.txt" , user_del_filename = "user_del.txt" ;
    String user_pass_filename , user_world_filename , user_ext_filename ,update_filename ;
    /**
     * in_update is true while getData or user_add is changing CameraStands; dsp_screen will not
     * rebuild the shortlist while it is set.
     */
    boolean in_update =false  ,isScreenOn = true , isInternet = true , info_flag=true;
    PowerManager powerManager  ;
    PowerManager.WakeLock wakeLock;
    LocationListener gpsListener = null;
    LocationListener networkListener = null;
    boolean has_gps = false  , has_network=false;
    GeomagneticField geoField;
    String mode="A";
    LocationManager manager ;
    DecimalFormat df = new DecimalFormat("###.#");
    /**
     * ocid is the cid whose limit clip was last played (-1 for none), and mp3_limit is that
     * camera's limit; cid and cdis hold the nearest camera and its distance in metres from the
     * latest dsp_screen, and user_add sends them with a new report.
     */
    int cnt = 0 ,myColor,
        ocid = -1 , mp3_limit=0 ,cid=0 ,cdis=0;
    /**
     * CameraStands holds every loaded camera, while cs2k is the shortlist of at most 20 that
     * dsp_screen recomputes on each fix.
     */
    ArrayList<Camera> CameraStands = new ArrayList<Camera>();
    ArrayList<Camera> cs2k = new ArrayList<Camera>();
    ArrayList<String> PassCams = new ArrayList<String>();
    /**
     * upt_version is overwritten by each loader and by the signature check in loadUpdate.
     */
    String free_filename= "taiwan_free.and" ,   upt_version ="尚未更新" ;
    String Tag ="speedcam"    ;
    boolean has_pass = false ,   need_screensave  = true ;
    /**
     * max_cid numbers user-added cameras: the first add moves it to 30001 and later adds count up
     * from there; cspeed is the last speed in km/h.
     */
    int hcid , max_cid = 30000 , cspeed=0 ;
    /**
     * f_vol is a 0 to 1 volume, passed to setVolume for both channels of every clip.
     */
    float f_vol =1.0f ;     private int bright=128;
    int warningColor;
    /**
     * Last status codes reported per provider through onStatusChanged, -1 until one arrives.
     */
    int gps_status = -1, network_status = -1;
    /**
     * s_man holds the MD5 hex of the device's ANDROID_ID from getDeviceId, and it is sent as the
     * uid or did value in the request URLs.
     */
    String    s_man="";
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }




    /**
     * Every start goes through this path, so it is written to be repeatable: old listeners are
     * dropped, the camera list is reloaded, and the timers are cancelled before they are posted
     * again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Existing listeners are removed first so that repeated starts do not stack registrations;
        // chk_gps registers only when a listener field is null, and enable_gps is set true so a
        // start after the no-move timeout resumes tracking.
        if (gpsListener != null) manager.removeUpdates(gpsListener);
        if (networkListener != null) manager.removeUpdates(networkListener);
        gpsListener = null;    networkListener = null;  enable_gps = true;
        MyWindowManager.createSmallWindow(getApplicationContext());
        s_man = getDeviceId(getBaseContext());
        powerManager =(PowerManager)getSystemService(POWER_SERVICE);
        // The partial wake lock is taken once per service instance and released in onDestroy,
        // which keeps the CPU running while the screen is off.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "free:MyWakelockTag");
            wakeLock.acquire();  Log.d(Tag,"on created wakeLock.acquire() ");
        }
        user_pass_filename = getFilesDir().getAbsolutePath() + "/user_pass.txt";
        user_world_filename= getFilesDir().getAbsolutePath() + "/speedcam.txt";
        user_ext_filename=  getFilesDir().getAbsolutePath() + "/speedcam_ext.txt";
        update_filename= getFilesDir().getAbsolutePath() + "/taiwan_upt.and";
        // Setting per5h above the 600 m threshold forces the first dsp_screen call to build the
        // shortlist at once.
        per5h=2001.0f ;

        // 讀取 shared preference
        prefs = getBaseContext().getSharedPreferences("SpeedCamera",
                MODE_PRIVATE);

        flag_fcam = prefs.getBoolean("flag_fcam", false);
        flag_angle = prefs.getBoolean("flag_angle", true);
        mBuy_u3m = prefs.getBoolean("U3M", false);
        f_vol =  prefs.getFloat("f_vol",1.0f);

        // mBuy_noask is set true here whatever the preferences hold.
        mBuy_noask= true;
        url_pass= prefs.getString("URL_PASS","http://app.speedcam.example/speedcams/his_a.php");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String datas="&pd="+ sdf.format(new Date());	      // 8碼日期

        // The stored URL is rebuilt only when it lacks today's "&pd=yyyyMMdd" parameter, so it is
        // rewritten at most once per date and then kept in preferences.
        if (!url_pass.contains( datas ) ) {
            url_pass ="http://app.speedcam.example/speedcams/his_a.php?uid="+s_man+datas;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("URL_PASS", url_pass);
            editor.commit();
        }


        // The preference is in minutes and is converted to seconds; the default of 10 gives 600 s,
        // which is later multiplied by 1000 for postDelayed.
        nomove_sec= prefs.getInt("nomove_min",10) *60 ;

        mode =prefs.getString("CMODE","A");
        // This stops any clip still playing from an earlier start before the mode announcement
        // replaces mp below.
        if (mp !=null) mp.stop() ;

        total_distance = prefs.getFloat("total_distance", 0);
        max_speed = prefs.getFloat("max_speed", 0);
        MyWindowManager.updateTotalDis(total_distance);
        // max_speed is stored in m/s, and the value is turned into km/h, rounding by adding 0.5
        // before truncating: 16.7 m/s gives 60.62 and shows 60.
        MyWindowManager.updateMaxSpeed( (int) (3.6f * max_speed + 0.5f));
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getData must run before dsp_screen, which returns early when one camera or fewer is
        // loaded.
        getData();
        //gps
        chk_gps();

        // currentLocation may already hold a last-known fix from chk_gps, so the window can show a
        // camera before any new update arrives.
        dsp_screen(currentLocation);

        if (mp != null) {
            mp.release();  mp = null;
        }
        // The mode picks the normal speed colour and the announcement clip; modes other than A, N,
        // S and M fall back to the A settings.
        warningColor = Color.parseColor("#ea3a3a");
        if (mode.equals("A")) {
            myColor = Color.parseColor("#ffa500");
            mp = MediaPlayer.create(getBaseContext(), R.raw.mode_a);
        } else if (mode.equals("N")) {
            myColor = Color.CYAN;
            mp = MediaPlayer.create(getBaseContext(), R.raw.mode_n);
        } else if (mode.equals("S")) {
            myColor = Color.CYAN;
            mp = MediaPlayer.create(getBaseContext(), R.raw.mode_s);
        } else if (mode.equals("M")) {
            myColor = Color.GREEN;
            mp = MediaPlayer.create(getBaseContext(), R.raw.mode_m);
        } else {
            myColor = Color.parseColor("#ffa500");
            mp = MediaPlayer.create(getBaseContext(), R.raw.mode_a);
        }
          // nowColor records the colour on screen so that dsp_screen resets it only when the
          // warning colour is showing.
          nowColor = myColor;
          MyWindowManager.updateSpeedColor(nowColor, getApplicationContext());
        if (mp != null) {
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setVolume(f_vol, f_vol);
            mp.start();
        }

        // The no-move timeout starts over here, and each shortlist rebuild in dsp_screen restarts
        // it, so it fires only after nomove_sec seconds pass without a 600 m rebuild.
        nomove_timer.removeCallbacks(nomove);
        nomove_timer.postDelayed(nomove, nomove_sec * 1000);
        Log.d(Tag,"start gps=" + enable_gps );
        // 桌上小視窗
        dsp_timer.removeCallbacks(dsp_handle);
        // The clock loop first runs after 500 ms and then reposts itself every 600 ms.
        dsp_timer.postDelayed(dsp_handle, 500);


        // The timer is created once per instance, so restarts add no extra RefreshTask; onDestroy
        // cancels it and sets it to null.
        if (timer == null)  { timer = new Timer();
            timer .scheduleAtFixedRate(new RefreshTask(),  0, 1000);  }
        // START_STICKY asks the system to recreate the service after it is killed.
        return FloatWindowService.START_STICKY;
    }

    /**
     * Returns the MD5 hex of ANDROID_ID, or null when the setting is unavailable or reading it
     * throws.
     */
    private  String getDeviceId(Context context) {
        String returnString = null;
        try {
            returnString = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);
            if(returnString != null ){
                return this.convertToMD5ID(returnString);
            }
        } catch (Exception e) {
            Log.e("getDeviceId", e.getMessage(), e);
        }
        return returnString;
    }

    /**
     * Returns null for null input or when MD5 is unavailable; the string bytes use the platform
     * default charset.
     */
    private String convertToMD5ID(String str) {
        if ( str == null ) {
            return null;
        }
        try {
            // MD5 hash of the given string as hex.
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints 31
            // hex characters, and the loop below pads it back to 32.
            String uniqueID = new BigInteger(1, messageDigest.digest()).toString(16);
            while ( uniqueID.length() < 32 ) uniqueID = "0" + uniqueID; // padding with zeros.
            return uniqueID;
        } catch (NoSuchAlgorithmException e) {
            // no MD5 algorithm for your Android device...
            return null;
        }
    }



    /**
     * Handlers made during field initialisation bind to the looper of the thread that constructs
     * the service.
     */
    private Handler dsp_timer = new Handler();
    /**
     * The timeout stops all location updates, plays the no-move clip and shows speed -1; because
     * enable_gps becomes false, chk_gps and dsp_screen keep showing -1 until the next
     * onStartCommand.
     */
    Runnable nomove = new Runnable() {
        @Override   public void run() {
            Log.d("nomove","十分鐘都沒動， GPS已關閉" );
            enable_gps = false;
            if (gpsListener != null) {  manager.removeUpdates(gpsListener);  gpsListener =null ; }
            if (networkListener != null) { manager.removeUpdates(networkListener); networkListener =null;
            }
            if (mp !=null) {  mp.stop();    mp.release();  }
            mp = MediaPlayer.create(getApplicationContext(), R.raw.no_move);
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setVolume(f_vol, f_vol);           mp.start();
            nomove_timer.removeCallbacks(nomove);
            MyWindowManager.updateSpeed(-1, 0, getApplicationContext());
            Log.d(Tag, "nomove url_pass="+url_pass )  ;
        }
    };
    /**
     * These statics are shared by every instance in the process, so the pending nomove callback
     * and the current clip outlive one service object unless onDestroy clears them.
     */
    static int nomove_sec = 600 ;
    static    Handler nomove_timer  = new Handler();
    static   MediaPlayer mp = null;
    SimpleDateFormat sdf = new SimpleDateFormat("HH mm");
    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
    private boolean tt_flag = true ;
    /**
     * dsp_handle also runs a pending add request, so flag_pushadd is acted on even when no
     * location fix arrives.
     */
    private Runnable dsp_handle = new Runnable() {
        public void run() {
            if (flag_pushadd) {
                flag_pushadd = false;
                user_add();
            }
            Date dt = new Date();
            // Toggling between the "HH mm" and "HH:mm" formats makes the colon blink at each 600
            // ms tick.
            tt_flag = !tt_flag;
            String tt = "";
            if (tt_flag)tt = sdf.format(dt);
            else tt = sdf1.format(dt);
            MyWindowManager.update_dsptime(tt);

            dsp_timer.removeCallbacks(dsp_handle);
            dsp_timer.postDelayed(dsp_handle, 600);
        }
    };


    /**
     * Reads the downloaded update file: a two-field line gives the version and its signature, and
     * nine-field lines give cameras; a bad signature marks the version invalid and stops reading,
     * but cameras already added stay in the list.
     */
    private void loadUpdate(){
        upt_version ="未更新" ; Log.d("speedcam","loadUpdate" ) ;
        File f = new File(update_filename);
        if (f.exists() == false)  return;
        FileReader fr;
        try {
            fr = new FileReader(update_filename);
            BufferedReader inputBuffer = new BufferedReader(fr);
            String line;

            while ((line = inputBuffer.readLine()) != null) {
                // Only comment lines longer than 3 characters are skipped here; a shorter "//"
                // line still falls through and is dropped because it has the wrong field count.
                if (line.length() > 3 && line.substring(0, 2).equals("//")) continue;
                   String[] sa = line.split(",");
                if (sa.length == 2) {
                    upt_version =sa[0] ;
                    String sign = upt_version + "Gold_" + s_man;	  //签名加密
                    // The signature must equal the MD5 of version + "Gold_" + s_man, which ties
                    // the file to this device's id.
                    if (convertToMD5ID(sign).equals(sa[1])) { continue;}
                    else {  upt_version ="無效" ;  break;  }
                }

                if (sa.length == 9) {
                    try {
                        Camera temp;
                        // The row fields used are cid, name, lat, lon, limit and type in positions
                        // 1 to 6, plus a length in position 8; positions 0 and 7 are not read.
                        int cid = Integer.parseInt(sa[1]);
                        String cname = new String(sa[2]);
                        double lat = Double.parseDouble(sa[3]),lon = Double.parseDouble(sa[4]);
                        int limit = Integer.parseInt(sa[5]);
                        String ctype = new String(sa[6]);
                        if (ctype.compareTo("F") == 0 && flag_fcam == false) continue;
                        boolean IsH = false;
                        if (ctype.compareTo("H") == 0  ||  ctype.compareTo("N") == 0  ||  ctype.compareTo("S") == 0) IsH = true;
                        int length = Integer.parseInt(sa[8]);  //長度
                        // Both coordinates are shifted by an amount derived from the row: cid 120
                        // with limit 50 gives (240 + 50) / 10000 = 0.029, which is subtracted from
                        // lat and lon.
                        float    rnd =  ( cid  *  2 + limit  ) / 10000.0f ;
                        // The last argument is length minus limit, so length 80 with limit 60
                        // passes 20.
                        temp = new Camera(cid, cname, lat - rnd, lon - rnd, IsH, false, limit, ctype, length - limit);
                        CameraStands.add(temp);
                    } catch (NumberFormatException nfe) {
                    }

                } //eof if
            } //eof while
            inputBuffer.close();
            fr.close();

            Log.d("speedcam", "update cams=" + CameraStands.size());



        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("DataCvt", "Finish taiwan update ok " + cnt);
    }

    /**
     * Reads the camera table bundled as an app asset in UTF-8, with the same nine-field rows and
     * coordinate shift as loadUpdate; it has no version or signature line.
     */
    private void loadFree(){   upt_version ="未更新" ; Log.d("speedcam","loadFree" ) ;
        InputStream instream;
        try {
            instream = getAssets().open(free_filename);
            final BufferedReader inputBuffer = new BufferedReader(
                    new InputStreamReader(instream, "UTF-8"));
            String line;

            while ((line = inputBuffer.readLine()) != null) {
                if (line.length() > 3 && line.substring(0, 2).equals("//")) continue;
                String[] sa = line.split(",");
                if (sa.length == 9) {
                    try {
                        Camera temp;
                        int cid = Integer.parseInt(sa[1]);
                        String cname = new String(sa[2]);
                        double lat = Double.parseDouble(sa[3]),lon = Double.parseDouble(sa[4]);
                        int limit = Integer.parseInt(sa[5]);
                        String ctype = new String(sa[6]);
                        if (ctype.compareTo("F") == 0 && flag_fcam == false) continue;
                        boolean IsH = false;
                        if (ctype.compareTo("H") == 0  ||  ctype.compareTo("N") == 0  ||  ctype.compareTo("S") == 0) IsH = true;
                        int length = Integer.parseInt(sa[8]);  //長度
                        float    rnd =  ( cid  *  2 + limit  ) / 10000.0f ;
                        temp = new Camera(cid, cname, lat - rnd, lon - rnd, IsH, false, limit, ctype, length - limit);
                        CameraStands.add(temp);
                    } catch (NumberFormatException nfe) {
                    }
                } //eof if
            } //eof while

            inputBuffer.close();
            Log.d("speedcam", "free cams=" + CameraStands.size());

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("DataCvt", "Finish taiwan free ok " + cnt);
    }

    /**
     * Same row format as loadUpdate, but a two-field line only sets upt_version, with no signature
     * check.
     */
    private void loadGold(){   upt_version ="未更新" ; Log.d("speedcam","loadGold" ) ;
        File f = new File(gold_filename);
        if (f.exists() == false)  return;
        FileReader fr;
        try {
            fr = new FileReader(gold_filename);
            BufferedReader inputBuffer = new BufferedReader(fr);
            String line;

            while ((line = inputBuffer.readLine()) != null) {
                if (line.length() > 3 && line.substring(0, 2).equals("//")) continue;
                String[] sa = line.split(",");
                if (sa.length == 2) {
                    upt_version =sa[0] ;  continue;
                }

                if (sa.length == 9) {
                    try {
                        Camera temp;
                        int cid = Integer.parseInt(sa[1]);
                        String cname = new String(sa[2]);
                        double lat = Double.parseDouble(sa[3]),lon = Double.parseDouble(sa[4]);
                        int limit = Integer.parseInt(sa[5]);
                        String ctype = new String(sa[6]);
                        if (ctype.compareTo("F") == 0 && flag_fcam == false) continue;
                        boolean IsH = false;
                        if (ctype.compareTo("H") == 0  ||  ctype.compareTo("N") == 0  ||  ctype.compareTo("S") == 0) IsH = true;
                        int length = Integer.parseInt(sa[8]);  //長度
                        float    rnd =  ( cid  *  2 + limit  ) / 10000.0f ;
                        temp = new Camera(cid, cname, lat - rnd, lon - rnd, IsH, false, limit, ctype, length - limit);
                        CameraStands.add(temp);
                    } catch (NumberFormatException nfe) {
                    }

                } //eof if
            } //eof while
            inputBuffer.close();
            fr.close();

            Log.d("speedcam", "Gold cams=" + CameraStands.size());



        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("DataCvt", "Finish taiwan Gold ok " + cnt);
    }



    /**
     * Builds CameraStands in a fixed order: world file first, the update file only if that gave
     * nothing, the bundled asset only if 2500 cameras or fewer are loaded, and then user adds,
     * user deletions and extras. For example, a world file of 3000 rows skips both the update and
     * the asset.
     */
    private void  getData(){
        in_update =true;
        if (CameraStands==null) CameraStands =new ArrayList<Camera>();
        // The list is cleared so that repeated starts do not load duplicate cameras.
        CameraStands.clear();
        loadWorld();
        if (CameraStands.size()<=0)  loadUpdate();
        if (CameraStands.size()<=2500)  loadFree();
        // loadUser applies deletions only to cameras loaded so far, so the ids in the deletion
        // file can match cameras from earlier sources and user adds, but not those that loadExt
        // adds afterwards.
        loadUser() ;  loadExt();
        in_update =false;
    }

   //newadd
    void user_add(){
        flag_pushadd = false ;
        Log.d("add","start add " ) ;
        if (currentLocation ==null) return ;
        double lat =currentLocation.getLatitude() , lon = currentLocation.getLongitude() ;
        in_update =true ;
        String geo_name = "用戶新增" ;
		try {
            Geocoder gc = new Geocoder(FloatWindowService.this, Locale.TAIWAN);
            // getFromLocation blocks while it looks up the address; if it throws or finds nothing,
            // the default name is kept.
            List<Address> lstAddress = gc.getFromLocation(lat , lon, 1) ;
            if (lstAddress != null && lstAddress.size() > 0) {
                geo_name=  "[用戶]"+ lstAddress.get(0).getAdminArea()+lstAddress.get(0).getLocality()+lstAddress.get(0).getThoroughfare();
                Log.d("geo",geo_name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FileOutputStream fos =openFileOutput(user_add_filename,MODE_PRIVATE |MODE_APPEND) ;
            String record ;
            if (max_cid< 30000)max_cid=30001;
            else max_cid++  ;
            String ctype= "n";
            if (mode.compareTo("N")==0 || mode.compareTo("S") ==0 ) ctype =mode ;
            // The new camera's limit is the current speed rounded up to the next ten, strictly
            // above it: 57 km/h gives 60, and 60 km/h gives 70.
            int lspeed= (cspeed/10 +1 ) *10 ;
            // The record order is cid, name, lat, lon, limit, type, the same six fields loadUser
            // parses back.
            record =max_cid+","+geo_name+","+lat+","+lon+","+lspeed+","+ctype+"\n" ;
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            try {
                osw.write(record);   osw.flush();  osw.close();
                boolean IsH = false ;
                if (ctype.compareTo("H") == 0  ||  ctype.compareTo("N") == 0  ||  ctype.compareTo("S") == 0) IsH = true;

                // User cameras pass -1 as the last argument, as loadUser and the world and extra
                // loaders also do.
                Camera temp= new Camera( max_cid,geo_name,lat,lon,IsH,false,lspeed , ctype, -1  ) ;
                CameraStands.add(temp );
                String url="http://app.speedcam.example/speedcams/user_add.php?did="+s_man+
                        "&lat="+lat  +"&lon="+lon+"&name="+URLEncoder.encode(geo_name, "utf-8") +"&lspeed="+lspeed + "&ctype="+ctype+
                        "&cid="+cid+"&cdis="+cdis;
                MyWindowManager.updateAdd(url);
                // new Handler() binds to the calling thread's looper, so the hide call runs on
                // that thread 12 s later.
                Handler hr = new Handler() ;
                hr.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyWindowManager.hide_smallweb();
                    }
                }, 12*1000);
                Toast toast =Toast.makeText(this,"已新增一隻相機",Toast.LENGTH_LONG );
                toast.setGravity(Gravity.TOP,0,0);
                toast.show();	    in_update = false ;

                // standing on the new camera is no pass of it: keep its add page up
                per5h =2001.0f ; has_pass = true ; dsp_screen( currentLocation) ;
                if (mp !=null) {  mp.stop();    mp.release();  }
                mp = MediaPlayer.create(getBaseContext(), R.raw.new_add);
                mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mp.start();

            } catch (IOException e1) {     e1.printStackTrace();   }
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Loads user additions from user_add.txt and then applies deletions from user_del.txt by
     * turning off matching cameras. If either file cannot be opened, an empty one is created so
     * the next start can open it.
     */
    private void loadUser(){
        // user add
        String line;
        try
        {
            FileInputStream  fis = openFileInput(user_add_filename);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufRead = new BufferedReader(isr);
            while ((line = bufRead.readLine()) != null) {
                Log.d("speedcam",line);
                String sa[]=  line.split(",");
                // Lines with any field count other than six are ignored.
                if (sa.length==6) {
                    int cid= Integer.parseInt(sa[0]);
                    String cname =new String (sa[1]);
                    try {
                        double lat=  Double.parseDouble(sa[2]);
                        double lng= Double.parseDouble(sa[3]);
                        int limit= Integer.parseInt(sa[4]) ;
                        String ctype= new String(sa[5]) ;
                        boolean IsH = false ;
                        if (ctype.compareTo("H") == 0  ||  ctype.compareTo("N") == 0  ||  ctype.compareTo("S") == 0) IsH = true;
                        Camera temp= new Camera( cid,cname,lat,lng,IsH,false,limit , ctype, -1  ) ;
                        CameraStands.add(temp );
                    } catch (NumberFormatException nfe)  {        }
                } // eif   sa.len=6
            } //ew

            bufRead.close();  isr.close();
        }//end try
        catch (IOException e) {
            e.printStackTrace();
            try {
                // Opening for output without append creates the missing file empty.
                FileOutputStream fos =openFileOutput(user_add_filename,MODE_PRIVATE) ;
                try {    fos.close();    } catch (IOException e1) { e1.printStackTrace();  }
            } catch (FileNotFoundException e2) {    e2.printStackTrace();   }
        }

        // user del
        try {
            FileInputStream  fis = openFileInput(user_del_filename);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufRead = new BufferedReader(isr);
            while ((line = bufRead.readLine()) != null) {
                    Log.d("del",line);
                    // Lines shorter than 2 characters are skipped, so a one-digit id such as "7"
                    // is ignored, as are ids below 1.
                    if (line.length()<2) continue;
                    int cid= Integer.parseInt(line);
                    if (cid <1 ) continue;
                    // Only the first camera with a matching cid is turned off; later duplicates
                    // stay active.
                    for(int i=0;i<CameraStands.size();i++) {
                        Camera temp= CameraStands.get(i);
                        if (temp.getCid()==cid) {
                            temp.set_is_use(false);
                            break;
                        }
                    } // for
                 } //ew
            bufRead.close();  isr.close();
        }//end try
        catch (IOException e) {
            e.printStackTrace();
            try {
                FileOutputStream fos =openFileOutput(user_del_filename,MODE_PRIVATE) ;
                try {    fos.close();    } catch (IOException e1) { e1.printStackTrace();  }
            } catch (FileNotFoundException e2) {    e2.printStackTrace();   }
        }
    }

    /**
     * Loads the five-field world file: lat, lon, type, limit, name. Ids are assigned in sequence
     * from 100001, and no coordinate shift is applied.
     */
    private void loadWorld(){
        // install world cams
        Log.d("speedcam","loadWorld" ) ;
        // This local cnt shadows the fix-counter field; it only numbers rows of this file.
        int cnt=100000 ;
        File f = new File(user_world_filename);
        if (f.exists() == false)  return;
        FileReader fr;
        try {
            fr = new FileReader(user_world_filename);
            BufferedReader inputBuffer = new BufferedReader(fr);
            String line;

            while ((line = inputBuffer.readLine()) != null) {
                Log.d("speedcam",line);
                if (line.length() > 3 && line.substring(0, 2).equals("//")) continue;
                String[] sa = line.split(",");
                if (sa.length == 5) {
                    try {
                        Camera temp;
                        cnt++  ;
                        String cname = new String(sa[4]);
                        double lat = Double.parseDouble(sa[0]), lon = Double.parseDouble(sa[1]);
                        int limit = Integer.parseInt(sa[3]);
                        String ctype = new String(sa[2]);
                        boolean IsH = false;
                        if (ctype.compareTo("H") == 0  ||  ctype.compareTo("N") == 0  ||  ctype.compareTo("S") == 0) IsH = true;
                        temp = new Camera(cnt, cname, lat , lon , IsH, false, limit, ctype, -1);
                        CameraStands.add(temp);
                    } catch (NumberFormatException nfe) {
                    }
                } //eof if
            } //eof while
            inputBuffer.close();
            fr.close();

            Log.d("speedcam", "Worldcams=" + CameraStands.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Same five-field format as loadWorld, with ids numbered from 50001.
     */
    private void loadExt(){
        // install extra cams
        Log.d("speedcam","loadExt" ) ;
        int cnt=50000 ;
        File f = new File(user_ext_filename);
        if (f.exists() == false)  return;
        FileReader fr;
        try {
            fr = new FileReader(user_ext_filename);
            BufferedReader inputBuffer = new BufferedReader(fr);
            String line;

            while ((line = inputBuffer.readLine()) != null) {
                Log.d("speedcam",line);
                if (line.length() > 3 && line.substring(0, 2).equals("//")) continue;
                String[] sa = line.split(",");
                if (sa.length == 5) {
                    try {
                        Camera temp;
                        cnt++  ;
                        String cname = new String(sa[4]);
                        double lat = Double.parseDouble(sa[0]), lon = Double.parseDouble(sa[1]);
                        int limit = Integer.parseInt(sa[3]);
                        String ctype = new String(sa[2]);
                        boolean IsH = false;
                        if (ctype.compareTo("H") == 0  ||  ctype.compareTo("N") == 0  ||  ctype.compareTo("S") == 0)  IsH = true;
                        temp = new Camera(cnt, cname, lat , lon , IsH, false, limit, ctype, -1);
                        CameraStands.add(temp );
                    } catch (NumberFormatException nfe) {
                    }
                } //eof if
            } //eof while
            inputBuffer.close();
            fr.close();

            Log.d("speedcam", "extcams=" + CameraStands.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers network and GPS listeners if their provider is on and none is registered yet, and
     * seeds currentLocation from each provider's last known fix when isBetterLocation prefers it.
     * With enable_gps false it only shows speed -1.
     */
    void chk_gps() {
        Log.d("speedcam","chk_gps()"+enable_gps ) ;
        if ( ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // a service can't ask: MainActivity asks and starts the service again once granted
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else {
            if (!enable_gps) {
                MyWindowManager.updateSpeed(-1, 0, getApplicationContext());
                return ;
            }
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE); //高精度
            Location location ;
            String bestProvider = manager.getBestProvider(criteria, true);//获取GPS信息
            String msg = "定位方式";
            msg += "\nbest 定位方式: " + bestProvider;
            has_network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (has_network == false)   msg += "\n找不到 network 定位方式";
            // Updates are requested with a 0 ms and 0 m minimum, so each fix the provider produces
            // reaches onLocationChanged.
            if (has_network && networkListener == null) {
                networkListener = new MyLocationListener();
                try {   manager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0,  0,networkListener); }
                catch(Exception ex)  {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    if (isBetterLocation(location, currentLocation) ) {
                       currentLocation = new Location(location);  }
                    msg += "\n設備" + location.getProvider();
                    msg += "\nlat:" + location.getLatitude() + "\nlon:" + location.getLongitude();
                    if(location.hasAccuracy()) msg += "\nacc:" + location.getAccuracy();
                    if(location.hasBearing()) msg += "\nbear:" + location.getBearing();
                    if(location.hasSpeed()) msg += "\nspeed:" + location.getSpeed();
                }
                else {
                    msg += "\n設備 network 無法取得位置資料，需有網路環境";
                }
            } //eif
            has_gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (has_gps == false) msg += "\n找不到 gps 定位方式";

            if (has_gps && gpsListener == null) {
                gpsListener = new MyLocationListener();
                try {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,gpsListener);
                    msg += "\n啟動 gps 定位方式";
                }
                catch(Exception ex)  {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    if (isBetterLocation(location, currentLocation) ) {
                         currentLocation = new Location(location);  }
                    msg += "\n設備" + location.getProvider();
                    msg += "\nlat:" + location.getLatitude() + "\nlon:" + location.getLongitude();
                    if(location.hasAccuracy()) msg += "\nacc:" + location.getAccuracy();
                    if(location.hasBearing()) msg += "\nbear:" + location.getBearing();
                    if(location.hasSpeed()) msg += "\nspeed:" + location.getSpeed();
                }
            } // eif
            // oldLocation is synced to the seeded position so the first distance added in
            // onLocationChanged is measured from this fix.
            if  (currentLocation!=null )   {
                if (oldLocation == null) { oldLocation = new Location(currentLocation); }
                else { oldLocation.set(currentLocation);  }
            }

        } //eofelase
    }


    /**
     * Saves the distance totals, releases the wake lock, and cancels the callbacks, clip,
     * listeners and timer.
     */
    @Override
    public void onDestroy() {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("total_distance", total_distance);
            editor.putFloat("max_speed", max_speed);
            editor.commit();
        }
        if (wakeLock !=null ) {    wakeLock.release();
            Log.d(Tag,"onDestroy wakeLock.release() ");    }
        super.onDestroy();
        // nomove_timer is static, so without this the pending timeout could still fire after the
        // service is gone.
        if (nomove_timer !=null) nomove_timer.removeCallbacks(nomove);
        dsp_timer.removeCallbacks(dsp_handle);
        if (mp != null) {  mp.release();  mp = null;  }
        // 移除資料更新監聽器
        if (gpsListener != null) {
            manager.removeUpdates(gpsListener);
            gpsListener = null;
        }
        if (networkListener != null) {
            manager.removeUpdates(networkListener);
            networkListener = null;
        }
        // 如果計時器還有在執行，取消計時器。
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Receives fixes from both providers and turns them into distance totals and calls to
     * dsp_screen; provider on and off events only update flags and drop listeners.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            cnt++;
            if (location == null)    return;
            if (flag_pushadd) {
                flag_pushadd = false;
                user_add();
            }
            // currentLocation takes every fix, even one rejected below for accuracy, so user_add
            // uses the newest position.
            if (currentLocation == null) currentLocation = new Location(location);
            else currentLocation.set(location);

            // A fix whose reported accuracy is worse than 100 m stops here: one at 150 m updates
            // currentLocation but adds no distance and leaves the display alone.
            if (location.hasAccuracy() && location.getAccuracy() > 100) return;
            float l = -1;
            if (oldLocation != null) {
                l = oldLocation.distanceTo(location);
                if (l < 0) return;
                // distanceTo returns metres, so total_distance and per5h grow in metres; per5h is
                // what triggers the 600 m shortlist rebuild.
                total_distance = total_distance + l;
                MyWindowManager.updateTotalDis(total_distance);
                per5h = per5h + l;
                // oldLocation moves up to this fix so each addition covers only the newest step.
                oldLocation.set(location);
            } else oldLocation = new Location(location);
            // update gps heading information
            geoField = new GeomagneticField(
                    (float) currentLocation.getLatitude(),
                    (float) currentLocation.getLongitude(),
                    (float) currentLocation.getAltitude(),
                    System.currentTimeMillis());

            dsp_screen(location);

            // Once a GPS fix arrives, the network listener is dropped so only GPS feeds the
            // display; chk_gps registers it again on the next start.
            if (location.getProvider().compareTo("gps")==0 && networkListener !=null ) {
                manager.removeUpdates(networkListener);
                networkListener =null ;
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
            // When GPS is turned off, enable_gps is cleared and speed shows -1; onProviderEnabled
            // sets only the flag, so tracking resumes only through a later chk_gps from
            // onStartCommand.
            if(provider.compareTo("gps")==0) {
                has_gps = false;
                if (gpsListener != null) {
                    manager.removeUpdates(gpsListener);
                    gpsListener = null;
                    enable_gps = false;
                    MyWindowManager.updateSpeed(-1, 0, getApplicationContext());
                }
            }
            else if (provider.compareTo("network")==0) {
                has_network = false;
                if (networkListener != null) {
                    manager.removeUpdates(networkListener);
                    networkListener = null;
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider.compareTo("gps")==0) {
                has_gps = true;
            }
            else if (provider.compareTo("network")==0) {
                has_network = true;
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if(provider.compareTo("gps")==0){
                gps_status = status; }
            else if (provider.compareTo("network")==0) {
                network_status = status; }
        }
    }

     /**
      * Prefers the new fix when there is no current one, when it is over two minutes newer, or
      * when it is more accurate. It also prefers a newer fix that is no less accurate, or one from
      * the same provider that is less than 200 m less accurate. A fix over two minutes older
      * loses.
      */
     protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {    // A new location is always better than no location
            return true;        }
        if (location == null) return false;

        long timeDelta = location.getTime() - currentBestLocation.getTime(); // Check whether the new location fix is newer or older
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {  return true;  // 若已經超過兩分鐘，新的會比較好
        } else if (isSignificantlyOlder) { return false;// 若超過兩分鐘，舊的會差很多
        }

        // The accuracy difference is cut to an int, so 10.4 m against 10.0 m counts as equal, and
        // a newer fix then wins; getAccuracy returns 0 for a fix with no accuracy, so such a fix
        // looks as accurate as possible.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());  // Check whether the new location fix is more or less accurate
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());// Check if the old and new location are from the same provider

         if (isMoreAccurate) { return true;
        } else if (isNewer && !isLessAccurate) { return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) { return true;
        }
        return false;
    }

    /**
     * Two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) { return provider2 == null;    }
        return provider1.equals(provider2);
    }


    /**
     * True only when there is an active network and it reports connected.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return ((networkInfo != null) && networkInfo.isConnected());  }

    /**
     * When online, reports a pass of the first shortlisted camera by showing a request page for 8
     * s; offline, nothing is sent or queued.
     */
    private void user_pass(){
       if (cs2k.size()<=0) return;
       Camera temp = cs2k.get(0) ;
       int cid  = temp.getCid() ;
       if (    isConnected()  ) {
            String tt = temp.getName() ;
            try {  tt= URLEncoder.encode(tt, "utf-8");
            } catch (UnsupportedEncodingException e) {  e.printStackTrace();  }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The signed sample joins the date, cid and speed, e.g. "<yyyyMMdd>c123s72" for camera
            // 123 at 72 km/h, and its MD5 goes in the m parameter.
            String sample = sdf.format(new Date())+"c"+cid+"s"+cspeed ;
            String hash =  convertToMD5ID(sample) ;// 本機簽章
            String url ="http://app.speedcam.example/speedcams/pass.php?cid="+cid +"&uid="+s_man+"&l="+ temp.limit +"&s="+cspeed +"&t=AG&noad=1&m="+hash+"&title="+tt  ;
            MyWindowManager.updatePass(url);
            Handler hr = new Handler() ;
            hr.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyWindowManager.hide_smallweb();
                }
            }, 8*1000);
        }
    }

    /**
     * Updates the floating window for one fix. Every 600 m it rebuilds the 20-camera shortlist; on
     * each fix it re-sorts that shortlist, shows speed, distance and limit for the first camera,
     * and inside the warning distance switches to the warning colour and plays the pass clip or
     * the limit clip.
     */
    public void dsp_screen(Location location) {

        Log.d(Tag,"dsp cams="+CameraStands.size() +",loc=" +location  ) ;
        // With tracking disabled, any listeners still registered are removed and the window shows
        // -1 instead of a speed.
        if (enable_gps ==false)   {
            if (gpsListener != null) {   manager.removeUpdates(gpsListener);  gpsListener =null ;  }
            if (networkListener != null) {  manager.removeUpdates(networkListener);  networkListener =null ;  }
            MyWindowManager.updateSpeed(-1, 0, getApplicationContext());
           return ;
        }
         if (location==null)  return;
        int tcnt= CameraStands.size() ;  Camera tmp ;
        // With one camera or fewer loaded there is nothing to compare, so the display is not
        // updated.
        if (tcnt <=1 )  return  ; //no data

        int gdir =-1 ;
        // gdir stays -1 when the fix has no bearing, which turns off the heading check below.
        if (location.hasBearing()) gdir = Math.round( location.getBearing());
        float acc =-1; if ( location.hasAccuracy()  ) {
            acc = location.getAccuracy(); if (acc>0 ) ; }

		//reload after moving more than 600 m
      if (per5h>600.0f && in_update ==false)  {
            per5h = 0 ;
            // Each rebuild restarts the no-move timeout and saves the totals, so a crash loses at
            // most about 600 m of distance.
            nomove_timer.removeCallbacks(nomove);
            nomove_timer.postDelayed(nomove, nomove_sec * 1000);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("total_distance", total_distance);
            editor.putFloat("max_speed", max_speed);
            editor.commit();

            cs2k.clear();//top20
            for(int i=0 ;i<CameraStands.size(); i++) {
                tmp= CameraStands.get(i);
                // Distances are computed for every camera before the in-use check, so the sort of
                // CameraStands below uses current distances for all of them.
                tmp.calDistance(location);
                if (!tmp.get_is_use()) continue;
                // Mode filter: N keeps types N and H, S keeps S and H, M keeps only "n", H keeps
                // everything except "n", and A keeps all; a null type counts as "n".
                if (mode.equals("A") == false) {
                    String stype = tmp.getCtype();
                    if (stype == null) stype = "n";
                    boolean cam_normal = true;
                    if (stype.equals("n")) cam_normal = false;
                    if (mode.compareTo("N") == 0 && (stype.compareTo("N") != 0 && stype.compareTo("H") != 0)) continue;
                    if (mode.compareTo("S") == 0 && (stype.compareTo("S") != 0 && stype.compareTo("H") != 0)) continue;
                    if (mode.equals("M") && cam_normal == true) continue;
                    if (mode.compareTo("H") == 0 && cam_normal == false) continue;
                } //
			       cs2k.add( tmp );
				  } //
             Log.d("speedcam","cs2k size="+cs2k.size() ) ;
             if (CameraStands.size() > 1) Collections.sort(CameraStands);	//default sorting with each objects's distance
             if (cs2k.size() > 1) Collections.sort(cs2k);	//default sorting with each objects's distance
             while(cs2k.size()>20)   cs2k.remove(20) ; 	//remove from 21st
            Log.d("speedcam","cs2k  after size="+cs2k.size() ) ;
        }
        // With no camera passing the mode filter, the window is left as it was.
        if (cs2k.size()<1) return ;

        // Between rebuilds, only the shortlist distances are recomputed and re-sorted on each fix,
        // which keeps the per-fix work at 20 cameras.
        for(int i=0 ;i<cs2k.size(); i++) {
            tmp = cs2k.get(i);
           tmp.calDistance(location);
        }
        if (cs2k.size() > 1) Collections.sort(cs2k);
		int cur_speed =0 ;
		if (location.hasSpeed() && location.getSpeed()>0) {
         // Speed goes from m/s to km/h, rounded by adding 0.5: 20 m/s gives 72.5, shown as 72.
         cur_speed = (int)( 3.6f *  location.getSpeed()+0.5f)	;
            if (location.getSpeed() >max_speed) { // new max speed, show it
                max_speed= location.getSpeed() ;
                MyWindowManager.updateMaxSpeed(cur_speed );
            }
        }
		cspeed =cur_speed ;
       //------
        int   warn_dis=200 ;   if (cur_speed>=75) warn_dis =400 ;
        else if (cur_speed>=55) warn_dis =300 ;   else if (cur_speed>=35) warn_dis =200 ;
        else warn_dis = 100 ;

        Camera    temp= cs2k.get(0); //sorted
        int dis= (int)(temp.getDistance()) , gcid=temp.cid;
        cdis = dis; cid =  gcid ;
        MyWindowManager.updateSpeed(cur_speed, dis ,getApplicationContext());
       // Beyond 400 m, updateSpeedLimit_add is called instead of showing the camera's limit.
       if (dis>400) {MyWindowManager.updateSpeedLimit_add(getApplicationContext());}
       else  { MyWindowManager.updateSpeedLimit(temp.getLimit(),getApplicationContext());  }
        MyWindowManager.updateCname(temp.cid+" "+temp.cname,getApplicationContext());

        // has_pass is reset once the nearest camera is more than 20 m away, so the next approach
        // within 20 m counts as a new pass.
        if (dis>20) {  //reset pass
           has_pass =   false ;
        }

        int limit = temp.getLimit();
       int angle=temp.angle ;
	  if (dis<=warn_dis) {
          if ( flag_angle) {
              // The check applies only when both the bearing and the camera angle are known. The
              // difference is wrapped into -180 to 180: heading 350 and angle 10 give 340, then
              // -20, which is within 55 and so warns; heading 90 and angle 200 give -110, so the
              // method returns with no warning and no colour change.
              if (gdir >=0 && angle >=0 ) 	{
                  int dif_a = gdir - angle;
                  if (dif_a < -180)  dif_a = dif_a + 360;
                  else if (dif_a > 180) dif_a = dif_a - 360;
                  if ( (dif_a<-55 || dif_a >55 )) return ;
              }
          }	 //angle

          // The pass clip and report fire once per approach, on the first fix within 20 m, guarded
          // by has_pass.
          if ( dis <=20 && has_pass == false ) {
              has_pass = true;
              if (mp != null) { mp.stop(); mp.release(); }
              mp = MediaPlayer.create(getBaseContext(), R.raw.pass);
              if (mp != null) {
                  mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                  mp.setVolume(f_vol, f_vol);
                  mp.start();
              }
              MyWindowManager.updateSpeedColor(myColor, getApplicationContext());
              nowColor =myColor;
              user_pass();
          }

          MyWindowManager.updateSpeedColor(warningColor, getApplicationContext());
          nowColor =warningColor;
		// The limit clip plays once per camera: ocid holds the last announced cid, so later fixes
		// near the same camera do not replay it.
		if (ocid != temp.getCid()) {
		    ocid = temp.getCid();
		    mp3_limit = temp.getLimit();
		    if (flag_areaspeed == false) { //非區間測速
            if (mp != null) {        mp.stop();   mp.release();   mp = null;      }

{
    if (warn_dis==100 || warn_dis==200 || warn_dis==300||warn_dis==400 ) {
        // The clip name is built from the warning distance and the limit, e.g. 300 m and 60 km/h
        // give "s300_60"; limits outside 31 to 110 use the generic "speed300" clip, looked up
        // under the package name "evbenia.SpeedCamera".
        if (mp3_limit >30 && mp3_limit<=110 )  mp = MediaPlayer.create(getBaseContext(),getResources().getIdentifier("s"+warn_dis+"_"+mp3_limit, "raw", "evbenia.SpeedCamera"));
        else  mp = MediaPlayer.create(getBaseContext(), getResources().getIdentifier("speed"+warn_dis, "raw", "evbenia.SpeedCamera"));
    }
    else    {
        if (mp3_limit >30 && mp3_limit<=110) 	mp = MediaPlayer.create(getBaseContext(), getResources().getIdentifier("s400_"+mp3_limit, "raw", "evbenia.SpeedCamera"));
        else 	  mp = MediaPlayer.create(getBaseContext(), R.raw.speed400);
    }
}
            if (mp != null) {
                mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mp.setVolume(f_vol, f_vol);
                mp.start();
            }
           }
             cspeed= cur_speed ;
		    hcid =  temp.getCid() ;
          } // 同一隻先提醒過
		} // 距離在範圍內
	    else {
	        // Outside the warning range the normal colour is restored only if the warning colour
	        // is showing, which avoids a window update on every fix.
	        if (nowColor == warningColor) {
	            Log.d(Tag,"now color="+nowColor+" , w="+warningColor ) ;
                MyWindowManager.updateSpeedColor(myColor, getApplicationContext());
                nowColor =myColor;}
		    //恢復正常
	    } // else

    } //dsp screen



    /**
     * Joins the lines with no separators, so "a\nb" becomes "ab", and closes the stream.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "", result = "";
        while((line = bufferedReader.readLine()) != null)    result += line;
        inputStream.close();
        return result;
    }

    /**
     * handler moves work from the Timer thread back to the thread the service was built on; prefs
     * is set in onStartCommand and read by dsp_screen and onDestroy.
     */
    private Handler handler = new Handler();  private Timer timer;	 private SharedPreferences prefs;
    /**
     * Runs once a second on the Timer's own thread; the window calls are posted to handler because
     * Android views must be changed on the thread that owns them.
     */
    class RefreshTask extends TimerTask {
        public void run() {  if (!MyWindowManager.isWindowShowing()) {
                handler.post(new Runnable() {
                    public void run() {  MyWindowManager.createSmallWindow( getApplicationContext());
                    MyWindowManager.updateSpeedColor(myColor, getApplicationContext());
                       if (!enable_gps)
                            MyWindowManager.updateSpeed(-1, 0, getApplicationContext());
                        }     });
                  } // if
            } // run timertask
        } //class timertask

     static int chk_count= 100 ;
  /**
   * total_distance and per5h are in metres, per5h counting since the last shortlist rebuild;
   * max_speed is in m/s and is saved to preferences.
   */
  static  float total_distance= 0 , last_total_distance=0 ,per5h= 2001.0f ,max_speed ;
  /**
   * flag_pushadd asks for a camera to be added at the next fix or clock tick; enable_gps goes
   * false after the no-move timeout or when GPS is turned off.
   */
  static boolean flag_pushadd  ,enable_gps=true ;
  static Location currentLocation, oldLocation;  // 目前位置,前一個位置(定位成功)
  /**
   * Placeholder until onStartCommand loads or rebuilds the value from preferences.
   */
  static String url_pass="http://app.speedcam.example/" ;
 boolean  mBuy_noask =true  ,mBuy_u3m=false;
}
