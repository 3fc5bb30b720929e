// Stand-in for Salesforce Marketing Cloud's RegistrationManager: keeps the contact key committed
// through its editor.
package com.salesforce.marketingcloud.registration;

public class RegistrationManager {

    private String contactKey;

    public String getContactKey() {
        return contactKey;
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        private String contactKey = RegistrationManager.this.contactKey;

        public Editor setContactKey(String contactKey) {
            this.contactKey = contactKey;
            return this;
        }

        public boolean commit() {
            RegistrationManager.this.contactKey = contactKey;
            return true;
        }
    }
}
