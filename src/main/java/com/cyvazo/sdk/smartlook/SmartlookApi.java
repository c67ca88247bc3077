package com.cyvazo.sdk.smartlook;

/**
 * The SDK's facade, held by ServiceLocator; its callers use nothing of it yet.
 */
public final class SmartlookApi {
}
