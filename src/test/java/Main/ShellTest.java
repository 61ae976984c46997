/*
 * Starts the program through AppStart.main as a user would, usually on its own thread, and steps
 * through its dialogs with the Gui helpers. The tests cover the licence dialog, start arguments,
 * experiment windows, saving and loading experiments and data, the help dialogs and exit. Each
 * test launches afresh, and tearDown closes every window so that the next test's frame count
 * starts at zero.
 */
package Main;

import static org.junit.Assert.*;

import Algorithms.JPanelNetwork;

import Model.NETI.AboutNETIBox;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.junit.After;
import org.junit.Test;

/**
 * The program's shell, started as "NETI12 Run": licence, windows, experiments and data.
 */
public class ShellTest {

  @After
  public void tearDown() throws Exception {
    // Also removes an exit trap, so a trap set in one test does not block System.exit in the next.
    Gui.closeAll();
  }

  /**
   * Runs AppStart.main on a new thread, because it blocks on modal dialogs that the test thread
   * must answer; the thread is returned so a caller can join it.
   */
  static Thread main(final String... args) {
    Thread t = new Thread(new Runnable() {
      public void run() { AppStart.main(args); }
    });
    t.start();
    return t;
  }

  @Test
  public void licenceRefusesEveryPasswordAndGoesOnInDemo() throws Exception {
    main("NETI12", "Run");
    final JDialog licence = Gui.window(JDialog.class, "NETI12");
    assertTrue(Gui.button(licence, "Demo").isShowing() && Gui.button(licence, "Exit").isShowing());
    // A typed password plus Full is refused with "Incorrect password!"; after OK the program goes
    // on in demo mode.
    Gui.edt(new Callable<Object>() {
      public Object call() { Gui.all(licence, JTextField.class).get(0).setText("secret"); return null; }
    });
    Gui.press(licence, "Full");
    Gui.answer("Incorrect password!", "OK");
    Gui.waitFor("the experiment window", new Gui.Check() { public boolean ok() { return Gui.frames().size() == 1; } });
    assertTrue(AppStart.isDemo);
  }

  @Test
  public void licenceExitEndsTheProgram() throws Exception {
    // The trap must be set before launch, so that System.exit throws and records its status
    // instead of ending the test JVM.
    final Gui.ExitTrap trap = Gui.trapExit();
    main("NETI12", "Run");
    Gui.press(Gui.window(JDialog.class, "NETI12"), "Exit");
    Gui.waitFor("the exit", new Gui.Check() { public boolean ok() { return trap.status != null; } });
    assertEquals(0, trap.status.intValue());
    assertTrue(Gui.frames().isEmpty());
  }

  @Test
  public void setupDoesNothingStartWarnsAndOtherArgumentsEnd() throws Exception {
    // These run on the test thread itself, so each one must return without showing a blocking
    // window, or the test would hang.
    AppStart.main(new String[] {"NETI12", "Setup"});
    AppStart.main(new String[] {"NETI", "Run"});
    AppStart.main(new String[] {"NETI12"});
    assertFalse(Gui.showing("NETI12"));
    // Start shows a modal warning, so it runs on its own thread; joining with a 10-second limit
    // checks that the thread ends after OK.
    Thread start = main("NETI12", "Start");
    Gui.answer("The application has not been properly installed.", "OK");
    start.join(10000);
    assertFalse(start.isAlive());
    assertTrue(Gui.frames().isEmpty());
  }

  @Test
  public void startShowsTheExperimentWindowAfterTheSplash() throws Exception {
    AppMainFrame frame = Gui.start();
    assertTrue(AppMainFrame.BF.AB instanceof AboutNETIBox);
    // The splash is the about box; the window title is checked only after it closes.
    Gui.waitFor("the splash closed", new Gui.Check() { public boolean ok() { return !AppMainFrame.BF.AB.isShowing(); } });
    assertTrue(frame.getTitle().startsWith("NETI12 - ") && frame.getTitle().endsWith("Experiment1.bin"));
    JMenuBar bar = frame.getJMenuBar();
    String menus = "";
    // Only visible menus are listed, with a trailing space after each.
    for (int i = 0; i < bar.getMenuCount(); i++) if (bar.getMenu(i).isVisible()) menus += bar.getMenu(i).getText() + " ";
    assertEquals("File Run Options Window Help ", menus);
    JToolBar toolBar = Gui.all(frame, JToolBar.class).get(0);
    for (String tip : new String[] {"New Experiment", "Stop", "Init", "Step", "Run", "Show/Hide Fit"})
      assertNotNull(Gui.button(toolBar, tip));
    // The last label in the frame is taken as the status line, which shows "No Data" before any
    // load.
    assertTrue(Gui.all(frame, JLabel.class).get(Gui.all(frame, JLabel.class).size() - 1).getText().contains("No Data"));
  }

  @Test
  public void experimentsAreOpenedListedRemovedAndBatchLoaded() throws Exception {
    final AppMainFrame first = Gui.start();
    Gui.press(first, "New Experiment");
    Gui.waitFor("two experiments", new Gui.Check() { public boolean ok() { return Gui.frames().size() == 2; } });
    // frames() has no fixed order, so the new window is whichever one is not first.
    final AppMainFrame second = Gui.frames().get(0) == first ? Gui.frames().get(1) : Gui.frames().get(0);
    assertTrue(second.getTitle().endsWith("Experiment2.bin"));
    assertEquals(2, first.jMenuWindow.getItemCount());
    // Choosing the first experiment in the second window's Window menu marks item 0 with
    // SelectedIcon as the current one.
    Gui.press(second.jMenuWindow, first.getFrameName());
    Gui.waitFor("the first marked current", new Gui.Check() {
      public boolean ok() { return second.jMenuWindow.getItem(0).getIcon() == second.SelectedIcon; }
    });
    Gui.press(first, "Remove Experiment");
    Gui.waitFor("one experiment", new Gui.Check() { public boolean ok() { return Gui.frames().size() == 1; } });
    final AppMainFrame rest = Gui.frames().get(0);
    Gui.waitFor("one experiment listed", new Gui.Check() { public boolean ok() { return rest.jMenuWindow.getItemCount() == 1; } });

    Gui.press(rest, "Batch");
    Gui.waitFor("the batch window", new Gui.Check() { public boolean ok() { return AppMainFrame.BF.isShowing(); } });
    assertEquals(1, Gui.all(AppMainFrame.BF, JList.class).get(0).getModel().getSize());
    // Written to the working directory with SE 0.02 and seed 1.
    File data = Gui.networkData(new File("."), 0.02, 1);
    Gui.press(AppMainFrame.BF, "Load Data Files ...");
    Gui.choose(data.getAbsolutePath());
    Gui.waitFor("the batch experiment", new Gui.Check() { public boolean ok() { return Gui.frames().size() == 2; } });
    AppMainFrame batch = Gui.frames().get(0) == rest ? Gui.frames().get(1) : Gui.frames().get(0);
    // The batch experiment takes its name from the data file, net5, with .bin.
    assertTrue(batch.getTitle().endsWith("net5.bin"));
    assertTrue(batch.getBaseData().isDataReady);
    assertEquals(2, Gui.all(AppMainFrame.BF, JList.class).get(0).getModel().getSize());
  }

  /**
   * Waits for isDataReady, then returns the same frame so calls can be chained, as in
   * loadData(Gui.start(), ...).
   */
  static AppMainFrame loadData(AppMainFrame frame, File data) throws Exception {
    Gui.press(frame, "Load Data ...");
    Gui.choose(data.getAbsolutePath());
    Gui.waitFor("the data", new Gui.Check() { public boolean ok() { return frame.getBaseData().isDataReady; } });
    return frame;
  }

  /**
   * A loaded experiment opens its own window; frames is the window count to wait for, and the
   * result is the window whose title ends with the file name.
   */
  static AppMainFrame loadExperiment(AppMainFrame frame, File file, final int frames) throws Exception {
    Gui.press(frame, "Load Experiment ...");
    Gui.choose(file.getAbsolutePath());
    Gui.waitFor("the loaded experiment", new Gui.Check() { public boolean ok() { return Gui.frames().size() == frames; } });
    for (AppMainFrame f : Gui.frames()) if (f.getTitle().endsWith(file.getName())) return f;
    throw new AssertionError("no window for " + file);
  }

  static void saveExperiment(final AppMainFrame frame, final File file) throws Exception {
    Gui.press(frame, "Save Experiment ...");
    Gui.choose(file.getAbsolutePath());
    // Saving runs as a job, so the file's existence alone is not enough; the wait also needs the
    // job to have stopped.
    Gui.waitFor("the saved experiment", new Gui.Check() { public boolean ok() { return file.exists() && !frame.isRunning; } });
    Gui.idle(frame);
  }

  @Test
  public void experimentIsSavedAndLoadedAgain() throws Exception {
    AppMainFrame frame = loadData(Gui.start(), Gui.networkData(new File("."), 0.02, 1));
    Gui.set(Gui.spinner(frame, "Iters"), new Integer(37));
    File file = new File("saved.bin").getAbsoluteFile();
    // Deleting any old file first makes the exists() check prove that this save wrote it.
    file.delete();
    saveExperiment(frame, file);
    AppMainFrame loaded = loadExperiment(frame, file, 2);
    assertEquals(37, Gui.spinner(loaded, "Iters").getValue());
    assertTrue(loaded.getBaseData().isDataReady);
    // Seven rows: the name and time rows plus the five nodes A..E.
    assertEquals(7, Gui.all(loaded.getBaseData(), JTable.class).get(0).getRowCount());

    File junk = Gui.write("junk.bin", "not an experiment\n");
    Gui.press(frame, "Load Experiment ...");
    Gui.choose(junk.getPath());
    // A file that is not an experiment gives an error naming it, and the window opened for it
    // closes again, leaving two.
    assertTrue(Gui.answer("can not be loaded", "OK").contains("junk.bin"));
    Gui.waitFor("the failed window gone", new Gui.Check() { public boolean ok() { return Gui.frames().size() == 2; } });
  }

  @Test
  public void experimentSavedWithoutDataLoadsAgain() throws Exception {
    AppMainFrame frame = Gui.start();
    File file = new File("empty.bin").getAbsoluteFile();
    file.delete();
    saveExperiment(frame, file);
    AppMainFrame loaded = loadExperiment(frame, file, 2);
    assertFalse(Gui.showing("can not be loaded"));
    assertFalse(loaded.getBaseData().isDataReady);
    loadData(loaded, Gui.networkData(new File("."), 0.02, 1));
  }

  @Test
  public void dataShowsAsTableAndPlotAndSelectsNodes() throws Exception {
    final AppMainFrame frame = loadData(Gui.start(), Gui.networkData(new File("."), 0.02, 1));
    final JTable values = Gui.all(frame.getBaseData(), JTable.class).get(0);
    assertEquals(7, values.getRowCount());
    // Two leading columns plus 3 experiments × 21 times × 2 (value and SE) = 128; hiding SE leaves
    // 2 + 63.
    assertEquals(2 + 126, values.getColumnCount());
    // Row 3 is B: rows 0 and 1 are the names and times, A is row 2.
    assertEquals("B", values.getValueAt(3, 0));
    assertEquals("SE e0t0 #", values.getValueAt(0, 3));
    Gui.press(frame.getBaseData(), "SE");
    Gui.waitFor("the SE columns hidden", new Gui.Check() { public boolean ok() { return values.getColumnCount() == 2 + 63; } });

    final JPanelNetwork network = Gui.all(frame, JPanelNetwork.class).get(0);
    // Selecting table row 4 (C) selects network node 2; node index = row − 2.
    Gui.edt(new Callable<Object>() { public Object call() { values.setRowSelectionInterval(4, 4); return null; } });
    assertEquals(2, network.getSelectedNode());
    Gui.edt(new Callable<Object>() {
      public Object call() {
        Component panel = network.getComponent(0);
        // The click's x comes from the panel width, e.g. width 620 gives 20 + 4 × 100 = 420, which
        // lands on node 3 (row 5 = 3 + 2).
        int x = 20 + 4 * (int) ((panel.getWidth() - 20) / 6.0);
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, 20, 1, false));
        return null;
      }
    });
    assertEquals(3, network.getSelectedNode());
    assertEquals(5, values.getSelectedRow());

    Gui.edt(new Callable<Object>() {
      public Object call() { Gui.all(frame.getBaseData(), JComboBox.class).get(0).setSelectedItem("Plot"); return null; }
    });
    List<JTable> tables = Gui.all(frame.getBaseData(), JTable.class);
    // The Plot view's last table has one row per node, five in all.
    assertEquals(5, tables.get(tables.size() - 1).getRowCount());

    File saved = new File("saved.txt").getAbsoluteFile();
    saved.delete();
    Gui.press(frame, "Save Data ...");
    Gui.choose(saved.getPath());
    Gui.waitFor("the saved data", new Gui.Check() { public boolean ok() { return saved.length() > 0; } });
    // A value cell is compared before and after saving and reloading, to show the data
    // round-trips.
    Object cell = values.getValueAt(4, 4);
    loadData(frame, saved);
    assertEquals(cell, values.getValueAt(4, 4));

    Gui.press(frame, "Load Data ...");
    // Text that holds no data table is refused with the "can not be loaded" message.
    Gui.choose(Gui.write("junk.txt", "no data here\n").getPath());
    Gui.answer("can not be loaded", "OK");
  }

  @Test
  public void helpShowsAboutAndMemory() throws Exception {
    AppMainFrame frame = Gui.start();
    Gui.press(frame, "About");
    Gui.press(Gui.window(JDialog.class, "NETI 1.2: About"), "OK");
    Gui.press(frame, "JVM Memory Pool");
    JDialog memory = Gui.window(JDialog.class, "NETI12: JVM Memory Pool");
    // The first cell of the memory table names a heap pool.
    assertTrue(String.valueOf(Gui.all(memory, JTable.class).get(0).getValueAt(0, 0)).contains("Heap"));
    Gui.press(memory, "OK");
    Gui.waitFor("the dialogs closed", new Gui.Check() { public boolean ok() { return !Gui.showing("About") && !Gui.showing("Memory"); } });
  }

  @Test
  public void exitAsksSavesTheExperimentAndKeepsTheDefaults() throws Exception {
    final Gui.ExitTrap trap = Gui.trapExit();
    File experiment = new File("Experiment1.bin"), defaults = new File("defaults.NETI");
    // Both files are deleted first, so their existence after exit proves this exit wrote them.
    experiment.delete();
    defaults.delete();
    AppMainFrame frame = Gui.start();
    Gui.set(Gui.spinner(frame, "Iters"), new Integer(41));
    Gui.press(frame, "Exit");
    JDialog ask = Gui.window(JDialog.class, "Save on Exit");
    assertNotNull(Gui.button(ask, "Experiment File ..."));
    // Cancel must neither exit (no status within 500 ms) nor close the window.
    Gui.press(ask, "Cancel");
    Thread.sleep(500);
    assertNull(trap.status);
    assertEquals(1, Gui.frames().size());
    Gui.press(frame, "Exit");
    Gui.press(Gui.window(JDialog.class, "Save on Exit"), "OK");
    Gui.waitFor("the exit", new Gui.Check() { public boolean ok() { return trap.status != null; } });
    assertTrue(experiment.exists() && defaults.exists());
    // closeAll removes the trap; the relaunch then reads the saved defaults, so Iters shows 41.
    Gui.closeAll();
    assertEquals(41, Gui.spinner(Gui.start(), "Iters").getValue());
    experiment.delete();
    defaults.delete();
  }

  @Test
  public void modelsOfOtherApplicationsEndWithAMessage() throws Exception {
    final Gui.ExitTrap trap = Gui.trapExit();
    // A licence for another application's model ends with a message and an exit, and no experiment
    // window opens.
    main("MAIA275", "Run");
    Gui.press(Gui.window(JDialog.class, "MAIA275"), "Demo");
    Gui.answer("The model MAIA is not part of this program.", "OK");
    Gui.waitFor("the exit", new Gui.Check() { public boolean ok() { return trap.status != null; } });
    assertTrue(Gui.frames().isEmpty());
  }
}
