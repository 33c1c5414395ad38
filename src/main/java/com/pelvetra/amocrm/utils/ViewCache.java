/*
 * Caches a JSON form of contact and lead list items as files in a storage directory taken from
 * preferences, one file per element named "<_element_id>_<element_type>_<cache_id>". Adapters fill
 * item views through populateInContacts and populateInLeads, which read the file with get.
 * saveInContacts and saveInLeads write it on a background AsyncTask through save. Removal deletes
 * an element's file by building the same name. The directory path is held in a static field and
 * reset after a FileNotFoundException so the next call reads it again.
 */
package com.pelvetra.amocrm.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.adapters.ContactsAdapter;
import com.pelvetra.amocrm.ui.adapters.LeadsAdapter;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewCache {

    static final String TAG = ViewCache.class.getName();

    public static final int ELEMENT_TYPE_CONTACT = 0;
    public static final int ELEMENT_TYPE_LEAD = 1;
    public static final int ELEMENT_TYPE_TASK = 2;
    public static final int CACHE_ID_CONTACTS = 0;
    public static final int CACHE_ID_LEADS = 1;
    /**
     * Cached storage directory; null until first use and after a missing-file error.
     */
    private static String path;

    public static void populateInContacts(Integer _element_id, ContactsAdapter.ItemView itemView) {
        // get returns null when the file is missing or unreadable; that null is handed to
        // populateStrict as is.
        JSONObject o = ViewCache.get(itemView.getContext(), ViewCache.CACHE_ID_CONTACTS, _element_id, ViewCache.ELEMENT_TYPE_CONTACT);
        try {
            itemView.populateStrict(o);
        } catch (JSONException e) {
            if (Log.Enabled()) {
                Log.W(o.toString(), e);
            }
        }
    }

    public static void populateInLeads(Integer _element_id, LeadsAdapter.ItemView itemView) {
        JSONObject o = ViewCache.get(itemView.getContext(), ViewCache.CACHE_ID_LEADS, _element_id, ViewCache.ELEMENT_TYPE_LEAD);
        try {
            itemView.populateStrict(o);
        } catch (JSONException e) {
            if (Log.Enabled()) {
                Log.W(o.toString(), e);
            }
        }
    }


    /**
     * Example: contact 42 is read from "42_0_0" and lead 42 from "42_1_1". Lines are joined with
     * "\n" before parsing. Any error other than a missing file, such as malformed JSON, is
     * swallowed and returns null.
     */
    public static JSONObject get(Context ctx, Integer cache_id, Integer _element_id, Integer element_type) {
        JSONObject res = null;
        try {
            BufferedReader buf = new BufferedReader(new FileReader(_getPath(ctx) + File.separator + _element_id + "_" + element_type + "_" + cache_id));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = buf.readLine()) != null) {
                sb.append(line).append("\n");
            }
            buf.close();
            res = new JSONObject(sb.toString());
        } catch (FileNotFoundException e) {
            // сбрасываем путь, чтобы получить его заново
            path = null;
        } catch (Exception e) {
        }
        return res;
    }


    public static boolean saveInContacts(Integer _element_id, AmoModel data){
        // Returns true as soon as the task is queued, before the file is written; the result of
        // save is not passed back.
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                // contact
                ViewCache.save(ViewCache.CACHE_ID_CONTACTS, (Integer)params[0], ViewCache.ELEMENT_TYPE_CONTACT, (AmoModel)params[1]);
                return null;
            }
        }.execute(_element_id, data);
        return true;
    }

    public static boolean saveInLeads(Integer _element_id, AmoModel data){
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                ViewCache.save(ViewCache.CACHE_ID_LEADS, (Integer)params[0], ViewCache.ELEMENT_TYPE_LEAD, (AmoModel)params[1]);
                return null;
            }
        }.execute(_element_id, data);
        return true;
    }

    public static boolean save(Integer cache_id, Integer _element_id, Integer element_type, AmoModel data) {
        boolean res = false;
        try {
            // FileWriter replaces any existing file for the same element. The path is looked up
            // through the model's own context.
            BufferedWriter buf = new BufferedWriter(new FileWriter(_getPath(data.getContext()) + File.separator + _element_id + "_" + element_type + "_" + cache_id));
            buf.write(data.getJSON().toString().toCharArray());
            buf.close();
            res = true;
        } catch (FileNotFoundException e) {
            if (Log.Enabled()) {
                Log.W(ViewCache.path, e);
            }
            // сбрасываем путь, чтобы получить его заново
            path = null;
        } catch (IOException e) {
            if (Log.Enabled()) {
                Log.W(ViewCache.path, e);
            }
        }
        return res;
    }

    public static void removeLead(Context ctx, Integer _element_id, boolean searchLinks) {
        if (!ViewCache.remove(ctx, _element_id, ViewCache.ELEMENT_TYPE_LEAD)) {
        }
        // Looks up the local ids of tasks linked to this lead and calls remove for each with the
        // task element type.
        int[] _task_ids = DbHelper.getInstance().getTask().getIdsByLead(_element_id);
        for (int _task_id : _task_ids) {
            ViewCache.remove(ctx, _task_id, ViewCache.ELEMENT_TYPE_TASK);
        }
    }

    public static void removeContact(Context ctx, Integer _element_id, boolean searchLinks) {
        if (!ViewCache.remove(ctx, _element_id, ViewCache.ELEMENT_TYPE_CONTACT)) {
        }
        int[] _task_ids = DbHelper.getInstance().getTask().getIdsByContact(_element_id);
        for (int _task_id : _task_ids) {
            ViewCache.remove(ctx, _task_id, ViewCache.ELEMENT_TYPE_TASK);
        }
    }

    public static void removeTask(Context ctx, AmoTask task, boolean searchLinks) {
        // Only tasks linked to an element (_element_id > 0) act. Types 1 and 3 clear the linked
        // contact's cache and type 2 the linked lead's. These task type codes differ from this
        // class's own 0, 1 and 2 constants.
        if (task._element_id > 0) {
            switch (task.element_type) {
                case 1:
                case 3:
                    ViewCache.removeContact(ctx, task._element_id, searchLinks);
                    break;
                case 2:
                    ViewCache.removeLead(ctx, task._element_id, searchLinks);
                    break;
            }
        }
    }

    public static boolean remove(Context ctx, Integer _element_id, Integer element_type) {
        boolean res = false;
        File file;
        // Only contact and lead types build a file name; any other element_type deletes nothing
        // and returns false.
        switch (element_type) {
            case ViewCache.ELEMENT_TYPE_CONTACT:
                file = new File(_getPath(ctx) + File.separator + _element_id + "_" + element_type + "_" + ViewCache.CACHE_ID_CONTACTS);
                if (file.delete()) {
                    res = true;
                }
                break;
            case ViewCache.ELEMENT_TYPE_LEAD:
                file = new File(_getPath(ctx) + File.separator + _element_id + "_" + element_type + "_" + ViewCache.CACHE_ID_LEADS);
                if (file.delete()) {
                    res = true;
                }
                break;
        }
        return res;
    }

    /**
     * Reads the path once through getStoragePath(null) and reuses it until a missing-file error
     * resets it to null.
     */
    private static String _getPath(Context ctx) {
        if (ViewCache.path == null) {
            SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(ctx);
            ViewCache.path = sph.getStoragePath(null);
        }
        return ViewCache.path;
    }

}
