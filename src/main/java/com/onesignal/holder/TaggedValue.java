package com.onesignal.holder;

import com.onesignal.model.base.TargetModel;

public final class TaggedValue {

    public String label;

    public TargetModel target;

    public TaggedValue(String tagValue, TargetModel target) {
        this.label = tagValue;
        this.target = target;
    }
}
