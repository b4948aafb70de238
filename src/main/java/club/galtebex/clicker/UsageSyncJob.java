/*
 * Keeps a periodic background sync running while an account is registered. schedule registers job
 * 41 to run every 15 minutes on any network. Each run calls ApiClient.sync on the
 * ApiClient.NETWORK executor, then reports finished and asks for a retry if sync threw. cancel
 * removes the same id.
 */
package club.galtebex.clicker;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class UsageSyncJob extends JobService {
	static void schedule(Context context) {
		if (!new AccountStore(context).registered()) return;
		// If the job is already pending it is left alone, so its period isn't restarted.
		if (context.getSystemService(JobScheduler.class).getPendingJob(41) != null) return;
		context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(41,
				new ComponentName(context, UsageSyncJob.class)).setRequiredNetworkType(
						JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).build());
	}

	static void cancel(Context context) {
		context.getSystemService(JobScheduler.class).cancel(41);
	}

	@Override public boolean onStartJob(JobParameters parameters) {
		ApiClient.NETWORK.execute(() -> {
			boolean retry = false;
			try {
				ApiClient.sync(getApplicationContext());
			} catch (Exception ignored) { retry = true; }
			jobFinished(parameters, retry);
		});
		// True keeps the job open until the executor calls jobFinished.
		return true;
	}
	/**
	 * True asks the system to reschedule a run that was stopped early.
	 */
	@Override public boolean onStopJob(JobParameters parameters) { return true; }
}
