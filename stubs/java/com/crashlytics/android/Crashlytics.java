/*
 * Stand-in for Crashlytics (no registry serves it): a Fabric kit that reports no crash anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
