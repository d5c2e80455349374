/*
 * Supplies crash event data to callers through a single getter method.
 */
package com.obnotix.report.event.provider;

import com.obnotix.report.event.provider.model.CrashEventData;

public interface CrashEventProvider
{
  CrashEventData getCrashEventData();
}
