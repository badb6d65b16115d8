package com.solsafen.bkdroid.webservices.request;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solsafen.bkdroid.core.weak.LocalServiceBinderWeak;
import com.solsafen.bkdroid.tasks.Task;
import com.solsafen.bkdroid.tasks.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Service that will run requests such as API calls.
 * <p>Runs as long as there are requests to execute.</p>
 *
 */
public class RequestService extends Service {
	private static final String TAG = "RequestService";

	/** the tasks manager responsible for running the tasks */
	private static ThreadPoolExecutor executor;

	/**
	 * Weak keys let an entry disappear once nothing else references its Request; the task, which
	 * holds its Request, is held weakly too. Cancelling a request that was never run here, or that
	 * has been collected, finds no task and does nothing.
	 */
	private WeakHashMap<Request, WeakReference<RequestTask<?>>> mWeakTasks;
	private IBinder mBinder;

	public RequestService() {
		super();

		mWeakTasks = new WeakHashMap<>();
	}

	@Override
	public void onCreate() {
		// The executor is static, so it outlives any single service instance and is created only
		// on the first onCreate in the process.
		if (executor == null) {
			executor = new RequestExecutor(this);
		} else {
			((RequestExecutor) executor).mWeakService = new WeakReference<Service>(this);
		}

		// Every onBind returns this same binder.
		mBinder = new LocalServiceBinderWeak<RequestService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// do not try to restart the service if it is killed while there is too less memory
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// we implement a singleton pattern with the client so we always return the same instance (mBinder here)
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mBinder = null;
	}

	/**
	 * Executes the specified request.
	 * @param request the request to execute
	 */
	public <TResult> void executeRequest(Request request) {

		RequestTask<TResult> task = new RequestTask<TResult>(request);

		// keep the task mapped to its request so that it can be cancelled later
		mWeakTasks.put(request, new WeakReference<RequestTask<?>>(task));

		executeTask(task);
	}

	/**
	 * Cancels the execution of the task executing the specified request.
	 * @param request the request's execution to cancel
	 * @param mayInterruptIfRunning you can set this to true if you are sure it is fine to cancel the execution of the request while it is running or set it to false if you want to just prevent its execution.
	 */
	public void cancelRequest(Request request, boolean mayInterruptIfRunning) {
		// The lookup uses Request's equals/hashCode, matching the manager's map.
		WeakReference<RequestTask<?>> weakTask = mWeakTasks.get(request);
		RequestTask<?> task = weakTask == null ? null : weakTask.get();

		if (task != null) {
			task.cancel(mayInterruptIfRunning);
		}
	}

	/**
	 * Cancels the execution all tasks that are currently executing a request.
	 * @param mayInterruptIfRunning you can set this to true if you are sure it is fine to cancel the execution of the request while it is running or set it to false if you want to just prevent its execution.
	 */
	public void cancelAllRequests(boolean mayInterruptIfRunning) {
		for (WeakReference<RequestTask<?>> weakTask : mWeakTasks.values()) {
			RequestTask<?> task = weakTask.get();
			if (task != null) {
				task.cancel(mayInterruptIfRunning);
			}
		}
	}

	/**
	 * Executes the task on the shared executor.
	 */
	private void executeTask(Task<?, ?, ?> task)
	{
		executor.execute(task);
	}

	private static class RequestExecutor extends TaskExecutor {
		private static final String TAG = "RequestExecutor";

		WeakReference<Service> mWeakService;

		public RequestExecutor(Service service) {
			super();

			// A weak reference stops the static executor from keeping the service alive after it
			// is destroyed.
			mWeakService = new WeakReference<Service>(service);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);

			Service service = mWeakService.get();

			// there are no more tasks to be executed
            if (getQueue().isEmpty()
                    && getActiveCount() <= 1
                    && service != null) {
            	// we auto stop the service after the last task is handled
                service.stopSelf();
            }
		}
	}
}
