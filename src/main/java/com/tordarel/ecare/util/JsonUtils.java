/*
 * Builds the JSON request pieces that the app's network calls send, and reads the status block and
 * date/time fields out of responses. Most builders read session values (user token, msisdn,
 * locale) from the App instance, wrap them in a nested object, and attach it to a request supplied
 * by the caller under "Credentials" or "LogInObject". The builders differ only in which fields
 * they include and which channel string they send. JSON failures in builders are reported through
 * Utils.sendException and swallowed, so the caller keeps the request without the nested key.
 * extractReturnInfo turns a real response, or the offline one made by
 * addNoConnectionObjectToJsonObject, into a ReturnInfo.
 */
package com.tordarel.ecare.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.tordarel.ecare.App;
import com.tordarel.ecare.model.Date;
import com.tordarel.ecare.model.DateAndHour;
import com.tordarel.ecare.model.Time;
import com.tordarel.ecare.network.ReturnInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static final String CHANNEL_MCARE = "mcare";
	public static final String CHANNEL_MCARE_ANDROID = "mcare_android";
	public static final String CHANNEL_MSC = "MSC";
	private static final String CHANNEL_ANDROID = "android";
	private static final String CHANNEL_ECARE = "ecare";
	/**
	 * Computed once, at class load, as "mcare" + version name + "android"; for example, version
	 * 4.1 gives "mcare4.1android", and a failed version lookup gives "mcareandroid".
	 * App.getApplication() must already return the running application when this class is first
	 * touched.
	 */
	public static final String CHANNEL = CHANNEL_MCARE + getVersion(App.getApplication()) + CHANNEL_ANDROID;
	/**
	 * Uses the same version lookup as CHANNEL, so it is empty when the package can't be found.
	 */
	public static final String APP_VERSION_NAME = JsonUtils.getVersion(App.getApplication());



	private JsonUtils() {}

	/**
	 * Reads the version name from this app's own package info. NameNotFoundException becomes an
	 * empty string, so callers that concatenate the result never see the exception.
	 */
	public static String getVersion(Application app) {
		PackageInfo pInfo = null;
		try {
			pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			return "";
		}
		return pInfo.versionName;
	}

	/**
	 * Replaces any existing "Credentials" entry with the token, the stored msisdn, the locale and
	 * the versioned CHANNEL. The nested object is attached last, so if an earlier put fails,
	 * mainParameters is left without the key and the error is only reported, not thrown.
	 */
	public static void addCredentialsToJsonObject(Application application, JSONObject mainParameters) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("userToken", mApp.getUserToken());
			credentials.put("msisdn", mApp.getMsisdn());
			credentials.put("language", mApp.getLocale());
			credentials.put("channel", CHANNEL);
			mainParameters.put("Credentials", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Minimal credentials: token and stored msisdn only, with no language or channel field.
	 */
	public static void addMainCredentialsToJsonObject(Application application, JSONObject mainParameters) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("userToken", mApp.getUserToken());
			credentials.put("msisdn", mApp.getMsisdn());
			mainParameters.put("Credentials", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Like addCredentialsToJsonObject, but sends the msisdn passed by the caller instead of the
	 * one stored in App.
	 */
	public static void addCredentialsToSubscriberConsentJsonObject(Application application, JSONObject mainParameters, String msisdn) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("userToken", mApp.getUserToken());
			credentials.put("msisdn", msisdn);
			credentials.put("language", mApp.getLocale());
			credentials.put("channel", CHANNEL);
			mainParameters.put("Credentials", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Uses the caller's msisdn and the CHANNEL_MSC channel, and sends no language field.
	 */
	public static void addCredentialsToConsentJsonObject(Application application, JSONObject mainParameters, String msisdn) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("userToken", mApp.getUserToken());
			credentials.put("msisdn", msisdn);
			credentials.put("channel",  CHANNEL_MSC);
			mainParameters.put("Credentials", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Sends the bare "mcare" channel, without the version suffix that CHANNEL carries.
	 */
	public static void addCredentialsWithMcareChannelJsonObject(Application application, JSONObject mainParameters) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("userToken", mApp.getUserToken());
			credentials.put("msisdn", mApp.getMsisdn());
			credentials.put("channel",  CHANNEL_MCARE);
			mainParameters.put("Credentials", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Same fields as addCredentialsToJsonObject except the channel, which is a literal string
	 * rather than the versioned CHANNEL.
	 */
	public static void addEbilActivateCredentialsToJsonObject(Application application, JSONObject mainParameters) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("userToken", mApp.getUserToken());
			credentials.put("msisdn", mApp.getMsisdn());
			credentials.put("language", mApp.getLocale());
			credentials.put("channel",  "mcare-Android");
			mainParameters.put("Credentials", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new object instead of filling one from the caller, and takes the msisdn from
	 * getCurrentMsisdn rather than getMsisdn. A JSONException is only printed, not reported, and
	 * any fields put before the failure stay in the result.
	 */
	public static JSONObject createOptionParams(String mTag) {

		JSONObject mOptionsParams = new JSONObject();

		App mApp = App.getApplication();

		try {
			mOptionsParams.put("tag", mTag);
			mOptionsParams.put("language", mApp.getLocale());
			mOptionsParams.put("msisdn", mApp.getCurrentMsisdn());
			mOptionsParams.put("channel", JsonUtils.CHANNEL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d("getOptions", "optionParams: "+mOptionsParams);

		return mOptionsParams;
	}

	/**
	 * Login payload under "LogInObject" built from the given username and password;
	 * isFullTimeLogin is stored as a JSON boolean.
	 */
	public static void addLoginObjectToJSONObject(Application application, JSONObject mainParameters,
	                                              String username, String password, boolean isFullTimeLogin) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("username", username);
			credentials.put("password", password);
			credentials.put("channel", CHANNEL);
			credentials.put("language", mApp.getLocale());
			credentials.put("isFullTimeLogin", isFullTimeLogin);
			mainParameters.put("LogInObject", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Same as addLoginObjectToJSONObject, but identifies the user with the "loginalias" key
	 * instead of "username".
	 */
	public static void addLoginAliasObjectToJSONObject(Application application, JSONObject mainParameters,
	                                              String loginAlias, String password, boolean isFullTimeLogin) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("loginalias", loginAlias);
			credentials.put("password", password);
			credentials.put("channel", CHANNEL);
			credentials.put("language", mApp.getLocale());
			credentials.put("isFullTimeLogin", isFullTimeLogin);
			mainParameters.put("LogInObject", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the login payload from the username and password already held by App. Unlike the
	 * overload that takes explicit values, it sends no isFullTimeLogin field.
	 */
	public static void addLoginObjectToJsonObject(Application application, JSONObject mainParameters) {
		App mApp = (App) application;
		try {
			// Build credentials
			JSONObject credentials = new JSONObject();
			credentials.put("username", mApp.getUsername());
			credentials.put("password", mApp.getPassword());
			credentials.put("channel", CHANNEL);
			credentials.put("language", mApp.getLocale());
			mainParameters.put("LogInObject", credentials);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Creates a response in the server's own shape, with ReturnCode 10 and Description
	 * "connection_problem". Offline handling can then pass through the nested "ReturnInfo" branch
	 * of extractReturnInfo, just like a real reply.
	 */
	public static JSONObject addNoConnectionObjectToJsonObject(Application application) {
		App mApp = (App) application;

		JSONObject mainParameters = new JSONObject();

		try {
			JSONObject returnInfo = new JSONObject();
			returnInfo.put("ReturnCode", 10);
			returnInfo.put("Reason", "Проблем со конекција");
			returnInfo.put("Description", "connection_problem");
			mainParameters.put("ReturnInfo", returnInfo);
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
		return mainParameters;
	}

	/**
	 * Puts "contractPassword" at the top level of the request, not inside "Credentials", and only
	 * when App reports having one; otherwise the object is left untouched.
	 */
	public static void addContractPasswordToJsonObjectIfAvailable(Application application, JSONObject mainParameters) {
		App mApp = (App) application;

		if ( !mApp.hasContractPassword() ) {
			return;
		}

		try {
			mainParameters.put("contractPassword", mApp.getContractPassword());
		} catch (JSONException e) {
			Utils.sendException(mApp.getApplicationContext(), mApp.getDefaultTracker(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Carries no message or cause; thrown for a null response or for a malformed status block.
	 */
	public static class InvalidDataException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A nested "ReturnInfo" object takes priority. Otherwise the status fields are read from the
	 * top level when "ReturnCode" is present; for example,
	 * {"ReturnCode":0,"Reason":"","Description":""} takes that branch. A response with neither
	 * yields a default ReturnInfo. Once a branch is chosen, all three keys are required: a missing
	 * key, or a code that can't be read as an int, is reported and becomes InvalidDataException.
	 */
	public static ReturnInfo extractReturnInfo(JSONObject jsonResponse) throws InvalidDataException {
		if ( jsonResponse == null ) {
			throw new InvalidDataException();
		}

		try {
			if (jsonResponse.has("ReturnInfo")) {
				JSONObject jsonReturnInfo = jsonResponse.getJSONObject("ReturnInfo");

				ReturnInfo returnInfo = new ReturnInfo();
				returnInfo.mReturnCode = jsonReturnInfo.getInt("ReturnCode");
				returnInfo.mReason = jsonReturnInfo.getString("Reason");
				returnInfo.mDescription = jsonReturnInfo.getString("Description");

				return returnInfo;
			} else if(jsonResponse.has("ReturnCode")) {
				ReturnInfo returnInfo = new ReturnInfo();
				returnInfo.mReturnCode = jsonResponse.getInt("ReturnCode");
				returnInfo.mReason = jsonResponse.getString("Reason");
				returnInfo.mDescription = jsonResponse.getString("Description");

				return returnInfo;
			} else {
				return new ReturnInfo();
			}
		} catch (JSONException e) {
			// Reports through the App singleton because this static method receives no
			// Application.
			Utils.sendException(App.getApplication().getApplicationContext(), App.getApplication().getDefaultTracker(), e);
			throw new InvalidDataException();
		}
	}

	/**
	 * Copies the fields in order, so a missing key throws after the earlier fields are already
	 * set. For example, a missing "month" leaves hour and day assigned on the model.
	 */
	public static void parseDateAndHour(DateAndHour model, JSONObject jsonObject) throws JSONException {
		model.mHour = jsonObject.getString("hour");
		model.mDay = jsonObject.getString("day");
		model.mMonth = jsonObject.getString("month");
		model.mYear = jsonObject.getString("year");
	}

	/**
	 * Has the same partial-fill behaviour as parseDateAndHour, for day, month and year.
	 */
	public static void parseDate(Date model, JSONObject jsonObject) throws JSONException {
		model.mDay = jsonObject.getString("day");
		model.mMonth = jsonObject.getString("month");
		model.mYear = jsonObject.getString("year");
	}

	/**
	 * Has the same partial-fill behaviour as parseDateAndHour, for hour, minute and second.
	 */
	public static void parseTime(Time model, JSONObject jsonObject) throws JSONException {
		model.mHour = jsonObject.getString("hour");
		model.mMinute = jsonObject.getString("minute");
		model.mSecond = jsonObject.getString("second");
	}
}
