// Stand-in for Salesforce Marketing Cloud's InAppMessageManager: keeps its settings; no in-app
// messages arrive here.
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessageManager {

    private int statusBarColor;
    private EventListener listener;

    public void setStatusBarColor(int color) {
        this.statusBarColor = color;
    }

    public void setInAppMessageListener(EventListener listener) {
        this.listener = listener;
    }

    public interface EventListener {
        boolean shouldShowMessage(InAppMessage message);

        void didShowMessage(InAppMessage message);

        void didCloseMessage(InAppMessage message);
    }
}
