package com.pelvetra.amocrm.custom_views;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.pelvetra.amocrm.R;

/**
 * Wraps a support ViewPager so it can be driven like a gallery, tracking the selected page and
 * reporting changes.
 */
public class Gallery {
    OnItemSelectedListener mOnItemSelectedListener;
    private int mCurrentPosition = 0;
    private android.support.v4.view.ViewPager mViewPager;

    public Gallery(final android.support.v4.view.ViewPager vp) {
        mViewPager = vp;
        mViewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The listener fires only when the page actually changes, so a repeat selection of
                // the current page is not reported.
                if(mCurrentPosition != position){
                    mCurrentPosition = position;
                    if(mOnItemSelectedListener != null)
                        mOnItemSelectedListener.onItemSelected(mViewPager.getChildAt(position), mCurrentPosition);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // set the margin
        mViewPager.setPageMargin(-vp.getResources().getDimensionPixelSize(R.dimen.next_view_edge) * 2);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        mOnItemSelectedListener = listener;
    }

    public int getSelectedItemPosition(){
        return mCurrentPosition;
    }

    public void setSelection(int pos) {
        mViewPager.setCurrentItem(pos, true);
    }

    public void setAdapter(PagerAdapter adapter){
        mViewPager.setAdapter(adapter);
        // Keeps every page alive offscreen so getChildAt by position can return it; with an empty
        // adapter the limit is -1.
        mViewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }

    public View getSelectedChild() {
        // Child index is assumed to match page position, which holds only while all pages stay
        // attached.
        return mViewPager.getChildAt(mCurrentPosition);
    }

    public android.support.v4.view.ViewPager getViewPager(){
        return mViewPager;
    }

    public interface OnItemSelectedListener{
        void onItemSelected(View view, int pos);
    }
}
