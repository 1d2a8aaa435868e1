/*
 * Re-reads the client state file in the background to update the task counts, starting a run only
 * when the task or project count differs from the last run and no run is in progress.
 */
package com.htc.ptg.htc.Utils;

import android.os.AsyncTask;
import android.util.Log;

import com.htc.ptg.htc.dataupload.ParseProjectData;
import com.htc.ptg.utils.Logging;

import java.io.InputStream;

/**
 * This is AsyncTask using to parse the client state file to update task counter.
 */
public class TaskDoneAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = TaskDoneAsyncTask.class.getSimpleName();

    private static boolean sTaskRunning = false; // this is use to prevent that a AsyncTask running twice or more

    private static int sLastTaskSize = 0;
    private static int sLastProjectSize = 0;

    public static void checkIfNeedUpdate(int listTask, int listProject) {
        // The counts are recorded only when a run starts, so a change seen while a run is active
        // is dropped and triggers a run on a later call with the same counts.
        if ((listTask != sLastTaskSize || listProject != sLastProjectSize) && !sTaskRunning) {
            (new TaskDoneAsyncTask()).execute();

            sLastTaskSize = listTask;
            sLastProjectSize = listProject;
        }
    }

    @Override
    protected void onPreExecute() {
        sTaskRunning = true;
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            if (Logging.INFO) Log.i(TAG, "TaskDoneAsyncTask:doInBackground");

            // The stream is closed automatically; any failure while reading or parsing is logged.
            try (InputStream inputStream = Device.getInputStreamFromFile("client_state.xml")) {
                ParseProjectData.parseAndUpdateTaskCount(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override

    protected void onPostExecute(Void result) {
        // Cleared on the main thread after the background work, which allows the next run.
        sTaskRunning = false;
        super.onPostExecute(result);
    }
}
