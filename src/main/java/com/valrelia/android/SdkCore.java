package com.valrelia.android;

/**
 * The check threads' name for SdkBootstrap: the same authClient and loginState.
 */
public class SdkCore extends SdkBootstrap {
}
