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
                        mOnItemSelectedListener.onItemSelected(getChildAtPosition(position), mCurrentPosition);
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
        // Keeps every page alive offscreen so the child at a position can be found; with an empty
        // adapter the limit is -1.
        mViewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }

    public View getSelectedChild() {
        return getChildAtPosition(mCurrentPosition);
    }

    /**
     * The pager adds pages in any order (the current one first), but lays them out from left to
     * right in page order; with every page attached, a page's position is the count of pages left
     * of it.
     */
    private View getChildAtPosition(int position) {
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            int left = 0;
            for (int j = 0; j < mViewPager.getChildCount(); j++) {
                if (mViewPager.getChildAt(j).getLeft() < mViewPager.getChildAt(i).getLeft())
                    left++;
            }
            if (left == position)
                return mViewPager.getChildAt(i);
        }
        return null;
    }

    public android.support.v4.view.ViewPager getViewPager(){
        return mViewPager;
    }

    public interface OnItemSelectedListener{
        void onItemSelected(View view, int pos);
    }
}
