/*
 * Shows the projects selected in ProjectAttachService as a list, attaches them one after another,
 * and then lets the user go on to the main activity. onCreate binds the service. Once it connects,
 * the adapter is built from the service's selected projects, and a background task waits for
 * project config retrieval before calling lookupAndAttach on each pending project. While a task
 * runs, updateProcessingUi keeps back and Finish disabled and marks the adapter as processing. A
 * status broadcast refreshes the list, and the per-project credential dialog can retry a single
 * project.
 */
package com.htc.ptg.htc.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.ptg.BOINCActivity;
import com.htc.ptg.R;
import com.htc.ptg.attach.ProjectAttachService;
import com.htc.ptg.attach.ProjectAttachService.ProjectAttachWrapper;
import com.htc.ptg.htc.Utils.FirstLaunchUtility;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.adapter.BatchProcessingAdapter;
import com.htc.ptg.htc.fragment.IndividualCredentialInputFragment.IndividualCredentialInputFragmentListener;
import com.htc.ptg.utils.Logging;

import java.util.ArrayList;

public class BatchProcessingActivity extends BaseActivity implements IndividualCredentialInputFragmentListener {
	/**
	 * Replaced by the service's list on connection; updateProcessingUi reads it to record e-mail
	 * for projects whose result is 3.
	 */
	private ArrayList<ProjectAttachWrapper> results = new ArrayList<ProjectAttachWrapper>();
	private BatchProcessingAdapter listAdapter;
	private HtcListView lv;
	private HtcFooterTextButton mFinishButton;
	private View mBackBtn;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; asIsBound follows it.
	 */
	private ProjectAttachService attachService = null;
	private boolean asIsBound = false;
	private int mSignType = 0;

	/**
	 * Checked by onBackPressed and kept in step with the back button's enabled state through
	 * setBackEnable.
	 */
	private boolean mEnableBackPress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Logging.DEBUG) {
			Log.d(Logging.TAG,"BatchProcessingActivity onCreate");
		}
		mSignType = FirstLaunchUtility.getSignType(this);

		lv = (HtcListView) findViewById(R.id.listview);
		mFinishButton = (HtcFooterTextButton) findViewById(R.id.continue_button);
		mFinishButton.setText(R.string.htc_generic_finish);
		// Finish stays disabled until an attach task ends and updateProcessingUi(false) enables
		// it.
		mFinishButton.setEnabled(false);

		mBackBtn = findViewById(R.id.back_button);
		// Back is blocked from the start, so the user cannot leave before the batch attach has
		// run.
		setBackEnable(false);

		// The list adapter and the attach task are created in the connection callback, not here.
		doBindService();

	}
	private void setBackEnable(boolean bEnable){
		mEnableBackPress = bEnable;
		mBackBtn.setEnabled(bEnable);
	}
	public void backClicked(View v) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (Logging.VERBOSE) {
			Log.v(Logging.TAG, "BatchProcessingActivity onDestroy");
		}
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Registered on resume and unregistered on pause so the pair stays balanced; unregistering
		// a receiver that is not registered throws.
		registerReceiver(mClientStatusChangeRec, ifcsc);
		super.onResume();
	}

	@Override
	public void onPause() {
		unregisterReceiver(mClientStatusChangeRec);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// System back is ignored while processing; the on-screen back button also routes here
		// through backClicked.
		if (mEnableBackPress) {
			super.onBackPressed();
		}
	}

	public void continueClicked(View v) {
		Intent intent = new Intent(this, BOINCActivity.class);
		// CLEAR_TASK together with NEW_TASK drops this setup flow from the back stack, so the
		// started activity becomes the root of a fresh task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The extra is the integer resource id of the projects tab string, not the string itself.
		intent.putExtra("targetFragment", R.string.tab_projects);
		startActivity(intent);
	}

	private void doBindService() {
		bindService(new Intent(this, ProjectAttachService.class), mASConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// unbindService throws for a connection that is not bound, so it is only called after
		// onServiceConnected has set the flag.
		if (asIsBound) {
			unbindService(mASConnection);
			asIsBound = false;
		}
	}

	private ServiceConnection mASConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its IBinder can be
			// cast to the local binder to access the service directly.
			attachService = ((ProjectAttachService.LocalBinder)service).getService();
			asIsBound = true;

			// The field now refers to the service's list; the adapter and updateProcessingUi both
			// read this same list.
			results = attachService.getSelectedProjects();

			listAdapter = new BatchProcessingAdapter(BatchProcessingActivity.this, R.id.listview, results, getFragmentManager());

			lv.setAdapter(listAdapter);
			// The adapter must exist before the task starts, because onPreExecute calls
			// updateProcessingUi, which writes to the adapter.
			lv.setDividerController(listAdapter.mDataHelper);
			// start a task to attach the selected projects; it waits for the
			// project config retrieval to finish before attaching
			new AttachProjectAsyncTask().execute(); 

			if (Logging.DEBUG) {
				Log.d(Logging.TAG,"BatchProcessingActivity setup list with " + results.size() + " elements.");
			}
		}

		// onPreExecute locks the UI on the main thread, doInBackground attaches each pending
		// project on a worker thread, and onProgressUpdate and onPostExecute refresh the list on
		// the main thread.
		private class AttachProjectAsyncTask extends AsyncTask<Void, String, Void> {
			@Override
			protected void onPreExecute() {
				if (Logging.DEBUG) {
					Log.d(Logging.TAG,"BatchProcessingActivity: " + attachService.getNumberSelectedProjects() + " projects to attach....");
				}
				super.onPreExecute();
				updateProcessingUi(true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Polls the service flag once a second; the loop ends only when the flag turns
				// true.
				while (attachService.projectConfigRetrievalFinished == false){
					if (Logging.DEBUG) {
						Log.d(Logging.TAG,"BatchProcessingActivity: project config retrieval has not finished yet, wait...");
					}
					// An interruption or any other exception is ignored, and the loop simply
					// checks the flag again.
					try{Thread.sleep(1000);}catch(Exception e){}
				}
				if (Logging.DEBUG) {
					Log.d(Logging.TAG,"BatchProcessingActivity: project config retrieval finished, continue with attach.");
				}

				// This local list shadows the field but comes from the same service call.
				ArrayList<ProjectAttachWrapper> results = attachService.getSelectedProjects();
				for (ProjectAttachWrapper prw : results) {
					if (Logging.DEBUG) {
						Log.d(Logging.TAG,"BatchProcessingActivity: Prooject: " + prw.name + " res:" + prw.result);
					}
					// Only wrappers whose result is 1 are attached; all others are skipped and
					// left unchanged.
					if (prw.result == 1) {
						// Progress is published before the blocking call, so the list redraws
						// while this project is being worked on.
						publishProgress(prw.info.name);
						//start with lookup - if account exist it returns already, if not it continues with attach
						int res = prw.lookupAndAttach(mSignType != 0);
						// Any return value other than 3 is only logged, and the loop goes on with
						// the next project.
						if (res != 3) {
							if (Logging.ERROR) {
								Log.e(Logging.TAG,"BatchProcessingActivity attach returned conflict: " + res);
							}
						}
					}
				}
				if (Logging.DEBUG) {
					Log.d(Logging.TAG,"BatchProcessingActivity: finsihed.");
				}
				return null;
			}

			protected void onProgressUpdate(String... progress) {
				if (Logging.DEBUG) {
					Log.d(Logging.TAG,"BatchProcessingActivity: trying: " + progress[0]);
				}
				listAdapter.notifyProjectStatusChanged();
				super.onProgressUpdate(progress);
			}

			@Override
			protected void onPostExecute(Void result) {
				listAdapter.notifyProjectStatusChanged();
				// Re-enables back and Finish once the whole batch has run.
				updateProcessingUi(false);
				super.onPostExecute(result);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			attachService = null;
			asIsBound = false;
		}
	};

	private BroadcastReceiver mClientStatusChangeRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Logging.VERBOSE) {
				Log.d(Logging.TAG,"BatchProcessingActivity ClientStatusChange - onReceive()");
			}
			// The adapter exists only after connection, so broadcasts that arrive earlier are
			// ignored.
			if (asIsBound) {
				listAdapter.notifyDataSetChanged();
			}
		}
	};
	private IntentFilter ifcsc = new IntentFilter("com.htc.ptg.clientstatuschange");

	// callback for the individual project password dialog
	@Override
	public void onFinish(ProjectAttachWrapper project, Boolean login, String email, String name, String pwd) {
		if (Logging.DEBUG) {
			Log.d(Logging.TAG,"BatchProcessingActivity onFinish of dialog");
		}

		// if input is fine start lookup and attach
		if( !asIsBound || attachService.verifyInput(email, name, pwd) ) {
			new IndividualAttachProjectAsyncTask(project, login, email, name, pwd).execute();
		}
	}

	@Override
	public ArrayList<String> getDefaultInput() {
		// Returns an empty list while the service is not bound.
		ArrayList<String> values = new ArrayList<String>();
		if (asIsBound) {
			values = attachService.getUserDefaultValues();
		}
		return values;
	}

	/**
	 * Retries one project with the credentials entered in the per-project dialog, using the same
	 * UI lock as the batch task.
	 */
	private class IndividualAttachProjectAsyncTask extends AsyncTask<Void, String, Void> {
		ProjectAttachWrapper project;
		Boolean login;
		String email; 
		String name;
		String pwd;

		public IndividualAttachProjectAsyncTask(ProjectAttachWrapper project, Boolean login, String email, String name, String pwd) {
			this.project = project;
			this.login = login;
			this.email = email; 
			this.name = name;
			this.pwd = pwd;
		}

		@Override
		protected void onPreExecute() {
			if (Logging.DEBUG) {
				Log.d(Logging.TAG,"BatchProcessingActivity: " + project.config.name );
			}
			if (asIsBound) {
				// Sets the project's result to 2 before the work starts, so the list shows the
				// change right away.
				project.result = 2;
				listAdapter.notifyProjectStatusChanged();
			} else {
				if (Logging.ERROR) {
					Log.e(Logging.TAG,"BatchProcessingActivity: service not bound, cancel.");
				}
				// A cancelled AsyncTask finishes through onCancelled rather than onPostExecute.
				cancel(false);
			}
			updateProcessingUi(true);
			super.onPreExecute();
		}

		protected void onProgressUpdate(String... progress) {
			if (Logging.DEBUG) {
				Log.d(Logging.TAG,"BatchProcessingActivity: trying: " + progress[0]);
			}
			listAdapter.notifyProjectStatusChanged();
			super.onProgressUpdate(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Credentials go to the service first, then lookupAndAttach runs with the dialog's
			// login flag; its return value is unused, and onPostExecute reads project.result
			// instead.
			attachService.setCredentials(email, name, pwd);
			project.lookupAndAttach(login);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (Logging.DEBUG) {
				Log.d(Logging.TAG,"BatchProcessingActivity.onPostExecute: finished, result: " + project.result);
			}
			listAdapter.notifyProjectStatusChanged();
			updateProcessingUi(false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Needs listAdapter, so it works only after the service connection has created the adapter.
	 */
	private void updateProcessingUi(boolean bProcessing) {
		if (bProcessing) {
			setBackEnable(false);
			mFinishButton.setEnabled(false);
			listAdapter.mIsProcessing = true;
		} else {
			// After processing, each listed project with result 3 has its URL passed to
			// ProjectInformation.setProjectEMail.
			if ((results != null) && (results.size() > 0)) {
				for (ProjectAttachWrapper project : results) {
					if (project.result == 3) {
						ProjectInformation.setProjectEMail(project.url);
					}
				}
			}

			setBackEnable(true);
			mFinishButton.setEnabled(true);
			listAdapter.mIsProcessing = false;
		}
	}

	@Override
	protected int getActivityLayoutResource() {
		return R.layout.htc_attach_project_list_layout;
	}

	@Override
	protected int getActionbarTitleResource() {
		return R.string.htc_verify_account_title;
	}
}
