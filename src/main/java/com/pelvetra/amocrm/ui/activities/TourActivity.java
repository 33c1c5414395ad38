/*
 * Shows each string of the tour_pages array as one centred text page in a pager. Pages are built
 * on demand and removed when the pager drops them. nextPage takes a View so it can serve as a
 * click handler. It moves one page forward, and on the last page it leaves, opening SplashActivity
 * unless from_settings was set.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.Gallery;

/**
 * A short tour of the app, one page a screen. After a sign-up it continues into the app; opened
 * from the settings (extra from_settings) it just closes at the end.
 */
public class TourActivity extends Activity {
    private Gallery mGallery;
    private String[] mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);
        mPages = getResources().getStringArray(R.array.tour_pages);
        mGallery = new Gallery((android.support.v4.view.ViewPager) findViewById(R.id.tour_pager));
        mGallery.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The key object that instantiateItem returns is the page view itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(TourActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(22);
                page.setText(mPages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view is removed here because the pager keeps only pages near the current
                // one.
                container.removeView((View) object);
            }
        });
    }

    public void nextPage(View v) {
        // With four pages, positions 0 to 2 move forward and position 3 ends the tour. An empty
        // array ends it at once.
        if (mGallery.getSelectedItemPosition() < mPages.length - 1) {
            mGallery.setSelection(mGallery.getSelectedItemPosition() + 1);
            return;
        }
        if (!getIntent().getBooleanExtra("from_settings", false)) {
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }
}
