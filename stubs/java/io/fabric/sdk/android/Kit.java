/*
 * Stand-in for Fabric's Kit: the type of the libraries that Fabric.with keeps; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

public abstract class Kit
{

}
