/*
 * Drives a two-step tariff change confirmation dialog. A Yes/No question is shown first; Yes swaps
 * the button row for an activation panel where the user types EMBG digits, which the field
 * listener copies into embgString. Activate starts a loader that checks those digits against the
 * current msisdn, and only a valid answer starts a second loader that submits the change with the
 * values unpacked from the arguments. The outcome is shown in an InfoDialog while this dialog
 * dismisses itself. Instances must come from create, since onCreateDialog reads the arguments
 * bundle without a null check.
 */
package com.tordarel.ecare.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.EmbgCodeFiled;
import com.tordarel.ecare.ui.RegularSerifTextView;
import com.tordarel.ecare.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeTariffDialog extends DialogFragment {

	/**
	 * Bundle keys shared by create, which writes them, and onCreateDialog, which reads them back.
	 */
	private static final String KEY_TARIFF_NAME = "tariff_name";
	private static final String KEY_TARIFF_ID = "tariff_id";
	private static final String KEY_PRODUCT_ID = "product_id";
	private static final String KEY_CUSTOMER_ID = "customer_id";
	private static final String KEY_CUSTOMER_TYPE = "customer_type";
	private static final String KEY_PRODUCT_GROUP = "product_group";
	private static final String KEY_BAN = "ban";
	private static final String KEY_PROMOTIONS = "promotions";

	/**
	 * Request code handed to the result InfoDialog together with this dialog's target fragment, so
	 * that fragment can tell the result came from a tariff change.
	 */
	public static int RESTART_TARIFF_CHANGE = 6;

	/**
	 * Both loader IDs live in this fragment's own LoaderManager, so they only need to differ from
	 * each other.
	 */
	public static int ELIGIBLE_SUBMIT_LOADER_ID = 1;
	public static int CHECK_EMBG_LOADER_ID = 0;

	TextView changeTariffDialogMessage;
	RegularSerifTextView changeTariffDialogCancelButton;
	View changeTariffDialogYesButton;
	View buttonsLayout;
	RelativeLayout activateTariffLayout;
	View activateTariffButton;
	RegularSerifTextView activateTariffCancelButton;
	View activateTariffEmbgCodeView;
	TextView activateTariffErrorMessage;

	/**
	 * Filled from the arguments in onCreateDialog and read later by the submit loader when it
	 * builds its request.
	 */
	private String tariffName;
	private String tariffId;
	private String productId;
	private String customerId;
	private String ban;
	private String productGroup;
	private String customerType;
	private String promotions;
	private Tracker mTracker;
	
	/**
	 * Holds whatever the EMBG field last reported; it is sent by the check loader and cleared
	 * after a rejected check.
	 */
	private String embgString;

	/**
	 * Stores every value in the arguments bundle so the fragment can be rebuilt by the framework
	 * with the same data; any argument may be null and is then also null in the fields.
	 */
	public static ChangeTariffDialog create(String tariffName, String tariffId,
			String productId, String customerId, String customerType, String productGroup, String ban, String promotions) {
		final ChangeTariffDialog dialog = new ChangeTariffDialog();
		Bundle args = new Bundle();
		args.putString(KEY_TARIFF_NAME, tariffName);
		args.putString(KEY_TARIFF_ID, tariffId);
		args.putString(KEY_PRODUCT_ID, productId);
		args.putString(KEY_CUSTOMER_ID, customerId);
		args.putString(KEY_CUSTOMER_TYPE, customerType);
		args.putString(KEY_PRODUCT_GROUP, productGroup);
		args.putString(KEY_BAN, ban);
		args.putString(KEY_PROMOTIONS, promotions);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The tracker is fetched here because every click handler and loader callback below sends
		// events through it.
		mTracker = App.getApplication().getDefaultTracker();
		Bundle args = getArguments();
		tariffName = args.getString(KEY_TARIFF_NAME);
		tariffId = args.getString(KEY_TARIFF_ID);
		productId = args.getString(KEY_PRODUCT_ID);
		customerId = args.getString(KEY_CUSTOMER_ID);
		customerType = args.getString(KEY_CUSTOMER_TYPE);
		productGroup = args.getString(KEY_PRODUCT_GROUP);
		ban = args.getString(KEY_BAN);
		promotions = args.getString(KEY_PROMOTIONS);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		
		// Inflated with a null parent because the view is attached to the AlertDialog later
		// through setView.
		View view = inflater.inflate(R.layout.change_tariff_dialog_layout, null);
		((TextView) view.findViewById(R.id.change_tariff_dialog_title))
		.setText(App.getApplication().getString("tariff_change_title_1"));
		changeTariffDialogMessage = ((TextView) view
				.findViewById(R.id.change_tariff_dialog_message));
		String checkString = App.getApplication().getString("tariff_change_check");
		// The looked-up text is used as a format pattern, with the tariff name filling its
		// placeholder.
		changeTariffDialogMessage.setText(String.format(checkString, tariffName));

		changeTariffDialogYesButton = view
				.findViewById(R.id.change_tariff_dialog_yes_button);
		changeTariffDialogYesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onYesButtonClicked();
			}
		});
		((TextView) changeTariffDialogYesButton.findViewById(R.id.button_text_view))
				.setText(App.getApplication().getString("yes"));

		changeTariffDialogCancelButton = (RegularSerifTextView) view
				.findViewById(R.id.change_tariff_dialog_cancel_button);
		changeTariffDialogCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice sends two events, one with the older category/action/label set and
				// one labelled for GA4.
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Tariff change")
						.setLabel("Choose No").setAction("Confirmation popup").build());
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
		                .setAction("button_press").setLabel("Tariff_change_no_GA4").build());
				dismiss();
			}
		});
		changeTariffDialogCancelButton.setText(App.getApplication().getString("no"));

		activateTariffLayout = (RelativeLayout) view
				.findViewById(R.id.activate_tariff_layout);
		// The activation part stays hidden until the user confirms the change
		activateTariffLayout.setVisibility(View.GONE);
		buttonsLayout = view.findViewById(R.id.buttons_layout);
		((TextView) view.findViewById(R.id.activate_tariff_message))
				.setText(App.getApplication().getString("tariff_change_embg_check"));

		activateTariffButton = view.findViewById(R.id.activate_tariff_button);
		activateTariffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Activate is the only entry point to the network steps; the submit step can only
				// follow a valid check result.
				checkEmbgForMsisdn();
			}
		});
		((TextView) activateTariffButton.findViewById(R.id.button_text_view))
				.setText(App.getApplication().getString("activate"));

		activateTariffCancelButton = (RegularSerifTextView) view
				.findViewById(R.id.activate_tariff_cancel_button);
		activateTariffCancelButton.setText(App.getApplication().getString("cancel"));
		activateTariffCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		activateTariffErrorMessage = (TextView) view
				.findViewById(R.id.activate_tariff_error_message);
		activateTariffErrorMessage.setText(App.getApplication().getString("tariff_change_embg_error"));
		// The error text is set now but shown only after the server rejects the entered digits.
		activateTariffErrorMessage.setVisibility(View.GONE);

		activateTariffEmbgCodeView = (View) view
				.findViewById(R.id.activate_tariff_embg_code_field);
		// The listener keeps embgString in step with the field, and the same error view is passed
		// to the field so it can manage that message too.
		EmbgCodeFiled.attach((ViewGroup)activateTariffEmbgCodeView, new EmbgCodeFiled.onTextChangeListener() {
			@Override
			public void textChanged(String embg) {
				embgString = embg;
			}
		}) .setErrorMessageTextView(activateTariffErrorMessage);

		AlertDialog dialog = builder.create();
		// A transparent window background lets the inflated layout's own background and shape
		// show, and the zero spacing in setView stops the dialog from padding it.
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setView(view, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setInverseBackgroundForced(true);
		return dialog;
	}

	private void checkEmbgForMsisdn() {
		// initLoader reuses an existing loader with the same ID instead of calling onCreateLoader
		// again, so the callbacks destroy each loader after a result; otherwise a second tap would
		// reuse the first request's digits.
		LoaderManager.getInstance(ChangeTariffDialog.this).initLoader(CHECK_EMBG_LOADER_ID, null,
				mCheckEmbgForMsisdnCallback);
		
	}
	
	/**
	 * Greys the question text, hides the Yes/No row and reveals the activation panel in its place,
	 * then logs the Yes choice.
	 */
	public void onYesButtonClicked() {
		changeTariffDialogMessage.setTextColor(App.getApplication().getResources().getColor(R.color.lava_medium_gray));
		buttonsLayout.setVisibility(View.GONE);
		activateTariffLayout.setVisibility(View.VISIBLE);
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Tariff change")
				.setLabel("Choose Yes").setAction("Confirmation popup").build());
		mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                .setAction("button_press").setLabel("Tariff_change_yes_GA4").build());
	}

	private final LoaderManager.LoaderCallbacks<JSONObject> mCheckEmbgForMsisdnCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

		@Override
		public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

			// The request holds the current msisdn plus the entered digits; a JSONException is
			// only logged, so the loader can still start with a partly filled body.
			JSONObject requestObject = new JSONObject();
			try {
				requestObject.put("msisdn", App.getApplication().getCurrentMsisdn());
				requestObject.put("lastEmbgNumbers", embgString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new HttpsAsyncTaskLoader(getActivity(), "https://api.telecom.example/mcarev3/api/api/ecare/checkEmbgForMsisdn",
					requestObject);
		}

		@Override
		public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
			// If the reply cannot be parsed or its return code is not OK, no view changes here;
			// only the loader is destroyed, so the user can tap Activate again.
			com.tordarel.ecare.network.ReturnInfo returnInfo = null;
			try {
				returnInfo = JsonUtils.extractReturnInfo(data);
			} catch (JsonUtils.InvalidDataException e) {
				e.printStackTrace();
			}
			if (returnInfo != null && returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
				try {
					// The validity flag is read from the GetTokenForCemSelfcare object; a missing
					// key throws and is caught below, leaving the panel as it was.
					JSONObject responseObject = data.getJSONObject("GetTokenForCemSelfcare");
					if(responseObject.getBoolean("validEmbgForMsisdn")){
						LoaderManager.getInstance(ChangeTariffDialog.this).initLoader(ELIGIBLE_SUBMIT_LOADER_ID, null,
								mEligibleSubmitCallback);
					}else{
						activateTariffErrorMessage.setVisibility(View.VISIBLE);
						// Once the error message is visible, both buttons are anchored below it so
						// it does not overlap them; repeating addRule on later failures sets the
						// same rule again.
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activateTariffButton.getLayoutParams();
						layoutParams.addRule(RelativeLayout.BELOW, R.id.activate_tariff_error_message);
						activateTariffButton.setLayoutParams(layoutParams);
						
						RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) activateTariffCancelButton.getLayoutParams();
						relParams.addRule(RelativeLayout.BELOW, R.id.activate_tariff_error_message);
						activateTariffCancelButton.setLayoutParams(relParams);
						
						// Clearing the stored digits means a retry sends an empty value unless the
						// field reports new input.
						embgString="";
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			LoaderManager.getInstance(ChangeTariffDialog.this).destroyLoader(CHECK_EMBG_LOADER_ID);

		}

		@Override
		public void onLoaderReset(Loader<JSONObject> loader) {

		}
	};

	private final LoaderManager.LoaderCallbacks<JSONObject> mEligibleSubmitCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

		@Override
		public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

			// The submit body combines session values from App with the tariff values passed to
			// create; promotions goes out as description and cugId is always empty.
			JSONObject requestObject = new JSONObject();
			try {
				requestObject.put("username", App.getApplication().getUsername());
				requestObject.put("msisdn", App.getApplication().getCurrentMsisdn());
				requestObject.put("tariffName", tariffName);
				requestObject.put("tariffId", tariffId);
				requestObject.put("productId", productId);
				requestObject.put("customerId", customerId);
				requestObject.put("ban", ban);
				requestObject.put("cugId", "");
				requestObject.put("productGroup", productGroup);
				requestObject.put("customerType", customerType);
				requestObject.put("description", promotions);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new HttpsAsyncTaskLoader(getActivity(), "https://api.telecom.example/mcarev3/api/api/ecare/eligibleSubmit",
					requestObject);
		}

		@Override
		public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {

			// This literal serves both as the default message and as the exact status text that
			// marks a pending or already active product.
			String infoMessage="The product is in process od activation, or is already activated, please refresh";
			com.tordarel.ecare.network.ReturnInfo returnInfo = null;
			try {
				returnInfo = JsonUtils.extractReturnInfo(data);
			} catch (JsonUtils.InvalidDataException e) {
				e.printStackTrace();
			}
			// An OK return code sends the successful-transaction events and shows an InfoDialog
			// whose text depends on statusMessage; other codes, or a reply that cannot be parsed,
			// get the system error message instead.
			if (returnInfo != null && returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {

				final String successMessage = App.getApplication().getString(
						"tariff_change_confrimation");
				try {
					JSONObject responceObject = data.getJSONObject("EligibleSubmit");
					if (responceObject.has("statusMessage")) {
						final String statusMessage = responceObject.getString("statusMessage");

						// Matching is by substring for success, for example "Change success" gives
						// the confirmation text and sets the tariff-changed flag, while the two
						// failure texts must match exactly.
						if (statusMessage.contains("Success")
								|| statusMessage.contains("success")) {
							infoMessage = App.getApplication().getString("tariff_change_confrimation");
							App.getApplication().setUserTariffChanged(true);
						}else if (statusMessage.equals("Cannot activate, overdue balance is not 0")) {
							infoMessage = App.getApplication().getString("tariff_change_unpaid_bill_txt");
							// When the looked-up text contains "missing" or "Missing", the English
							// status text is shown instead.
							if(infoMessage.contains("missing") || infoMessage.contains("Missing")){
								infoMessage = "Cannot activate, overdue balance is not 0";
							}
						}else if (statusMessage.equals(infoMessage)) {
							infoMessage = App.getApplication().getString("tc_pending_status");
							if(infoMessage.contains("missing") || infoMessage.contains("Missing")){
								infoMessage = "The product is in process od activation, or is already activated, please refresh";
							}
						}else {
							// Any unrecognised status, and a reply with no statusMessage, falls
							// back to the confirmation text without setting the tariff-changed
							// flag.
							infoMessage = successMessage;
						}

					}else {
						infoMessage = successMessage;
					}

					mTracker.send(new HitBuilders.EventBuilder().setCategory("Tariff change")
							.setLabel("successful transaction").setAction("Tariff change")
							.build());
					mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
	                .setAction("button_press").setLabel("Tariff_change_activation_GA4").build());
					// The dialog is dismissed first and the info dialog is shown after it, so it
					// can carry on this dialog's target fragment and request code; a JSONException
					// skips both steps.
					dismiss();
					DialogFragment infoDialog = InfoDialog.createInfoDialog(App.getApplication(),
							App.getApplication().getString("mcare"), infoMessage);
					infoDialog.setTargetFragment(getTargetFragment(), RESTART_TARIFF_CHANGE);
					infoDialog.show(getFragmentManager(), null);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Tariff change")
						.setLabel("unsuccessful transaction").setAction("Tariff change")
						.build());
				dismiss();
				InfoDialog.createInfoDialog(
						App.getApplication(),
						App.getApplication().getString("mcare"),
						App.getApplication().getString(
								"tariff_change_system_error_txt"))
						.show(getFragmentManager(), null);
			}

			// Destroying the loader here, on every path, makes a later submit build a new request
			// instead of reusing this result.
			LoaderManager.getInstance(ChangeTariffDialog.this).destroyLoader(ELIGIBLE_SUBMIT_LOADER_ID);

		}

		@Override
		public void onLoaderReset(Loader<JSONObject> loader) {

		}
	};

}
