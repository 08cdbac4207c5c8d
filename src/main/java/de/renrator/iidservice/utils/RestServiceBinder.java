/*
 * A Binder given to clients that bind to ForegroundRestService, which hands them the service
 * object directly through getService.
 */
package de.renrator.iidservice.utils;

import android.os.Binder;

import de.renrator.iidservice.ForegroundRestService;

public class RestServiceBinder extends Binder
{
  private final ForegroundRestService mService;
  
  public RestServiceBinder(ForegroundRestService service)
  {
    this.mService = service;
  }
  
  public ForegroundRestService getService()
  {
    return mService;
  }
}
