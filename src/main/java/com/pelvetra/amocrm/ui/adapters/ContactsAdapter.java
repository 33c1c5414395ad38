/*
 * Adapter for the contact list, kept in step with the activity's alphabet index bar. On
 * construction and on every cursor swap, setCharacters walks the whole cursor to record each row's
 * uppercased first letter. It builds the section letters ('#' first, then each Latin or Cyrillic
 * letter where the letter changes), pushes them to indexBar and gathers tag ids for tagged
 * contacts. getPositionForSection turns an index-bar section back into a list row, and bindView
 * uses the same letter array to mark the first row of each section. The static helpers can also
 * build a single clickable row outside the adapter.
 */
package com.pelvetra.amocrm.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.ContactDetail2Activity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public abstract class ContactsAdapter extends ActivityListAdapter implements SectionIndexer {
    /**
     * Row data read from the cursor by getItem; bindView sets firstInSection before the row is
     * drawn.
     */
    public static class ItemView extends AmoModel {
        public int id;
        public String name;
        public int type;
        public Integer _company_id;
        public boolean firstInSection;

        public ItemView(Context ctx) {
            super(ctx);
        }
    }

    // Posted with a delay from bindView so loading runs once binding settles
    private Runnable mAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            activity.postLoadData();
        }
    };

    private LayoutInflater mLayoutInflater;

    private EditText mSearch;

    /**
     * One entry per cursor row, indexed by cursor position: the uppercased first letter of the
     * name, or ' '.
     */
    private Character[] characters;

    /**
     * Index 0 is always '#'; after it come the section letters in cursor order.
     */
    private ArrayList<Character> uniq_chars;


    /**
     * Tag ids of contacts whose _tag_id column is not null; the set drops duplicates and keeps
     * first-seen order.
     */
    public LinkedHashSet<Integer> tag_ids;

    private MainActivity activity;

    public ContactsAdapter(MainActivity act, Cursor c) {
        super(act, c, act.lMenu, act.getListView());
        activity = act;
        mLayoutInflater = LayoutInflater.from(act);
        // Runs after the super constructor has stored the cursor, so getCursor returns c here.
        setCharacters();
    }

    @Override
    public Object[] getSections() {
        // No section objects are given out; the index bar receives its letters through setChars
        // instead.
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Example: uniq_chars ['#','A','B'] and characters ['A','A','B']. Section 2 finds 'B' at
        // j=2 and returns 3. Section 0 returns 1, and so does any letter that no row has.
        int position = 1;
        if (section > 0) {
            int i = section;
            // A section past the end is clamped to the last letter.
            if (uniq_chars.size() <= i) i = uniq_chars.size() - 1;
            Character c = uniq_chars.get(i);
            if (c != null) {
                for (int j = 0; j < characters.length; j++) {
                    if (characters[j].equals(c)) {
                        // list position: the search header is row 0
                        position = j + 1;
                        break;
                    }
                }
            }
        }

        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    protected EditText getSearch() {
        // Looked up once and cached; if the view is not yet in the layout, null is returned and
        // the lookup is tried again on the next call.
        if (mSearch == null) {
            mSearch = (EditText) activity.findViewById(R.id.search);
        }
        return mSearch;
    }

    private void setCharacters() {
        // Any failure here is logged and leaves the previous letter arrays in place. A row with a
        // null or empty name gets a blank letter, which starts no section.
        try {
            Cursor c = getCursor();
            if (c != null) {
                // Sized to the cursor's row count, which bindView relies on when it reads
                // characters[position - 1].
                characters = new Character[c.getCount()];

                uniq_chars = new ArrayList<>();
                uniq_chars.add('#');
                tag_ids = new LinkedHashSet<>();
                ArrayList<Integer> contactsWithTags = new ArrayList<>();
                int _tag_idx = c.getColumnIndex("_tag_id");
                int _id_idx = c.getColumnIndex("_id");
                int name_idx = c.getColumnIndex("name");
                for (int i = 0; i < characters.length; i++) {
                    c.moveToPosition(i);
                    String name = c.getString(name_idx);
                    characters[i] = name != null && name.length() > 0 ? name.toUpperCase().charAt(0) : ' ';
                    // Only a change from the previous row adds a letter, so a name-sorted cursor
                    // adds each letter once. Names "anna", "Boris", "bella" give A, B, B and
                    // section letters '#', 'A', 'B'.
                    if (i == 0 || !characters[i].equals(characters[i - 1])) {
                        // Only A–Z and the Cyrillic range U+0400–U+045F start sections; blanks,
                        // digits and punctuation do not.
                        if (characters[i].toString().matches("[A-Z\\u0400-\\u045F]")) {
                            uniq_chars.add(characters[i]);
                        }
                    }
                    // A cursor without a _tag_id column gives index -1 and adds no contacts.
                    if (_tag_idx >= 0 && !c.isNull(_tag_idx)) {
                        contactsWithTags.add(c.getInt(_id_idx));
                    }
                }
                // Tag ids are fetched in one call for all tagged contacts after the loop.
                for (Integer tag_id : DbHelper.getInstance().getContact().getTagIds(contactsWithTags)) {
                    tag_ids.add(tag_id);
                }
                activity.indexBar.setChars(uniq_chars.toArray(new Character[uniq_chars.size()]));
            }
        } catch (Exception e) {
            if (Log.Enabled())
                Log.W(e);
            Crashlytics.logException(e);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Runs after super.changeCursor so that getCursor already returns the new cursor.
        setCharacters();
        if (cursor != null) {
            // The index bar is hidden while a non-empty query is being typed in the focused search
            // field.
            if (getSearch().isFocused() && getSearch().getText().length() > 0) {
                activity.indexBar.setVisibility(View.INVISIBLE);
            } else {
                activity.indexBar.setVisibility(View.VISIBLE);
            }
        }
        // Called even when the new cursor is null.
        onCursorChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView = mLayoutInflater.inflate(R.layout.list_view, null);
        getNewViewHolder(convertView);
        return convertView;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        // A new ItemView is built for every bind rather than reused.
        ItemView item = getItem(activity, cursor);
        int position = cursor.getPosition();
        item.firstInSection = false;
        if (item.name != null && item.name.length() > 0) {
            // Same letter rule as setCharacters. Rows "Anna" then "Alex": at position 1 the
            // previous letter 'A' equals 'A', so "Alex" is not first in its section.
            if (position == 0 || characters[position - 1].charValue() != item.name.toUpperCase().charAt(0)) {
                item.firstInSection = true;
            }
        }
        setView(item, (ViewHolder) convertView.getTag());
        activity.getListView().removeCallbacks(mAdapterRunnable);
        // Removing the earlier post first means rapid binds during a scroll restart the 300 ms
        // wait instead of queueing several loads.
        activity.getListView().postDelayed(mAdapterRunnable, 300);
    }

    public static ItemView getItem(Context mContext, Cursor mCursor) {
        ItemView item = new ItemView(mContext);
        item.id = mCursor.getInt(mCursor.getColumnIndex("_id"));
        item.name = mCursor.getString(mCursor.getColumnIndex("name"));
        item.type = mCursor.getInt(mCursor.getColumnIndex("type"));
        // Boxed from getInt, so it is never null here.
        item._company_id = mCursor.getInt(mCursor.getColumnIndex("_company_id"));
        return item;
    }

    public static ViewHolder getNewViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.section = (TextView) convertView.findViewById(R.id.section);
        viewHolder.name = (TextView) convertView.findViewById(R.id.contact_name);
        viewHolder.company_name = (TextView) convertView.findViewById(R.id.company_name);
        viewHolder.contact_lead_text = (TextView) convertView.findViewById(R.id.contact_lead_text);
        convertView.setTag(viewHolder);
        return viewHolder;
    }

    /**
     * Builds a standalone row with its section header hidden, because firstInSection stays false.
     * A click opens the contact detail screen with the "_id" extra and tints the clicked row.
     */
    public static View getView(final Activity activity, Cursor mCursor) {
        View contactView = LayoutInflater.from(activity).inflate(R.layout.list_view, null);
        ItemView item = getItem(activity, mCursor);
        ViewHolder vh = getNewViewHolder(contactView);
        setView(item, vh);
        // Read when the row is built, so the click does not depend on where the cursor sits later.
        final int cid = mCursor.getInt(mCursor.getColumnIndex("_id"));
        contactView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Intent i = new Intent(activity, ContactDetail2Activity.class);
                i.putExtra("_id", cid);
                activity.startActivity(i);
                v.setBackgroundColor(activity.getResources().getColor(R.color.cyan_bg));
            }
        });
        return contactView;
    }

    public static void setView(ItemView item, ViewHolder viewHolder) {
        String letter = "";
        if (item.name != null && item.name.length() > 0) {
            letter = item.name.substring(0, 1).toUpperCase();
        }
        // The header shows only on a section's first row and only for letters that setCharacters
        // also accepts as sections.
        if (item.firstInSection && letter.matches("[A-Z\\u0400-\\u045F]")) {
            viewHolder.section.setText(letter);
            viewHolder.section.setVisibility(View.VISIBLE);
        } else {
            viewHolder.section.setVisibility(View.GONE);
        }
        viewHolder.name.setTag(item.id);
        // Company rows show the name in company_name and hide name. Person rows leave company_name
        // INVISIBLE, so it still takes up its space.
        if (item.type == AmoContact.TYPE_COMPANY) {
            viewHolder.name.setVisibility(View.GONE);
            viewHolder.company_name.setText(item.name);
            viewHolder.company_name.setVisibility(View.VISIBLE);
        } else {
            viewHolder.name.setText(item.name);
            viewHolder.name.setVisibility(View.VISIBLE);
            viewHolder.company_name.setVisibility(View.INVISIBLE);
        }
        int leads_count = 0;
        viewHolder.contact_lead_text.setText(viewHolder.name.getContext().getString(R.string.contacts_list_element_lead_act, leads_count));

        // Keeps the bound item on the holder so later code can reach it from the row's tag.
        viewHolder.mItem = item;

    }

    /**
     * Created and attached to the row as its tag by getNewViewHolder; bindView reads it back from
     * the tag.
     */
    public static final class ViewHolder {
        public TextView name;
        public TextView section;
        public TextView contact_lead_text;
        public ItemView mItem;
        public TextView company_name;
    }

}
