package Algorithms;

import javax.swing.JFrame;

/**
 * A window whose panels ask it whether a job is running before they enable their controls.
 */
public abstract class MainFrame extends JFrame {

  public boolean isRunning = false;
  public boolean isStoppable = false;

  public void setRunning(boolean run) {
    isRunning = run;
  }

  public boolean getRunning() {
    return isRunning;
  }

  /**
   * Refreshes the controls after the running state changed.
   */
  public abstract void setControl();
}
