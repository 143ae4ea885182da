/*
 * Lets a PreferenceActivity use an AppCompat action bar by sending content views, menus, the title
 * and lifecycle callbacks to an AppCompatDelegate. The delegate is created on the first
 * getDelegate() call and reused after that. In onCreate the delegate's view factory and onCreate
 * run before super.onCreate. The other lifecycle callbacks call super first and then the delegate.
 */
package com.alrabex.coincounter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    /**
     * Created lazily, one per activity instance.
     */
    private android.support.v7.app.AppCompatDelegate delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    private android.support.v7.app.AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // No callback object is supplied to the delegate.
            delegate = android.support.v7.app.AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Support library version of {@link android.app.Activity#getActionBar}.
     *
     * @return The support library {@link android.support.v7.app.ActionBar} used for action bar display.
     */
    public android.support.v7.app.ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate, so views inflated afterwards
        // pass through the delegate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copies each title change to the delegate, so the support action bar shows it.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routing content views through the delegate puts the layout inside the delegate's decor,
        // next to its action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
