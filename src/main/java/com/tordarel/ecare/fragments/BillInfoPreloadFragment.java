/*
 * Shows billing details for the current account by replacing the activity's fragment container
 * with a BillInfoFragment, choosing which numbers to pass from a Ban deserialized from the App's
 * stored JSON. onActivityCreated loads mBan and finds the progress bar, and onResume then decides
 * the path. A non-master profile goes straight to the bill view for its own ben and current
 * number. A master profile goes through onAccountBanBenMsisdnLoaded, which opens the single ben
 * directly or, with several bens, reveals this fragment's root view and opens the ben matching the
 * App's ben id.
 */
package com.tordarel.ecare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.AdapterAccountStatusTotalBillBens;
import com.tordarel.ecare.model.Ban;
import com.tordarel.ecare.model.Ben;
import com.tordarel.ecare.model.MsisdnObject;
import com.tordarel.ecare.ui.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillInfoPreloadFragment extends Fragment{

	
	private static final String ERROR_DIALOG_TAG = "error_dialog";
	private static final int ERROR_DIALOG_REQUEST_CODE = 0;
	private static final int LOADER_ID = 0;
	
	private  AdapterAccountStatusTotalBillBens mBensAdapter;

	private Handler mHandler = new Handler();
	private View  mProgressBar;
	private View mRootView;
	
	private Ban mBan;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter is built once per fragment instance, so a recreated view reuses it.
		mBensAdapter = new AdapterAccountStatusTotalBillBens(getActivity(), getActivity());

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The root stays hidden until displayData makes it visible, so in the other paths the user
		// only sees the replacement fragment.
		mRootView = inflater.inflate(R.layout.account_status_total_bill_ben_layout, null);
		mRootView.setVisibility(View.GONE);
		updateViews();
		return mRootView;
	}
	
	private void updateViews() {
		((TextView) mRootView.findViewById(R.id.textView_acccount_status_total_bill_ben_title)).setText(getString("txt_account_status_total_bill_ben_title"));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getView() != null) {
			// The progress bar is looked up from the whole window's root view, not from this
			// fragment's layout; if it is absent, show and hide calls do nothing.
			mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
		}
		App app = App.getApplication();
		Gson gson = new Gson();
		// Runs before onResume, so mBan is already set, or null if the stored JSON is null, when
		// the profile branch reads it.
		mBan = gson.fromJson(app.getAccountBanBenMsisdn(null), Ban.class);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides the container on every resume; only the master path makes it visible again.
		getActivity().findViewById(R.id.fragment_container).setVisibility(View.GONE);
		if(!App.getApplication().isMasterProfile()){
			ArrayList<MsisdnObject> l = new ArrayList<MsisdnObject>();
			// Keeps only numbers whose ben id and msisdn both match the App's current values, for
			// example ben "B1" with numbers "A" and "C" while the current number is "A" gives a
			// one-item list.
			if(mBan != null){
				for (Ben ben : mBan.mBens) {
					if(ben.mBenId.equals(App.getApplication().getBenId())){
						for (MsisdnObject numbers : ben.mMsisdns) {
							if (numbers.mMsisdn.equals(App.getApplication().getCurrentMsisdn())) {
								l.add(numbers);
							}
						}
					}

				}
			}else{
				// Without a parsed Ban, a single MsisdnObject is made from the current number with
				// false as its second argument.
				l = new ArrayList<MsisdnObject>();
				l.add(new MsisdnObject(App.getApplication().getCurrentMsisdn(), false));

			}
			openBillInfoFragment(App.getApplication().getBanId(), App.getApplication().getBenId(), l, false);
		}else{
			// The bar is hidden again only in onPause.
			showProgressBar();
			onAccountBanBenMsisdnLoaded();
		}
	}
	
	@Override
	public void onPause() {
		// Clears every pending message and runnable posted on mHandler, so none runs after the
		// fragment leaves the foreground.
		mHandler.removeCallbacksAndMessages(null);
		hideProgressBar();
		super.onPause();
	}
	
	private void	showProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void	hideProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the bill view and, when MainActivity holds a saved bills state, gives it to the new
	 * fragment before it is added, so its earlier state comes back.
	 */
	private void	openBillInfoFragment(String banId, String benId, ArrayList<MsisdnObject> data, boolean addToBackStack) {
		Fragment f = BillInfoFragment.create(banId, benId, data);
		if(getActivity() != null){
			if(getActivity() instanceof MainActivity){
				if(((MainActivity)getActivity()).getBillsState() != null){
					Log.d("savedstate", "has saved state in bill predload fragment");
					f.setInitialSavedState(((MainActivity)getActivity()).getBillsState());
				}
			}
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The replacement goes into the container this fragment hid in onResume.
		ft.replace(R.id.fragment_container, f);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * On any JSONException the trace is printed and mBan keeps its previous value, because it is
	 * assigned only after the whole parse succeeds.
	 */
	private void parseData(JSONObject jsonObj) {
		try {
			Ban ban = new Ban();
			JSONObject banObject = jsonObj.getJSONObject("ban");
			ban.mBanId = banObject.getString("banId");
            JSONArray bens  = banObject.getJSONArray("bens"); 
			for (int i = 0; i < bens.length(); i++) {
				JSONObject benObj = bens.getJSONObject(i);
				Ben ben = new Ben();
				ben.mBenId = benObj.getString("benId");
				JSONArray msisdns  = benObj.getJSONArray("msisdns"); 
                for (int j = 0; j < msisdns.length(); j++) {
                	JSONObject msisdnObj = msisdns.getJSONObject(j);
                	msisdnObj.getString("msisdn");
                }
                ban.mBens.add(ben);
			}
            mBan = ban;
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void displayErrorDialog(String errorTxt) {
	    FragmentManager fm = getFragmentManager();
	    // An existing dialog under the same tag stops a second one, so at most one error dialog is
	    // shown at a time.
	    DialogFragment dialog = (DialogFragment)fm.findFragmentByTag(ERROR_DIALOG_TAG);
	    if (dialog != null) {
	    	return;
	    }
        dialog = ChoiseDialog.createOkDialog(getActivity().getApplication(), errorTxt );
        // The request code routes the dialog's result back to onActivityResult.
        dialog.setTargetFragment(BillInfoPreloadFragment.this, ERROR_DIALOG_REQUEST_CODE);
		dialog.show(fm, ERROR_DIALOG_TAG);
	}
	
    private void onAccountBanBenMsisdnLoaded() {
        if (getActivity() != null) {
			getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        }
		// A null Ban or null ben list opens nothing and leaves the progress bar shown.
		if (mBan != null) {
			if (mBan.mBens != null) {
				if (mBan.mBens.size() == 1) {
					openBillInfoFragment(mBan.mBanId, mBan.mBens.get(0).mBenId, mBan.mBens.get(0).mMsisdns, false);
				} else {
					displayData(mBan);
				}
			}
		}
    }
	
    /**
     * If no ben matches the App's ben id, an empty list is passed. If several match, the last one
     * wins.
     */
    private void displayData(Ban data) {
  		mRootView.setVisibility(View.VISIBLE);
          
		App app = App.getApplication();
  		ArrayList<MsisdnObject> list = new ArrayList<>();
		
  		for (Ben ben : data.mBens) {
  			if(ben.mBenId.equals(app.getBenId())) {
  				list =  ben.mMsisdns;
  			}
    	}
  		
  		
  		openBillInfoFragment(data.mBanId, app.getBenId(), list, false);
    }
    
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

}
