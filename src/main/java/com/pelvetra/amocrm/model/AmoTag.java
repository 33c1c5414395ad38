/*
 * Models a tag synced with the server and stored locally per element type, and provides tag
 * autocomplete for an edit field. One populateTags builds tags from user-typed text, and the other
 * builds them from server JSON. Both reuse local rows where they can and insert new ones
 * otherwise. CustomerAdapter filters the full tag list into suggestions, and setEditView attaches
 * it to an AutoCompleteEditText.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.pelvetra.amocrm.custom_views.AutoCompleteEditText;
import com.pelvetra.amocrm.model.helper.DbHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AmoModel.Sync.Annotation
public class AmoTag extends AmoModel implements AmoModel.Sync {
	public final String TAG = AmoTag.class.getName();

    /**
     * Text is trimmed and blank entries are skipped. An existing tag with the same name and
     * element type is reused, otherwise a new row is inserted. Repeated texts add repeated
     * entries. When the model's type is 0 or less, setTags is not called at all.
     */
    public static <T extends AmoModel & wTags> void populateTags(Context mContext, ArrayList<String> textTags, T model) {
		AmoTag tag;
		DbHelper mDbHelper = DbHelper.getInstance();
		ArrayList<AmoTag> tags = new ArrayList<AmoTag>();
		int element_type = model.getType();
		
		if (element_type > 0){	
			for (String text : textTags){	
				text = text.trim();
				if (text.length() != 0){
					tag = mDbHelper.getTag().get(text, element_type);
					if (tag == null){
						tag = new AmoTag(mContext);
						tag.name = text;
						tag.element_type = element_type;
						tag._id = mDbHelper.getTag().insert(tag);
					}
				
					tags.add(tag);
				}
			}								
			
			model.setTags(tags);
		}
	}
    
	@Sync.Property(jsonName = "id", dbName = "id")	
	public int id;
	@Sync.Property(dbName = "_id")	
	public int _id;
	@Sync.Property(jsonName = "name", dbName = "name")	
	public String name;
	@Sync.Property(dbName = "element_type")	
	public int element_type;
	@Sync.Property(dbName = "synced")	
	public int synced;
	
	/**
	 * Matches by server id first, then by name and element type. A name match adopts the server id
	 * and is updated in the database, and a tag with no match is inserted. Results are appended to
	 * the caller's list.
	 */
	public static void populateTags(Context mContext, JSONArray jsonTags, int element_type,	ArrayList<AmoTag> tags) throws JSONException {
		final DbHelper mDbHelper = DbHelper.getInstance();
		
		for (int i = 0; i < jsonTags.length(); i++) {
			JSONObject jsonTag = jsonTags.getJSONObject(i);
			
			AmoTag tag = new AmoTag(mContext);
			tag.populate(jsonTag);
			tag.element_type = element_type;
			
			AmoTag saved_tag = mDbHelper.getTag().get(tag.id);
			if (saved_tag != null){
				tag._id = saved_tag._id;
			} else {
				saved_tag = mDbHelper.getTag().get(tag.name,tag.element_type);
				if (saved_tag != null){
					saved_tag.id = tag.id;
					tag = saved_tag;
					mDbHelper.getTag().update(tag);
				} else {
					tag._id = mDbHelper.getTag().insert(tag);		
				}		
			}
			
			tags.add(tag);
		}
	}	
	
	public AmoTag(Context ctx) {
		super(ctx);
	}
	
	@Override
	public String toString() {
		return name;
	}

	public static class CustomerAdapter extends ArrayAdapter<String> {

		private ArrayList<String> itemsAll;

		private ArrayList<String> suggestions;

		public CustomerAdapter(Context context, int viewResourceId,
				ArrayList<String> items) {
			// The adapter works on a clone, so its clear() and add() calls in publishResults leave
			// itemsAll intact for later filtering.
			super(context, viewResourceId, (ArrayList<String>) items.clone());
			this.itemsAll = items;
			suggestions = new ArrayList<String>();
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = null;
					if (constraint != null) {
						// A new list for each pass, so the one handed to publishResults is not
						// changed by a later pass on the filter thread.
						suggestions = new ArrayList<String>();
						String searchWord = constraint.toString();
						// Only constraints of two or more characters are searched, using a
						// case-insensitive substring match. For example, "ab" matches "Label".
						if (searchWord.length() > 1) {
							for (String tag : itemsAll) {
								if (tag.toLowerCase().contains(
										searchWord.toLowerCase())) {
									suggestions.add(tag);
								}
							}
							filterResults = new FilterResults();
							filterResults.values = suggestions;
							filterResults.count = suggestions.size();
						}else{
							filterResults = new FilterResults();
						}
					}else{
						filterResults = new FilterResults();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults filterResults) {
					// Empty results return early, so a one-character constraint or a search with
					// no match leaves the previous suggestions on screen.
					if (filterResults != null && filterResults.count > 0) {
						ArrayList<String> filteredList = (ArrayList<String>) filterResults.values;
						clear();
						for (String c : filteredList) {
							add(c);
						}
						CustomerAdapter.this.notifyDataSetChanged();
					}
				}
			};
		}
	}
	
	public static void setEditView(final AutoCompleteEditText mTagsEditText,
			final ArrayList<String> allValues, final Context mContext) {
		CustomerAdapter tagsAdapter = new CustomerAdapter(mContext,	android.R.layout.simple_dropdown_item_1line, allValues);
		mTagsEditText.setAdapter(tagsAdapter);
		mTagsEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				String text = (String) adapterView.getItemAtPosition(i);
				// Choosing a suggestion replaces the whole text of the field.
				mTagsEditText.setText(text);
			}
		});
	}	
}
