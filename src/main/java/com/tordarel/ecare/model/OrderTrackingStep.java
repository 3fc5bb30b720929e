package com.tordarel.ecare.model;

import android.view.View;

import ernestoyaquello.com.verticalstepperform.Step;

/**
 * Step for the vertical stepper form library that carries a title, subtitle and icon with no
 * content view. Its data is the subtitle, every value counts as valid, and the open, close,
 * complete and restore hooks do nothing.
 */
public class OrderTrackingStep extends Step<String> {

    String subtitle = "";
    int icon = 0;

    /**
     * The title-only constructor leaves subtitle "" and icon 0.
     */
    public OrderTrackingStep(String title) {
        super(title);
    }

    /**
     * Passes subtitle and icon to Step and keeps its own copies, which getStepData and getStepIcon
     * return.
     */
    public OrderTrackingStep(String title, String subtitle, int icon) {
        super(title, subtitle, icon);
        this.subtitle = subtitle;
        this.icon = icon;
    }


    /**
     * Any step data is accepted, with no error message.
     */
    @Override
    protected IsDataValid isStepDataValid(String stepData) {
        return new IsDataValid(true, null);
    }

    @Override
    protected void onStepOpened(boolean animated) {

    }

    @Override
    protected void onStepClosed(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsCompleted(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsUncompleted(boolean animated) {

    }

    /**
     * Provides no content view.
     */
    @Override
    protected View createStepContentLayout() {
        return null;
    }

    @Override
    protected void onStepMarkedAsInProgress() {

    }

    @Override
    public String getStepData() {
        return subtitle;
    }

    @Override
    protected void restoreStepData(String data) {

    }

    /**
     * Returns the subtitle when it is non-empty, and "" when it is null or empty.
     */
    @Override
    public String getStepDataAsHumanReadableString() {
        String stepData = getStepData();
        return ((stepData != null) && !stepData.isEmpty()) ? stepData : "";
    }

    @Override
    public int getStepIcon() {
        return icon;
    }

}
