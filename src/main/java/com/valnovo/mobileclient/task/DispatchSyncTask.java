/*
 * Writes dispatch rows from the server into the local Sugar ORM database on a background thread,
 * then broadcasts success on the UI thread. startSync stores the driver, the rows and the assigned
 * flag, then runs the task on the shared thread pool, and doInBackground picks a path from the
 * flag. The assigned path inserts or updates each row's route, job and stop, and at the end swaps
 * the stored stop actions for the received ones in two batches. The other path first deletes the
 * driver's stops, jobs and routes that the getters return for a false flag, then writes the rows
 * back, writing each route and job id once.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopAction;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DispatchSyncTask extends AsyncTask<Void, String, Void> {
	private static final String logTag = DispatchSyncTask.class.getName();
	
	/**
	 * Set by startSync before execution and read later on the background thread, so these fields
	 * must not change while the task runs.
	 */
	private Driver driver;
	private List<List<String>> rows;
	private boolean assigned;
	
	@Override
	protected Void doInBackground(Void... v) {
		Log.i(logTag, "Async background");
		
		// Names the worker thread after the class so that log lines and thread dumps show which
		// task is running.
		Thread.currentThread().setName(getClass().getSimpleName());
		
		if(assigned) {
			saveAssignedRows();
		} else {
			replaceUnassignedRows();
		}
		
		return null;
	}
	
	/**
	 * Each row can yield a route, a job, a stop and a stop action; an id of zero or less means the
	 * row holds none of that kind. When isInDatabase returns a stored copy, that copy is filled
	 * from the parsed one; otherwise the parsed object itself is saved.
	 */
	private void saveAssignedRows() {
		final List<StopAction> stopActionsToSave = new ArrayList<StopAction>();
		final List<StopAction> stopActionsToDelete = new ArrayList<StopAction>();
		
		for(final List<String> row: rows) {
			
			/* Trying to get Route */
			final Route currentRoute = new Route(row, true);
			if(currentRoute.getRouteId() > 0) {
				Route currentRouteInDatabase = currentRoute.isInDatabase();
				if(currentRouteInDatabase == null) {
					currentRoute.save();
					currentRoute.logLine("saved");
				} else {
					currentRouteInDatabase.fill(currentRoute);
					currentRoute.logLine("filling");
					currentRouteInDatabase.logLine("just filled");
				}
			}
			
			/* Trying to get Job */
			final Job currentJob = new Job(row, true);
			if(currentJob.getJobId() > 0) {
				Job currentJobInDatabase = currentJob.isInDatabase();
				if(currentJobInDatabase == null) {
					currentJob.save();
					currentJob.logLine("saved");
				} else {
					currentJobInDatabase.fill(currentJob);
					currentJob.logLine("filling");
					currentJobInDatabase.logLine("just filled");
				}
			}
			
			/* Getting Stop */
			final StopEvent currentStopEvent = new StopEvent(row, true);
			if(currentStopEvent.getStopId() > 0) {
				
				StopEvent currentStopEventInDatabase = currentStopEvent.isInDatabase();
				if(currentStopEventInDatabase == null) {
					currentStopEvent.save();
					currentStopEvent.logLine("saved");
					// From here on the newly saved stop is the record whose status is checked and
					// reported, just as an existing stored stop would be.
					currentStopEventInDatabase = currentStopEvent;
					// The stop path is downloaded only for stops that were not stored before.
					FleetServerRequests.downloadStopPath(driver, currentStopEvent);
				} else {
					currentStopEventInDatabase.fill(currentStopEvent);
					currentStopEvent.logLine("filling");
					currentStopEventInDatabase.logLine("just filled");
				}
				// Only one branch runs: status -1 on the stored stop is moved to 102, saved and
				// reported with false. A parsed status of 302 is reported with true. A manually
				// created stop is reported with false. The 302 test reads the freshly parsed stop,
				// while the other two read the stored one.
				if(currentStopEventInDatabase.getStatus() == -1) {
					currentStopEventInDatabase.setStatus(102);
					currentStopEventInDatabase.save();
					FleetServerRequests.sendStopTransmitted(currentStopEventInDatabase, false);
				} else if(currentStopEvent.getStatus() == 302) {
					FleetServerRequests.sendStopTransmitted(currentStopEventInDatabase, true);
				} else if(currentStopEventInDatabase.isCreatedManually()) {
					FleetServerRequests.sendStopTransmitted(currentStopEventInDatabase, false);
				}
				currentStopEventInDatabase.updateJobStatus();
			}
			
			if(driver != null) {
				/* Stop actions already stored for this stop get deleted and replaced by the received ones */
				stopActionsToDelete.addAll(StopAction.getStopActions(currentStopEvent.getStopId()));
			}
			
			/* Getting Stop Action */	
			final StopAction currentStopAction = new StopAction(row);
			// Stop actions are only collected here; none are written until the loop ends.
			if(currentStopAction.getActionId() > 0) stopActionsToSave.add(currentStopAction);
			
		}
		
		// All old stop actions are deleted in one transaction and then all received ones are saved
		// in another. A row that fails earlier leaves both lists unwritten.
		SugarRecord.deleteInTx(stopActionsToDelete);
		SugarRecord.saveInTx(stopActionsToSave);
	}
	
	/**
	 * Calls driver.getId(), so a driver must be set for this path. The stored records are deleted
	 * before the loop, so isInDatabase can only find rows that survived the deletion or were saved
	 * earlier in this same loop.
	 */
	private void replaceUnassignedRows() {
		
		List<StopEvent> stopEvents = StopEvent.getStops(driver.getId(), false);
		List<Job> jobs = Job.getAllJobs(driver.getId(), false);
		List<Route> routes = Route.getAllRoutes(driver.getId(), false, false);
		
		SugarRecord.deleteInTx(stopEvents);
		SugarRecord.deleteInTx(jobs);
		SugarRecord.deleteInTx(routes);
			
		// Track the ids handled in this call. For example, three rows carrying route 7 write route
		// 7 on the first row only and skip it on the next two.
		final Set<Integer> addedJobs = new HashSet<Integer>();
		final Set<Integer> addedRoutes = new HashSet<Integer>();
			
		for(final List<String> row: rows) {
			
			/* Trying to get Route */
			final Route currentRoute = new Route(row, false);
			if(currentRoute.getRouteId() > 0) {
				Route currentRouteInDatabase = currentRoute.isInDatabase();
				if(!addedRoutes.contains(currentRoute.getRouteId())) {
					addedRoutes.add(currentRoute.getRouteId());
					if(currentRouteInDatabase == null) {
						currentRoute.save();
						currentRoute.logLine("saved");
					} else {
						currentRouteInDatabase.fill(currentRoute);
						currentRoute.logLine("filling");
						currentRouteInDatabase.logLine("just filled");
					}
				}
			}
			
			/* Trying to get Job */
			final Job currentJob = new Job(row, false);
			// The job id is added to the set even when it is zero or negative, but only a positive
			// id leads to a write.
			if(!addedJobs.contains(currentJob.getJobId())) {
				addedJobs.add(currentJob.getJobId());
				if(currentJob.getJobId() > 0) {
					Job currentJobInDatabase = currentJob.isInDatabase();
					if(currentJobInDatabase == null) {
						currentJob.save();
						currentJob.logLine("saved");
					} else {
						currentJobInDatabase.fill(currentJob);
						currentJob.logLine("filling");
						currentJobInDatabase.logLine("just filled");
					}
				}
			}
			
			/* Getting Stop */
			final StopEvent currentStopEvent = new StopEvent(row, false);
			// Stops have no such set, so every row's stop goes through the lookup and fill again.
			if(currentStopEvent.getStopId() > 0) {
				StopEvent currentStopEventInDatabase = currentStopEvent.isInDatabase();
				if(currentStopEventInDatabase == null) {
					currentStopEvent.save();
					currentStopEvent.logLine("saved");
					currentStopEventInDatabase = currentStopEvent;
				} else {
					currentStopEventInDatabase.fill(currentStopEvent);
					currentStopEvent.logLine("filling");
					currentStopEventInDatabase.logLine("just filled");
				}
				currentStopEventInDatabase.updateJobStatus();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Void result) {
		onSyncFinished(result);
	}
	
	/**
	 * Unassigned-stop success is broadcast on both paths. Only an assigned sync also announces
	 * assigned stops and asks the toolbar to refresh its dispatch count.
	 */
	protected void onSyncFinished(Void result) {
		Log.i(logTag, "Async finished");
		
		EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
		if(assigned) {
			EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
			EventBus.post("TOOLBAR_DISPATCH_COUNT_UPDATE");
		}
	}
	
	@SuppressWarnings("unchecked")
	public void startSync(final Driver driver, final List<List<String>> rows, final boolean assigned) {
		this.driver = driver;
		this.rows = rows;
		this.assigned = assigned;
		Log.i(logTag, "Async requested ["+Thread.currentThread().getName()+"]");
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
}
