/*
 * Pairs a string label with a TargetModel; both public fields stay reassignable after
 * construction.
 */
package com.onesignal.holder;

import com.onesignal.model.base.TargetModel;

public final class TaggedValue {

    public String label;

    public TargetModel target;

    /**
     * Stores both arguments as given, with no null checks.
     */
    public TaggedValue(String label, TargetModel target) {
        this.label = label;
        this.target = target;
    }
}
