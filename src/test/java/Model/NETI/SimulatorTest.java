/*
 * Opens the network simulator from an experiment frame and drives it through Gui. settings fills
 * the Simulate tab, simulate presses Run and waits until the window's isRunning is false, and
 * results are read from ThisSimulatorNETINetwork's data BD and its Rates. Tests check that a seed
 * reproduces the data, that file data and text or SBML structures load, that structure and data
 * survive save and load, that Send hands data and known links to the experiment, that Runs repeats
 * simulation and inference, and that settings are kept in experiment files. tearDown closes every
 * window after each test.
 */
package Model.NETI;

import static org.junit.Assert.*;

import Main.AppMainFrame;
import Main.Gui;

import Simulator.SimMainFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Test;

/**
 * The network simulator as the experiment window opens it (Run > Simulator).
 */
public class SimulatorTest {

  @After
  public void tearDown() throws Exception {
    Gui.closeAll();
  }

  /**
   * Pressing Simulator in the experiment frame opens a SimMainFrame, which is found by its title.
   */
  static SimMainFrame open(AppMainFrame frame) throws Exception {
    Gui.press(frame, "Simulator");
    return Gui.window(SimMainFrame.class, "Simulator NETI");
  }

  static ThisSimulatorNETINetwork simulator(SimMainFrame window) {
    return Gui.all(window, ThisSimulatorNETINetwork.class).get(0);
  }

  /**
   * Joins the text of every label with '|', so a status message can be searched for wherever it
   * appears.
   */
  static String status(SimMainFrame window) {
    String s = "";
    for (JLabel l : Gui.all(window, JLabel.class)) s += l.getText() + "|";
    return s;
  }

  /**
   * Sets the item on every combo box that lists it, so an item shared by several boxes changes all
   * of them.
   */
  static void select(java.awt.Container root, final String item) throws Exception {
    for (final JComboBox box : Gui.all(root, JComboBox.class))
      for (int i = 0; i < box.getItemCount(); i++)
        if (item.equals(box.getItemAt(i)))
          Gui.edt(new Callable<Object>() { public Object call() { box.setSelectedItem(item); return null; } });
  }

  /** A small simulation: nodes, links with probability pLink, perturbations of one node each. */
  static void settings(SimMainFrame window, int nodes, double pLink, int perturbs, int seed) throws Exception {
    Gui.tab(window, "Simulate");
    Gui.set(Gui.spinner(window, "Nodes"), new Integer(nodes));
    Gui.set(Gui.spinner(window, "p Link"), new Double(pLink));
    Gui.set(Gui.spinner(window, "Times"), new Integer(200));
    Gui.set(Gui.spinner(window, "Time Step"), new Double(0.05));
    Gui.set(Gui.spinner(window, "Out Times"), new Integer(20));
    Gui.set(Gui.spinner(window, "Seed"), new Integer(seed));
    select(window, "One Node");
    JComboBox perturb = null;
    // After One Node is selected, the last combo box showing it is taken, and the first spinner in
    // its container sets the number of perturbations.
    for (JComboBox box : Gui.all(window, JComboBox.class)) if ("One Node".equals(box.getSelectedItem())) perturb = box;
    Gui.set(Gui.all(perturb.getParent(), JSpinner.class).get(0), new Integer(perturbs));
  }

  static void simulate(final SimMainFrame window) throws Exception {
    Gui.press(window, "Run");
    // The pause gives the run time to set isRunning before it is polled; otherwise the wait could
    // end before the run began.
    Thread.sleep(300);
    Gui.waitFor("the simulation", new Gui.Check() { public boolean ok() { return !window.isRunning; } });
    // The empty Gui.edt call lets queued display updates finish before the caller reads labels or
    // data.
    Gui.edt(new Callable<Object>() { public Object call() { return null; } });
  }

  @Test
  public void simulatorOpensBesideTheExperimentWithTheRunsControl() throws Exception {
    AppMainFrame frame = Gui.start();
    assertFalse(Gui.button(frame, "Runs").isShowing());
    SimMainFrame window = open(frame);
    assertTrue(window.isShowing());
    // Gui.frames().get(0) is taken as the experiment frame when looking for the Runs button, which
    // is hidden until the simulator opens.
    Gui.waitFor("the Runs button", new Gui.Check() { public boolean ok() { return Gui.button(Gui.frames().get(0), "Runs").isShowing(); } });
  }

  @Test
  public void simulateMakesDataAndNetworkReproducibleBySeed() throws Exception {
    SimMainFrame window = open(Gui.start());
    ThisSimulatorNETINetwork sim = simulator(window);
    // Uses 5 nodes, link probability 0.3, 3 one-node perturbations and seed 7.
    settings(window, 5, 0.3, 3, 7);
    simulate(window);
    assertTrue(status(window).contains("Simulation finished"));
    Data.DataTableAffy data = (Data.DataTableAffy) sim.BD;
    assertEquals(5, data.getDataTable().getRowsCount());
    // Three experiments of 10 samples, each with a value and an SE column, give 60 columns; the
    // value names at 0, 10 and 20 end with " #0", " #1" and " #2".
    assertEquals(3 * 10 * 2, data.getDataTable().getColumnsCount());
    String[] names = data.getMETable().getColumnsNames(null);
    assertTrue(names[0].endsWith(" #0") && names[10].endsWith(" #1") && names[20].endsWith(" #2"));
    assertFalse(sim.Rates.isEmpty());
    double[] first = data.getMEasVector();
    // A second run with the same settings must give exactly the same values.
    simulate(window);
    assertArrayEquals(first, data.getMEasVector(), 0);

    // On the Scale-Free tab, the 5-node network gets exactly 5 links.
    Gui.tab(window, "Scale-Free");
    simulate(window);
    assertEquals(5, sim.Rates.size());

    // An overflow limit of 1e-9 makes the run report "* Overflow: " in a label, after which it is
    // stopped.
    Gui.set(Gui.spinner(window, "Overflow"), new Double(1e-9));
    Gui.press(window, "Run");
    Gui.waitFor("an overflow", new Gui.Check() { public boolean ok() { return status(window).contains("* Overflow: "); } });
    Gui.press(window, "Stop");
    Gui.waitFor("the stop", new Gui.Check() { public boolean ok() { return !window.isRunning; } });
  }

  @Test
  public void fileDataGetsNoiseIsThinnedAndGetsTheStructure() throws Exception {
    final SimMainFrame window = open(Gui.start());
    ThisSimulatorNETINetwork sim = simulator(window);
    File data = Gui.networkData(new File("."), 0.0, 1);
    Gui.press(window, "Data");
    Gui.choose(data.getPath());
    Data.DataTableAffy bd = (Data.DataTableAffy) sim.BD;
    // The values before simulation are kept in clean; after simulate, the data must differ from
    // them.
    double[] clean = bd.getMEasVector();
    Gui.set(Gui.spinner(window, "Out Times"), new Integer(7));
    Gui.press(window, "Structure");
    // Each text line "X Y" is one link, and names map to nodes as A=0, B=1, C=2, D=3, E=4, giving
    // 0->1, 1->2 and 4->3 in file order.
    Gui.choose(Gui.write("structure.txt", "A B\nB C\nE D\n").getPath());
    assertEquals(3, sim.Rates.size());
    simulate(window);
    // With Out Times 7, each of the three experiments keeps 3 samples, giving 18 columns with SE;
    // value column 3 starts the second experiment and carries " #0".
    assertEquals(3 * 3 * 2, bd.getDataTable().getColumnsCount());
    assertTrue(bd.getMETable().getColumnName(3).contains(" #0"));
    assertFalse(Arrays.equals(clean, bd.getMEasVector()));
    assertEquals(Arrays.asList(0, 1, 1, 2, 4, 3), Arrays.asList(
      sim.Rates.get(0)[0], sim.Rates.get(0)[1], sim.Rates.get(1)[0], sim.Rates.get(1)[1], sim.Rates.get(2)[0], sim.Rates.get(2)[1]));

    Gui.press(window, "Structure");
    Gui.choose(Gui.write("structure.xml", "<sbml xmlns=\"http://www.sbml.org/sbml/level2\"><model><listOfReactions><reaction id=\"r\">"
      + "<listOfReactants><speciesReference species=\"C\"/></listOfReactants>"
      + "<listOfProducts><speciesReference species=\"A\"/></listOfProducts></reaction></listOfReactions></model></sbml>").getPath());
    // An SBML reaction from C to A gives links both ways between nodes 0 and 2.
    assertEquals("[0->2, 2->0]", InferenceTest.links(sim.Rates));
    Gui.press(window, "Structure");
    Gui.choose(Gui.write("structure.xml", "not xml").getPath());
    // A file that cannot be read as a structure shows a message naming its absolute path, which is
    // answered with OK.
    Gui.answer("Structure " + new File("structure.xml").getAbsolutePath() + " can not be loaded.", "OK");
  }

  @Test
  public void structureAndDataAreSavedAndLoadedBack() throws Exception {
    SimMainFrame window = open(Gui.start());
    ThisSimulatorNETINetwork sim = simulator(window);
    settings(window, 6, 0.3, 1, 3);
    simulate(window);
    String links = InferenceTest.links(sim.Rates);
    File structure = new File("saved-structure.txt").getAbsoluteFile();
    structure.delete();
    Gui.press(window, "Save Structure ...");
    Gui.choose(structure.getPath());
    assertTrue(structure.exists());
    settings(window, 6, 0.3, 1, 4);
    simulate(window);
    // Seed 3 and then seed 4 give different links, and loading the saved file brings back those of
    // seed 3.
    assertNotEquals(links, InferenceTest.links(sim.Rates));
    Gui.press(window, "Load Structure ...");
    Gui.choose(structure.getPath());
    assertEquals(links, InferenceTest.links(sim.Rates));

    File data = new File("simulated.txt").getAbsoluteFile();
    data.delete();
    Gui.press(window, "Save Data ...");
    Gui.choose(data.getPath());
    Data.DataTableAffy again = new Data.DataTableAffy();
    // The saved data file, read back with importData, holds the same values.
    again.importData(data.getPath(), false);
    double[] saved = ((Data.DataTableAffy) sim.BD).getMEasVector();
    assertArrayEquals(saved, again.getMEasVector(), 0);

    JMenu file = window.getJMenuBar().getMenu(0);
    String items = "";
    // getItem returns null for a separator, which is written here as "-".
    for (int i = 0; i < file.getItemCount(); i++) items += (file.getItem(i) == null ? "-" : file.getItem(i).getText()) + "|";
    assertEquals("Load Structure ...|Save Structure ...|Load Data ...|Save Data ...|-|Close|", items);
    settings(window, 6, 0.3, 1, 4);
    simulate(window);
    // Loading the saved data replaces the data of the seed-4 run with the saved values.
    Gui.press(window, "Load Data ...");
    Gui.choose(data.getPath());
    assertArrayEquals(saved, ((Data.DataTableAffy) sim.BD).getMEasVector(), 0);
  }

  @Test
  public void sendGivesTheExperimentTheDataAndTheTrueLinks() throws Exception {
    final AppMainFrame frame = Gui.start();
    // Kernel and times rows are added in the experiment before anything is sent, so it is ready
    // for Init.
    InferenceTest.addRow(frame, 0);
    InferenceTest.addRow(frame, 2);
    SimMainFrame window = open(frame);
    ThisSimulatorNETINetwork sim = simulator(window);
    settings(window, 6, 0.3, 2, 5);
    simulate(window);
    Gui.press(window, "Send");
    // Send is waited on until the experiment's data reports isDataReady.
    Gui.waitFor("the sent data", new Gui.Check() { public boolean ok() { return frame.getBaseData().isDataReady; } });
    Gui.edt(new Callable<Object>() { public Object call() { return null; } });
    JTable known = InferenceTest.table(frame, 3);
    // The known-links table gets one row per simulated link, and at most two of them are marked
    // used.
    assertEquals(sim.Rates.size(), known.getRowCount());
    assertEquals(Math.min(2, sim.Rates.size()), checked(known));
    // The spinner beside Randomize is set to 1, after which exactly one row is marked used.
    Gui.set(Gui.all(Gui.button(frame, "Randomize").getParent(), JSpinner.class).get(0), new Integer(1));
    Gui.press(frame, "Randomize");
    Gui.edt(new Callable<Object>() { public Object call() { return null; } });
    assertEquals(1, checked(known));
    InferenceTest.run(frame, "Init");
    InferenceTest.run(frame, "Step");
    // After a Step, the log reports TP, FP, TN and FN counts together with PPV and Se.
    assertTrue(InferenceTest.log(frame).matches("(?s).*TP=\\d.*FP=\\d.*TN=\\d.*FN=\\d.*PPV = .*Se = .*"));
  }

  static int checked(JTable table) {
    int n = 0;
    // Column 2 holds the used flag; a null or false cell does not count.
    for (int i = 0; i < table.getRowCount(); i++) if (Boolean.TRUE.equals(table.getValueAt(i, 2))) n++;
    return n;
  }

  @Test
  public void runsRepeatSimulationAndInferenceAndSaveTheStatistics() throws Exception {
    final AppMainFrame frame = Gui.start();
    InferenceTest.addRow(frame, 0);
    InferenceTest.addRow(frame, 2);
    settings(open(frame), 5, 0.3, 2, 2);
    // The spinner in the Runs button's container sets how many runs follow.
    JSpinner runs = Gui.all(Gui.button(frame, "Runs").getParent(), JSpinner.class).get(0);
    Gui.set(runs, new Integer(3));
    InferenceTest.run(frame, "Runs");
    String log = InferenceTest.log(frame);
    // The whole log must be the three run lines, starting at "\nRun 0: " and ending with Run 2's
    // iteration count and x2.
    assertTrue(log.matches("(?s)\\nRun 0: .*\\nRun 1: .*\\nRun 2: Iters = \\d+; x2 = [\\d.]+;\\n"));
    File file = new File("runs.txt").getAbsoluteFile();
    file.delete();
    Gui.press(frame, "Save Analysis ...");
    Gui.choose(file.getPath());
    BufferedReader r = new BufferedReader(new FileReader(file));
    // After Runs, Save Analysis writes statistics instead of links: a value and its L and R
    // columns for each of x2, PPV and Se. The first data row starts with 0 links.
    assertEquals("Links\tx2\tx2 L\tx2 R\tPPV\tPPV L\tPPV R\tSe\tSe L\tSe R\t", r.readLine());
    assertTrue(r.readLine().startsWith("0\t"));
    r.close();
    assertTrue(InferenceTest.log(frame).contains("PPV(10 Links)\t") && InferenceTest.log(frame).contains("Se(10 Links)\t"));

    // With a template row and Auto Model, the log then lists "Selected : 0" and an All Selected
    // table.
    InferenceTest.addRow(frame, 4);
    Gui.press(frame, "Auto Model");
    Gui.set(runs, new Integer(2));
    InferenceTest.run(frame, "Runs");
    assertTrue(InferenceTest.log(frame).contains("Selected : 0\n") && InferenceTest.log(frame).contains("All Selected : \n0\t0\t"));

    // 1000 runs are started and stopped once Run 1 is logged, so Run 100 must never appear.
    Gui.set(runs, new Integer(1000));
    Gui.press(frame, "Runs");
    Gui.waitFor("the second run", new Gui.Check() { public boolean ok() { return InferenceTest.log(frame).contains("Run 1: "); } });
    Gui.press(frame, "Stop");
    Gui.idle(frame);
    assertFalse(InferenceTest.log(frame).contains("Run 100: "));
  }

  @Test
  public void aboutAndSettingsAreKept() throws Exception {
    AppMainFrame frame = Gui.start();
    final SimMainFrame window = open(frame);
    // The About dialog closes with OK.
    Gui.press(window, "About");
    Gui.press(Gui.window(JDialog.class, "Simulator NETI: About"), "OK");
    Gui.set(Gui.spinner(window, "Nodes"), new Integer(7));
    // Changing Nodes to 7 is written into the experiment's defaults map under a key ending in
    // SimulatorNETINetwork.NumberNodes.
    boolean inDefaults = false;
    for (java.util.Map.Entry<String, String> e : frame.GetMap(null).entrySet())
      inDefaults |= e.getKey().endsWith("SimulatorNETINetwork.NumberNodes") && e.getValue().equals("7");
    assertTrue(inDefaults);
    File file = new File("simulator.bin").getAbsoluteFile();
    file.delete();
    Gui.press(frame, "Save Experiment ...");
    Gui.choose(file.getPath());
    Gui.idle(frame);
    Gui.edt(new Callable<Object>() { public Object call() { window.setVisible(false); return null; } });
    Gui.press(frame, "Load Experiment ...");
    Gui.choose(file.getPath());
    // The loaded experiment is the frame that is not the original; opening its simulator shows
    // Nodes as 7.
    AppMainFrame loaded = Gui.frames().get(Gui.frames().get(0) == frame ? 1 : 0);
    assertEquals(7, Gui.spinner(open(loaded), "Nodes").getValue());
  }
}
