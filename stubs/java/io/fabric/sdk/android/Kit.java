// Stand-in for Fabric (no Fabric service in this host): a library started through Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
