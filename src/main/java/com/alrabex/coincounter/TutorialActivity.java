/*
 * Builds an intro walkthrough on AppIntro. init sets the skip and done labels from string
 * resources and adds six TutorialPageFragment slides. Each slide inflates one tutorial layout,
 * whose id reaches the fragment through its arguments.
 */
package com.alrabex.coincounter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialActivity extends com.github.paolorotolo.appintro.AppIntro {

    @Override
    public void init(Bundle savedInstanceState) {
        setSkipText(getResources().getString(R.string.skip));
        setDoneText(getResources().getString(R.string.done));

        // Slides appear in the order they are added.
        addSlide(TutorialPageFragment.newInstance(R.layout.tutorial_1));
        addSlide(TutorialPageFragment.newInstance(R.layout.tutorial_2));
        addSlide(TutorialPageFragment.newInstance(R.layout.tutorial_3));
        addSlide(TutorialPageFragment.newInstance(R.layout.tutorial_4));
        addSlide(TutorialPageFragment.newInstance(R.layout.tutorial_5));
        addSlide(TutorialPageFragment.newInstance(R.layout.tutorial_6));
    }

    @Override
    public void onSkipPressed() {
        // Both onSkipPressed and onDonePressed close the tutorial; onNextPressed and onSlideChanged do nothing.
        finish();
    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onDonePressed() {
        finish();
    }

    @Override
    public void onSlideChanged() {

    }


    public static class TutorialPageFragment extends Fragment {
        /**
         * Stays 0 until onCreate reads it from the arguments; onCreateView runs after onCreate, so
         * the id is set by then.
         */
        private int layoutResId;

        /**
         * Keeping the id in the arguments Bundle instead of a constructor parameter lets the
         * platform restore it when it recreates the fragment.
         */
        public static TutorialPageFragment newInstance(int layoutResId) {
            TutorialPageFragment tutorialPage = new TutorialPageFragment();

            Bundle args = new Bundle();
            // The id travels in a Bundle under "layoutResId" and is read back in onCreate(Bundle), so
            // both places must use the same key.
            args.putInt("layoutResId", layoutResId);
            tutorialPage.setArguments(args);

            return tutorialPage;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without attaching, since the fragment's container attaches the returned
            // view itself.
            return inflater.inflate(layoutResId, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without the key, layoutResId stays 0.
            if (getArguments() != null && getArguments().containsKey("layoutResId"))
                layoutResId = getArguments().getInt("layoutResId");
        }
    }
}
