package com.apptimize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks an Activity in which the library applies changes and tracks views when the app has asked
// for explicitly enabled activities only (DeviceInfoUtils.isExplicitlyEnabled reads it at run time).
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApptimizeExplicitlyEnabled {
}
