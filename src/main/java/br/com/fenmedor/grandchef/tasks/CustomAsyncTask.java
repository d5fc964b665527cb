package br.com.fenmedor.grandchef.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import br.com.fenmedor.grandchef.settings.CustomApplication;

/**
 * A task registered with CustomApplication under its activity while it runs, so that it can be
 * detached from an activity that is saved and attached to the one that replaces it.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected CustomApplication application;
	/**
	 * The activity that started the task or took it over; kept while detached.
	 */
	protected Activity activity;
	protected boolean detached;

	public CustomAsyncTask(Activity activity) {
		this.activity = activity;
		this.application = (CustomApplication) activity.getApplication();
	}

	/**
	 * null detaches the task from its activity; an activity attaches it to that one.
	 */
	public void setActivity(Activity activity) {
		detached = activity == null;
		if (activity != null) {
			this.activity = activity;
			onAttach();
		}
	}

	protected abstract void onAttach();

	/**
	 * A detached task holds its result while its activity is gone for good or being replaced.
	 */
	protected boolean isHolding() {
		return detached && (activity.isDestroyed() || activity.isChangingConfigurations());
	}

	protected void register() {
		application.addTask(activity, this);
	}

	protected void unregister() {
		application.removeTask(this);
	}
}
