/*
 * Collects e-mail, name and password for signing up or signing in, stores them in
 * ProjectAttachService, and then moves on to project selection. onCreate builds the Sense-styled
 * layout, binds the service and sets up the form for the sign type read from FirstLaunchUtility.
 * The service connection then fills the e-mail and name fields from the service's default values.
 * changeSignType switches which fields, title and button text are shown for type 0, 1 or 2, and a
 * link toggles between 0 and 1. A global layout listener scrolls the form so its bottom stays
 * inside the visible window frame.
 */
package com.htc.ptg.htc.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.ptg.R;
import com.htc.ptg.attach.ProjectAttachService;
import com.htc.ptg.htc.Utils.FirstLaunchUtility;
import com.htc.ptg.htc.Utils.SenseStyleHelper;
import com.htc.ptg.utils.Logging;

import java.util.ArrayList;

public class CredentialInputActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {
	private EditText nameET;
	private EditText emailET;
	private EditText pwdET;
	private EditText pwdETConfirm;
	private int mSignType = 0;
	private TextView mTitle;
	private TextView mAntherChoise;
	private HtcRimButton mSignBtn;

	private SenseStyleHelper mHelper;

	private ProjectAttachService attachService = null;
	private boolean asIsBound = false;

	private LinearLayout mLinearLayout;
	private FrameLayout mFrameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHelper = new SenseStyleHelper(this);
		mHelper.onCreate(R.layout.htc_attach_project_credential_input_layout);
		mHelper.hideActionbar();

		if (Logging.DEBUG) {
			Log.d(Logging.TAG,"CredentialInputActivity onCreate");
		}

		// The connection callback arrives later on the main thread, after onCreate returns, so the
		// fields found below exist by the time it writes to them.
		doBindService();

		mFrameLayout = (FrameLayout)findViewById(R.id.credential_input_framelayout);
		// Every layout pass of the frame, including a change in the visible window area, calls
		// onGlobalLayout.
		mFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		mLinearLayout = (LinearLayout)findViewById(R.id.credential_input_linearlayout);

		emailET = (EditText) findViewById(R.id.email_input);
		nameET = (EditText) findViewById(R.id.name_input);
		pwdET = (EditText) findViewById(R.id.pwd_input);
		pwdETConfirm = (EditText) findViewById(R.id.pwd_input_confirm);

		mTitle = (TextView) findViewById(R.id.title);
		mAntherChoise = (TextView) findViewById(R.id.btn_anther_choise);
		mSignBtn = (HtcRimButton) findViewById(R.id.sign_btn);

		mSignType = FirstLaunchUtility.getSignType(this);
		// Must run after all the views above are found, since it touches most of them.
		changeSignType();

		mAntherChoise.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// toggle between sign up and sign in
				if (mSignType == 0) {
					mSignType = 1;
				} else {
					mSignType = 0;
				}
				
				changeSignType();
			}
		});
	}

	private void changeSignType() {
		switch (mSignType) {
			case 0:
				nameET.setVisibility(View.VISIBLE);
				pwdETConfirm.setVisibility(View.VISIBLE);
				// The confirm field is cleared in types 0 and 1 but left as is in type 2.
				pwdETConfirm.setText("");

				mTitle.setText(R.string.htc_sign_up_title);

				mAntherChoise.setVisibility(View.VISIBLE);
				mAntherChoise.setText(R.string.htc_sign_up_i_already_have_an_account);

				mSignBtn.setText(R.string.htc_generic_sign_up);
				break;
			case 1:
				nameET.setVisibility(View.GONE);
				pwdETConfirm.setVisibility(View.GONE);
				pwdETConfirm.setText("");

				mTitle.setText(R.string.htc_sign_in_to_contribute);

				mAntherChoise.setVisibility(View.VISIBLE);
				mAntherChoise.setText(R.string.htc_sign_in_new_user);

				mSignBtn.setText(R.string.htc_generic_sign_in);
				break;
			case 2:
				nameET.setVisibility(View.GONE);
				pwdETConfirm.setVisibility(View.GONE);

				mTitle.setText(R.string.htc_sign_in_type_password_to_continue);

				mAntherChoise.setVisibility(View.GONE);

				mSignBtn.setText(R.string.htc_generic_next);
				break;
			default:
				break;
		}

		// The password is cleared on every switch whatever the type, and focus then moves to the
		// first empty field.
		pwdET.setText("");
		requestFocus();
	}

	/**
	 * Picks the first empty field in form order. In type 0, with a name typed and e-mail blank,
	 * the e-mail field gets focus; with both filled, the password does. Other types skip the name
	 * field.
	 */
	private void requestFocus() {
		if (mSignType == 0) {
			if (nameET.getText().length() <= 0) {
				nameET.requestFocus();
			} else if (emailET.getText().length() <= 0) {
				emailET.requestFocus();
			} else {
				pwdET.requestFocus();
			}
		} else {
			if (emailET.getText().length() <= 0) {
				emailET.requestFocus();
			} else {
				pwdET.requestFocus();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mHelper.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mHelper.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		doUnbindService();

		mHelper.onDestroy();
		super.onDestroy();
	}
	@Override
	public void onGlobalLayout() {
    		Rect r = new Rect();
    		mFrameLayout.getWindowVisibleDisplayFrame(r);
    	
    		// Example: if the form's bottom is at 1200 and the visible frame spans 0 to 800, the
    		// height 800 is below 1200, so the frame scrolls by 1200 - 800 = 400. If the frame is
    		// at least as tall as the form, the scroll resets to 0.
    		if (r.height() >= mLinearLayout.getBottom()){
    			mFrameLayout.scrollTo(0, 0);
    		} else {
    			mFrameLayout.scrollTo(0, mLinearLayout.getBottom() - r.bottom);
    		}
	}

	public void continueClicked(View v) {
		
		if (Logging.DEBUG) {
			Log.d(Logging.TAG,"CredentialInputActivity.continueClicked.");
		}
		
		// When the service is not yet bound, nothing happens beyond a log line.
		if (asIsBound) {
			// Type 0 validates all four fields including the confirmation; any other type
			// validates only e-mail and password.
			if (mSignType == 0) {
				boolean success = ProjectAttachService.verifySingUpInput(
											this,
											emailET.getText().toString(), 
											nameET.getText().toString(), 
											pwdET.getText().toString(), 
											pwdETConfirm.getText().toString());
				if (!success) {
					// Failed validation leaves the screen as it is; the static verifier receives
					// this activity as its context.
					return;
				}
				attachService.setCredentials(
						emailET.getText().toString(), nameET.getText().toString(), pwdET.getText().toString());
			} else {
				boolean success = ProjectAttachService.verifySingInInput(
											this,
											emailET.getText().toString(), 
											pwdET.getText().toString());
				if (!success) {
					return;
				}
				// in case of sign in we may not have obtained the name of the user yet
				// we need to leave it empty here.
				attachService.setCredentials(emailET.getText().toString(), "", pwdET.getText().toString());
			}
			
			// Reached only after valid input, and the current sign type is passed on.
			FirstLaunchUtility.showSelectionProject(this, mSignType);

		} else  if (Logging.ERROR){
			Log.e(Logging.TAG,"CredentialInputActivity.continueClicked: service not bound.");
		}

	}
	private void doBindService() {
		bindService(new Intent(this, ProjectAttachService.class), mASConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// Unbinds only after a completed connection, which is why the flag is also cleared on
		// disconnect.
		if (asIsBound) {
			unbindService(mASConnection);
			asIsBound = false;
		}
	}

	private ServiceConnection mASConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its IBinder can be
			// cast to the local binder to access the service directly.
			attachService = ((ProjectAttachService.LocalBinder)service).getService();
			asIsBound = true;

			// Index 0 is used as the e-mail and index 1 as the name, so the list needs at least
			// two entries.
			ArrayList<String> values = attachService.getUserDefaultValues();
			emailET.setText(values.get(0));
			nameET.setText(values.get(1));
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			attachService = null;
			asIsBound = false;
		}
	};
}
