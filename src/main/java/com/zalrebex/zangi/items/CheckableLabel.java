package com.zalrebex.zangi.items;

/** A label of an alert's choice list, with whether it is the checked one. */
public class CheckableLabel {
    private final String label;
    /**
     * Set once at construction; moving the check to another choice means building new labels.
     */
    private final boolean checked;

    public CheckableLabel(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
    }

    public String getLabel() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }
}
