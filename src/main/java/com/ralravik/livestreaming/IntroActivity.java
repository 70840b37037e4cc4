/*
 * Shows a seven-page tutorial in a ViewPager with a dot indicator and a forward arrow that is
 * hidden on the last page. Each page is a PlaceholderFragment built from its 1-based section
 * number, which selects the layout it inflates. The last page's done button records in default
 * SharedPreferences that the tutorial was seen, resets several saved values, logs the completion
 * event, opens MainActivity and closes the tutorial.
 */
package com.ralravik.livestreaming;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar color can only be set from Lollipop on, so older versions keep the
            // theme default.
            getWindow().setStatusBarColor(Color.parseColor("#D32F2F"));
        }
        final ImageView ivForward = (ImageView) findViewById(R.id.imageview_forward);

        // Create the adapter that will return a fragment for each section of the tutorial.
        final SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
        // Lets the dot indicator redraw if the adapter reports a change in its data.
        mSectionsPagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        // Logged with an empty bundle each time this activity is created.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With 7 pages the arrow hides on position 6 and reappears when the user swipes
                // back to an earlier page.
                if (position == mSectionsPagerAdapter.getCount() - 1)
                    ivForward.setVisibility(View.GONE);
                else
                    ivForward.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ivForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow is gone on the last page, so it never asks for a position past the
                // end.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 6 become section numbers 1 to 7.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Must match the seven cases handled in PlaceholderFragment.onCreateView.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
                case 3:
                    return "SECTION 4";
                case 4:
                    return "SECTION 5";
                case 5:
                    return "SECTION 6";
                case 6:
                    return "SECTION 7";
            }
            // Any position outside 0 to 6 has no title.
            return null;
        }
    }

    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The section number travels in the arguments bundle, which the framework keeps when it
         * recreates the fragment.
         */
        static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // fragment_1 is inflated before the switch, so textView2 and img are only filled in
            // for section 1; sections 2 to 7 replace rootView with their own layout.
            View rootView = inflater.inflate(R.layout.fragment_1, container, false);
            TextView textView2 = (TextView) rootView.findViewById(R.id.section_label2);
            ImageView img = (ImageView) rootView.findViewById(R.id.img);

            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            switch (sectionNumber) {

                case 1:
                    img.setImageResource(R.drawable.ic_launcher_256);
                    textView2.setText("Welcome to Live NetTV !\nWe have made many improvements and added some new exciting features.\nSo let's take a tour to get you started.");
                    break;
                case 2:
                    rootView = inflater.inflate(R.layout.fragment_8, container, false);
                    break;
                case 3:
                    rootView = inflater.inflate(R.layout.fragment_2, container, false);
                    break;
                case 4:
                    rootView = inflater.inflate(R.layout.fragment_3, container, false);
                    break;
                case 5:
                    rootView = inflater.inflate(R.layout.fragment_4, container, false);
                    break;
                case 6:
                    rootView = inflater.inflate(R.layout.fragment_5, container, false);
                    break;
                case 7:
                    rootView = inflater.inflate(R.layout.fragment_7, container, false);
                    ImageView ivDone = (ImageView) rootView.findViewById(R.id.imageview_done);
                    ivDone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            // Marks the tutorial as seen under "tutorial-a", clears
                            // "channelCache", resets user_id to 0 and sets the default-player key
                            // to "-1", all in one apply.
                            sharedPreferences.edit().putBoolean("tutorial-a", true).putString("channelCache", null).putInt("user_id",0).putString(getString(R.string.key_default_player), "-1").apply();
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            // Closes the host activity so Back from MainActivity does not return
                            // to the tutorial.
                            getActivity().finish();
                        }
                    });
                    break;
            }

            return rootView;
        }
    }
}
