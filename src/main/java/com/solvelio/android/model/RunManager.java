/*
 * Shares one RunManager instance across the process; createNewRun replaces its currentRun, which
 * stays null until the first call.
 */
package com.solvelio.android.model;

public class RunManager {
  private static final String TAG = RunManager.class.getSimpleName();

  static RunManager singleton = new RunManager();

  public Run currentRun;

  public static RunManager getSharedInstance() {
    return singleton;
  }

  public void createNewRun(final Run run) {
    this.currentRun = run;
  }
}
