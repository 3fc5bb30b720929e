// Stand-in for Salesforce Marketing Cloud's InAppMessage: only its id is read.
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessage {

    private final String id;

    public InAppMessage(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
