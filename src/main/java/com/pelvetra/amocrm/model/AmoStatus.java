/*
 * Status record mapped to database columns and JSON keys by @Property. id, name, color, editable
 * and sort come from JSON, while _id, synced and deleted are local columns only. toString dumps
 * every field on one line.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;

@AmoModel.Sync.Annotation
public class AmoStatus extends AmoModel implements AmoModel.Sync {

	public AmoStatus(Context context) {
		super(context);
	}

	final String TAG = AmoStatus.class.getName();

	@Property (dbName = "_id")
	public int _id;

	@Property (dbName = "id", jsonName = "id")
	public int id;
	
	@Property (dbName = "name", jsonName = "name")
	public String name;
	
	@Property (dbName = "color", jsonName = "color")
	public String color;
	
	@Property (dbName = "editable", jsonName = "editable")
	public String editable;
	
	@Property (dbName = "sort", jsonName = "sort")
	public String sort;

	@Property (dbName = "synced")
	public int synced;

	@Property (dbName = "deleted")
	public int deleted;
	
	@Override
	public String toString() {
		return "_id: "+_id
				+" id: "+id
				+" name: "+name
				+" color: "+color
				+" editable: "+editable
				+" sort: "+sort
				+" deleted: "+deleted
				+" synced: "+synced;
	}
}
