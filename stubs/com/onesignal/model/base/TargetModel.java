// Stand-in for OneSignal's TargetModel, not served here: the type of TaggedValue.target.
package com.onesignal.model.base;

public class TargetModel {
}
