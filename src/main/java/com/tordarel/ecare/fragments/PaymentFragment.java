/*
 * Builds a payment request from the launch arguments and app-wide user data, posts it to an
 * external payment page in a WebView, and turns the page's redirect to a result address into
 * app-level effects. create stores the amount, bill id, msisdn and an origin flag in the arguments
 * bundle. onCreateView reads them back, adds the user name, phone and a timestamp, and asks
 * PaymentGenHelper for the request body. When the WebView starts loading one of two fixed result
 * addresses, the fragment flags three cached bill views for refresh, logs a Firebase payment event
 * and asks MainActivity to show the result dialog.
 */
package com.tordarel.ecare.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.NetworkUtils;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.PaymentGenHelper;
import com.tordarel.ecare.util.PaymentType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class PaymentFragment extends Fragment {

    /**
     * Read from the arguments only when a result address is reached; it chooses between the
     * account variant and the other variant of the logged payment type.
     */
    private boolean isFromAccountStatus;

    private Tracker mTracker;

    public PaymentFragment() {
    }

    /**
     * The Id parameter is stored as "billId" and later read as merchantId, while msisdn is read as
     * billRef, so callers must pass values in this order.
     */
    public static PaymentFragment create(String amount, String Id, String msisdn, boolean isFromAccountStatus) {
        PaymentFragment paymentFragment = new PaymentFragment();
        Bundle data = new Bundle();
        data.putString("amount", amount);
        data.putString("billId", Id);
        data.putString("msisdn", msisdn);
        data.putBoolean("isFromAccountStatus", isFromAccountStatus);
        paymentFragment.setArguments(data);
        return paymentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override public void onResume() {
        super.onResume();
        mTracker.setScreenName("Payment Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Payment Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_payment, null);

        final WebView webView = root.findViewById(R.id.web_view);

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        };
        webView.setWebViewClient(client);

        PaymentGenHelper generator = new PaymentGenHelper();
        App app = App.getApplication();
        String payReqData = null;
        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setBillInfoScrollAttributes();
            App.getApplication().setShowChooseBenBanDialog(true);
        }
        // Any exception while reading the arguments or generating the data leaves payReqData null,
        // so nothing is posted and the WebView stays empty.
        try {
            String name = app.getUsername();
            String amount = getArguments().getString("amount");
            String phone = app.getMsisdn();
            String merchantId = getArguments().getString("billId");
            String billRef = getArguments().getString("msisdn");
            // English locale with 24-hour "HH", so 14:05:09 is formatted as 14:05:09.
            String dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());

            PaymentGenHelper.PaymentDetails paymentDetails = new PaymentGenHelper.PaymentDetails(name, phone, dateStr);
            payReqData = generator.generatePaymentRequestData(amount, merchantId, billRef, paymentDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.requestFocus(View.FOCUS_DOWN);
        // A touch down or up gives the WebView focus so fields on the page can take keyboard
        // input; returning false still lets the WebView handle the touch itself.
        webView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
            }
            return false;
        });
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The URL is compared by exact string equality, so an address with extra query
                // parameters matches neither branch.
                if (url.equals("https://ecare.example/mcarev3/api/api/ecare/onCsyFailUrl")) {
                    // The refresh flags are set before the activity check, so they still apply if
                    // the fragment is detached when the redirect arrives.
                    App.getApplication().setRefreshLastBillsAccount(true);
                    App.getApplication().setRefreshLastBillsBills(true);
                    App.getApplication().setRefreshLastBillsDetails(true);
                    if (getActivity() != null) {
                        if (getArguments() != null) {
                            isFromAccountStatus = getArguments().getBoolean("isFromAccountStatus");
                            // For a PREPAID profile, isFromAccountStatus true gives
                            // ACCOUNT_RECHARGE_PGW and false gives RECHARGE_PGW; any other profile
                            // gives BILL_FROM_ACCOUNT or BILL_FROM_BILLS in the same way.
                            FirebaseLogHelper.sendFirebaseEventPaymentUnsuccessful(App.getApplication().getProfileType() == ProfileType.PREPAID ? (isFromAccountStatus ? PaymentType.ACCOUNT_RECHARGE_PGW : PaymentType.RECHARGE_PGW) : (isFromAccountStatus ? PaymentType.BILL_FROM_ACCOUNT : PaymentType.BILL_FROM_BILLS), getArguments().getString("amount"), getArguments().getString("billId"));
                            ((MainActivity)getActivity()).openPaymentResultDialog(false, getArguments().getString("amount"), getArguments().getString("billId"));
                        }
                    }
                } else if (url.equals("https://ecare.example/mcarev3/api/api/ecare/onCsyOkUrl")) {
                    App.getApplication().setRefreshLastBillsAccount(true);
                    App.getApplication().setRefreshLastBillsBills(true);
                    App.getApplication().setRefreshLastBillsDetails(true);
                    if (getActivity() != null) {
                        if (getArguments() != null) {
                            isFromAccountStatus = getArguments().getBoolean("isFromAccountStatus");
                            // Uses the same type selection as the failure branch, but logs a
                            // success event and opens the dialog with true.
                            FirebaseLogHelper.sendFirebaseEventPaymentSuccess(App.getApplication().getProfileType() == ProfileType.PREPAID ? (isFromAccountStatus ? PaymentType.ACCOUNT_RECHARGE_PGW : PaymentType.RECHARGE_PGW) : (isFromAccountStatus ? PaymentType.BILL_FROM_ACCOUNT : PaymentType.BILL_FROM_BILLS), getArguments().getString("amount"), getArguments().getString("billId"));
                            ((MainActivity)getActivity()).openPaymentResultDialog(true, getArguments().getString("amount"), getArguments().getString("billId"));
                        }
                    }
                }
            }
        };

        webView.setWebViewClient(webViewClient);
        // JavaScript is turned on so scripts on the payment page can run, and a WebChromeClient
        // gives the page's browser-level callbacks a handler.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // The request body is posted only if generation succeeded; the target address goes through
        // NetworkUtils.serverUrl and the body is converted to bytes by EncodingUtils.
        if (payReqData != null)
            webView.postUrl(NetworkUtils.serverUrl("https://www.cpay.com.mk:443/client/Page/default.aspx?xml_id=/mk-MK/.loginToPay/.simple/"),
                    EncodingUtils.getBytes(payReqData, "BASE64"));
        return root;
    }

    private String getString (String key){
        return App.getApplication().getString(key);
    }
}
