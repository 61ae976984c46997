package Main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program as a user would: starts it through AppStart, finds windows, menu items and
 * buttons, answers dialogs and file choosers.
 */
public class Gui {

  public interface Check { boolean ok() throws Exception; }

  public static void waitFor(String what, Check check) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(50);
    }
  }

  public static <T> T edt(final Callable<T> call) throws Exception {
    final AtomicReference<T> result = new AtomicReference<T>();
    final AtomicReference<Exception> error = new AtomicReference<Exception>();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        try { result.set(call.call()); } catch (Exception e) { error.set(e); }
      }
    });
    if (error.get() != null) throw error.get();
    return result.get();
  }

  /** Starts "NETI12 Run", answers the licence dialog with Demo and returns the experiment window. */
  public static AppMainFrame start() throws Exception {
    new Thread(new Runnable() {
      public void run() { AppStart.main(new String[] {"NETI12", "Run"}); }
    }).start();
    press(window(JDialog.class, "NETI12"), "Demo");
    waitFor("the experiment window", new Check() {
      public boolean ok() { return frames().size() == 1 && AppMainFrame.BF != null && AppMainFrame.BF.AB != null; }
    });
    return frames().get(0);
  }

  public static List<AppMainFrame> frames() {
    List<AppMainFrame> list = new ArrayList<AppMainFrame>();
    for (Frame f : Frame.getFrames()) if (f instanceof AppMainFrame && f.isVisible()) list.add((AppMainFrame) f);
    return list;
  }

  /** A visible window of the type whose title holds title. */
  public static <W extends Window> W window(final Class<W> type, final String title) throws Exception {
    final AtomicReference<W> found = new AtomicReference<W>();
    waitFor("window " + title, new Check() {
      public boolean ok() {
        for (Window w : Window.getWindows()) {
          String t = (w instanceof Frame) ? ((Frame) w).getTitle() : (w instanceof JDialog) ? ((JDialog) w).getTitle() : "";
          if (type.isInstance(w) && w.isShowing() && t != null && t.contains(title)) { found.set(type.cast(w)); return true; }
        }
        return false;
      }
    });
    return found.get();
  }

  public static boolean showing(String title) {
    for (Window w : Window.getWindows()) {
      String t = (w instanceof Frame) ? ((Frame) w).getTitle() : (w instanceof JDialog) ? ((JDialog) w).getTitle() : "";
      if (w.isShowing() && t != null && t.contains(title)) return true;
    }
    return false;
  }

  public static <T extends Component> List<T> all(Container root, Class<T> type) {
    List<T> list = new ArrayList<T>();
    for (Component c : (root instanceof JMenu) ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
      if (type.isInstance(c)) list.add(type.cast(c));
      if (c instanceof Container) list.addAll(all((Container) c, type));
    }
    return list;
  }

  /** The button or menu item whose text or tool tip is name. */
  public static AbstractButton button(Container root, String name) {
    for (AbstractButton b : all(root, AbstractButton.class))
      if (name.equals(b.getText()) || name.equals(b.getToolTipText())) return b;
    if (root instanceof javax.swing.RootPaneContainer && ((javax.swing.RootPaneContainer) root).getRootPane().getJMenuBar() != null)
      return button(((javax.swing.RootPaneContainer) root).getRootPane().getJMenuBar(), name);
    throw new AssertionError("no button " + name);
  }

  public static JMenu menu(JMenuBar bar, String name) {
    for (int i = 0; i < bar.getMenuCount(); i++) if (bar.getMenu(i) != null && name.equals(bar.getMenu(i).getText())) return bar.getMenu(i);
    throw new AssertionError("no menu " + name);
  }

  /** Presses it later on the event thread, so a modal dialog it opens does not block the test. */
  public static void press(final Container root, final String name) throws Exception {
    final AbstractButton b = edt(new Callable<AbstractButton>() { public AbstractButton call() { return button(root, name); } });
    waitFor(name + " enabled", new Check() { public boolean ok() { return b.isEnabled(); } });
    SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); } });
  }

  /** Chooses path in the file chooser that is open now, and waits for what the choice starts. */
  public static void choose(final String path) throws Exception {
    final AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
    waitFor("a file chooser", new Check() {
      public boolean ok() {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JFileChooser.class).isEmpty()) {
            chooser.set(all((JDialog) w, JFileChooser.class).get(0));
            return true;
          }
        return false;
      }
    });
    edt(new Callable<Object>() {
      public Object call() {
        chooser.get().setSelectedFile(new File(path));
        chooser.get().approveSelection();
        return null;
      }
    });
    edt(new Callable<Object>() { public Object call() { return null; } });
  }

  /** Answers the message dialog that holds text with the button named answer; returns its message. */
  public static String answer(final String text, String answer) throws Exception {
    final AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
    final AtomicReference<String> message = new AtomicReference<String>();
    waitFor("a dialog saying " + text, new Check() {
      public boolean ok() {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing())
            for (JOptionPane p : all((JDialog) w, JOptionPane.class))
              if (String.valueOf(p.getMessage()).contains(text)) { dialog.set((JDialog) w); message.set(String.valueOf(p.getMessage())); return true; }
        return false;
      }
    });
    press(dialog.get(), answer);
    return message.get();
  }

  /** The spinner beside the label of that text. */
  public static javax.swing.JSpinner spinner(Container root, String label) {
    for (javax.swing.JLabel l : all(root, javax.swing.JLabel.class))
      if (label.equals(l.getText()) && !all(l.getParent(), javax.swing.JSpinner.class).isEmpty())
        return all(l.getParent(), javax.swing.JSpinner.class).get(0);
    throw new AssertionError("no spinner " + label);
  }

  public static void set(final javax.swing.JSpinner spinner, final Object value) throws Exception {
    edt(new Callable<Object>() { public Object call() { spinner.setValue(value); return null; } });
  }

  /** Closes every window the test left open and lets System.exit end the program again. */
  public static void closeAll() throws Exception {
    if (System.getSecurityManager() instanceof ExitTrap) System.setSecurityManager(null);
    edt(new Callable<Object>() {
      public Object call() {
        for (Window w : Window.getWindows()) w.dispose();
        return null;
      }
    });
  }

  /** Turns System.exit into an exception and remembers the status. */
  public static class ExitTrap extends SecurityManager {
    public volatile Integer status = null;
    public void checkPermission(java.security.Permission perm) {}
    public void checkExit(int s) {
      status = s;
      throw new SecurityException("exit " + s);
    }
  }

  public static ExitTrap trapExit() {
    ExitTrap trap = new ExitTrap();
    System.setSecurityManager(trap);
    return trap;
  }

  public static File write(String name, String text) throws Exception {
    File f = new File(name).getAbsoluteFile();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  /** Selects the tab of that title wherever it is. */
  public static void tab(Container root, final String title) throws Exception {
    for (final javax.swing.JTabbedPane tabs : all(root, javax.swing.JTabbedPane.class))
      if (tabs.indexOfTab(title) > -1)
        edt(new Callable<Object>() { public Object call() { tabs.setSelectedIndex(tabs.indexOfTab(title)); return null; } });
  }

  /** Waits until the experiment's job has ended. */
  public static void idle(final AppMainFrame frame) throws Exception {
    Thread.sleep(300);
    waitFor("the job to end", new Check() { public boolean ok() { return !frame.isRunning; } });
    edt(new Callable<Object>() { public Object call() { return null; } });
  }

  /**
   * Kinetic data of five nodes A..E with the links A->B (0.5), B->C (0.4) and E->D (0.3), each
   * node decaying at 1/15 (the default kernel's rate), in three experiments of 21 times over 10
   * time units, one after the other: a baseline (" #"), A raised (" #0") and E raised (" #4");
   * Gaussian noise of the given SE, SE columns included.
   */
  public static File networkData(File dir, double se, long seed) throws Exception {
    Random rc = new Random(seed);
    double[][] levels = {{1, 1.5}, {2, 1.5}, {1, 3}};
    String[] tags = {" #", " #0", " #4"};
    StringBuilder names = new StringBuilder("Node\tIndex"), times = new StringBuilder("Time\tSE");
    StringBuilder[] rows = new StringBuilder[5];
    for (int n = 0; n < 5; n++) rows[n] = new StringBuilder("ABCDE".charAt(n) + "\t" + n);
    for (int e = 0; e < 3; e++) {
      for (int i = 0; i <= 20; i++) {
        double t = 0.5 * i, d = 1 / 15.0, f = (1 - Math.exp(-d * t)) / d, a = levels[e][0], x = levels[e][1];
        String name = "e" + e + "t" + i + (i == 0 ? tags[e] : "");
        names.append("\t" + name + "\tSE " + name);
        times.append("\t" + (10 * e + t) + "\t" + (10 * e + t));
        double[] v = {a, 0.5 * a * f, 0.4 * 0.5 * a * (f - t * Math.exp(-d * t)) / d, 0.3 * x * f, x};
        for (int n = 0; n < 5; n++) rows[n].append("\t" + (v[n] + rc.nextGaussian() * se) + "\t" + se);
      }
    }
    File file = new File(dir, "net5.txt");
    FileWriter w = new FileWriter(file);
    w.write(names + "\n" + times + "\n");
    for (StringBuilder r : rows) w.write(r + "\n");
    w.close();
    return file;
  }
}
