/*
 * Cursor adapter for task rows. newView inflates the layout and keeps its child views in a
 * ViewHolder tag. bindView turns a row into an Item holding creator and responsible names, due
 * date, result note, completed and overdue flags, icon, and linked contact, company or lead, then
 * fills the views from it. Recent Items sit in a 20-slot ring buffer found by _id, so rebinding
 * the same task skips the database work. mItems is allocated only in changeCursor, and bindView
 * iterates it, so a cursor must be set through changeCursor before rows are bound. Icons are
 * cached per resource id.
 */
package com.pelvetra.amocrm.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.TasksListActivity;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

/**
 * Адаптер списка задач.
 */

public class TasksAdapter extends ActivityListAdapter {

    private final int mLayout;
    private final TasksListActivity activity;
    private LayoutInflater mLayoutInflater;

    private EditText mSearch;
    /**
     * 0 means the dimension has not been read yet; getDatePaintOffset fills it on first use.
     */
    private int date_paint_offset = 0;
    /**
     * Next slot of mItems to overwrite; wraps to 0 when it reaches the array length.
     */
    int mItemsPos = 0;
    Item[] mItems;
    /**
     * Account users keyed by id, used to turn a task's creator and responsible ids into names.
     */
    SparseArray<AmoAccount.User> mUsers;
    Resources mRes;
    SparseArray<Drawable> mIcons;
    /**
     * Width passed to getTextFlow when laying out the creator name; read once in the constructor.
     */
    private int mContentWidth;

    public TasksAdapter(TasksListActivity act, int layout, Cursor c) {
        super(act, c, act.menu, act.getListView());
        activity = act;
        mLayout = layout;
        mLayoutInflater = LayoutInflater.from(activity);
        mUsers = act.mAmoAccount.getAllUsers();
        // Имеем доступ к строкам через getString(),getDrawable().
        mRes = act.getResources();
        // Кэш иконок задач.
        mIcons = new SparseArray<Drawable>();
        mContentWidth = SharedPreferencesHelper.getInstance(mContext).getDisplayWidth(-60);
    }

    /**
     * Возвращает величину отступа для вывода созданного пользователя из
     * ресурсов.
     */
    private Integer getDatePaintOffset() {
        if (date_paint_offset == 0) {
            date_paint_offset = mContext.getResources().getDimensionPixelSize(R.dimen.dp5);
        }
        return date_paint_offset;
    }

    /**
     * Возвращает поле поиска.
     */
    @Override
    protected EditText getSearch() {
        if (mSearch == null) mSearch = (EditText) activity.findViewById(R.id.search);
        return mSearch;

    }

    private final class ViewHolder {
        public ViewGroup container;
        public TextView date;
        public TextView created_by;
        public TextView responsible;
        public ViewGroup responsible_container;
        public TextView callendDescription;
        public TextView task_in;
        public View task_in_container;
        public ImageView event_icon;
        public View task_in_action;
        public TextView taskResult;

        /**
         * The creator name flows around the date: the date's measured text width plus the dp5
         * offset is reserved, e.g. 80 px of date text and a 10 px offset reserve 90 px. The
         * measurement reads the date's current text, so the date must be set first.
         */
        public void setTitle(String txt) {
            created_by.setText(created_by.getTextFlow(txt, mContentWidth, date.getPaint().measureText(
                    date.getText().toString())
                    + getDatePaintOffset()));
        }
    }

    /**
     * Создаёт view элемента списка и его ViewHolder.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView = mLayoutInflater.inflate(mLayout, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.container = (ViewGroup) convertView.findViewById(android.R.id.content);
        viewHolder.event_icon = (ImageView) convertView.findViewById(android.R.id.icon);
        viewHolder.task_in = (TextView) convertView.findViewById(R.id.task_in);
        viewHolder.task_in_action = convertView.findViewById(R.id.task_in_action);
        viewHolder.task_in_container = convertView.findViewById(R.id.task_in_container);
        viewHolder.date = (TextView) convertView.findViewById(R.id.taskDate);
        viewHolder.created_by = (TextView) convertView.findViewById(R.id.created_by);
        viewHolder.responsible_container = (ViewGroup) convertView.findViewById(R.id.responsible_container);
        viewHolder.responsible = (TextView) convertView.findViewById(R.id.responsible);
        viewHolder.callendDescription = (TextView) convertView.findViewById(R.id.callendDescription);
        viewHolder.taskResult = (TextView) convertView.findViewById(R.id.task_result);
        // bindView reads this holder back from the tag instead of searching the view tree again.
        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Заполняет view данными задачи из курсора; разобранные элементы кэшируются.
     */
    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
        TasksAdapter.Item item = null;
        // Every slot is scanned with no early exit, so if a task id appears twice the later slot
        // wins; empty slots are skipped.
        for (TasksAdapter.Item i : mItems) {
            if (i != null && i.id == _id) item = i;
        }
        if (item == null) {
            item = new TasksAdapter.Item();
            AmoTask task = new AmoTask(context);
            task.populate(cursor);
            item.id = task._id;
            // Any exception from these lookups is logged and the names set so far are kept; a
            // responsible left null hides its row below.
            try {
                item.created_by = mUsers.get(task.created_user_id).name;
                // When creator and responsible are the same user, responsible stays null and
                // bindView hides that container.
                if (task.created_user_id == task.responsible_user_id) {
                    item.responsible = null;
                } else {
                    item.responsible = mUsers.get(task.responsible_user_id).name;
                }
            } catch (Exception e) {
                if (Log.Enabled()) Log.W("task=" + task.id + " created_user_id=" + task.created_user_id
                        + " responsible_user_id=" + task.responsible_user_id, e);
            }
            item.date = task.getFormattedCompleteTill();
            // Проверяем результат задачи
            String taskResult = DbHelper.getInstance().getNote().getTaskResult(task);
            if (taskResult != null) {
                item.taskResult = taskResult;
            }

            // Проверяем время выполнения задачи
            item.is_completed = task.isCompleted();
            // Overdue needs the task still open and the current time past complete_till:
            // complete_till 1000 with a timestamp of 1500 on an open task gives the red
            // background.
            item.is_outdated = !item.is_completed && AmoAccount.getTimeStamp() > task.complete_till;

            // нормальное отображение комментария
            item.comment = AmoAccount.getInstance(activity).getTaskType(task.task_type, context) + (task.text != null && task.text.length() > 0 ? ": " + task.text : "");

            // Follow-up and letter share an icon; any other type gets the custom one.
            switch (task.task_type) {
            case AmoTask.TYPE_FOLLOW_UP:
            case AmoTask.TYPE_LETTER:
                item.event_icon_id = R.drawable.task_follow_up;
                break;
            case AmoTask.TYPE_MEETING:
                item.event_icon_id = R.drawable.task_meeting;
                break;
            default:
                item.event_icon_id = R.drawable.task_custom;
            }

            /*
             * ########## Определения для вывода элемента туду на экране
             */
            item.task_in = null;
            // Проверка наличия связанного элемента.
            if (task.element_type > 0) {
                item.task_in_action = new ArrayList<Pair<String, Pair<Integer, Integer>>>();
                // Each pair is (display name, (element type, local id)); for a contact N with
                // company C, task_in becomes "N, C" and two actions are stored.
                if (task.element_type == AmoContact.TYPE_CONTACT || task.element_type == AmoContact.TYPE_COMPANY) {
                    AmoContact contact = DbHelper.getInstance().getContact()
                            .get(task._element_id);
                    if (contact != null) {
                        item.task_in_action.add(new Pair<String, Pair<Integer, Integer>>(contact.getName(),
                                new Pair<Integer, Integer>(contact.type, contact._id)));
                        item.task_in = contact.getName();
                        if (contact._company_id > 0) {
                            item.task_in_action
                                    .add(new Pair<String, Pair<Integer, Integer>>(contact.getCompany()
                                            .getName(), new Pair<Integer, Integer>(AmoContact.TYPE_COMPANY,
                                            contact.getCompany()._id)));
                            item.task_in += ", " + contact.getCompany().getName();
                        }
                    }
                } else if (task.element_type == AmoLead.TYPE_LEAD) {
                    // A lead is shown only when the task carries a non-empty lead name; there is
                    // no database lookup here.
                    if (task.lead_name != null && task.lead_name.length() > 0) {
                        item.task_in_action.add(new Pair<String, Pair<Integer, Integer>>(task.lead_name, new Pair<Integer, Integer>(task.element_type, task._element_id)));
                        item.task_in = task.lead_name;
                    }
                }


            }
            // Ring-buffer wrap: with 20 slots, the 21st new item overwrites slot 0.
            if (mItems.length <= mItemsPos) mItemsPos = 0;
            mItems[mItemsPos] = item;
            mItemsPos++;
        }
        viewHolder.container.setTag(item.id);
        viewHolder.date.setText(item.date);
        // Runs after the date is set because setTitle measures the date's text.
        viewHolder.setTitle(item.created_by);
        if (item.responsible == null) {
            viewHolder.responsible_container.setVisibility(View.GONE);
        } else {
            viewHolder.responsible_container.setVisibility(View.VISIBLE);
            viewHolder.responsible.setText(item.responsible);
        }
        // стиль с зачеркиванием
        if (item.is_completed) {
            // The strike flag is set or cleared on every bind because row views are reused for
            // other tasks.
            viewHolder.callendDescription.setPaintFlags(viewHolder.callendDescription.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            viewHolder.callendDescription.setPaintFlags(viewHolder.callendDescription.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        viewHolder.callendDescription.setText(item.comment);
        viewHolder.event_icon.setImageDrawable(getIcon(item.event_icon_id));
        if (item.is_outdated) {
            viewHolder.container.setBackgroundResource(R.drawable.container_bg_red);
        } else {
            viewHolder.container.setBackgroundResource(R.drawable.container_bg);
        }
        // возможный массив элементов задачи. (контакт, сделки, компании итд)
        if (item.task_in != null && item.task_in.length() > 0) {
            viewHolder.task_in.setText(item.task_in);
            viewHolder.task_in_container.setVisibility(View.VISIBLE);
        } else {
            viewHolder.task_in_container.setVisibility(View.GONE);
        }
        // May be null when the task has no link or the linked record was not found.
        viewHolder.task_in_action.setTag(item.task_in_action);
        // отображаем результат если есть
        if (item.taskResult != null) {
            viewHolder.taskResult.setText(mContext.getString(R.string.result) + " " + item.taskResult);
            viewHolder.taskResult.setVisibility(View.VISIBLE);
        } else {
            viewHolder.taskResult.setVisibility(View.GONE);
        }
    }

    /**
     * Методы отработки массива иконок
     */
    private Drawable getIcon(int res) {
        // Each drawable is loaded once and the same instance is handed to every row using that
        // icon.
        if (mIcons.indexOfKey(res) < 0) {
            mIcons.append(res, mRes.getDrawable(res));
        }
        return mIcons.get(res);
    }

    /**
     * data holder
     */
    private final class Item {
        public String task_in;
        public int event_icon_id;
        public String created_by;
        public String responsible;
        public String date;
        public String comment;
        public boolean is_completed;
        public boolean is_outdated;
        public int id;
        public ArrayList<Pair<String, Pair<Integer, Integer>>> task_in_action;
        public String taskResult;
    }

    /**
     * Сбрасывает кэш элементов при смене курсора.
     */
    @Override
    public void changeCursor(Cursor newCursor) {
        // The new buffer drops all cached items; mItemsPos is not reset, but the wrap check in
        // bindView brings it back into range.
        mItems = new Item[20];
        super.changeCursor(newCursor);
    }

    /**
     * Left empty, so this adapter runs nothing when the base class calls this hook.
     */
    @Override
    public void onCursorChanged() {
    }
}
