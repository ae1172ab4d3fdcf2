package com.pelsavia.FnPS;

/**
 * Java face of the native engine's action manager.
 */
public class ActionManagerWrapper
{
    public static native void postActions(String actions);
}
