package com.tellenix.eldorado.swrve;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tellenix.eldorado.notifications.SwrveAdapterJobService;

/**
 * Hands a Swrve push to SwrveAdapterJobService: a job that runs at once and carries the push
 * extras as its transient extras. Each push gets its own job id, so none replaces another.
 */
public class SwrvePushRouter
{
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SwrvePushRouter.class);
	private static final SwrvePushRouter instance = new SwrvePushRouter();
	private int nextJobId = 0;

	public static SwrvePushRouter getInstance()
	{
		return instance;
	}

	public synchronized void route(Context context, Intent intent)
	{
		JobInfo job = new JobInfo.Builder(nextJobId++, new ComponentName(context, SwrveAdapterJobService.class))
			.setOverrideDeadline(0)
			.setTransientExtras(intent.getExtras())
			.build();
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		logger.debug("Routing Swrve push to job {}", job.getId());
		scheduler.schedule(job);
	}
}
