/*
 * Static wrappers that send screen views and events through the Segment client bound to the
 * application context. Screen calls pass null as the category, so only the name is sent.
 */
package com.lanbetro.prive.helpers;

import com.lanbetro.prive.AppDelegate;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class PriveAnalytics {

  public static void screen(String name) {
    Analytics.with(AppDelegate.getAppContext()).screen(null, name);
  }

  public static void screen(String name, Properties properties) {
    Analytics.with(AppDelegate.getAppContext()).screen(null, name, properties);
  }

  public static void track(String event) {
    Analytics.with(AppDelegate.getAppContext()).track(event);
  }

  public static void track(String event, Properties properties) {
    Analytics.with(AppDelegate.getAppContext()).track(event, properties);
  }
}
