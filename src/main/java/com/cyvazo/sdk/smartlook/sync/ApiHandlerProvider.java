/*
 * A zero-argument function object that returns the REST request handler from ApiServiceLocator on
 * each call. RecordingUploader hands INSTANCE to LazyKt.lazy, so this lookup runs on first use.
 */
package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.api.ApiRequests;
import com.cyvazo.sdk.smartlook.services.ApiServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ApiHandlerProvider
  extends Lambda<ApiRequests>
  implements Function0<ApiRequests>
{
  public static final ApiHandlerProvider INSTANCE = new ApiHandlerProvider();

  public ApiHandlerProvider()
  {
    // Arity zero matches Function0.
    super(0);
  }

  public final ApiRequests provide()
  {
    return ApiServiceLocator.INSTANCE.getRestHandler();
  }

  @Override
  public final ApiRequests invoke()
  {
    return provide();
  }
}
