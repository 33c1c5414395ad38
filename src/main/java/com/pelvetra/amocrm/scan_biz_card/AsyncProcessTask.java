/*
 * Scans a business-card image with the ABBYY OCR SDK in the background and saves the result as a
 * vCard file in the app's private storage. A ProgressDialog opens before the work starts and shows
 * each status message the work publishes. On the first run, the task activates an installation and
 * stores its id in preferences; later runs reuse that id. The task uploads the image, polls until
 * the OCR task finishes and downloads the result. It then passes success or failure to
 * MainActivity.openRecognizedContact.
 */
package com.pelvetra.amocrm.scan_biz_card;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.abbyy.ocrsdk.BusCardSettings;
import com.abbyy.ocrsdk.Client;
import com.abbyy.ocrsdk.Task;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.utils.HttpRequestClient;

import java.io.FileOutputStream;
import java.util.Locale;

public class AsyncProcessTask extends AsyncTask<String, String, Boolean> {

    private Context mContext;
    private ProgressDialog dialog;

    /**
     * The dialog is built here with the given context, so the context must be able to host a
     * dialog when onPreExecute shows it.
     */
    public AsyncProcessTask(Context context){
        mContext = context;
        dialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Processing");
        // The dialog cannot be dismissed by the user, so it stays up until onPostExecute closes
        // it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (dialog.isShowing()){
            dialog.dismiss();
        }

       // The result is true only when the vCard was downloaded; every error path in doInBackground
       // gives false.
       MainActivity.openRecognizedContact(mContext, result );
    }

    @Override
    protected Boolean doInBackground(final String... params) {
        // Expects two arguments: the path of the image to upload, then the name of the private
        // file that receives the vCard.
        String imageFileName = params[0];
        String outputFile = params[1];

        try {

            // Use your own Application ID and Password
            Client restClient = new Client();
            restClient.applicationId = ("YOUR_APPLICATION_ID");
            restClient.password = ("YOUR_APPLICATION_PASSWORD");

            // First run: obtain installation id for activation
            SharedPreferences settings = mContext.getSharedPreferences(
                    "abby_pref", Context.MODE_PRIVATE);
            String installationIdPrefName = "installationId";
            // Activation happens only while no id is stored, and commit writes the id
            // synchronously, so later runs skip this block.
            if ( !settings.contains(installationIdPrefName) ) {
                String installIdFromAndroid = Settings.Secure.getString(
                        mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                publishProgress("First run: obtaining installation id..");
                String installationId = restClient.activateNewInstallation(installIdFromAndroid);
                publishProgress("Done. Installation id is '" + installationId + "'");
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(installationIdPrefName, installationId);
                editor.commit();
            }

            String appNamePassword = settings.getString(
                    installationIdPrefName, "");
            // The stored installation id is appended to the application id, so every later request
            // uses the combined value.
            restClient.applicationId = restClient.applicationId
                    + appNamePassword;

            publishProgress(mContext.getString(R.string.upload_image));

            // Set processing settings to recognize Business Card and export the result to vCard
            String language = getCardLanguage();
            BusCardSettings processingSettings = new BusCardSettings();
            processingSettings.setOutputFormat(BusCardSettings.OutputFormat.vCard);
            processingSettings.setLanguage(language);

            publishProgress(mContext.getString(R.string.upload_image));

            // Process Business Card
            Task task = restClient.processBusinessCard(imageFileName,
                    processingSettings);

            // Poll the task status until it is no longer active
            while (task.isTaskActive()) {
                // The status is re-fetched every 2.5 seconds by task id for as long as the server
                // reports the task as active.
                Thread.sleep(2500);
                task = restClient.getTaskStatus(task.Id);
                publishProgress(mContext.getString(R.string.waiting));
            }

            if (task.Status == Task.TaskStatus.Completed) {
                // Download processing result
                publishProgress("Downloading..");
                // MODE_PRIVATE replaces any earlier file of the same name, and the finally block
                // closes the stream even if the download throws.
                FileOutputStream fos = mContext.openFileOutput(outputFile, Context.MODE_PRIVATE );
                try {
                    restClient.downloadResult(task, fos);
                } finally {
                    fos.close();
                }
                publishProgress("Ready");
                return true;
            } else if (task.Status == Task.TaskStatus.NotEnoughCredits) {
                throw new Exception("Not enough credits to process task. Add more pages to your application's account.");
            } else {
                throw new Exception("Task failed");
            }
        } catch (Exception e) {
            // Any failure, including the two statuses turned into exceptions above, is shown in
            // the dialog and reported through MainActivity, and the method then returns false.
            final String display = "Error: " + e.getMessage();
            publishProgress(display);
            MainActivity.displayError(display, mContext);
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Runs on the UI thread, and each published message replaces the previous dialog text.
        dialog.setMessage(values[0]);
    }

    private String getCardLanguage(){
        // When isCom is true, the device language's English name is sent along with English; for
        // example, a German locale gives "German,English".
        if(HttpRequestClient.isCom()) {
            return Locale.getDefault().getDisplayLanguage(Locale.ENGLISH) + ",English";
        }
        return "Russian,English";
    }
}
