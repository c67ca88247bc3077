package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.json.JsonSerializer;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionStorageProvider
  extends Lambda
  implements Function0<JsonSerializer>
{
  /**
   * Shared singleton used as the lazy initializer for the JSON serializer.
   */
  public static final SessionStorageProvider INSTANCE = new SessionStorageProvider();

  public SessionStorageProvider()
  {
    super(0);
  }

  public final JsonSerializer provide()
  {
    // Looked up on each call. The Lazy wrapper makes sure this runs once.
    return ServiceLocator.services.getJsonSerializer();
  }

  @Override
  public final JsonSerializer invoke()
  {
    return provide();
  }
}
