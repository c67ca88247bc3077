/*
 * A zero-argument function object that returns the RemoteSessionSync from ServiceLocator.instance,
 * not from ApiServiceLocator. RecordingUploader wraps INSTANCE in LazyKt.lazy, so the lookup runs
 * on first use.
 */
package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RecordingManagerProvider
  extends Lambda<RemoteSessionSync>
  implements Function0<RemoteSessionSync>
{
  public static final RecordingManagerProvider INSTANCE = new RecordingManagerProvider();

  public RecordingManagerProvider()
  {
    super(0);
  }

  public final RemoteSessionSync provide()
  {
    return ServiceLocator.instance.getRecorderApiHandler();
  }

  @Override
  public final RemoteSessionSync invoke()
  {
    return provide();
  }
}
