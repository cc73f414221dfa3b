/*
 * Runs each scheduled push job by passing the job's transient extras to PushBundleProcessor on a
 * background AsyncTask, and reports the job finished when the task completes.
 */
package com.tellenix.eldorado.notifications;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;

public class SwrveAdapterJobService extends JobService{

	/**
	 * An AsyncTask runs only once, so each job gets its own task, kept by job id while it runs.
	 */
	private final SparseArray<JobTask> jobTasks = new SparseArray<JobTask>();

	@SuppressLint("StaticFieldLeak")
	private class JobTask extends AsyncTask<JobParameters, Void, Void> {

		private JobParameters jobParams;

		@Override
		protected Void doInBackground(JobParameters... params) {
			jobParams = params[0];
			Bundle pushBundle = jobParams.getTransientExtras();
			PushBundleProcessor processor = new PushBundleProcessor();
			processor.process(pushBundle);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			jobTasks.remove(jobParams.getJobId());
			// Passing false means a finished job is not rescheduled.
			jobFinished(jobParams, false);
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		JobTask jobTask = new JobTask();
		jobTasks.put(params.getJobId(), jobTask);
		jobTask.execute(params);
		// Returning true tells the scheduler the job goes on in the background until jobFinished
		// is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		JobTask jobTask = jobTasks.get(params.getJobId());
		if(jobTask!=null)
			jobTask.cancel(true);
		jobTasks.remove(params.getJobId());
		// A cancelled task skips onPostExecute, so its entry is removed here; returning false asks
		// for no reschedule.
		return false;
	}
}
