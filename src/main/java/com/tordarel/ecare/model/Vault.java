/*
 * Carries one vault bundle as mutable fields set one at a time, with no checks tying them
 * together; being Serializable, it can be passed whole in an Intent extra or Bundle.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;

/**
 * The AccountStatus "VaultBundle". Amounts stay strings as the server sends them; callers parse
 * them where they need numbers.
 */
public class Vault implements Serializable {
    /**
     * active and show are separate flags that both start false; neither setter touches the other,
     * so callers set each one explicitly.
     */
    private boolean active;
    private String available;
    private String bcUsed;
    /**
     * maxQuota, bcUsed and remaining are numbers in text, and nothing here keeps remaining equal
     * to maxQuota minus bcUsed.
     */
    private String maxQuota;
    private String name;
    private String remaining;
    private boolean show;
    private String unit;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public String getBcUsed() {
        return bcUsed;
    }

    public void setBcUsed(String bcUsed) {
        this.bcUsed = bcUsed;
    }

    public String getMaxQuota() {
        return maxQuota;
    }

    public void setMaxQuota(String maxQuota) {
        this.maxQuota = maxQuota;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemaining() {
        return remaining;
    }

    public void setRemaining(String remaining) {
        this.remaining = remaining;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
