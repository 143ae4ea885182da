package com.alrabex.coincounter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Six fixed tutorial slides, with skip and done labels taken from string resources.
 */
public class TutorialActivity extends com.github.paolorotolo.appintro.a {

    @Override
    public void b(Bundle savedInstanceState) {
        a(getResources().getString(R.string.skip));
        b(getResources().getString(R.string.done));

        // Slides appear in the order they are added here.
        b(TutorialPageFragment.newInstance(R.layout.tutorial_1));
        b(TutorialPageFragment.newInstance(R.layout.tutorial_2));
        b(TutorialPageFragment.newInstance(R.layout.tutorial_3));
        b(TutorialPageFragment.newInstance(R.layout.tutorial_4));
        b(TutorialPageFragment.newInstance(R.layout.tutorial_5));
        b(TutorialPageFragment.newInstance(R.layout.tutorial_6));
    }

    @Override
    public void k() {
        // Both k and m close the tutorial; l and n do nothing.
        finish();
    }

    @Override
    public void l() {

    }

    @Override
    public void m() {
        finish();
    }

    @Override
    public void n() {

    }


    /**
     * A page that only inflates the layout given to newInstance.
     */
    public static class TutorialPageFragment extends Fragment {
        private int layoutResId;

        public static TutorialPageFragment newInstance(int layoutResId) {
            TutorialPageFragment tutorialPage = new TutorialPageFragment();

            Bundle args = new Bundle();
            // The id travels in a Bundle under "layoutResId" and is read back in a(Bundle), so
            // both places must use the same key.
            args.putInt("layoutResId", layoutResId);
            tutorialPage.g(args);

            return tutorialPage;
        }

        @Override
        public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(layoutResId, container, false);
        }

        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);

            // Without the key, layoutResId stays 0.
            if (g() != null && g().containsKey("layoutResId"))
                layoutResId = g().getInt("layoutResId");
        }
    }
}
