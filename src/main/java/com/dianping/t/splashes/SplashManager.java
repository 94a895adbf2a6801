/*
 * Chooses which splash image to show and keeps the local splash images in step with the server.
 * getSplashImage picks the current record for the configured city from the table and decodes its
 * saved file. synchServerSplashImage sends a request with the screen size after a 3-second delay,
 * and onRequestFinish passes the returned array to doGetSplashResponse. That method downloads
 * images for new splashes, updates the time window of known ones, and deletes rows and files for
 * splashes the server no longer lists for the city. Downloads run in background tasks that write
 * the file first and insert the row only after the write succeeds.
 */
package com.dianping.t.splashes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.http.BasicHttpRequest;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashManager implements RequestHandler<MApiRequest, MApiResponse>{
	
	/**
	 * Created on the first call with a non-null context and reused after that; context arguments
	 * on later calls are ignored.
	 */
	private static SplashManager instance = null;
	private Context context = null;
	SplashDao splashDao;
	MApiRequest getPicsRequest;
	
	private SplashManager(Context contextParam){
		// The application context is kept so the long-lived instance holds no reference to an
		// activity.
		context = contextParam.getApplicationContext();
		splashDao = new SplashDao(contextParam);
	}
	
	public static SplashManager instance(Context context){
		if( instance == null){
			if(context == null){
				Log.e("You can't init SplashManager with a null context!");
				return null;
			}
			instance = new SplashManager(context);
		}
		return instance;
	}
	
	public Bitmap getSplashImage(){
		FileInputStream io = null;
		Bitmap splashBitmap = null;
		DPActivity.preferences(context);
		// selectCurrentSplash compares the current time in whole seconds against the stored begin
		// and end times.
		long currentSecond = System.currentTimeMillis() / 1000L ;
		SplashDao splashDao = new SplashDao(context);
		//根据city来取splash, city在ConfigService里面
		final Splash currentSplash = splashDao.selectCurrentSplash(currentSecond,
						""+configService().getRootInt("cityid", 0));
		try {
			if( currentSplash != null ){
				// Opens the file that fetchAndStoreImage wrote to app-private storage; a missing
				// file is caught and the method returns null.
				io = context.openFileInput(currentSplash.getFileName());
				if(io != null){
					// decodeStream returns null for data it cannot decode, but the statistics
					// event is still sent because the file was opened.
					splashBitmap = BitmapFactory.decodeStream(io);
	                //统计是否有展示图片
					StatisticsService statService = (StatisticsService) DPApplication.instance().getService("statistics");
					statService.event("index5","index5_splash","",0,null);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			try {
				if (io != null){
					 io.close();  
				}  
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}
		return splashBitmap;
	}
	
	public void synchServerSplashImage(final int width, final int height){
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one; the request is sent 3000 ms later on that thread.
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {            
            public void run() {
            	MApiService mapiService = DPApplication.instance().mapiService();
        		StringBuffer url = new StringBuffer("http://m.api.example/getsplashpic.bin?");
        		url.append("screenwidth=").append(""+width);
        		url.append("&screenheight=").append(""+height);
        		// Kept in a field so the callbacks can recognise their own response by identity.
        		getPicsRequest = BasicMApiRequest.mapiGet(url.toString(),
    					CacheType.NORMAL);
        		mapiService.exec(getPicsRequest, SplashManager.this);
            }
		},3000);
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int pageCount, int totalCount) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Responses to any other request are ignored.
		if(req == getPicsRequest){
			JSONObject result = (JSONObject) resp.result();
			try {
				if(result != null){
					// Expects an object with a "splashes" array; a missing key throws
					// JSONException, which is only printed.
					doGetSplashResponse(result.getJSONArray("splashes"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
public void doGetSplashResponse(JSONArray splashArray){
	DPActivity.preferences(context);
	ArrayList<Splash> splashes = new ArrayList<Splash>();
	try {
		int cityid = configService().getRootInt("cityid", 0);
		if(splashArray != null){
			for(int i=0; i<splashArray.length(); i++){
				JSONObject obj = (JSONObject) splashArray.get(i);
				// The file name joins the server id and the city, so id 12 in city 1 is saved as
				// "12_1" and each city keeps its own copy.
				Splash splashTemp = new Splash(obj.optInt("id"),
						 obj.optString("image"),
						 obj.optInt("beginTime"),
						 obj.optInt("endTime"),
						 obj.optString("id") + "_" + Integer.toString(cityid),
						 Integer.toString(cityid)
							);
				splashes.add(splashTemp);
				// Unknown splashes are downloaded, known ones with a changed window are updated in
				// place, and unchanged ones are left alone.
				Splash splashInDB = splashDao.getBySplashIdAndCityId(splashTemp.getSplashId(), cityid);
				if (splashInDB == null) {
					this.fetchAndStoreImage(splashTemp);
				} else if (splashInDB.getBeginTime() != splashTemp.getBeginTime() ||
						    splashInDB.getEndTime() != splashTemp.getEndTime()) {
					splashInDB.setBeginTime(splashTemp.getBeginTime());
					splashInDB.setEndTime(splashTemp.getEndTime());
					splashDao.update(splashInDB);
				}
			}
		}
		// Runs after the loop with the full list, so any row for this city whose splash id the
		// server did not return is removed along with its file.
		splashDao.deleteUselessData(splashes, Integer.toString(cityid));
	} catch (Exception e) {
		e.printStackTrace();
	}
}

HttpRequest httpRequest;
	
	private void fetchAndStoreImage(Splash splash){
		// Each call starts its own task; the splash is passed to doInBackground as the only
		// varargs element.
		new AsyncTask<Splash, Void, Void>() {

			@Override
			protected Void doInBackground(Splash... splash) {

				HttpService httpService = (HttpService) DPApplication.instance().getService("http");
				httpRequest = BasicHttpRequest.httpGet(splash[0].getImageUrl());
				// execSync blocks, which is acceptable because this runs on the task's background
				// thread.
				HttpResponse resp = httpService.execSync(httpRequest);
				FileOutputStream outStream = null;
				try {
					byte[] bytes = (byte[])resp.result();
					// Any failure while writing skips the insert, so no row exists and the next
					// sync treats the splash as new and fetches it again.
					outStream = context.openFileOutput(splash[0].getFileName(), Context.MODE_PRIVATE);
			        outStream.write(bytes);
					outStream.close();
					// The row is inserted only after the image file has been written and closed,
					// so getSplashImage does not select a splash whose file was never saved.
					splashDao.insert(splash[0]);
				} catch(Exception e) {
					Log.e("failed fetch image");
				} finally {
					try {
						if (outStream != null) {
							outStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
		}.execute(splash);
		
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if(req == getPicsRequest){
			Log.e("synch splash image failed:" + resp.message().toString());
		}
	}
	
	public ConfigService configService(){
		return DPApplication.instance().configService();
	}

}
