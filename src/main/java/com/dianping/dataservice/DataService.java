package com.dianping.dataservice;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests off the main thread and answers their handlers on the main looper. A request whose
 * answer has {@code error() == null} finishes; any other fails. An aborted request is not answered.
 */
public abstract class DataService<Q extends Request, P extends Response> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "dataservice");
			t.setDaemon(true);
			return t;
		}
	});

	protected final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<Q, Task> running = new HashMap<Q, Task>();

	/** Runs the request on the calling thread and returns its answer. */
	public abstract P execSync(Q req);

	public void exec(Q req, RequestHandler<Q, P> handler) {
		Task task = new Task(req, handler);
		synchronized (running) {
			running.put(req, task);
		}
		if (handler != null)
			handler.onRequestStart(req);
		task.future = EXECUTOR.submit(task);
	}

	public void abort(Q req, RequestHandler<Q, P> handler, boolean mayInterrupt) {
		Task task;
		synchronized (running) {
			task = running.get(req);
			if (task == null || (handler != null && task.handler != handler))
				return;
			running.remove(req);
		}
		if (task.future != null)
			task.future.cancel(mayInterrupt);
	}

	private class Task implements Runnable {
		final Q req;
		final RequestHandler<Q, P> handler;
		volatile Future<?> future;

		Task(Q req, RequestHandler<Q, P> handler) {
			this.req = req;
			this.handler = handler;
		}

		@Override
		public void run() {
			final P resp = execSync(req);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (running) {
						if (running.get(req) != Task.this)
							return;
						running.remove(req);
					}
					if (handler == null)
						return;
					if (resp.error() == null)
						handler.onRequestFinish(req, resp);
					else
						handler.onRequestFailed(req, resp);
				}
			});
		}
	}
}
