/*
 * Shows the event feed of one lead, contact or company as a list: two header views with action
 * buttons and a next-action summary, the rows of an EventsAdapter, and a footer with creation
 * details. The static factories copy the element's id, type, dates and status into fields before
 * the fragment is attached, and init(), run from onActivityCreated, builds the headers, the
 * adapter and the footer from them. The header buttons open the calendar, a text-note editor, or
 * camera, gallery and file pickers whose results come back through onActivityResult as attachment
 * notes saved with DbHelper. Row clicks are shifted past the headers and routed by the row's
 * _ctype.
 */
package com.pelvetra.amocrm.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AmoDialog;
import com.pelvetra.amocrm.custom_views.EditText;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.AmoActivity;
import com.pelvetra.amocrm.ui.activities.CalendarActivity;
import com.pelvetra.amocrm.ui.adapters.EventsAdapter;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends ListFragment {

    /**
     * Request codes that tell onActivityResult which picker returned; the three values must stay
     * distinct.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final int REQUEST_PICK_FILE = 3;

    /**
     * Builds a feed for a lead and keeps the sticky title view, which the height listener and the
     * note editor use. Only this factory sets padding: left from next_view_edge, right from
     * view_edge. Contact feeds leave padding null, so onCreateView keeps the layout's own padding
     * for them.
     */
    public static FeedFragment getInstance(AmoLead mAmoLead, View sticky_title) {
        FeedFragment mFragment = new FeedFragment();
        setLead(mFragment, mAmoLead);
        mFragment.mVisibleTitle = sticky_title;

        mFragment.padding = new Pair<Integer, Integer>(
                mAmoLead.getContext().getResources().getDimensionPixelSize(R.dimen.next_view_edge),
                mAmoLead.getContext().getResources().getDimensionPixelSize(R.dimen.view_edge));

        return mFragment;
    }

    /**
     * Copies the lead's identity and dates into the fragment and fixes element_type to the lead
     * type. This is the only place lead_status is set, so for contacts it stays 0 and the
     * closed-status branch in the cursor listener never runs. Calling it on a live fragment
     * changes only the fields; update() must follow so the adapter is bound to the new id.
     */
    public static void setLead(FeedFragment mFragment, AmoLead mAmoLead) {
        mFragment.element_type = AmoLead.TYPE_LEAD;
        mFragment._element_id = mAmoLead._id;
        mFragment.date_create = mAmoLead.date_create;
        mFragment.last_modified = mAmoLead.last_modified;
        mFragment.created_by = mAmoLead.created_user_id;
        mFragment.lead_status = mAmoLead.status_id;
    }

    public static FeedFragment getInstance(AmoContact mAmoContact, View sticky_title) {
        FeedFragment mFragment = new FeedFragment();
        setContact(mFragment, mAmoContact);
        mFragment.mVisibleTitle = sticky_title;
        return mFragment;
    }

    /**
     * element_type comes from the contact itself, so it can be either the contact or the company
     * type, which matches the two cases in the calendar button. lead_status is not touched here,
     * so a fragment earlier filled by setLead keeps its old status.
     */
    public static void setContact(FeedFragment mFragment, AmoContact mAmoContact) {
        mFragment.element_type = mAmoContact.type;
        mFragment._element_id = mAmoContact._id;
        mFragment.date_create = mAmoContact.date_create;
        mFragment.last_modified = mAmoContact.last_modified;
        mFragment.created_by = mAmoContact.created_user_id;
    }

    EventsAdapter mAdapter;
    View mVisibleTitle;
    /**
     * first is the left padding and second the right padding, in pixels; null means the inflated
     * layout's padding is kept.
     */
    Pair<Integer, Integer> padding;

    /**
     * Identify the element whose feed is shown; they are passed to the adapter, to new notes, to
     * the attachment file path and to the calendar intent.
     */
    int element_type;
    int _element_id;
    int date_create;
    int last_modified;
    /**
     * Creator user id; the footer looks the name up only when it is greater than 0.
     */
    int created_by;
    /**
     * Lead status id, 0 for contact and company feeds.
     */
    int lead_status;

    /**
     * Set each time the text-note editor opens, and null until the first one; the layout height
     * listener resizes it.
     */
    EditText noteEditText;

    /**
     * Views from the second header; mLastAction carries the won, lost, next-action or overdue
     * text.
     */
    TextView mLastAction, mToDoExpired;

    AmoAccount mAmoAccount;

    /**
     * Only the horizontal padding is overridden; top and bottom are forced to 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frame_feed, container, false);
        if(padding != null) {
            v.setPadding(padding.first, 0, padding.second, 0);
        }
        return v;
    }

    /**
     * init() casts the activity to AmoActivity and uses getListView(), so it has to run after the
     * view exists and the fragment is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    /**
     * Each request starts from the same attachment-note skeleton tied to this element; the
     * branches differ only in where the file comes from. The gallery branch needs RESULT_OK and
     * returned data; the camera branch needs only RESULT_OK because the photo was written to the
     * file named in EXTRA_OUTPUT; the file branch checks only for returned data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final AmoNote note = new AmoNote(getActivity());
        note.element_type = element_type;
        note._element_id = _element_id;
        note.note_type = AmoNote.TYPE_ATTACHMENT;
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if(Activity.RESULT_OK == resultCode && data != null) {
                    Uri imageUri = data.getData();
                    // A gallery image is passed by URI with delete false, so the picked source
                    // file is never removed.
                    showPhotoSaveDialog(note, imageUri, false);
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
                if(Activity.RESULT_OK == resultCode) {
                    // A null URI tells showPhotoSaveDialog to read the fixed camera file.
                    showPhotoSaveDialog(note, null, true);
                }
                break;
            case REQUEST_PICK_FILE:
                if(data != null) {
                    // Yes saves the note with its JSON text and refreshes the feed; No leaves
                    // nothing saved.
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    DbHelper.getInstance().getNote().save(note);
                                    update();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };
                    // File attachments store JSON text: TEXT holds the file name of the resolved
                    // path and URI holds the picked content URI as a string. For example, a
                    // resolved path ending in Download/report.pdf gives TEXT "report.pdf".
                    JSONObject json = new JSONObject();
                    String realPath;
                    try {
                        File file = new File(data.getData().toString());
                        if (file.exists() && file.isFile()) {

                        }
                        Uri uri = Uri.parse(data.getData().toString());
                        // Document-provider URIs appear from API 19, so path resolution uses
                        // Utils.getPathKitKat there and Utils.getPath on older releases.
                        if (Build.VERSION.SDK_INT >= 19) {
                            realPath = Utils.getPathKitKat(getActivity(), uri);
                        } else {
                            realPath = Utils.getPath(getActivity(), uri);
                        }

                        json.put("TEXT", new File(realPath).getName());
                        json.put("URI", data.getData().toString());
                    } catch (JSONException e) {
                        if (Log.Enabled()) {
                            Log.W(data.getData().toString(), e);
                        }
                    }
                    note.text = json.toString();

                    // The note is saved only after the user confirms this prompt, which names the
                    // resolved file.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    Uri uri = Uri.parse(data.getData().toString());
                    if (Build.VERSION.SDK_INT >= 19) {
                        realPath = Utils.getPathKitKat(getActivity(), uri);
                    } else {
                        realPath = Utils.getPath(getActivity(), uri);
                    }
                    builder.setMessage(getString(R.string.save_file, new File(realPath).getName())).setPositiveButton(R.string.action_yes, dialogClickListener)
                            .setNegativeButton(R.string.action_no, dialogClickListener).show();
                }
                break;
        }
    }

    /**
     * Wires up everything that depends on the activity and the list view: the height listener, the
     * adapter bound to this element, both headers with their handlers, the cursor listener for the
     * status summary, and the footer. It runs once per onActivityCreated.
     */
    private void init(){
        ((AmoActivity) getActivity()).addOnLayoutHeightChanged(new AmoActivity.OnLayoutHeightChangedListener() {
            @Override
            public void onChange(int height, int previousHeight) {
                // Fires on every layout height change while a note editor exists. The editor is
                // sized to the space under the sticky title minus a 10dp margin: with a height of
                // 1200 px, a 100 px title and dp10 at 30 px, it becomes 1070 px.
                if (noteEditText != null && mVisibleTitle != null) {
                    int newHeight = height - mVisibleTitle.getHeight() - getResources().getDimensionPixelSize(R.dimen.dp10);
                    noteEditText.setHeight(newHeight);
                }
            }
        });

        // Both headers are added while no adapter is set, which older ListView versions require;
        // the adapter is attached only after them.
        setListAdapter(null);
        // The adapter is bound to the element here; later changes reach it only through update()
        // and setElement.
        mAdapter = new EventsAdapter(getActivity(), R.layout.frame_feed_element, element_type, _element_id);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The account supplies the current user, the user list and date formatting for this
        // fragment.
        mAmoAccount = AmoAccount.getInstance(getActivity());

        View header = inflater.inflate(R.layout.frame_feed_head, null);
        // Opens the calendar for this element under an id key that depends on its type; any other
        // type starts it with no id extra.
        header.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CalendarActivity.class);
                switch (element_type) {
                    case AmoContact.TYPE_CONTACT:
                    case AmoContact.TYPE_COMPANY:
                        i.putExtra("_contact_id", _element_id);
                        break;
                    case AmoLead.TYPE_LEAD:
                        i.putExtra("_lead_id", _element_id);
                        break;
                }
                startActivity(i);
            }
        });
        // Builds a new, unsynced, editable common note for this element. If reading the current
        // user throws, created_user_id keeps its default and the editor still opens. Nothing is
        // stored until the editor's Done saves non-empty text.
        header.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AmoNote note = new AmoNote(getActivity());
                note.note_type = AmoNote.TYPE_COMMON;
                note.editable = "Y";
                note.element_type = element_type;
                note._element_id = _element_id;
                note.deleted = 0;
                try {
                    note.created_user_id = mAmoAccount.getCurrentUser().id;
                } catch (Exception e) {
                    if(Log.Enabled()){
                        Log.W(e);
                    }
                }
                note.synced = 0;
                note.editable = "Y";
                editTextNote(note);
            }
        });
        // Offers three sources whose list indexes 0, 1 and 2 map to camera, gallery and file
        // picker, so the array order and the switch cases must stay in step.
        header.findViewById(android.R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(new String[]{getString(R.string.take_photo), getString(R.string.choose_from_media), getString(R.string.choose_from_files)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File photoFile;
                        switch (which) {
                            case 0:
                                // The camera starts only when an app can handle the capture intent
                                // and the target file could be created; otherwise the tap does
                                // nothing. Because the output path is fixed, showPhotoSaveDialog
                                // later reads the photo back from that same name.
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    photoFile = null;
                                    try {
                                        photoFile = createImageFile();
                                    } catch (IOException ex) {
                                        if (Log.Enabled()) {
                                            Log.W(ex);
                                        }
                                    }

                                    if (photoFile != null) {
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                Uri.fromFile(photoFile));
                                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                    }
                                }
                                break;
                            // The gallery is offered only while external storage is mounted;
                            // otherwise the tap does nothing.
                            case 1:
                                //check if external media available

                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    //get all images from external storage
                                    Intent imgPickerIntent = new Intent(
                                            Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    imgPickerIntent.setType("image/*");
                                    startActivityForResult(imgPickerIntent, REQUEST_PICK_IMAGE);
                                }
                                break;
                            case 2:
                                // Any MIME type can be picked through a system chooser; the result
                                // comes back to this fragment under REQUEST_PICK_FILE.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
                                intent.setType("*/*");
                                FeedFragment.this.startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), REQUEST_PICK_FILE);
                                break;
                        }
                    }
                });
                builder.show();
            }
        });

        // The second header holds the status summary views filled by the cursor listener below.
        View header2 = inflater.inflate(R.layout.frame_feed_head2, null);

        mLastAction = (TextView) header2.findViewById(android.R.id.text1);
        mToDoExpired = (TextView) header2.findViewById(android.R.id.text2);

        // Recomputes the summary line each time the adapter's cursor changes.
        mAdapter.setOnCursorChangeListener(new EventsAdapter.OnCursorChangeListener() {
            @Override
            public void onChange(Cursor c) {
                // positive: next planned task time; negative: latest overdue task time
                int last_action_timestamp = 0;
                // Only the first row decides whether a task applies: if it is a task (_ctype 2)
                // with status not 1 and its deadline is still ahead, that deadline is kept and the
                // loop stops. If the deadline has passed, it is stored negated and later rows are
                // scanned. A first row of any other kind leaves the value at 0. The loop starts
                // from the cursor's current position, so it sees the first row only if the cursor
                // arrives positioned before it.
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        if (c.isFirst()) {
                            if (c.getInt(c.getColumnIndex("_ctype")) == 2) {
                                if (c.getInt(c.getColumnIndex("status")) != 1) {
                                    int complete_till = c.getInt(c.getColumnIndex("complete_till"));
                                    if (AmoAccount.getTimeStamp() > complete_till) {
                                        last_action_timestamp = -complete_till;
                                        continue;
                                    } else {
                                        last_action_timestamp = complete_till;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // While the value is negative, every later open task competes on its
                            // negated deadline and the larger negative wins, which keeps the
                            // earliest deadline. Example with now at 2000: the first task, due
                            // 1000, gives -1000; a task due 800 gives -800, which replaces it; a
                            // task due 1500 gives -1500 and is ignored.
                            if (last_action_timestamp < 0 && c.getInt(c.getColumnIndex("_ctype")) == 2) {
                                if (c.getInt(c.getColumnIndex("status")) != 1) {
                                    int complete_till = -c.getInt(c.getColumnIndex("complete_till"));
                                    if (last_action_timestamp < complete_till)
                                        last_action_timestamp = complete_till;
                                }
                            }
                        }
                    }
                }
                // binarySearch expects LEAD_CLOSED_STATUSES sorted ascending. lead_status > 0
                // keeps contact feeds out of this branch. A closed status other than won or lost
                // leaves mLastAction unchanged.
                if (lead_status > 0 && Arrays.binarySearch(Constants.LEAD_CLOSED_STATUSES, lead_status) >= 0) {
                    switch (lead_status) {
                        case Constants.LEAD_STATUS_WON:
                            mLastAction.setText(getString(R.string.Succeed, ""));
                            mLastAction.setTextColor(getResources().getColor(R.color.text_feed_succeed));
                            break;
                        case Constants.LEAD_STATUS_LOST:
                            mLastAction.setText(getString(R.string.Fails, ""));
                            mLastAction.setTextColor(getResources().getColor(R.color.text_feed_fails));
                            break;
                    }
                } else {
                    // A positive value is shown as the next action date; a negative one is negated
                    // back before formatting and shown in the task_fail color; 0 means no planned
                    // action.
                    if (last_action_timestamp > 0) {
                        mLastAction.setTextColor(getResources().getColor(R.color.text_dark));
                        mLastAction.setText(getString(R.string.next_action, mAmoAccount.getFormattedDateFromTimestamp(last_action_timestamp, false, 1)));
                    } else if (last_action_timestamp < 0) {
                        mLastAction.setTextColor(getResources().getColor(R.color.task_fail));
                        mLastAction.setText(getString(R.string.todo_expired_action, mAmoAccount.getFormattedDateFromTimestamp(-last_action_timestamp, false, 1)));
                    } else {
                        mLastAction.setTextColor(getResources().getColor(R.color.text_feed_no_planned));
                        mLastAction.setText(getString(R.string.no_planned_action));
                    }
                }
            }
        }, true);
        // The header order and count fix the offset of 2 that onListItemClick subtracts; adding or
        // removing a header means changing that offset.
        getListView().addHeaderView(header);
        getListView().addHeaderView(header2);
        setListAdapter(mAdapter);

        // The creation date is always shown. The creator's name is added only for a positive
        // creator id; if the lookup yields no user, the resulting NullPointerException is logged
        // and the second line keeps its layout text.
        View footer = inflater.inflate(R.layout.frame_feed_footer, null);
        ((TextView) footer.findViewById(android.R.id.text1)).setText(getString(R.string.Crated_by_1, mAmoAccount.getFormattedDateFromTimestamp(date_create)));
        if (created_by > 0) {
            try {
                ((TextView) footer.findViewById(android.R.id.text2)).setText(getString(R.string.crated_by_2, mAmoAccount.getAllUsers().get(created_by).name));
            } catch (NullPointerException e) {
                if (Log.Enabled()) {
                    Log.W("created_by="+created_by, e);
                }
            }
        }
        getListView().addFooterView(footer);
    }

    /**
     * The camera always writes to the same fixed name in the public Pictures folder. An old file
     * is deleted first. If the delete or create fails, an IOException is thrown.
     */
    private File createImageFile() throws IOException {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // This name must match the one showPhotoSaveDialog reads for camera results.
        File image = new File(storageDir, "amoPhoto.jpg");
        // createNewFile runs only when no old file existed or its delete succeeded.
        if(image.exists() && !image.delete()) {
            throw new IOException("cannot delete " + image);
        } else if(!image.createNewFile()) {
            throw new IOException("cannot create " + image);
        }

        return image;
    }

    /**
     * A null imageUri means a camera result: the fixed capture file is loaded and, on save,
     * renamed into the attachment store. A non-null URI is a gallery pick, which is decoded and
     * written again as a JPEG. The user must name the file before the note is saved. Any exception
     * while loading or showing is logged and no dialog appears.
     */
    private void showPhotoSaveDialog(final AmoNote note, Uri imageUri, final boolean delete) {
        final File tempFile;
        try {
            // A missing or non-file capture returns silently with no dialog.
            if(imageUri == null) {
                tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "amoPhoto.jpg");
                if(!tempFile.exists() || !tempFile.isFile()) {
                    return;
                }
                imageUri = Uri.fromFile(tempFile);
            } else {
                tempFile = null;
            }

            final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
            // The dialog icon is 150 px wide and keeps the aspect ratio: a 3000x2000 photo has a
            // ratio of 1.5 and gives 150x100.
            float ratio = (float)bitmap.getWidth()/bitmap.getHeight();

            int h = Math.round(150 / ratio);
            final Bitmap icon = Bitmap.createScaledBitmap(bitmap, 150, h, false);

            final Uri finalImageUri = imageUri;
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default:
                            if(delete) {
                                new File(finalImageUri.getPath()).delete();
                            }
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText textEntryView = (EditText) LayoutInflater.from(getActivity())
                    .inflate(R.layout.alert_dialog_text_entry, null);
            final AlertDialog d = builder
                    .setView(textEntryView)
                    .setTitle(R.string.save_image)
                    .setIcon(new BitmapDrawable(getResources(), icon))
                    .setPositiveButton(R.string.action_yes, dialogClickListener)
                    .setNegativeButton(R.string.action_no, dialogClickListener)
                    .create();
            // The buttons exist only once the dialog is shown, so their handlers are replaced
            // here. With its own click listener, the positive button no longer dismisses the
            // dialog by default, which keeps it open on a validation error.
            d.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    final EditText txt = (EditText) d.findViewById(R.id.txt_field);
                    // Touching the field clears a previous error.
                    txt.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            txt.setError(null);
                            return false;
                        }
                    });
                    d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // An empty or blank name is rejected. Otherwise ".jpg" is appended
                            // unless the name already ends with it, case-sensitively: "shot"
                            // becomes "shot.jpg", while "a.JPG" becomes "a.JPG.jpg".
                            String fileName = txt.getText().toString();
                            if (fileName == null || fileName.trim().length() == 0) {
                                txt.setError(getString(R.string.error_field_required));
                                return;
                            } else {
                                if(!fileName.endsWith(".jpg")) {
                                    fileName += ".jpg";
                                }
                            }

                            // The target sits in the attachment location for this element and
                            // name.
                            File out = AmoNote.getAttachmentFile(element_type, _element_id, fileName);
                            // Camera path: the capture file is moved only if the target does not
                            // exist yet; otherwise, or if the rename fails, an error shows and the
                            // dialog stays open. The note text is the plain file name, not JSON.
                            if(tempFile != null) {
                                if(!out.exists() && tempFile.renameTo(out)) {
                                    note.text = fileName;
                                } else {
                                    txt.setError(getString(R.string.error_file_exists));
                                    return;
                                }
                            } else {
                                // Gallery path: the decoded bitmap is compressed as JPEG at
                                // quality 90 into the target, replacing any file already there,
                                // and the note text is the target's last path segment.
                                Uri outUri = Uri.fromFile(out);
                                try {
                                    FileOutputStream stream = new FileOutputStream(outUri.getPath());
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                                    stream.close();
                                    note.text = outUri.getLastPathSegment();
                                } catch (IOException e) {
                                    if(Log.Enabled()) {
                                        Log.W(e);
                                    }
                                    txt.setError(getString(R.string.unknown_error_occured));
                                    return;
                                }
                            }
                            // Reached only after the file was written; the note is saved, the feed
                            // refreshed and the dialog closed.
                            DbHelper.getInstance().getNote().save(note);
                            update();
                            d.dismiss();
                        }
                    });
                    d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                }
            });
            d.show();
            // Gallery picks get a default name from the URI's last segment: a URI ending in
            // media/42 gives "42.jpg". Camera captures start with an empty name.
            if(tempFile == null) {
                String fileName = imageUri.getLastPathSegment();
                if(!fileName.endsWith(".jpg")) {
                    fileName += ".jpg";
                }
                textEntryView.setText(fileName);
            }
        } catch (Exception e) {
            if (Log.Enabled()) {
                Log.W(imageUri != null ? imageUri.toString() : "", e);
            }
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // skip the two header views
        position -= 2;
        // Clicks on the headers give a negative position and are ignored.
        if(position >= 0) {
            // The adapter returns its cursor positioned on the clicked row.
            Cursor c = (Cursor) getListAdapter().getItem(position);
            if(!c.isAfterLast()){
                // _ctype 1 rows are notes and 2 are tasks, the same codes the summary listener
                // uses.
                switch (c.getInt(c.getColumnIndex("_ctype"))) {
                    case 1:
                        AmoNote note = new AmoNote(getActivity());
                        note.populate(c);
                        switch (note.note_type) {
                            case AmoNote.TYPE_COMMON:
                                // A common note is reloaded by _id so the editor works on the
                                // stored record; if it is no longer found, nothing opens.
                                note = DbHelper.getInstance().getNote().get(note._id);
                                if(note != null) {
                                    editTextNote(note);
                                }
                                break;
                            case AmoNote.TYPE_ATTACHMENT:
                                try {
                                    // The first link span touching the start of the note's HTML is
                                    // opened in a viewer. Notes whose JSON has no HTML key throw
                                    // here and are only logged.
                                    JSONObject json = note.getTextAsJSON();
                                    Spanned spanned = Html.fromHtml(json.getString("HTML"));
                                    URLSpan[] _urls = spanned.getSpans(0, 0, URLSpan.class);
                                    String url = "";
                                    if(_urls.length > 0) {
                                        url = _urls[0].getURL();
                                    }
                                    if(url.length() > 0) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    if(Log.Enabled()) {
                                        Log.W(note.text, e);
                                    }
                                }
                                break;
                            case AmoNote.TYPE_MAIL_MESSAGE:
                                try {
                                    JSONObject json = note.getTextAsJSON();
                                    // The mail id is appended to the account's mail viewer URL,
                                    // which opens outside the app.
                                    String mid = json.getString("mid");
                                    String url = HttpRequestClient.getAccountUrl(mAmoAccount.subdomain, "private/mxs.php?ID=") + mid;
                                    Intent intentMail = new Intent(Intent.ACTION_VIEW);
                                    intentMail.setData(Uri.parse(url));
                                    startActivity(intentMail);
                                } catch (Exception e) {
                                    if(Log.Enabled()) {
                                        Log.W(note.text, e);
                                    }
                                }
                                break;
                            case AmoNote.TYPE_DROPBOX:
                                try {
                                    JSONObject json = note.getTextAsJSON();
                                    // The LINK value opens in a viewer only when it is not empty.
                                    String _url_dropbox = json.getString("LINK");
                                    if (_url_dropbox.length() > 0) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url_dropbox));
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    if(Log.Enabled()) {
                                        Log.W(note.text, e);
                                    }
                                }
                                break;
                        }
                        break;
                    case 2:
                        // Tasks open in CalendarActivity in edit mode by their _id.
                        AmoTask task = new AmoTask(getActivity());
                        task.populate(c);
                        Intent intent = new Intent(getActivity(), CalendarActivity.class);
                        intent.putExtra("_id", task._id);
                        intent.putExtra("is_edit", true);
                        startActivity(intent);
                        break;
                }
            }
        }
    }

    /**
     * Opens the full-screen editor only for notes marked editable "Y". The dialog's EditText is
     * kept in noteEditText so the height listener can resize it, and the keyboard appears once the
     * dialog is shown. Done saves only non-empty text, stamping last_modified and clearing synced,
     * then reloads the adapter. It returns true whenever the dialog carries a note, even when
     * empty text was not saved.
     */
    private void editTextNote(final AmoNote note) {
        if(note.editable != null && note.editable.equals("Y")) {
            AmoDialog dpDialog = new AmoDialog(getActivity(), 0);
            dpDialog.setActionBarSpacing(mVisibleTitle);

            dpDialog.setObject(note);
            noteEditText = (EditText) dpDialog.findViewById(android.R.id.edit);
            noteEditText.setText(note.getText());
            dpDialog.setOnShownListener(new AmoDialog.OnShownListener() {
                @Override
                public void OnShown(AmoDialog dialog) {
                    Utils.showKeyboard(dialog.findViewById(android.R.id.edit));
                }
            });
            dpDialog.setOnButtonClick(new AmoDialog.OnButtonClickListener() {
                @Override
                public boolean onDone(AmoDialog dialog) {
                    // The note is read back from the dialog, not from the method parameter.
                    AmoNote note = (AmoNote) dialog.getObject();
                    if (note != null) {
                        note.text = ((EditText) dialog.findViewById(android.R.id.edit)).getText().toString();
                        if (note.text != null && note.text.length() != 0) {
                            note.last_modified = AmoAccount.getTimeStamp();
                            note.synced = 0;
                            DbHelper.getInstance().getNote().save(note);
                            mAdapter.update();
                        }
                    }
                    return note != null;
                }

                @Override
                public boolean onCancel(AmoDialog dialog) {
                    return true;
                }
            });
            dpDialog.show();
        }
    }

    /**
     * Reloads the feed each time the fragment resumes, for example after returning from
     * CalendarActivity; mAdapter already exists because init runs in onActivityCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAdapter.update();
    }

    /**
     * Rebinds the adapter to the current element fields before reloading, so the feed follows a
     * setLead or setContact call on a live fragment.
     */
    public void update() {
        mAdapter.setElement(element_type, _element_id);
        mAdapter.update();
    }
}
