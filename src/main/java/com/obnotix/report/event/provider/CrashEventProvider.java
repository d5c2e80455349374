package com.obnotix.report.event.provider;

import com.obnotix.report.event.provider.model.CrashEventData;

public abstract interface CrashEventProvider
{
  /**
   * Supplies the crash event data for a report; callers go through this one accessor.
   */
  public abstract CrashEventData getCrashEventData();
}
