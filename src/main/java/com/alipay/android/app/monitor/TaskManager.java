/*
 * Keeps at most one scheduled task per concrete task class. A type string is turned into a new
 * task, which is stored in a map keyed by its class's canonical name; startTask then starts
 * whichever instance the map already holds, so starting the same type again reuses the first
 * instance. stopAll stops every stored task, and removeTask drops a task only when the task
 * reports itself removable. checkAndUpdate asks the update manager to check for updates only when
 * none of the stored tasks is running, and the tag kept here is read by the push task.
 */
package com.alipay.android.app.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.android.app.sys.GlobalContext;
import com.alipay.android.app.ui.quickpay.window.MiniUpdateManager;

import java.util.HashMap;
import java.util.Iterator;

public class TaskManager {

	private static TaskManager	instance;

	/**
	 * 推送任务
	 */
	public static final String	TYPE_PUSH	= "push";

	/**
	 * 日志处理任务
	 */
	public static final String	TYPE_MONITOR = "monitor";

	/**
	 * 定位任务
	 */
	public static final String	TYPE_LBS = "lbs";
	public static final String	TYPE_WINDOW_TEMPLATE = "windowtemplate";
	/**
	 * Maps a task's canonical class name to its single SystemTimeTask instance.
	 */
	private HashMap				tasks;
	private Context				context;
	private String				tag;

	private TaskManager() {
		tasks = new HashMap();
	}

	public static TaskManager getInstance() {
		if (null == instance) {
			instance = new TaskManager();
			// The context is read once, when the singleton is first built, and is handed to every
			// task that createTask constructs.
			instance.context = GlobalContext.getInstance().getContext();
		}
		return instance;
	}

	/**
	 * Returns null for any type other than push, monitor and lbs, so startTask does nothing for
	 * such a type.
	 */
	private SystemTimeTask createTask(String type) {
		SystemTimeTask task = null;

		if (type != null || !"".equals(type)) {

			if (TYPE_PUSH.equals(type)) {
				task = new TaskPush(context);
			} else if (TYPE_MONITOR.equals(type)) {
				task = new TaskUploadMonitor(context);
			} else if (TYPE_LBS.equals(type)) {
				task = new TaskLbs(context);
			}
		}

		return task;
	}

	protected void removeTask(SystemTimeTask task) {
		if (null == task || !(task.isRemovable())) {
			return;
		}
		String className = task.getClass().getCanonicalName();
		if (tasks.containsKey(className)) {
			tasks.remove(className);
		}
	}

	/**
	 * 启动一个定时任务，同类任务只保留一个实例
	 */
	public synchronized void startTask(String type) {

		SystemTimeTask task = createTask(type);
		if (task == null) {
			return;
		}
		String className = task.getClass().getCanonicalName();
		// When a task of this class is already stored, the freshly created one is discarded and
		// the stored instance is started again.
		if (!tasks.containsKey(className)) {
			tasks.put(className, task);
		}
		((SystemTimeTask) tasks.get(className)).start();
	}

	/**
	 * 停止所有的定时任务
	 */
	public synchronized void stopAll() {
		Iterator itr = tasks.values().iterator();
		while (itr.hasNext()) {
			SystemTimeTask task = (SystemTimeTask) itr.next();
			if (null != task) {
				// Exceptions from one task are swallowed so that the remaining tasks are still
				// stopped.
				try {
					task.stop();
				} catch (Exception e) {
				}
			}
		}
	}

	public void setTag(String value) {
		// A null or empty value is ignored, so an earlier tag stays in place.
		if (TextUtils.isEmpty(value)) {
			return;
		}
		tag = value;
	}

	protected void checkAndUpdate() {
		// 没有任务在运行时才触发更新
		boolean needUpdate = true;
		for (Iterator it = tasks.values().iterator(); it.hasNext();) {
			SystemTimeTask task = (SystemTimeTask) it.next();
			if (task.isRunning()) {
				needUpdate = false;
				break;
			}
		}

		if (needUpdate) {
			MiniUpdateManager.getInstance().checkUpdate();
		}

	}

	public String getTag() {
		return this.tag;
	}
}
