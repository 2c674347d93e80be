/*
 * Runs repeating pull tasks in two stages: a fixed eight-thread scheduled executor only fires each
 * task on time, and it hands the actual work to a separate pool that grows up to the configured
 * thread count. Because that pool has no queue, a firing that finds every thread busy is dropped
 * rather than delayed.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@ApplicationScoped
@Provides
public class PullNotificationScheduler implements Lifecycle {

	private static final int CORE_SCHEDULER_THREADS = 8;
	private final Log log;
	private final ScheduledExecutorService scheduler;
	private final ThreadPoolExecutor pullExecutorPool;

	@Inject
	PullNotificationScheduler(@Named(CQNSettings.CQN_PULL_SCHEDULER_THREADS) int maxSchedulerThreads, Log log) {
		this.log = log;
		this.scheduler = Executors.newScheduledThreadPool(CORE_SCHEDULER_THREADS);
		// One core thread plus extra threads up to maxSchedulerThreads, each extra retired after
		// 60 idle seconds; SynchronousQueue either hands a task straight to a thread or rejects
		// it.
		this.pullExecutorPool = new ThreadPoolExecutor(1, maxSchedulerThreads, 60, TimeUnit.SECONDS,
				new SynchronousQueue<>());
	}

	public ScheduledFuture schedule(Runnable rTask, TimeDuration duration) {
		TimeUnit unit = TimeUnit.SECONDS;
		// The converted interval must be positive, since scheduleAtFixedRate rejects a period of
		// zero or less.
		long interval = duration.convertTo(unit);

		return scheduler.scheduleAtFixedRate(() -> {
			try {
				pullExecutorPool.execute(rTask);
			} catch (RejectedExecutionException e) {
				// pool is saturated; this run is skipped
			}
		}, 0, interval, unit);
	}

    public void startup() {
        // NO-OP
    }

    public void shutdown() {
        // shutdown stops new firings and new work but lets runs already in progress finish.
        this.scheduler.shutdown();
        this.pullExecutorPool.shutdown();
    }

}
