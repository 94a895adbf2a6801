/*
 * Shows a dish's photos one per page in a swiping Flipper and fetches the photo list from a
 * network endpoint one page at a time. Flipper item keys are indices into dpShopPhotos, plus two
 * sentinel keys, LOADING and ERROR, that stand for a placeholder page after the last photo. When
 * getView renders the placeholder with no error, it calls loadNewPage, which starts a request only
 * if none is pending. onRequestFinish hands the result to appendShopPhoto, which extends the list
 * and refreshes the flipper; a failure stores errorMsg, so the placeholder is drawn as an error
 * page. The paging state is saved and restored when the activity is recreated.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.t.R;
import com.dianping.t.widget.Flipper;
import com.dianping.t.widget.FlipperAdapter;
import com.dianping.t.widget.ShopPhotoItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

public class ShowDishPhotoActivity extends BaseActivity implements MApiRequestHandler{

	/**
	 * Sentinel item keys that are compared with equals against adapter indices; ERROR is one less
	 * than LOADING.
	 */
	public final Integer LOADING = 0xFFFF;
	public final Integer ERROR = LOADING-1;
	
	private DPObject dpShop;
	private ArrayList<DPObject> dpShopPhotos = new ArrayList<DPObject>();
	private int currentPos;

	//非dp对象信息
	private int dishId;
	/**
	 * Set from the response's IsEnd, or set to true when an empty page follows photos already
	 * loaded; once true, loadNewPage starts nothing.
	 */
	protected boolean isEnd;
	protected String errorMsg;
	/**
	 * Sent as the start offset; appendShopPhoto accepts a response only if its StartIndex equals
	 * this value.
	 */
	protected int nextStartIndex;
	private int recordCount;
	private String dishName;
	
	
	//View部分
	private Flipper<Integer> flipperView;
	private ImageAdapter adapter; 

	//网络请求
	private MApiService mapi;
	private MApiRequest networkRequest;


	/**
	 * Caps the combined title at about 12 characters: a 6-character dishName with "(3/20张图片)" (9
	 * characters) gives 15, so sub is cut to its first 6 characters plus "...". Math.max keeps the
	 * substring end at 0 or more when dishName alone is 12 characters or longer.
	 */
	private void setTitleEx(String sub){
		String title = sub;
		if(dishName.length()+sub.length()>12){
			title = sub.substring(0, Math.max(0, 12-dishName.length())) + "...";
		}
		super.setTitle(dishName+title);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//处理旋转时的页面重绘
		if (savedInstanceState == null) {
			currentPos = LOADING;
		}else{
			currentPos = savedInstanceState.getInt("currentPos");
			dpShopPhotos = savedInstanceState.getParcelableArrayList("photos");
			isEnd = savedInstanceState.getBoolean("isEnd");
			nextStartIndex = savedInstanceState.getInt("nextStartIndex");
			errorMsg = savedInstanceState.getString("error");
			recordCount = savedInstanceState.getInt("recordCount");
		}

		Intent intent = getIntent();
		dpShop = (DPObject)intent.getParcelableExtra("shop");
		dishId = intent.getIntExtra("dishId",0);
		dishName = intent.getStringExtra("dishName");
		if(dpShop == null){
			finish();
		}

		if(dpShopPhotos != null){
			flipperView = new Flipper<Integer>(this);

			DisplayMetrics metrics = new DisplayMetrics(); 
			// 13 density-independent units in pixels, then multiplied by 1.5: at density 2.0,
			// pixel is 26 and the span adjust is 13+26=39.
			int pixel = (int)(13 * getApplicationContext().getResources().getDisplayMetrics().density); 
			flipperView.setItemSpaceSpanAdjust(pixel/2+pixel);
			adapter = new ImageAdapter();
			flipperView.setAdapter(adapter);

			flipperView.setCurrentItem(currentPos);
			flipperView.setBackgroundResource(R.drawable.common_main_bg);
			setContentView(flipperView);
		}

		this.setTitle(dishName);
	}

	@Override
	protected void onDestroy() {
		// mapi is assigned only in networkTask, which is also the only place networkRequest
		// becomes non-null.
		if (this.networkRequest != null) {
			mapi.abort(networkRequest, null, true);
			networkRequest = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("currentPos", currentPos);
		outState.putParcelableArrayList("photos", dpShopPhotos);
		outState.putBoolean("isEnd", isEnd);
		outState.putInt("nextStartIndex", nextStartIndex);
		outState.putString("error", errorMsg);
		outState.putInt("recordCount", recordCount);
	}

	/**
	 * Runs after onCreate and applies the restored currentPos to the flipper.
	 */
	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		//重绘页面处理
		notifyDataSetChanged();
	}

	/**
	 * A non-null errorMsg makes the placeholder render as the error layout instead of the loading
	 * layout.
	 */
	public void setError(String msg){
		errorMsg = msg;
		notifyDataSetChanged();
	}
	
	public boolean loadNewPage() {
		// Allows at most one request in flight and clears any old error before fetching from
		// nextStartIndex.
		if(!isEnd && networkRequest == null) {
			errorMsg = null;
			networkTask(dpShop.getInt("ID"), dishId, dishName,nextStartIndex);
			return true;
		}
		return false;
	}

	/**
	 * Keys 0 to size-1 are photos; LOADING or ERROR is the placeholder page after the last photo.
	 */
	class ImageAdapter implements FlipperAdapter<Integer> {

		@Override
		public Integer getNextItem(Integer index) {
			// Records the key being shown as currentPos, which notifyDataSetChanged and
			// onSaveInstanceState use.
			currentPos = index;

			if(LOADING.equals(index) || ERROR.equals(index)) {
				return null;
			}

			String title = "("+(currentPos+1)+"/"+recordCount+"张图片)";
			if(dishName.length() + title.length()>12){
				title = title.substring(0, Math.max(0, 12-dishName.length()))+"...";
			}
			setTitleEx(title);

			// With 5 photos loaded at index 4 and more pages left, the next item is LOADING, or
			// ERROR if errorMsg is set; null ends swiping.
			if(index+1 < dpShopPhotos.size()){
				return index+1;
			}else if(!isEnd){
				return errorMsg==null?LOADING:ERROR;
			}
			return null;
		}

		@Override
		public Integer getPreviousItem(Integer index) {
			currentPos = index;

			// Swiping back from the placeholder lands on the last loaded photo; from index 0 it
			// returns null.
			if(LOADING.equals(index) || ERROR.equals(index)) {
				if(dpShopPhotos.size()>0){
					return dpShopPhotos.size()-1;
				}else{
					return null;
				}
			}else if(index>0){
				String sub = "("+(currentPos+1)+"/"+recordCount+"张图片)";
				if(dishName.length()+sub.length()>12){
					sub = sub.substring(0, Math.max(0, 12-dishName.length()))+"...";
				}
				setTitleEx(sub);
				return index -1;
			}else{
				String sub = "(1/"+recordCount+"张图片)";
				if(dishName.length()+sub.length()>12){
					sub = sub.substring(0, Math.max(0, 12-dishName.length()))+"...";
				}
				setTitleEx(sub);
				return null;
			}
		}

		@Override
		public void recycleView(View view) {

		}

		@Override
		public View getView(Integer index, View cached) {
			View view = null;
			if(LOADING.equals(index) || ERROR.equals(index)){	
				// Calling loadNewPage here is what drives paging; it does nothing if a request is
				// already pending.
				if(errorMsg == null){
					loadNewPage();
					view = getLayoutInflater().inflate(R.layout.loading_item, null);
				}else{
					view = getLayoutInflater().inflate(R.layout.error_item, null);
					View b = view.findViewById(R.id.btn_retry);
					
					// The "empty" error comes from appendShopPhoto when the first page has no
					// photos; the retry button is hidden then.
					if(errorMsg.equals("empty")){
						((TextView)view.findViewById(android.R.id.text1)).setText("还没有人上传照片哦");
						b.setVisibility(View.GONE);
					}else{
						b.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Clearing the error and refreshing redraws the placeholder as
								// loading, which calls loadNewPage again.
								errorMsg = null;
								notifyDataSetChanged();
							}
						});
					}

				}

			}else if(ERROR.equals(index)){

			}else if(index == null || index<0){

			}else{
				ShopPhotoItem item = null;
				// Reuses the recycled photo view when it has the right type.
				if(cached instanceof ShopPhotoItem){
					item = (ShopPhotoItem)cached;
				}
				if(item == null){
					item = (ShopPhotoItem)getLayoutInflater().inflate(R.layout.dish_photo_item, flipperView, false);
				}
				item.setPhoto(dpShopPhotos.get(index));
				view = item;
			}
			return view;
		}

		@Override
		public void onTap(Integer index) {
		}

		@Override
		public void onMoving(Integer from, Integer to) {
		}

		@Override
		public void onMoved(Integer from, Integer to) {
		}

	}

	/**
	 * Builds a GET URL from the shop, the dish, the URL-encoded dish name, the start offset and
	 * the screen metrics, then keeps the request so the callbacks can match it.
	 */
	private void networkTask(int shopId, int dishId, String dishName, int startIndex) {
		mapi = (MApiService) getService("mapi");

		StringBuffer url = new StringBuffer("http://app.example/dishphotolistgn.bin?");
		url.append("shopid=").append(shopId);
		url.append("&dishid=").append(dishId);
		url.append("&dishname=").append(URLEncoder.encode(dishName));
		url.append("&start=").append(startIndex);
		url.append("&").append(getScreenInfo());

		networkRequest = BasicMApiRequest
				.mapiGet(url.toString(), CacheType.NORMAL);
		mapi.exec(networkRequest, this);
	}

	private void appendShopPhoto(DPObject dpShopPhotoList) {
		// Drops responses for any offset other than the one expected next.
		if(dpShopPhotoList.getInt("StartIndex") == this.nextStartIndex){
			if(dpShopPhotoList.getArray("List") != null
					&& dpShopPhotoList.getArray("List").length!=0){
				
				// If the viewer was on the placeholder, it moves to the first new photo: with 10
				// photos loaded, currentPos becomes 10.
				if(currentPos == LOADING){
					currentPos = dpShopPhotos.size();
				}
				
				dpShopPhotos.addAll(Arrays.asList(dpShopPhotoList.getArray("List")));
				isEnd = dpShopPhotoList.getBoolean("IsEnd");
				nextStartIndex = dpShopPhotoList.getInt("NextStartIndex");

				recordCount = dpShopPhotoList.getInt("RecordCount");
				notifyDataSetChanged();
			}else{
				// No photos at all becomes the "empty" error; otherwise the list is treated as
				// finished, and the view moves to the last photo.
				if (dpShopPhotos == null || dpShopPhotos.size() == 0) {
					setError("empty");
				} else {
					currentPos = dpShopPhotos.size()-1; 
					isEnd = true;
					notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Returns the query fragment with pixel width, pixel height and density.
	 */
	private String getScreenInfo() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		return "screenwidth=" + dm.widthPixels + "&screenheight="
				+ dm.heightPixels + "&screendensity=" + dm.density;
	}
	
	/**
	 * Puts the flipper back at currentPos and rebuilds its views, so the placeholder and the
	 * titles reflect the current state.
	 */
	public void notifyDataSetChanged(){
		flipperView.setCurrentItem(currentPos);
		flipperView.update();
	}

	@Override
	public void onRequestStart(MApiRequest mApiRequest) {
		
	}

	@Override
	public void onRequestProgress(MApiRequest request, int count, int total) {
		
	}

	@Override
	public void onRequestFinish(MApiRequest request, MApiResponse response) {

		// Ignores callbacks from requests that are no longer current.
		if (request != networkRequest){
			return;
		}
		
		DPObject dpShopPhotoList = null;
		try{
			// A failed cast or read leaves null, which is handled as a failure.
			dpShopPhotoList = (DPObject)response.result();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		if (dpShopPhotoList == null) {
			// networkRequest still equals request here, so the guard in onRequestFailed passes.
			onRequestFailed(request, response);
		} else {

			appendShopPhoto(dpShopPhotoList);
			// Cleared only after appending, so a loadNewPage call during that refresh sees a
			// pending request and does nothing.
			networkRequest = null;
		}
	}

	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse response) {

		if (request != networkRequest){
			return;
		}
		
		// The server's message becomes errorMsg, which shows the error page with a retry button.
		setError(response.message().content());
		networkRequest = null;
	}
}
