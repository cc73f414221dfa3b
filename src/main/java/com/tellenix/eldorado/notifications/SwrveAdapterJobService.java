package com.tellenix.eldorado.notifications;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Bundle;

public class SwrveAdapterJobService extends JobService{

	/**
	 * An AsyncTask runs only once, so each service instance can run only one job.
	 */
	@SuppressLint("StaticFieldLeak")
	private AsyncTask<JobParameters, Void, Void> jobTask = new AsyncTask<JobParameters, Void, Void>() {

		private JobParameters jobParams;

		@Override
		protected Void doInBackground(JobParameters... params) {
			// Only the first parameters are used. getTransientExtras needs API 28.
			jobParams = params[0];
			Bundle pushBundle = jobParams.getTransientExtras();
			PushBundleProcessor processor = new PushBundleProcessor();
			processor.process(pushBundle);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// false: a finished job is not rescheduled.
			jobFinished(jobParams, false);
		}
	};

	@Override
	public boolean onStartJob(JobParameters params) {
		jobTask.execute(params);
		// true: the job stays active until jobFinished is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		if(jobTask!=null)
			jobTask.cancel(true);
		// false: a stopped job is not rescheduled.
		return false;
	}
}
