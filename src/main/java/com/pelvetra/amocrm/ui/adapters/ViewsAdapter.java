package com.pelvetra.amocrm.ui.adapters;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * адаптер списка готовых view
 */
public class ViewsAdapter extends BaseAdapter {
    ArrayList<View> mViewList = new ArrayList<View>();
    int mChildResourceId;
    // обработчик касаний дочерних view
    ChildTouchListener mOnTouchListener;

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public Object getItem(int position) {
        return mViewList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * возвращает готовую view из списка, convertView не используется
     */ 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are returned as stored, so each one may appear only once in a list at a time.
        return mViewList.get(position);
    }

    /**
     * очищаем список отображаемых вьюшек
     */
    public void clear() {
        // A new list is made instead of clearing the old one, and both notify calls make the list
        // view rebuild.
        mViewList = new ArrayList<View>();
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public void add(View v) {
        mViewList.add(v);
        notifyDataSetChanged();
        notifyDataSetInvalidated();
        if (mOnTouchListener != null) {
            // Listener is attached only when one is set; the child id must exist in the view, or
            // findViewById returns null and this throws.
            v.findViewById(mChildResourceId).setOnTouchListener(mOnTouchListener);
        }
    }

    // завязка на установку view в GONE /VISIBLE
    public void setAllVisibility(int visibility) {
        for (View v : mViewList) {
            v.setVisibility(visibility);
        }
        // Invalidation makes the list redraw with the new visibility.
        notifyDataSetInvalidated();
    }

    /**
     * Установить слушатель касаний дочерних view с указанным id.
     */
    public void setChildTouchListener(int resourceId, ChildTouchListener listener) {
        mChildResourceId = resourceId;
        mOnTouchListener = listener;
        for (View v : mViewList) {
            // Attaches to views added before the listener; later add calls attach it themselves.
            v.findViewById(resourceId).setOnTouchListener(mOnTouchListener);
        }
    }

    /**
     * Слушатель касаний дочерних view; передаёт в onTouch(int) тег view.
     */
    public static abstract class ChildTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every child must carry an Integer tag, or the cast throws; returning true consumes
            // all touch events, and only the press of each touch is passed on.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) onTouch((Integer) v.getTag());
            return true;
        }

        public abstract void onTouch(int tag);

    }
}
