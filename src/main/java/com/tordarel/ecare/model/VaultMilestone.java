/*
 * Holds fifteen integer milestone values in private fields, each read and written through its own
 * getter and setter, and prints all of them in toString. Setters store values as given, with no
 * range check or side effect. Nothing here orders, compares or links the milestones. Because
 * equals and hashCode are not overridden, two instances with identical values are still unequal.
 */
package com.tordarel.ecare.model;

public class VaultMilestone {
    /**
     * Each field defaults to 0 until its setter is called, so an unset milestone cannot be told
     * apart from one set to 0.
     */
    private int milestone1;
    private int milestone2;
    private int milestone3;
    private int milestone4;
    private int milestone5;
    private int milestone6;
    private int milestone7;
    private int milestone8;
    private int milestone9;
    private int milestone10;
    private int milestone11;
    private int milestone12;
    private int milestone13;
    private int milestone14;
    private int milestone15;

    /**
     * Getters and setters are numbered to match their fields one for one. Renaming or adding a
     * milestone means updating the field, both accessors and toString together.
     */
    public int getMilestone1() {
        return milestone1;
    }

    public void setMilestone1(int milestone1) {
        this.milestone1 = milestone1;
    }

    public int getMilestone2() {
        return milestone2;
    }

    public void setMilestone2(int milestone2) {
        this.milestone2 = milestone2;
    }

    public int getMilestone3() {
        return milestone3;
    }

    public void setMilestone3(int milestone3) {
        this.milestone3 = milestone3;
    }

    public int getMilestone4() {
        return milestone4;
    }

    public void setMilestone4(int milestone4) {
        this.milestone4 = milestone4;
    }

    public int getMilestone5() {
        return milestone5;
    }

    public void setMilestone5(int milestone5) {
        this.milestone5 = milestone5;
    }

    public int getMilestone6() {
        return milestone6;
    }

    public void setMilestone6(int milestone6) {
        this.milestone6 = milestone6;
    }

    public int getMilestone7() {
        return milestone7;
    }

    public void setMilestone7(int milestone7) {
        this.milestone7 = milestone7;
    }

    public int getMilestone8() {
        return milestone8;
    }

    public void setMilestone8(int milestone8) {
        this.milestone8 = milestone8;
    }

    public int getMilestone9() {
        return milestone9;
    }

    public void setMilestone9(int milestone9) {
        this.milestone9 = milestone9;
    }

    public int getMilestone10() {
        return milestone10;
    }

    public void setMilestone10(int milestone10) {
        this.milestone10 = milestone10;
    }

    public int getMilestone11() {
        return milestone11;
    }

    public void setMilestone11(int milestone11) {
        this.milestone11 = milestone11;
    }

    public int getMilestone12() {
        return milestone12;
    }

    public void setMilestone12(int milestone12) {
        this.milestone12 = milestone12;
    }

    public int getMilestone13() {
        return milestone13;
    }

    public void setMilestone13(int milestone13) {
        this.milestone13 = milestone13;
    }

    public int getMilestone14() {
        return milestone14;
    }

    public void setMilestone14(int milestone14) {
        this.milestone14 = milestone14;
    }

    /**
     * milestone15 is the last value. There is no collection or count, so code that walks the
     * milestones must call each getter by name.
     */
    public int getMilestone15() {
        return milestone15;
    }

    public void setMilestone15(int milestone15) {
        this.milestone15 = milestone15;
    }

    /**
     * Lists every milestone in numeric order as VaultMilestone{milestone1=0, milestone2=0, ...},
     * which is what a fresh instance prints. No method here parses this text back.
     */
    @Override
    public String toString() {
        return "VaultMilestone{" +
                "milestone1=" + milestone1 +
                ", milestone2=" + milestone2 +
                ", milestone3=" + milestone3 +
                ", milestone4=" + milestone4 +
                ", milestone5=" + milestone5 +
                ", milestone6=" + milestone6 +
                ", milestone7=" + milestone7 +
                ", milestone8=" + milestone8 +
                ", milestone9=" + milestone9 +
                ", milestone10=" + milestone10 +
                ", milestone11=" + milestone11 +
                ", milestone12=" + milestone12 +
                ", milestone13=" + milestone13 +
                ", milestone14=" + milestone14 +
                ", milestone15=" + milestone15 +
                '}';
    }
}
