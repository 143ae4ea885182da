package com.alrabex.coincounter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards content views, the menu inflater and lifecycle calls to a support delegate, so a
 * PreferenceActivity can use a support action bar.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    private android.support.v7.a.f delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    /**
     * Created lazily, so any override can use it even before onCreate has run.
     */
    private android.support.v7.a.f getDelegate() {
        if (delegate == null) {
            delegate = android.support.v7.a.f.a(this, null);
        }
        return delegate;
    }

    /**
     * Support library version of {@link android.app.Activity#getActionBar}.
     *
     * @return The support library {@link android.support.v7.a.a} used for action bar display.
     */
    public android.support.v7.a.a getSupportActionBar() {
        return getDelegate().a();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().e();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls stay ahead of super.onCreate, so the delegate is set up before the
        // framework's own creation.
        getDelegate().g();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in the opposite order: the framework first, then the delegate.
        super.onDestroy();
        getDelegate().f();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().d();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().c();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // All three setContentView overloads go only through the delegate; the PreferenceActivity
        // versions are not called.
        getDelegate().a(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }
}
