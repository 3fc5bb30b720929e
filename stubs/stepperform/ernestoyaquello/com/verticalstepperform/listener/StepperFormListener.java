// Stand-in for VerticalStepperForm's ernestoyaquello.com.verticalstepperform.listener.StepperFormListener.
package ernestoyaquello.com.verticalstepperform.listener;

import ernestoyaquello.com.verticalstepperform.Step;

public interface StepperFormListener {

    void onCompletedForm();

    void onCancelledForm();

    void onStepAdded(int index, Step<?> addedStep);

    void onStepRemoved(int index);
}
