/*
 * Drives the experiment window end to end through the Gui helpers. A test loads generated network
 * data and adds kernel and times rows, presses buttons such as Init, Step, Run, Auto Model or Save
 * Analysis, and then reads the log text, the inferred rates of the NETI_NETI model, plots, tables
 * or written files. Order matters: data and rows come before Init, and Init comes before Step or
 * Run. Each state-changing press is followed by Gui.idle or an empty Gui.edt call before anything
 * is read, and tables are addressed by panel index. tearDown closes every window, so each test
 * begins from Gui.start.
 */
package Model.NETI;

import static org.junit.Assert.*;

import Algorithms.MTable.MyTable;
import Algorithms.MTable.MyTablePanel;

import Main.AppMainFrame;
import Main.Gui;

import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.junit.After;
import org.junit.Test;

/**
 * The analysis jobs of the experiment window on the five-node data of Gui.networkData.
 */
public class InferenceTest {

  @After
  public void tearDown() throws Exception {
    // Closes every window after each test so the frames and dialogs of one test do not remain for
    // the next.
    Gui.closeAll();
  }

  /**
   * Turns each link into "from->to" in a sorted set, so the result ignores the order in which
   * links were found and shows duplicates once; rows {1, 2} and {0, 1} give "[0->1, 1->2]".
   */
  static String links(Vector<Object[]> links) {
    TreeSet<String> s = new TreeSet<String>();
    for (Object[] l : links) s.add(l[0] + "->" + l[1]);
    return s.toString();
  }

  /**
   * The frame's base model is expected to be NETI_NETI; any other model type fails here with a
   * ClassCastException.
   */
  static NETI_NETI neti(AppMainFrame frame) {
    return (NETI_NETI) frame.getBaseModel();
  }

  /**
   * The first JTextArea found in the frame is read as the analysis log; every log check in these
   * tests goes through it.
   */
  static String log(AppMainFrame frame) {
    return Gui.all(frame, JTextArea.class).get(0).getText();
  }

  /** The tables of the Model and Prior tabs: kernel, background, times, links, template. */
  static MyTable table(AppMainFrame frame, int i) {
    // Takes the i-th MyTablePanel and the first MyTable inside it, so the index follows the order
    // in which Gui.all finds the panels.
    return Gui.all(Gui.all(frame, MyTablePanel.class).get(i), MyTable.class).get(0);
  }

  /**
   * Presses the panel's Add Row button; the empty Callable run through Gui.edt serves as a wait,
   * so the new row exists before the caller edits it.
   */
  static void addRow(AppMainFrame frame, int table) throws Exception {
    Gui.press(Gui.all(frame, MyTablePanel.class).get(table), "Add Row");
    Gui.edt(new Callable<Object>() { public Object call() { return null; } });
  }

  /**
   * The cell is edited inside Gui.edt rather than on the test thread, since Swing table models are
   * meant to be changed on the event thread.
   */
  static void setCell(final MyTable table, final Object value, final int row, final int col) throws Exception {
    Gui.edt(new Callable<Object>() { public Object call() { table.setValueAt(value, row, col); return null; } });
  }

  /** The data loaded and a kernel and a times row added: ready to Init. */
  static AppMainFrame prepared() throws Exception {
    final AppMainFrame frame = Gui.start();
    Gui.press(frame, "Load Data ...");
    // The open file chooser is answered with the path of the data file that Gui.networkData
    // returns.
    Gui.choose(Gui.networkData(new File("."), 0.02, 1).getAbsolutePath());
    // Panel 0 is the kernel table and panel 2 the times table; without a times row, Init stops
    // with "Times < Terms!", as the self-regulation test shows.
    addRow(frame, 0);
    addRow(frame, 2);
    return frame;
  }

  static void run(AppMainFrame frame, String action) throws Exception {
    // Waits with Gui.idle after the press, so the job started by the button has ended before the
    // caller asserts on its log or results.
    Gui.press(frame, action);
    Gui.idle(frame);
  }

  /** The x2 of each logged iteration. */
  static List<Double> x2s(AppMainFrame frame) {
    List<Double> x2 = new Vector<Double>();
    // A log line such as "3: x2 = 1.5; NP = 12;" yields 1.5, the text between the first "= " and
    // the first ';'. Lines from every Init and Run stay in the log, so the list spans all of them
    // in order.
    for (String line : log(frame).split("\n"))
      if (line.contains(": x2 = ")) x2.add(Double.valueOf(line.substring(line.indexOf("= ") + 2, line.indexOf(';'))));
    return x2;
  }

  /** Opens the table's popup menu and chooses item. */
  static void popup(final JTable table, String item) throws Exception {
    Gui.edt(new Callable<Object>() {
      public Object call() {
        // A right-button press at (5, 5) with the popup-trigger flag set makes the table open its
        // popup menu.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
        return null;
      }
    });
    // The open popup is the first element of the menu selection path. Its named item is pressed,
    // and the final empty Gui.edt call lets the item's action run before returning.
    Gui.press(Gui.edt(new Callable<JPopupMenu>() {
      public JPopupMenu call() { return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]; }
    }), item);
    Gui.edt(new Callable<Object>() { public Object call() { return null; } });
  }

  /**
   * Init logs iteration 0 with 12 parameters, one Step adds exactly one rate, and Run ends with
   * the links 0->1, 1->2 and 4->3 of the generated data.
   */
  @Test
  public void initStepAndRunFindTheTrueLinks() throws Exception {
    AppMainFrame frame = prepared();
    run(frame, "Init");
    assertTrue(log(frame).startsWith("\n0: x2 = ") && log(frame).contains("; NP = 12;"));
    run(frame, "Step");
    assertTrue(log(frame).contains("\n1: x2 = "));
    assertEquals(1, neti(frame).getInferredRates().size());
    run(frame, "Run");
    assertEquals("[0->1, 1->2, 4->3]", links(neti(frame).getInferredRates()));
    List<Double> x2 = x2s(frame);
    // Every logged x2 must be strictly below the one before it, and the last must be at most 1.2.
    for (int i = 1; i < x2.size(); i++) assertTrue(x2.get(i) < x2.get(i - 1));
    assertTrue(x2.get(x2.size() - 1) <= 1.2);
  }

  @Test
  public void showFitDrawsTheTheoryAndTheWeightedResiduals() throws Exception {
    final AppMainFrame frame = prepared();
    run(frame, "Init");
    // Choosing "Plot" in the data view's first combo box fills its first table with chart panels;
    // the cell at row 1, column 0 is read.
    Gui.edt(new Callable<Object>() {
      public Object call() { Gui.all(frame.getBaseData(), JComboBox.class).get(0).setSelectedItem("Plot"); return null; }
    });
    final JTable plots = Gui.all(frame.getBaseData(), JTable.class).get(0);
    Callable<XYPlot> chart = new Callable<XYPlot>() {
      public XYPlot call() {
        JPanel cell = (JPanel) plots.getModel().getValueAt(1, 0);
        return ((ChartPanel) cell.getComponent(0)).getChart().getXYPlot();
      }
    };
    XYPlot plot = Gui.edt(chart);
    // Dataset 0 holds the data and the "Theory" series; dataset 1 holds the weighted residuals
    // under "W.Res".
    assertEquals(2, plot.getDataset(0).getSeriesCount());
    assertEquals("Theory", plot.getDataset(0).getSeriesKey(1));
    assertEquals("W.Res", plot.getDataset(1).getSeriesKey(1));
    // Show/Hide Fit removes both the theory series and the residual dataset, leaving only the data
    // series.
    Gui.press(frame, "Show/Hide Fit");
    Gui.edt(new Callable<Object>() { public Object call() { return null; } });
    plot = Gui.edt(chart);
    assertEquals(1, plot.getDataset(0).getSeriesCount());
    assertNull(plot.getDataset(1));
  }

  @Test
  public void modelTablesPopupAndSelfRegulationChangeTheFit() throws Exception {
    AppMainFrame frame = Gui.start();
    Gui.press(frame, "Load Data ...");
    Gui.choose(Gui.networkData(new File("."), 0.02, 1).getAbsolutePath());
    addRow(frame, 0);
    // With a kernel row but no times row, Init answers with a "Times < Terms!" dialog, which is
    // dismissed before a times row is added.
    Gui.press(frame, "Init");
    Gui.answer("Times < Terms!", "OK");
    Gui.idle(frame);
    addRow(frame, 2);
    run(frame, "Init");
    // Choosing Differential from the kernel table's popup changes the model, so the second Init
    // logs an iteration-0 x2 that differs from the first.
    popup(table(frame, 0), "Differential");
    run(frame, "Init");
    List<Double> x2 = x2s(frame);
    assertNotEquals(x2.get(0), x2.get(1));
    run(frame, "Run");
    // The regex ".*(\d)->\1.*" matches a link from a node to itself, such as "2->2". None is found
    // until the Self Regulation button is pressed; its label ends with a space.
    assertFalse(links(neti(frame).getInferredRates()).matches(".*(\\d)->\\1.*"));
    Gui.press(frame, "Self Regulation ");
    run(frame, "Init");
    run(frame, "Run");
    assertTrue(links(neti(frame).getInferredRates()).matches(".*(\\d)->\\1.*"));
  }

  @Test
  public void linkSchemeAndSecondOrderChangeTheParameters() throws Exception {
    AppMainFrame frame = prepared();
    // select sets the item on every combo box that lists it. With Local Initials and 2-Order, the
    // same three links are found, but the last log line reports 18 parameters instead of 12.
    SimulatorTest.select(frame, "Local Initials");
    SimulatorTest.select(frame, "2-Order");
    run(frame, "Init");
    run(frame, "Run");
    assertEquals("[0->1, 1->2, 4->3]", links(neti(frame).getInferredRates()));
    assertTrue(log(frame).endsWith("; NP = 18;\n"));
  }

  @Test
  public void knownLinksAreInTheModelFromInit() throws Exception {
    AppMainFrame frame = prepared();
    // Panel 3 is the known-links table: column 0 holds the source name, column 1 the target and
    // column 2 whether the link is used.
    addRow(frame, 3);
    MyTable known = table(frame, 3);
    // The Prior tab is shown so that the known-links table is on screen when its popup is opened.
    Gui.tab(frame, "Prior");
    setCell(known, "A", 0, 0);
    setCell(known, "B", 0, 1);
    // All Used and All Idle set column 2 of every row to true and false respectively.
    popup(known, "All Used");
    assertEquals(Boolean.TRUE, known.getValueAt(0, 2));
    popup(known, "All Idle");
    assertEquals(Boolean.FALSE, known.getValueAt(0, 2));
    setCell(known, Boolean.TRUE, 0, 2);
    Gui.press(frame, "Inference");
    // With A->B marked used, Init starts from the link 0->1 and counts 15 parameters, 3 more than
    // the 12 logged without it.
    run(frame, "Init");
    assertEquals("[0->1]", links(neti(frame).getInferredRates()));
    assertTrue(log(frame).contains("NP = 15;"));
  }

  @Test
  public void autoModelKeepsTheTemplateThatFindsTheKnownLinksSoonest() throws Exception {
    // Alone, Inverse 1 at 0.001 finds C->B at step 2 and Polynom 1 at step 4.
    AppMainFrame frame = prepared();
    // Known link C->B is marked used, and two template rows are given: Polynom with 1, and Inverse
    // with 1 and 0.001.
    addRow(frame, 3);
    MyTable known = table(frame, 3);
    setCell(known, "C", 0, 0);
    setCell(known, "B", 0, 1);
    setCell(known, Boolean.TRUE, 0, 2);
    addRow(frame, 4);
    addRow(frame, 4);
    MyTable template = table(frame, 4);
    setCell(template, "Polynom", 0, 0);
    setCell(template, "1", 0, 1);
    setCell(template, "Inverse", 1, 0);
    setCell(template, "1", 1, 1);
    setCell(template, "0.001", 1, 2);
    Gui.press(frame, "Auto Model");
    run(frame, "Init");
    // After Auto Model and Init, kernel row 1 is [0.0, 1.0, 0.0] and times row 1 is [0.5, 0.001],
    // so the 0.001 of the Inverse template has been taken into the model.
    assertEquals("[0.0, 1.0, 0.0]", java.util.Arrays.toString(table(frame, 0).getTableArray()[1]));
    assertEquals("[0.5, 0.001]", java.util.Arrays.toString(table(frame, 2).getTableArray()[1]));

    setCell(template, "x", 1, 1);
    Gui.press(frame, "Init");
    Gui.answer("Line 1: Number Format ?!", "OK");
    Gui.idle(frame);
  }

  static void setOption(AppMainFrame frame, final Object value) throws Exception {
    // Opens the Analysis Options dialog, checks that its first row is Min Improvement, sets that
    // row's value and presses OK, then waits until no window titled Analysis Options is showing.
    Gui.press(frame, "Analysis Options");
    JDialog options = Gui.window(JDialog.class, "Analysis Options");
    final JTable table = Gui.all(options, JTable.class).get(0);
    assertEquals("Min Improvement", table.getValueAt(0, 0));
    Gui.edt(new Callable<Object>() { public Object call() { table.setValueAt(value, 0, 1); return null; } });
    Gui.press(options, "OK");
    Gui.waitFor("the options closed", new Gui.Check() { public boolean ok() { return !Gui.showing("Analysis Options"); } });
  }

  @Test
  public void stopEndsARunBetweenSteps() throws Exception {
    // Builds a noise-only data file: a node header row, a time row, then 30 nodes of 21 Gaussian
    // values scaled by 0.1 from seed 5. Only the first column is tagged " #", so there is one
    // experiment.
    java.util.Random rc = new java.util.Random(5);
    StringBuilder text = new StringBuilder("Node\tIndex");
    for (int t = 0; t < 21; t++) text.append("\tt" + t + (t == 0 ? " #" : ""));
    text.append("\nTime\tIndex");
    for (int t = 0; t < 21; t++) text.append("\t" + t);
    for (int n = 0; n < 30; n++) {
      text.append("\nN" + n + "\t" + n);
      for (int t = 0; t < 21; t++) text.append("\t" + rc.nextGaussian() / 10);
    }
    File noise = Gui.write("noise.txt", text + "\n");
    final AppMainFrame frame = Gui.start();
    Gui.press(frame, "Load Data ...");
    Gui.choose(noise.getPath());
    addRow(frame, 0);
    addRow(frame, 2);
    // With Min Improvement 0 and Target 0, the run is ended by Stop once iteration 2 is logged;
    // fewer than 50 logged x2 values show that it ended between steps.
    setOption(frame, "0");
    Gui.set(Gui.spinner(frame, "Target"), new Double(0));
    run(frame, "Init");
    Gui.press(frame, "Run");
    Gui.waitFor("the first step", new Gui.Check() { public boolean ok() { return log(frame).contains("\n2: x2"); } });
    Gui.press(frame, "Stop");
    Gui.idle(frame);
    assertTrue(x2s(frame).size() < 50);
  }

  @Test
  public void analysisOptionsAndSettingsAreUsedAndKept() throws Exception {
    AppMainFrame frame = prepared();
    // A Min Improvement of 1000000 means the Step after Init adds no rate.
    setOption(frame, "1000000");
    run(frame, "Init");
    run(frame, "Step");
    assertTrue(neti(frame).getInferredRates().isEmpty());
    Gui.set(Gui.spinner(frame, "Iters"), new Integer(17));
    Gui.set(Gui.spinner(frame, "Target"), new Double(2.5));
    // GetMap(null) returns the frame's defaults, where the option appears as the string
    // "1000000.0".
    assertTrue(frame.GetMap(null).containsValue("1000000.0"));

    File file = new File("options.bin").getAbsoluteFile();
    file.delete();
    Gui.press(frame, "Save Experiment ...");
    Gui.choose(file.getPath());
    Gui.idle(frame);
    Gui.press(frame, "Load Experiment ...");
    Gui.choose(file.getPath());
    // Loading an experiment opens a second frame, which is whichever of the two frames is not the
    // original.
    AppMainFrame loaded = Gui.frames().get(Gui.frames().get(0) == frame ? 1 : 0);
    // The Iters, Target and Min Improvement values set before saving come back in the loaded
    // frame.
    assertEquals(17, Gui.spinner(loaded, "Iters").getValue());
    assertEquals(2.5, Gui.spinner(loaded, "Target").getValue());
    Gui.press(loaded, "Analysis Options");
    JDialog options = Gui.window(JDialog.class, "Analysis Options");
    assertEquals(1000000.0, Gui.all(options, JTable.class).get(0).getValueAt(0, 1));
    Gui.press(options, "OK");
  }

  @Test
  public void saveAnalysisWritesTheInferredLinks() throws Exception {
    AppMainFrame frame = prepared();
    // Save Analysis is disabled before Init.
    assertFalse(Gui.button(frame, "Save Analysis ...").isEnabled());
    run(frame, "Init");
    run(frame, "Run");
    File file = new File("analysis.txt").getAbsoluteFile();
    file.delete();
    Gui.press(frame, "Save Analysis ...");
    Gui.choose(file.getPath());
    BufferedReader r = new BufferedReader(new FileReader(file));
    // The file starts with a header row; each later row is one link, with a positive value in
    // column 2.
    assertEquals("Node From\tNode To\tLink\tIteration\t", r.readLine());
    TreeSet<String> rows = new TreeSet<String>();
    for (String line = r.readLine(); line != null; line = r.readLine()) {
      String[] cells = line.split("\t");
      assertTrue(Double.valueOf(cells[2]) > 0);
      // Each row is keyed by from, to and the Iteration column: A->B was added at iteration 2,
      // B->C at 1 and E->D at 3.
      rows.add(cells[0] + cells[1] + cells[3]);
    }
    r.close();
    assertEquals("[AB2, BC1, ED3]", rows.toString());
  }
}
