/*
 * Lets the user enter a contract password to obtain advanced privileges. A password that passes
 * the format check restarts a loader whose request carries the password plus the current username,
 * msisdn, language and channel. The reply's return info decides between switching the profile to
 * the returned role and showing an error dialog. Results are applied through Handler posts,
 * pending posts are dropped in onPause, and onResume re-attaches an existing loader so its result
 * still reaches these callbacks.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAdvancedFragment extends Fragment {
	/**
	 * A single loader id is shared by the restart on OK, the re-attach in onResume and the destroy
	 * after a failure.
	 */
	private static final int LOADER_ID = 0;
	private static final String CONTRACT_PASSWORD_KEY = "contract_password";
	private Tracker mTracker;
	/**
	 * Runs result handling after the loader callback returns. It is cleared in onPause so no
	 * dialog or profile switch runs while paused.
	 */
	private Handler mHandler = new Handler();
	private View mProgressBar;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_settings_advanced, null );
		updateViews( view );
		setViewHandlers( view );
		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		if ( getView() != null ) {
			// The progress bar is looked up from the root view, so it belongs to the host layout
			// rather than this fragment's own layout. Until it is found, showProgressBar does
			// nothing.
			mProgressBar = getView().getRootView().findViewById( R.id.progress_bar );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		App app = App.getApplication();
		mTracker = app.getDefaultTracker();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Send Google Analytics event
		String name = "Advanced Settings Screen";

		mTracker.setScreenName( name );
		mTracker.send( new HitBuilders.ScreenViewBuilder().build() );
		// Firebase
		FirebaseLogHelper.screenEvent(getActivity(), name);

		LoaderManager loaderManager = LoaderManager.getInstance( this );
		// A loader exists only after a request was made and not destroyed. Re-initializing it
		// reconnects the callbacks and, if it has already finished, delivers its last result
		// again.
		if ( loaderManager.getLoader( LOADER_ID ) != null ) {
			showProgressBar();
			loaderManager.initLoader( LOADER_ID, null, mLoaderCallbacks );
		}
	}

	@Override
	public void onPause() {
		// A null token removes every pending post, not just one kind.
		mHandler.removeCallbacksAndMessages( null );
		hideProgressBar();

		super.onPause();
	}

	private void updateViews( View view ) {
		TextView enterPasswordTextView = view.findViewById( R.id.enter_contract_password_text );
		enterPasswordTextView.setText( getString( "enter_contract_password" ) );

		TextView passwordDescriptionTextView = view.findViewById(R.id.textViewContractPasswordDesc);
		passwordDescriptionTextView.setText( getString( "contract_password_description" ) );

		Button okButton = view.findViewById( R.id.ok_button );
		okButton.setText( getString( "ok" ) );
	}

	private void setViewHandlers( View view ) {
		Button okButton = view.findViewById( R.id.ok_button );
		okButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				onOkClicked();
			}
		} );
	}

	private void showProgressBar() {
		if ( mProgressBar != null ) {
			mProgressBar.setVisibility( View.VISIBLE );
		}
	}

	private void hideProgressBar() {
		mProgressBar.setVisibility( View.GONE );
	}

	private void onOkClicked() {
		if ( getView() == null ) {
			return;
		}

		EditText passwordEditText = getView().findViewById( R.id.contract_password_edit_text );
		String password = passwordEditText.getText().toString();

		// When a fragment manager is available, a password that fails the format check gets an
		// info dialog instead of a request.
		if ( !ValidationUtils.isContractPasswordWellFormed( password ) && getFragmentManager() != null ) {
			InfoDialog.createInfoDialog( App.getApplication(), getString( "mcare" ),
					getString( "enter_valid_contract_password" ) ).show( getFragmentManager(), null );
			return;
		}

		initiaiteRequest( password );
	}

	private void initiaiteRequest( String contractPassword ) {
		Bundle args = new Bundle();
		args.putString( CONTRACT_PASSWORD_KEY, contractPassword );

		// restartLoader discards any earlier loader with this id, so each OK press sends a fresh
		// request with the current password.
		LoaderManager.getInstance( this ).restartLoader( LOADER_ID, args, mLoaderCallbacks );
	}

	private void displayErrorDialog( String message ) {
		InfoDialog.createInfoDialog( App.getApplication(), getString( "mcare" ), message ).show( getFragmentManager(), null );
	}

	private void switchProfile( String outputRole ) {
		MainActivity mainActivity = (MainActivity)getActivity();

		Toast.makeText( getActivity(), getString( "advanced_privileges_granted" ), Toast.LENGTH_LONG ).show();
		// The new role is stored in App before the activity is notified, so it is already set when
		// onProfileTypeChanged runs.
		App.getApplication().setTokenRole( outputRole );
		mainActivity.onProfileTypeChanged();
	}

	private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
		@Override
		public Loader<JSONObject> onCreateLoader( int id, Bundle args ) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put( "contractPassword", args.getString( CONTRACT_PASSWORD_KEY ) );
				jsonObject.put( "username", App.getApplication().getUsername() );
				jsonObject.put( "msisdn", App.getApplication().getCurrentMsisdn() );
				jsonObject.put( "language", App.getApplication().getLocale() );
				jsonObject.put( "channel", JsonUtils.CHANNEL );
			} catch ( JSONException exception ) {
				exception.printStackTrace();
			}

			HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(
					getActivity(), "https://www.telecom.example/mcarev3/api/api/ecare/getProfile", jsonObject );

			showProgressBar();

			return loader;
		}

		@Override
		public void onLoadFinished( Loader<JSONObject> loader, JSONObject data ) {
			hideProgressBar();

			boolean isSuccess = false;
			String errorDescription = null;
			String outputRole = null;

			try {
				// "role" is read only on RETURN_CODE_OK. A JSON or invalid-data error leaves
				// isSuccess false, which leads to the generic failure message.
				ReturnInfo info = JsonUtils.extractReturnInfo( data );
				if ( info.mReturnCode == ReturnInfo.RETURN_CODE_OK ) {
					outputRole = data.getString( "role" );
					isSuccess = true;
				}
				else {
					errorDescription = info.mDescription;
				}
			} catch ( JSONException exception ) {
				exception.printStackTrace();
			}
			catch ( JsonUtils.InvalidDataException exception ) {
				exception.printStackTrace();
			}

			if ( isSuccess ) {
				final String finalRole = outputRole;
				mHandler.post( () -> switchProfile( finalRole ) );
			}
			else {
				// The server's description is used as a lookup key for the message. Without one,
				// the "failed_to_acquire_advanced_privileges" text is shown.
				String errorDescription2 = getString( errorDescription != null ? errorDescription :
						"failed_to_acquire_advanced_privileges" );

				mHandler.post( () -> displayErrorDialog( errorDescription2 ) );
				// Destroying the loader after a failure keeps onResume from re-attaching it and
				// showing the same error again.
				LoaderManager.getInstance( SettingsAdvancedFragment.this ).destroyLoader( LOADER_ID );
			}
		}

		@Override
		public void onLoaderReset( Loader<JSONObject> loader ) {
	
		}
	};
	
	private String getString( String key ) {
		return App.getApplication().getString( key );
	}
}
