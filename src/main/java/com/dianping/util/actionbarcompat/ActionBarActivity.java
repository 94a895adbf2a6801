package com.dianping.util.actionbarcompat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * A {@link FragmentActivity} that hands its action bar work to an {@link ActionBarHelper}.
 *
 * <p>Subclasses can turn the action bar off by overriding {@link #isActionBarEnabled()}.
 */
public abstract class ActionBarActivity extends FragmentActivity {

  // The helper object that does all our ActionBar work.
  final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this, isActionBarEnabled());

  /**
   * This is read while the field initializer runs, before any subclass constructor body, so
   * overrides must not depend on subclass fields.
   */
  protected boolean isActionBarEnabled() {
    return true;
  }

  public ActionBarHelper getActionBarHelper() {
    return mActionBarHelper;
  }

  @Override
  public MenuInflater getMenuInflater() {
    // With the action bar enabled, menus are inflated through the helper, which wraps the platform
    // inflater.
    return isActionBarEnabled() ? mActionBarHelper.getMenuInflater(super.getMenuInflater())
        : super.getMenuInflater();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isActionBarEnabled()) {
      mActionBarHelper.onCreate(savedInstanceState);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (isActionBarEnabled()) {
      mActionBarHelper.onPostCreate(savedInstanceState);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean retValue = false;
    if (isActionBarEnabled()) {
      retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
    }
    // The helper's result and the superclass's are OR-ed, so the menu is shown if either one asks
    // for it.
    retValue |= super.onCreateOptionsMenu(menu);
    return retValue;
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    if (isActionBarEnabled()) {
      mActionBarHelper.onTitleChanged(title, color);
    }
    super.onTitleChanged(title, color);
  }

  @Override
  public void invalidateOptionsMenu() {
    // This overrides the platform method without calling super, so with the action bar off it does
    // nothing.
    if (isActionBarEnabled()) {
      mActionBarHelper.invalidateOptionsMenu();
    }
  }

  @Override
  public void setTitle(CharSequence title) {
    // The platform title is set when the action bar is disabled or the helper reports it did
    // not take the title.
    if (!isActionBarEnabled() || !mActionBarHelper.setTitle(title)) {
      super.setTitle(title);
    }
  }

  /**
   * Returns null here; subclasses may override it to supply a view.
   */
  public View customTitleView(){ return null; }

  public void hideActionBar() {
    if (isActionBarEnabled()) {
      mActionBarHelper.hideActionBar();
    }
  }

  public void showActionBar() {
    if (isActionBarEnabled()) {
      mActionBarHelper.showActionBar();
    }
  }
}
