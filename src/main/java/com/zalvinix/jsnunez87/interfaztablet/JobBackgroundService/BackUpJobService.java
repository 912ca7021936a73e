/*
 * Runs as a scheduled Android job that uploads stored location logs through
 * LocationDatabaseInitializer.checkForOldData, passing itself as both context and completion
 * callback. onStartJob returns true so the job stays open until onBackUpLocationLogCompleted calls
 * jobFinished with the saved parameters.
 */
package com.zalvinix.jsnunez87.interfaztablet.JobBackgroundService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationAppDatabase;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationDatabaseInitializer;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationLogDataTransaction;

public class BackUpJobService extends JobService implements LocationLogDataTransaction {
    public static String TAG = "BackUpJobService";
    private Context context;
    private boolean jobCancelled =false;
    JobParameters localParams;

    public static final int jobId = 456231;
    public static final int periodInMin = 90;
    boolean syncSuccessful = false;
    final int timeOut = 10000;

    private String uid;

    public BackUpJobService() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        context = getApplicationContext();
        Log.d(TAG, "onStartJob: Started");
        Ctes.showToast(this,"Loading...");
        // Kept because the completion callback receives no job parameters of its own but must hand
        // them to jobFinished.
        localParams=params;
        doBackgroundWork(params);

        return true;
    }

    private void doBackgroundWork(JobParameters jobParameters) {
        if (jobCancelled){
            jobFinished(jobParameters,true);
            return;
        }else{
            //synchronize old data
            syncOldData();
        }
    }

    private void syncOldData() {
        Log.d(TAG, "Executing BackUp Connection");

        LocationDatabaseInitializer.checkForOldData(LocationAppDatabase.getAppDatabase(this),this,this);

    }
    @Override
    public void onBackUpLocationLogCompleted(boolean isBackUpCompleted) {
        Log.d(TAG, "JobFinish completed?: "+isBackUpCompleted);
        // A failed backup passes true as the reschedule flag so the system retries the job; a
        // completed one ends it without retry.
        jobFinished(localParams,!isBackUpCompleted);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob: Was cancelled before");
        // Returning true asks the system to reschedule; the flag is read only in doBackgroundWork,
        // which runs from onStartJob.
        jobCancelled = true;
        return true;
    }
}
