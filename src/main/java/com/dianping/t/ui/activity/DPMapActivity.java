/*
 * Base for map screens: it reports create, resume, pause and destroy to the application object and
 * exposes the app's city configuration.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;

import com.dianping.app.CityConfig;
import com.dianping.app.DPApplication;
import com.dianping.model.City;
import com.google.android.maps.MapActivity;

public abstract class DPMapActivity extends MapActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DPApplication.instance().activityOnCreate(this);
    }

    @Override
    protected void onDestroy() {
        // The application is told of creation and resume after the framework step, and of pause
        // and destruction before the framework tears the screen down.
        DPApplication.instance().activityOnDestory(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DPApplication.instance().activityOnResume(this);
    }

    @Override
    protected void onPause() {
        DPApplication.instance().activityOnPause(this);
        super.onPause();
    }

    /**
     * Reads the current city from the shared config on each call, so a city change is seen without
     * restarting the screen.
     */
    public City city() {
        return DPApplication.instance().cityConfig().currentCity();
    }

    public CityConfig cityConfig() {
        return DPApplication.instance().cityConfig();
    }
}
