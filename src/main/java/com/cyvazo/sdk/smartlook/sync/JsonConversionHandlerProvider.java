/*
 * A zero-argument function object that fetches the JSON serializer from ApiServiceLocator each
 * time it runs. RecordingUploader passes INSTANCE to LazyKt.lazy, so the serializer is resolved
 * once, on first use.
 */
package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.json.JsonConversionHandler;
import com.cyvazo.sdk.smartlook.services.ApiServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class JsonConversionHandlerProvider
  extends Lambda<JsonConversionHandler>
  implements Function0<JsonConversionHandler>
{
  public static final JsonConversionHandlerProvider INSTANCE = new JsonConversionHandlerProvider();

  public JsonConversionHandlerProvider()
  {
    super(0);
  }

  public final JsonConversionHandler provide()
  {
    return ApiServiceLocator.INSTANCE.getJsonSerializer();
  }

  @Override
  public final JsonConversionHandler invoke()
  {
    return provide();
  }
}
