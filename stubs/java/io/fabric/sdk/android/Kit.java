/*
 * Stand-in for Fabric's kit type, which no registry here serves (see Fabric).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
