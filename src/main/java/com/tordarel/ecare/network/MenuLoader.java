/*
 * Fetches the app's menu from the server through HttpsAsyncTaskLoader and reports the outcome to a
 * MenuListener on the thread that created the object. Depending on loadType, the constructor
 * starts either the menu loader directly or the version loader. The version callback compares the
 * server version with App and starts the menu loader only when the stored version is out of date;
 * otherwise it reports success at once. A successful menu load builds a Menu, stores it in App and
 * records the login mode, and each callback destroys its own loader once it has handled the
 * result.
 */
package com.tordarel.ecare.network;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordarel.ecare.App;
import com.tordarel.ecare.ui.Menu;
import com.tordarel.ecare.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuLoader {

    public interface MenuListener {
        void onGetMenuSuccess();

        void onGetMenuError(String errorMessage, int errorDialogRequestCode);
    }

    /**
     * Request codes passed to onGetMenuError so the listener can tell which step failed; they are
     * separate from the loader IDs even where the numbers match.
     */
    public static final int ERROR_DIALOG_MENU_REQUEST_CODE = 1;
    public static final int ERROR_DIALOG_MENU_VERSION_REQUEST_CODE = 2;
    /**
     * Loader IDs within the activity's LoaderManager; the constructor compares loadType with
     * MENU_LOADER_ID, and any other value starts the version check.
     */
    public static final int MENU_VERSION_LOADER_ID = 2;
    public static final int MENU_LOADER_ID = 1;

    private final FragmentActivity mActivity;
    private final MenuListener mListener;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * MenuLoader; every listener call goes through it.
     */
    private final Handler mHandler;
    private final boolean mIsMsisdnLogin;

    public MenuLoader(FragmentActivity activity, MenuListener listener, int loadType, boolean isMsisdnLogin) {
        mHandler = new Handler();
        mActivity = activity;
        mListener = listener;
        mIsMsisdnLogin = isMsisdnLogin;

        // initLoader reuses an existing loader with the same ID rather than creating one, which is
        // why each callback destroys its loader when done.
        if(loadType == MENU_LOADER_ID)
            LoaderManager.getInstance(mActivity).initLoader(MENU_LOADER_ID, null, mGetMenuLoaderCallbacks);
        else
            LoaderManager.getInstance(mActivity).initLoader(MENU_VERSION_LOADER_ID, null, mLoaderMenuVersionCallbacks);
    }

    /**
     * Looks up a localized text by key in App; used for fixed fallback keys and, in the menu
     * callback, for a server description taken as a key.
     */
    private String getString(String key) {
        return ((App)mActivity.getApplication()).getString(key);
    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mGetMenuLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The parameters are built once, when the loader is created, from the msisdn and
            // locale App holds at that moment.
            return new HttpsAsyncTaskLoader(mActivity, "https://ecare-api.example/mcarev3/api/api/ecare/getMenu", createParamsGetMenu());
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {

            boolean success = false;
            String errorMessage = null;
            try {
                // A non-OK code keeps success false and takes the server's description as the text
                // key; a parse failure leaves errorMessage null, so the fixed menu_request_failed
                // key is used.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    JSONArray menu = data.getJSONArray("menuItem");
                    Menu mainMenu = new Menu(menu);

                    App app = App.getApplication();
                    app.setMenu(mainMenu);

                    success = true;
                } else {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (success) {
                mHandler.post(() -> {
                    // The login flags are saved only after a menu was stored, and inside the
                    // posted task, so they are set before the listener runs.
                    App.getApplication().setMsisdnLogin(mIsMsisdnLogin);
                    App.getApplication().saveUserLoggedInWithoutUsername(mIsMsisdnLogin);
                    mListener.onGetMenuSuccess();
                });
            } else {
                final String errMesage = getString(errorMessage == null ? "menu_request_failed" : errorMessage);
                mHandler.post(() -> mListener.onGetMenuError(errMesage, ERROR_DIALOG_MENU_REQUEST_CODE));
            }

            // Destroying the loader drops its cached reply, so a later initLoader with this ID
            // sends a fresh request.
            LoaderManager.getInstance(mActivity).destroyLoader(MENU_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    /**
     * A failed put is only printed, so the loader may receive a partly filled object.
     */
    private JSONObject createParamsGetMenu() {
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("msisdn", App.getApplication().getMsisdn());
            parameter.put("language", App.getApplication().getLocale());
            parameter.put("channel", JsonUtils.CHANNEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parameter;

    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderMenuVersionCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The version call sends an empty JSON object as its parameters.
            return new HttpsAsyncTaskLoader(mActivity, "https://ecare-api.example/mcarev3/api/api/ecare/getMenuVersion", new JSONObject());
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean success = false;
            String errorMessage = null;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;
                } else {
                    errorMessage = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (success) {
                mHandler.post(() -> {
                    try {
                        // If the reply has no version string, the JSONException is printed and the
                        // listener gets no callback from this task.
                        String serverMenuVersion = data.getString("version");
                        App app = (App) mActivity.getApplication();
                        // When the versions differ, the new one is stored and the menu loader's
                        // result, not this one, reaches the listener.
                        if(!app.isMenuVersionUpToDate(serverMenuVersion)) {
                            app.setMenuVersion(serverMenuVersion);
                            LoaderManager.getInstance(mActivity).initLoader(MENU_LOADER_ID, null,
                                    mGetMenuLoaderCallbacks);
                        } else {
                            mListener.onGetMenuSuccess();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } else {
                // Unlike the menu callback, a server description here is passed to the listener as
                // the message itself; only the fallback is looked up with getString.
                if (errorMessage == null) {
                    errorMessage = getString("menu_version_request_failed");
                }
                final String errMsg = errorMessage;
                mHandler.post(() -> mListener.onGetMenuError(errMsg, ERROR_DIALOG_MENU_VERSION_REQUEST_CODE));
            }

            // Runs before the posted task, so the menu loader started there is a separate loader
            // under its own ID.
            LoaderManager.getInstance(mActivity).destroyLoader(MENU_VERSION_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };
}
