/*
 * Pager adapter with one tab per AmoStatus, each backed by a LeadsListFragment that is built on
 * first request and cached by position in mFragments. setPosition moves the in-front flag to the
 * chosen tab's fragment, writes that tab's status into the activity's shared mFilter and reloads
 * the list. If the fragment has no activity or view yet, it waits in the background and retries on
 * the UI thread. filter routes a LeadFilter to a fragment, switching the pager first when the
 * filter names another status. mCurrentFragment, mCurrentPosition and the activity's mFilter and
 * mViewPager are shared by these calls.
 */
package com.pelvetra.amocrm.ui.adapters;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.ui.fragments.LeadsListFragment;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.filter.LeadFilter;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

/**
 * Список вкладок - статусов, ссылающихся на фрагмент со списком сделок
 */
public class StatusAdapter extends FragmentPagerAdapter {
    final String TAG = StatusAdapter.class.getName();
    protected LeadsListActivity mActivity;
    protected LayoutInflater mInflater;
    protected ArrayList<AmoStatus> mList;
    /**
     * Entries are never removed, loadData included, so a position keeps the fragment built for the
     * status it held when first requested.
     */
    public SparseArray<LeadsListFragment> mFragments = new SparseArray<LeadsListFragment>();
    public LeadsListFragment mCurrentFragment;
    /**
     * Starts at 0; setPosition clears the in-front flag on the fragment at this index before
     * replacing it.
     */
    public int mCurrentPosition;

    public StatusAdapter(FragmentManager fm, LeadsListActivity act) {
        super(fm);
        mActivity = act;
        mInflater = act.getLayoutInflater();
        mList = new ArrayList<AmoStatus>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /*
     * Номер вкладки по id статуса; 0, если статус не найден.
     */
    public Integer getPositionById(int id) {
        // Linear scan: for status ids [10, 20, 30], id 30 gives 2, while an unknown id also gives
        // 0, the same as the first tab.
        int i = 0;
        for (AmoStatus s : mList) {
            if (s.id == id) return i;
            i++;
        }
        return 0;
    }

    public Integer getIdByPosition(int pos) {
        // An out-of-range position throws from get; null is returned only if the list holds a null
        // entry.
        AmoStatus s = mList.get(pos);
        return s != null ? s.id : null;
    }

    public void loadData(ArrayList<AmoStatus> list) {
        // Only the reference is replaced: no change notification is sent and cached fragments
        // stay.
        mList = list;
    }

    /*
     * Создаёт и кэширует фрагмент вкладки для статуса на данной позиции.
     */
    @Override
    public LeadsListFragment getItem(int position) {
        // A negative index means no fragment is cached for this position yet.
        if (mFragments.indexOfKey(position) < 0) {
            LeadsListFragment f = LeadsListFragment.getInstance(mActivity, mList.get(position), position);
            // управление отступами
            if (position == 0) {
                // The first tab loses its left padding and the last its right; with a single tab
                // only the left branch runs, since position 0 is also count − 1 and the branches
                // are exclusive.
                f.setPaddingL(0);
            }
            else if (position == getCount() - 1) {
                f.setPaddingR(0);
            }
            mFragments.append(position, f);
        }
        return mFragments.get(position);
    }

    public Object getStatus(int pos) {
        return mList.get(pos).id;
    }

    /**
     * Вывод фрагмента на передний план. Если фрагмент ещё не готов, ожидает
     * его готовности в фоне и повторяет вызов.
     * 
     * @param position
     *            позиция в списке, которую необходимо переключить на передний
     *            план.
     */
    public void setPosition(int position) {
        // getItem builds the fragment if needed, so a just-created fragment usually fails the
        // check below.
        mCurrentFragment = getItem(position);
        if (mCurrentFragment.getActivity() == null || mCurrentFragment.getView() == null) {
            // Polls every 10 ms off the UI thread until the fragment is attached and has a view;
            // an interrupt ends the wait with false and the retry is dropped, otherwise
            // onPostExecute calls setPosition again on the UI thread.
            new AsyncTask<Integer, Integer, Boolean>() {
                // Holds the requested position for the retry, since the outer parameter is not
                // reachable after doInBackground receives it.
                int position;

                @Override
                protected Boolean doInBackground(Integer... params) {
                    position = params[0];
                    while (true) {
                        if (mCurrentFragment.getActivity() != null && mCurrentFragment.getView() != null) {
                            break;
                        }
                        try {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) setPosition(position);
                }

            }.execute(position);
            return;
        }
        // переключаем теги видно/невидно
        getItem(mCurrentPosition).setInFront(false);
        // Set before filter runs below, so filter's switch check finds the status already at
        // mCurrentPosition and does not call setPosition again.
        mCurrentPosition = position;
        mCurrentFragment.setInFront(true);

        if (mActivity.mFilter != null) {
            // The shared filter takes this tab's status, then its copy is pushed to the
            // now-current fragment.
            mActivity.mFilter.setLeadStatus(getIdByPosition(position));
            filter(mActivity.mFilter);
        }
        // сбрасываем прокрутку списка
        mCurrentFragment.getListView().setSelection(1);
        mCurrentFragment.getListView().scrollTo(0, 0);
        // триггер на обновление списка
        mCurrentFragment.getListView().triggerScroll();
    }

    public void filter(LeadFilter filter) {
        filter(mCurrentFragment, filter);
    }

    public void filter(LeadsListFragment fragment, LeadFilter filter) {
        if (fragment == null) {
            // Before any tab is current, the passed filter is dropped here; setPosition(0) applies
            // the activity's mFilter instead, if one exists.
            setPosition(0);
        }
        else {
            Integer st = filter.getLeadStatus();
            // Only the current fragment can move the pager: e.g. current tab 0 and a filter status
            // found at tab 2 animates to 2 and calls setPosition(2), which refilters, so returning
            // avoids a second reload. An unknown status maps to tab 0.
            if (fragment == mCurrentFragment && st != null) {
                Integer pos = getPositionById(st);
                if (pos != null && pos != mCurrentPosition) {
                    mActivity.mViewPager.setCurrentItem(pos, true);
                    setPosition(pos);
                    return;
                }
            }
            // The fragment gets its own clone, so later edits to the shared filter don't reach it;
            // the test compares against the activity's mFilter, not the argument.
            if (fragment.getFilter() == null || !fragment.getFilter().equals(mActivity.mFilter)) {
                try {
                    fragment.setFilter((LeadFilter) filter.clone());
                }
                catch (CloneNotSupportedException e) {
                    // On failure the fragment keeps its previous filter, and changeCursor still
                    // reloads with it.
                    if (Log.Enabled()) Log.W(e);

                }
            }
            fragment.changeCursor();
        }
    }

    public void updateAllFragments() {
        // getItem creates any tab's fragment not built yet, so after this loop every position is
        // cached.
        for (int i = 0; i < getCount(); i++) {
            LeadsListFragment item = getItem(i);
            if (item != null && item.getFilter() != null) {
                item.getFilter().wasUsed(false);
            }
        }
        // Only the visible tab is reloaded now; other fragments have just had their filter's
        // wasUsed flag cleared.
        if (mCurrentFragment != null) mCurrentFragment.changeCursor();
    }
}
