package com.obnotix.report.event.provider.model;

/**
 * The crash event data a CrashEventProvider supplies for a report.
 */
public class CrashEventData {
}
