/*
 * Shows the tracking state of one order that the application object holds as JSON. onCreate copies
 * the JSON fields into an Order before any view exists, and onCreateView then binds them to labels
 * and builds a four-step vertical stepper. getStep maps the order's status string to a number from
 * 1 to 7. Numbers 1 to 4 decide which stepper step is completed or current, while 5 to 7 appear
 * only in the status text above the stepper. Three parallel switch methods give each number its
 * title, subtitle and icon, and all label text is looked up by key through the application. While
 * resumed, a scroll listener forwards the main scroll view's position to the host's
 * OnScrollChangedCallback, which onAttach requires.
 */
package com.tordarel.ecare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Order;
import com.tordarel.ecare.model.OrderTrackingStep;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import ernestoyaquello.com.verticalstepperform.Step;
import ernestoyaquello.com.verticalstepperform.VerticalStepperFormView;
import ernestoyaquello.com.verticalstepperform.listener.StepperFormListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTrackingFragment extends Fragment implements StepperFormListener
{
    /**
     * Status strings grouped by the step they map to. getStep checks the lists in declaration
     * order, so a status placed in two lists takes the earlier step. A status in none of them
     * becomes step 7.
     */
    private static final List<String> orderProcessingArray = Arrays.asList("AUTO_SUBMITTED","AUTO_GOT_SERIAL","AUTO_DOCS_TRANSFERED_TOSAP","MANUAL_SUBMITTED","MANUAL_InProgress","MANUAL_1stCall","MANUAL_2ndCall","MANUAL_3rdCall","MANUAL_WaitForCust","MANUAL_WaitForStock");
    private static final List<String> orderReadyForDeliveryArray = Arrays.asList("AUTO_DELIVERY_PACKAGE_READY");
    private static final List<String> orderDuringDeliveryArray = Arrays.asList("AUTO_DELIVERY_ONGOING","MANUAL_DocsSent");
    private static final List<String> orderDeliveredArray = Arrays.asList("AUTO_SUCCESS_DELIVERY","MANUAL_CLOSED_SUCCESS_ORDER");
    private static final List<String> orderCanceledArray = Arrays.asList("AUTO_CUST_CANCELED_ORDER","AUTO_AGENT_CANCELED_ORDER","MANUAL_CLOSED_CANCELED_ORDER");
    private static final List<String> orderFailedDeliveryArray = Arrays.asList("AUTO_FAILED_DELIVERY");

    private TextView orderStatusTitle;
    private TextView orderTrackingLastChangeTitle;
    private TextView orderTrackingLastChange;
    private TextView orderTrackingOrderTitle;
    private TextView orderTrackingOrderStatus;
    private TextView orderTrackingOrderStatusDescription;
    private TextView orderTrackingOrderStatusCanceledReason;
    private TextView orderTrackingDetailsTitle;
    private TextView orderTrackingDeliveryDeviceName;
    private TextView orderTrackingDeliveryDeviceTitle;
    private TextView orderTrackingDeliveryAddressTitle;
    private TextView orderTrackingDeliveryAddress;
    private TextView orderTrackingDeliveryCity;
    private TextView orderTrackingDeliveryName;
    private TextView orderTrackingPhoneContactTitle;
    private TextView orderTrackingPhoneContact;
    private TextView orderTrackingCustomerSupport;
    private TextView orderTrackingOrderNumber;
    private VerticalStepperFormView orderStepperForm;

    private NestedScrollView mainScrollView;

    private Tracker mTracker;
    private OnScrollChangedCallback mCallback;

    /**
     * Filled by parseData during onCreate, plus mmName in setupViews, and then read by getStep,
     * getSubtitle and the label bindings.
     */
    private Order order = new Order();

    public OrderTrackingFragment() {
        // Required empty public constructor
    }

    public static OrderTrackingFragment newInstance() {
        OrderTrackingFragment fragmentPackageSwitch = new OrderTrackingFragment();

        return fragmentPackageSwitch;
    }

    /** Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment OrderTrackingFragment.
     */
    public static OrderTrackingFragment create() {
        // Adds an empty arguments bundle to a plain instance; nothing in this fragment reads any
        // arguments.
        OrderTrackingFragment fragment = newInstance();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedsInstance) {
        super.onActivityCreated(savedsInstance);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the screen-view hit that onResume sends.
        mTracker = App.getApplication().getDefaultTracker();

        // The cast assumes the host is MainActivity; any other non-null host throws
        // ClassCastException here.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOrderTrackingScrollAttributes();
        }
        // Must run in onCreate so the order fields are set before onCreateView and setupViews read
        // them.
        parseData();
    }

    private void parseData() {
        // JSONObject.getString throws JSONException for a missing key. The single catch stops at
        // the first missing field, so this method assigns none of the fields after it.
        JSONObject orderTrackingInfo = App.getApplication().getOrderTrackingInfo();
        try {
            order.webShopOrderId = orderTrackingInfo.getString("webShopOrderId");
            order.dateEntered = orderTrackingInfo.getString("dateEntered");
            order.statusOrder = orderTrackingInfo.getString("statusOrder");
            order.customerContactPhone = orderTrackingInfo.getString("customerContactPhone");
            order.customerFirstName = orderTrackingInfo.getString("customerFirstName");
            order.customerLastName = orderTrackingInfo.getString("customerLastName");
            order.addressName = orderTrackingInfo.getString("addressName");
            order.addressNumber = orderTrackingInfo.getString("addressNumber");
            order.addressCity = orderTrackingInfo.getString("addressCity");
            order.msisdn = orderTrackingInfo.getString("msisdn");
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.order_tracking_fragment, null, false);

        setupViews(view);

        return
                view;
    }

    private void setupViews(View view)
    {
        mainScrollView = view.findViewById(R.id.mainScrollView);

        orderStepperForm = view.findViewById(R.id.orderTrackingStepperForm);

        orderStatusTitle = view.findViewById(R.id.orderStatusTitle);
        orderStatusTitle.setText(getString("order_tracking_status"));
        orderTrackingLastChangeTitle = view.findViewById(R.id.orderTrackingLastChangeTitle);
        orderTrackingLastChangeTitle.setText(getString("order_tracking_last_change"));
        orderTrackingLastChange = view.findViewById(R.id.orderTrackingLastChange);
        // formatDate gives an empty string when dateEntered was never parsed.
        orderTrackingLastChange.setText(formatDate(order.dateEntered));

        orderTrackingOrderTitle = view.findViewById(R.id.orderTrackingOrderTitle);
        orderTrackingOrderTitle.setText(getString("order_tracking_order_number")+":");
        orderTrackingOrderStatus = view.findViewById(R.id.orderTrackingOrderStatus);
        orderTrackingOrderStatusDescription = view.findViewById(R.id.orderTrackingOrderStatusDescription);
        orderTrackingOrderStatusCanceledReason = view.findViewById(R.id.orderTrackingOrderStatusCanceledReason);
        orderTrackingDetailsTitle = view.findViewById(R.id.orderTrackingDetailsTitle);
        orderTrackingDetailsTitle.setText(getString("order_tracking_details"));
        orderTrackingDeliveryDeviceTitle = view.findViewById(R.id.orderTrackingDeliveryDeviceTitle);
        orderTrackingDeliveryDeviceTitle.setText(getString("order_tracking_delivery_device")+":");
        orderTrackingDeliveryDeviceName = view.findViewById(R.id.orderTrackingDeliveryDeviceName);
        // mmName is read separately, so a missing device name hides only this label and does not
        // abort the other fields in parseData.
        JSONObject orderTrackingInfo = App.getApplication().getOrderTrackingInfo();
        try {
            order.mmName = orderTrackingInfo.getString("mmName");
            orderTrackingDeliveryDeviceName.setText(order.mmName);
            orderTrackingDeliveryDeviceName.setVisibility(View.VISIBLE);
        } catch (JSONException e){
            orderTrackingDeliveryDeviceName.setVisibility(View.GONE);
        }
        orderTrackingDeliveryAddressTitle = view.findViewById(R.id.orderTrackingDeliveryAddressTitle);
        orderTrackingDeliveryAddressTitle.setText(getString("order_tracking_delivery_address")+":");
        orderTrackingDeliveryAddress = view.findViewById(R.id.orderTrackingDeliveryAddress);
        // String concatenation prints a null field as "null", so an address field that parseData
        // never reached shows that word.
        orderTrackingDeliveryAddress.setText(order.addressName + " " + order.addressNumber);
        orderTrackingDeliveryCity = view.findViewById(R.id.orderTrackingDeliveryCity);
        orderTrackingDeliveryCity.setText(order.addressCity);
        orderTrackingDeliveryName = view.findViewById(R.id.orderTrackingDeliveryName);
        orderTrackingDeliveryName.setText(order.customerFirstName + " " + order.customerLastName);
        orderTrackingPhoneContactTitle = view.findViewById(R.id.orderTrackingPhoneContactTitle);
        orderTrackingPhoneContactTitle.setText(getString("order_tracking_phone_contact")+":");
        // Only a leading "389" is replaced: "389XY" becomes "0XY", and a number starting otherwise
        // is shown unchanged.
        orderTrackingPhoneContact = view.findViewById(R.id.orderTrackingPhoneContact);
        // Show the contact number with a local prefix instead of the country code
        orderTrackingPhoneContact.setText(order.customerContactPhone == null ? "" : order.customerContactPhone.replaceFirst("^389", "0"));
        orderTrackingCustomerSupport = view.findViewById(R.id.orderTrackingCustomerSupport);
        orderTrackingCustomerSupport.setText(getString("order_tracking_customer_support"));
        // Opens the support chooser only when the host is MainActivity; with any other host, or
        // when detached, the tap does nothing.
        orderTrackingCustomerSupport.setOnClickListener(v -> {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).replaceFragment(SupportChooseFragment.create(), true);
            }
        });
        orderTrackingOrderNumber = view.findViewById(R.id.orderTrackingOrderNumber);
        orderTrackingOrderNumber.setText(order.webShopOrderId);

        // Must come after every findViewById above, because setOrderSteps writes the status,
        // description and reason labels.
        setOrderSteps();
    }

    private void setOrderSteps()
    {
        // Only steps 1 to 4 go into the stepper; the final states 5 to 7 never get a stepper
        // entry.
        List<Step<?>> steps = new ArrayList<>();
        int currentStep = getStep();
        for (int i = 1; i <= 4; i++){
            // Steps before the current one are completed only while the order is still in steps 1
            // to 4. For currentStep 3, steps 1 and 2 are completed, 3 is current and 4 is pending.
            // For currentStep 5, 6 or 7, nothing is completed or current, so all four show as
            // uncompleted.
            boolean completed = i < currentStep && currentStep < 5;
            boolean current = i == currentStep;

            OrderTrackingStep orderStep = new OrderTrackingStep(getStepTitle(i), getSubtitle(i), getStepIcon(i));
            if (completed)
                orderStep.markAsCompleted(true);
            else if (current) {
                // The status label is written here for steps 1 to 4 and in the block below for
                // steps 5 to 7.
                orderTrackingOrderStatus.setText(getStepTitle(i));
                orderStep.markAsUncompleted(null, false, true);
            }
            else
                orderStep.markAsUncompleted(null, false, false);

            steps.add(orderStep);
        }

        // Steps above 4 are final states shown outside the stepper
        if (currentStep > 4) {
            // For step 6 the subtitle is empty, so the description label is left as the layout
            // defines it. For steps 5 and 7 it shows the canceled or processing text.
            orderTrackingOrderStatus.setText(getStepTitle(currentStep));
            if (currentStep == 5) { //Order canceled
                orderTrackingOrderStatusCanceledReason.setVisibility(View.VISIBLE);
                // Only the canceled state (5) shows the reason line; 6 and 7 hide it.
                orderTrackingOrderStatusCanceledReason.setText(getString("order_tacking_failed_reason"));
            } else {
                orderTrackingOrderStatusCanceledReason.setVisibility(View.GONE);
            }
            if (!getSubtitle(currentStep).isEmpty()) {
                orderTrackingOrderStatusDescription.setVisibility(View.VISIBLE);
                orderTrackingOrderStatusDescription.setText(getSubtitle(currentStep));
            }
        } else {
            orderTrackingOrderStatusDescription.setVisibility(View.GONE);
        }

        // Colors are set before setup and init so the stepper is drawn with them.
        orderStepperForm
                .setColors(R.color.lava_red, R.color.lava_black);
        // This fragment is passed as the form listener, and its listener callbacks below do
        // nothing.
        orderStepperForm
                .setup(this, steps).init();
    }

    private int getStep(){
        int currentStep;
        String order = this.order.statusOrder;
        if (orderProcessingArray.contains(order)) //Order processing
            currentStep = 1;
        else if (orderReadyForDeliveryArray.contains(order)) //Order ready for delivery
            currentStep = 2;
        else if (orderDuringDeliveryArray.contains(order)) //Order during delivery
            currentStep = 3;
        else if (orderDeliveredArray.contains(order)) //Order delivered
            currentStep = 4;
        else if (orderCanceledArray.contains(order)) //Order canceled
            currentStep = 5;
        else if (orderFailedDeliveryArray.contains(order)) //AUTO_FAILED_DELIVERY
            currentStep = 6;
        else
            currentStep = 7; //Order processing
        return currentStep;
    }

    /**
     * Keys per step number 1 to 7; any other number gives an empty title.
     */
    private String getStepTitle(int step){
        String title;
        switch (step){
            case 1:
                title = getString("order_tracking_order_processing");
                break;
            case 2:
                title = getString("order_tracking_order_ready_for_delivery");
                break;
            case 3:
                title = getString("order_tracking_order_during_delivery");
                break;
            case 4:
                title = getString("order_tracking_order_delivered");
                break;
            case 5:
                title = getString("order_tracking_canceled2");
                break;
            case 6:
                title = getString("order_tracking_failed_delivery");
                break;
            case 7:
                title = getString("order_tracking_order_processing2");
                break;
            default:
                title = "";
                break;
        }
        return title;
    }
    /**
     * Steps 1 to 3 show the entry date, and step 4 prefixes it with the pending label and "-".
     * Step 5 shows the canceled text, step 7 a processing text, and step 6 or any other number an
     * empty string.
     */
    private String getSubtitle(int step){
        String title;
        switch (step){
            case 1:
            case 2:
            case 3:
                title = formatDate(order.dateEntered);
                break;
            case 4:
                title = getString("order_tracking_order_pending") + "-" + formatDate(order.dateEntered);
                break;
            case 5:
                title = getString("order_tracking_canceled");
                break;
            case 6:
                title = "";
                break;
            case 7:
                title = getString("order_tracking_order_processing3");
                break;
            default:
                title = "";
                break;
        }
        return title;
    }

    /**
     * Only steps 1 to 4 have icons. The 0 returned otherwise is never used, because the stepper
     * loop only asks for steps 1 to 4.
     */
    private int getStepIcon(int step){
        int drawable;
        switch (step){
            case 1:
                drawable = R.drawable.ic_order_purchase;
                break;
            case 2:
                drawable = R.drawable.ic_order_package;
                break;
            case 3:
                drawable = R.drawable.ic_order_deliver;
                break;
            case 4:
                drawable = R.drawable.ic_order_user;
                break;
            default:
                drawable = 0;
                break;
        }

        return drawable;
    }

    /**
     * Expects a date part and a time part separated by a space. Without a space, dateTime[1]
     * throws ArrayIndexOutOfBoundsException. Dashes
     * in the date part become dots, so "A-B-C T" becomes "A.B.C <order_tracking_date_time2> T".
     * A null date gives an empty string.
     */
    private String formatDate(String date){
        if (date == null)
            return "";
        String dateTime[] = date.split(" ");
        String datePart = dateTime[0].replace("-",".");
        String timePart = dateTime[1];
        return datePart + " " + getString("order_tracking_date_time2") + " " + timePart;
    }

    /**
     * Keys are resolved through the App method that takes a string key, not through Android
     * resource ids.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    /**
     * On each scroll it closes the header menu and reports the scroll view's current position. The
     * getActivity check skips both once the fragment is detached.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = () -> {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume and removed in onPause, so scroll events are only forwarded
        // while the fragment is visible.
        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports position 0,0 right away so the host starts from the top on each resume.
        mCallback.onScrollListener(mainScrollView, 0, 0);

        // The same screen name goes both to the analytics tracker and to the Firebase helper.
        mTracker.setScreenName("Order Tracking Screen");

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FirebaseLogHelper.screenEvent(getActivity(), "Order Tracking Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any queued callbacks on mHandler before the fragment leaves the foreground.
        mHandler.removeCallbacksAndMessages(null);

        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);

        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    private Handler mHandler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnScrollChangedCallback; otherwise attaching fails
        // immediately with RuntimeException.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity once detached.
        mCallback = null;
    }

    /**
     * Stepper form events are not used; these four listener methods are empty.
     */
    @Override
    public void onCompletedForm() {
    }

    @Override
    public void onCancelledForm() {

    }

    @Override
    public void onStepAdded(int i, Step<?> step) {

    }

    @Override
    public void onStepRemoved(int i) {

    }
}
