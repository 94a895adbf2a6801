/*
 * Shows a searchable city picker and switches the app's current city to the one the user taps.
 * onCreate builds two CityAdapter instances inside a section-indexed merge adapter, wires the
 * search box, alphabet bar and scroll listener, then starts one mapi request. onRequestFinish
 * decodes the response into the hot, group-buy and full city lists that the adapters and the
 * section index read. A tap resolves the row to a City from cityList, and updateCity registers
 * configChangeListener before refreshing config. That listener fires once, then opens home and
 * finishes this activity.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.content.CityUtils;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.util.MergeAdapter;
import com.dianping.widget.AlphabetBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CityListActivity extends BaseActivity implements RequestHandler<MApiRequest, MApiResponse>, AdapterView.OnItemClickListener {
    private static final String TAG = CityListActivity.class.getSimpleName();
    /**
     * Marker objects that the hot-city adapter returns for its non-city rows; they are compared by
     * identity, never by equals.
     */
    static final Object CATEGORY_GPS = new Object();
    static final Object CATEGORY_CITY = new Object();
    static final Object GPS_CITY = new Object();
    static final Object ALL_CITY = new Object();
    private MApiRequest request;
    private TextView emptyView;
    private AlphabetBar indexBar;
    private TextView currentCharView;
    private EditText searchEdit;
    private ListView listView;
    
    /**
     * Default list adapter: hot-city rows first, then the group-buy cities sorted by first letter;
     * the section index math assumes that order.
     */
    private sectionIndexerMergeAdapter mergeAdapter;
    private CityAdapter hotCityAdapter;
    private CityAdapter tuanCityAdapter;
    
    /**
     * Set as a side effect each time the GPS row is drawn, so a tap on that row uses the city from
     * the last render.
     */
    private City gpsCity;
    /**
     * Every decoded city, sorted by first letter; search filters this list, not the group-buy
     * list.
     */
    private ArrayList<City> cityList = new ArrayList<City>();
    private ArrayList<City> tuanCityList = new ArrayList<City>();
    private ArrayList<City> hotCityList = new ArrayList<City>();
    
    /**
     * True while the search box has text; scroll callbacks then skip the index overlay, because
     * the search adapters have no sections.
     */
    private boolean isSearching;
	
	@SuppressLint({ "NewApi", "NewApi" })
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);

        currentCharView = (TextView) findViewById(R.id.currentChar);
        emptyView = (TextView) findViewById(android.R.id.empty);
        
        searchEdit = (EditText)findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher(){
            // Letter whose filtered list is currently shown; avoids re-filtering while typing
            private char searchFirstChar;

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any letter A to Z, of either case, filters by the city's first letter; any other
                // first character filters by substring of the name. For example, "s" lists the
                // cities whose first letter is S, and typing on to "sh" keeps that list. A
                // non-letter input resets searchFirstChar to 0, so a later letter filters again.
                if (s.length()>0) {
                    emptyView.setText("您搜索的城市不存在或暂未开通团购，请换个城市试试吧。");
                    char firstChar = s.charAt(0);
                    if((firstChar>='A'&&firstChar<='Z')
                            ||(firstChar>='a' && firstChar<='z')) {
                        if(searchFirstChar != firstChar) {
                            searchFirstChar = firstChar;
                            ArrayList<City> cities = searchBy1stChar(cityList, String.valueOf(firstChar));
                            CityAdapter adapter = new CityAdapter(cities, false);
                            listView.setAdapter(adapter);
                        }
                    }else {
                            searchFirstChar = 0;
                            ArrayList<City> cities = searchCity(cityList, s.toString());
                            CityAdapter adapter = new CityAdapter(cities, false);
                            listView.setAdapter(adapter);
                    }
                    indexBar.setVisibility(View.INVISIBLE);
                    isSearching = true;
                }else {
                    // Clearing the text restores the merged adapter, the index bar and the loading
                    // text in the empty view.
                    searchFirstChar = 0;
                    emptyView.setText(getResources().getString(R.string.loading_citys));
                    listView.setAdapter(mergeAdapter);
                    indexBar.setVisibility(View.VISIBLE);
                    isSearching = false;
                }
            }
            
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
		
		// Both adapters copy their lists, so they stay empty until setData is called in
		// onRequestFinish.
		hotCityAdapter = new CityAdapter(hotCityList, true);
		tuanCityAdapter = new CityAdapter(tuanCityList, false);
		mergeAdapter = new sectionIndexerMergeAdapter();
        mergeAdapter.addAdapter(hotCityAdapter);
        mergeAdapter.addAdapter(tuanCityAdapter);
        
        listView = (ListView)findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new OnListScrollListener());
        listView.setEmptyView(emptyView);
        listView.setAdapter(mergeAdapter);
        
		indexBar = (AlphabetBar) findViewById(R.id.sideBar);
        indexBar.setListView(listView);
        // The alphabet bar reads its sections and jump positions from mergeAdapter, so it is only
        // accurate while that adapter is shown.
        indexBar.setSectionIndexter(mergeAdapter);
        indexBar.setOnSelectedListener(new OnListSelectedListener());
        loadCityList();
	}
	
    @Override
    protected void onProgressDialogCancel() {
        // Cancelling the switch dialog detaches the listener, so a later config change will not
        // navigate home.
        configService().removeListener("*", configChangeListener);
    }
	
	@Override
	protected void onDestroy() {
		configService().removeListener("*", configChangeListener);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(int status, Location location) {
		super.onLocationChanged(status, location);
		// Redraws the list so the GPS row re-reads the location and updates gpsCity.
		mergeAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean locationCare() {
		return true;
	}
	
	private void loadCityList() {
		// A non-null request means a load is running; it is cleared in both onRequestFinish and
		// onRequestFailed so a later call can start again.
		if (request != null) {
			Log.i(TAG, "request is running");
		} else {
			request = BasicMApiRequest.mapiGet("http://app.tuan.example/citygn.bin", CacheType.PERSISTENT);
			mapiService().exec(request, this);
			showProgressDialog("正在加载...");
		}
	}
	
	/**
	 * Sorts the given list in place by firstChar and returns it; the callers ignore the return
	 * value.
	 */
	private List<City> sortBy1stChar(List<City> list) {
		if (list == null) {
			list = null;
		} else {
			Collections.sort(list,new Comparator<City>() {
				@Override
				public int compare(City l, City r) {
					return l.firstChar().compareTo(r.firstChar());
				}
			});
		}
		return list;
	}
	
    /**
     * A null or empty keyword returns the input list itself; otherwise it returns a new list of
     * the cities whose name contains the keyword, case-sensitive.
     */
    private ArrayList<City> searchCity(ArrayList<City> list,String keyword) {
        if (list == null) {
            list = null;
        } else if (!TextUtils.isEmpty(keyword)) {
            ArrayList<City> cities = new ArrayList<City>();
            for (City city : list) {
                if(city.name().contains(keyword))
                    cities.add(city);
            }
            list = cities;
        }
        return list;
    }
	
	/**
	 * Matches the whole firstChar string, ignoring case, so "a" matches a city whose firstChar is
	 * "A".
	 */
	private ArrayList<City> searchBy1stChar(ArrayList<City> list,String firstchar) {
		if (list == null) {
			list = null;
		} else if (!TextUtils.isEmpty(firstchar)) {
            ArrayList<City> cities = new ArrayList<City>();
            for (City city : list) {
            	if(firstchar.equalsIgnoreCase(city.firstChar()))
            		cities.add(city);
            }
            list = cities;
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // Header rows are disabled in CityAdapter.isEnabled, so only city rows and the GPS row
	    // reach this handler.
	    Utils.hideKeyboard(searchEdit);
		Object obj = parent.getItemAtPosition(position);
		if (obj == GPS_CITY) {
			obj = gpsCity;
		}
	
		if (obj instanceof City) {
		    // With no cities loaded, the GPS city is used whatever row was tapped; otherwise the
		    // tapped id is looked up in cityList so the instance from the full list is used.
		    if(cityList.size() == 0) {
		        updateCity(gpsCity);
            }else {
                int cityId = ((City)obj).id(); 
                for(City city: cityList) {
                    if(city.id() == cityId) {
                        updateCity(city);
                    }
                }
            }
		}
	}

    /**
     * Cities that are not group-buy only get a toast. For the others the two flags are committed
     * first; the switch is skipped when the id is -1. The listener is added before refresh, so the
     * config change that refresh causes can dismiss the dialog.
     */
    private void updateCity(City city) {
        if(city != null) {
            if(!city.isTuan()){
                Toast.makeText(this, "该城市暂未开通团购", Toast.LENGTH_SHORT).show();
            }else {
                preferences().edit().putBoolean("is_city_selected", true).commit();
                preferences().edit().putBoolean("announce_closed", false).commit();
                if(city.id() != -1) {
                    showProgressDialog("正在切换城市请稍候...");
                    cityConfig().switchCity(city);
                    cityConfig().updateCurrentCity(city);
                    statisticsEvent("home", "home_city", city.name(), 0);
                    configService().addListener("*", configChangeListener);
                    configService().refresh();
                }
            }
        }
    }
	
	/**
	 * Removes itself on the first config change, so it runs once per switch. CLEAR_TOP with the
	 * home URI returns to the home activity, and finish drops this picker.
	 */
	private final ConfigChangeListener configChangeListener = new ConfigChangeListener() {
		@Override
		public void onConfigChange(String key, Object from, Object to) {
			dismissProgressDialog();
			configService().removeListener("*", configChangeListener);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://home"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};
	
    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        request = null;

        // Only an array result is handled; any other result leaves the lists empty and the empty
        // view showing.
        if (resp.result() instanceof DPObject[]) {
        	CityUtils.setCities(resp.rawData());
        	DPObject[] cities = (DPObject[]) resp.result();
            try {
            	// One pass fills all three lists, and a city can be in more than one of them. Hot
            	// cities keep the response order, while the group-buy list and the full list are
            	// sorted next.
            	for(DPObject dpObject:cities) {
            		City city = dpObject.decodeToObject(City.DECODER);
            		if(city.isTop()) hotCityList.add(city);
            		if(city.isTuan()) tuanCityList.add(city);
            		cityList.add(city);
            	}
            	sortBy1stChar(tuanCityList);
            	sortBy1stChar(cityList);
            	// setData copies, so the sorting must come first; if decoding throws partway, the
            	// cities decoded so far stay in the lists but are never handed to the adapters.
            	hotCityAdapter.setData(hotCityList);
            	tuanCityAdapter.setData(tuanCityList);
            	mergeAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        request = null;
        String errorMsg = resp.message().title() + ":" + resp.message().content();
        Toast.makeText(CityListActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Maps a list position to its section label and shows it in the overlay; out-of-range sections
	 * are ignored.
	 */
	private void showSelectedChar(int pos) {
		Object[] sections = mergeAdapter.getSections();
		int section = mergeAdapter.getSectionForPosition(pos);
		if(section >= 0 && sections != null&&section < sections.length) {
			currentCharView.setText(sections[section].toString());
		}
	}
	
	class OnListSelectedListener implements AlphabetBar.OnSelectedListener {

		@Override
		public void onSelected(int pos) {
			currentCharView.setVisibility(View.VISIBLE);
			showSelectedChar(pos);
		}

		@Override
		public void onUnselected() {
			currentCharView.setVisibility(View.INVISIBLE);
		}
	}
	
	class OnListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// getFirstVisiblePosition is used rather than firstVisibleItem, and both index the
			// merged adapter here.
			if(!isSearching) {
				int pos = view.getFirstVisiblePosition();
				showSelectedChar(pos);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(!isSearching) {
    			switch (scrollState) {
    			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
    				currentCharView.setVisibility(View.VISIBLE);
    				break;
    
    			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
    				currentCharView.setVisibility(View.INVISIBLE);
    				break;
    
    			default:
    				break;
    			}
			}
		}

	}
	
	/**
	 * Plain mode lists its cities. Hot mode puts a GPS header, the GPS row and a hot header before
	 * its cities, then ends with an all-cities header.
	 */
	class CityAdapter extends BaseAdapter {
	    private ArrayList<City> cities = new ArrayList<City>();
	    private boolean isHotCity;
		public CityAdapter(ArrayList<City> list,boolean isHotCity) {
			this.isHotCity=isHotCity;
			if(list!=null) cities.addAll(list);
		}
		
		public void setData(ArrayList<City> list) {
		    cities.clear();
		    if(list!=null) cities.addAll(list);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override 
		public boolean hasStableIds() { 
			return true; 
		} 
		
		@Override
		public int getViewTypeCount() {
		    // Hot mode has city rows (type 0) and header rows (type 1); plain mode has only city
		    // rows.
		    return isHotCity?2:1;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object object = getItem(position);
			return object instanceof City || object == GPS_CITY ? 0 : 1;
		}
		
		@Override
		public int getCount() {
			int count;
			if(!isHotCity) {
				count = cities.size();
			}else {
				// Example: with 5 hot cities the count is 3 + 5 + 1 = 9, and the last row, at
				// position 8, is ALL_CITY. With no hot cities the count stays 3 and there is no
				// all-cities header.
				count = 1/*GPS定位分类*/ + 1/*GPS定位的城市显示*/ + 1/*热门分类*/;
				if (cities.size() > 0) {
					count += cities.size() + 1/*全部城市分类*/;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// In hot mode the positions from 3 up to cities.size() + 2 are cities, and the one
			// position after them is ALL_CITY.
			return !isHotCity ? cities.get(position)
					: position == 0 ? CATEGORY_GPS
					: position == 1 ? GPS_CITY
					: position == 2 ? CATEGORY_CITY
					: position < cities.size() + 3 ? cities.get(position - 3)
					: ALL_CITY;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			Object object = getItem(position);
			return object instanceof City || object == GPS_CITY;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    Object object = getItem(position);
		    String str = null;
		    // Convert views are only reused within one view type, so a city row never gets a
		    // header layout.
		    if (object instanceof City || object == GPS_CITY) {
		        if (convertView == null) {
		            convertView = getLayoutInflater().inflate(R.layout.simple_list_item_18, parent, false);
		        }
		        if (object instanceof City) {
		            str = ((City) object).name();
		        }
		        if (object == GPS_CITY) {
		            Location location = location();
		            gpsCity = location == null ? null : location.city();
		            // A location service status of -1 shows the failure text; otherwise a null
		            // gpsCity shows the locating text.
		            if (locationService().status() == -1) {
		                str = "无法获取当前所在城市";
		            } else if (gpsCity == null) {
		                str = "正在定位城市...";
		            } else {
		                str = gpsCity.name();
		            }
		        }
		    } else {
		        if (convertView == null) {
		            convertView = getLayoutInflater().inflate(R.layout.category_item, parent, false);
		        }
		        if (object == CATEGORY_GPS) {
		            str = "GPS定位城市";
		        }
		        if (object == CATEGORY_CITY) {
		            str = "热门城市";
		        }
		        if (object == ALL_CITY) {
		            str = "全部城市";
		        }
		    }
		    ((TextView) convertView).setText(str);
		    return convertView;
		}
		
	}
	
	class sectionIndexerMergeAdapter extends MergeAdapter implements SectionIndexer{
		/**
		 * Index 0 is the hot section; indexes 1 to 26 are the letters matched against
		 * City.firstChar().
		 */
		private final String[] SECTIONS = { "热门", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
				"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
		@Override
		public Object[] getSections() {
			return SECTIONS;
		}

		@Override
		public int getPositionForSection(int section) {
			int count = 0;
			if(hotCityAdapter != null) {
				count = hotCityAdapter.getCount();
			}
			if ((section > 0) && (section < SECTIONS.length)) {
				final String str = SECTIONS[section];
				int i = 0;
				for (City city : tuanCityList) {
					if (city.firstChar().equals(str))
						return i + count;
					i++;
				}
				return -1;
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int hotCount = 0;
			if(hotCityAdapter != null) {
				hotCount = hotCityAdapter.getCount();
			}
			if (position >= hotCount && position < tuanCityList.size() + hotCount) {
				final String str = tuanCityList.get(position - hotCount).firstChar();
				for (int i = 0; i < SECTIONS.length; i++) {
					if (SECTIONS[i].equals(str))
						return i;
				}
			}
			return 0;
		}
	}
}
