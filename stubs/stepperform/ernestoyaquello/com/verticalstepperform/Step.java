// Stand-in for VerticalStepperForm's ernestoyaquello.com.verticalstepperform.Step, in the form this
// app uses: a title, subtitle and icon, and a state of completed, in progress or uncompleted.
package ernestoyaquello.com.verticalstepperform;

import android.view.View;

public abstract class Step<T> {

    enum State { UNCOMPLETED, IN_PROGRESS, COMPLETED }

    private final String title;
    private final String subtitle;
    private final int icon;
    State state = State.UNCOMPLETED;
    String errorMessage;

    protected Step(String title) {
        this(title, "", 0);
    }

    protected Step(String title, String subtitle, int icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /** A drawable resource id, or 0 for none. */
    public int getStepIcon() {
        return icon;
    }

    public void markAsCompleted(boolean useAnimations) {
        // Only the state changes here, and the form shows it on its next init(); the real step
        // updates the form view at once.
        state = State.COMPLETED;
        errorMessage = null;
        onStepMarkedAsCompleted(useAnimations);
    }

    /** inProgress marks the step as the current one; errorMessage may be null. */
    public void markAsUncompleted(String errorMessage, boolean useAnimations, boolean inProgress) {
        state = inProgress ? State.IN_PROGRESS : State.UNCOMPLETED;
        this.errorMessage = errorMessage;
        onStepMarkedAsUncompleted(useAnimations);
        if (inProgress) {
            onStepMarkedAsInProgress();
        }
    }

    protected void onStepMarkedAsInProgress() {
    }

    protected abstract IsDataValid isStepDataValid(T stepData);

    protected abstract void onStepOpened(boolean animated);

    protected abstract void onStepClosed(boolean animated);

    protected abstract void onStepMarkedAsCompleted(boolean animated);

    protected abstract void onStepMarkedAsUncompleted(boolean animated);

    protected abstract View createStepContentLayout();

    public abstract T getStepData();

    protected abstract void restoreStepData(T data);

    public abstract String getStepDataAsHumanReadableString();

    public static class IsDataValid {
        private final boolean isValid;
        private final String errorMessage;

        public IsDataValid(boolean isValid, String errorMessage) {
            // Unlike the real class, this stub has no getters, so nothing reads the result back.
            this.isValid = isValid;
            this.errorMessage = errorMessage;
        }
    }
}
