/*
 * A zero-argument function object that returns the Server configuration from ApiServiceLocator.
 * RecordingUploader wraps INSTANCE in LazyKt.lazy, so the lookup happens on first use.
 */
package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.services.ApiServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServerConfigProvider
  extends Lambda<Server>
  implements Function0<Server>
{
  public static final ServerConfigProvider INSTANCE = new ServerConfigProvider();

  public ServerConfigProvider()
  {
    // Arity zero matches Function0.
    super(0);
  }

  public final Server provide()
  {
    return ApiServiceLocator.INSTANCE.getServer();
  }

  @Override
  public final Server invoke()
  {
    return provide();
  }
}
