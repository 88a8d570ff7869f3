/*
 * Stand-in for the Fabric SDK (no registry serves it): a component Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
