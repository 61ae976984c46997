/*
 * Drives BaseFS directly on small tables built in memory. openData reads the experiments, their
 * start times and the perturbed nodes from the column headers; InitNETI fits a BaseLink model with
 * a given set of links and returns x2; StepNETI tries to add one link. Each test opens data first,
 * then builds the model on the same BaseFS, then calls InitNETI and possibly StepNETI. The model
 * is configured only through BaseLink's defaults map, so the keys written here must match the
 * names BaseLink reads.
 */
package Model.NETI.Processor;

import static org.junit.Assert.*;

import Algorithms.DataTable;

import Data.DataTableAffy;

import Model.NETI.Simulator.Kinetics;

import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;

/**
 * The fit engine on data made here: parameter sharing, knock-outs, x2, steps and recovery.
 */
public class BaseFSTest {

  /** Data of values[node][sample] with one SE, the given column names and times. */
  static DataTableAffy data(double[][] values, double se, String[] names, double[] times) {
    // Each time gets a value column and an "SE " column with the same index, so three times give
    // six columns: column 2j holds values[i][j] and column 2j+1 the shared se.
    int T = times.length;
    DataTable dt = DataTable.MakeDataTable(values.length, 2 * T);
    dt.setTableHeader(1, 1, "SE");
    String[] columns = new String[2 * T];
    double[] indexes = new double[2 * T];
    for (int j = 0; j < T; j++) {
      columns[2 * j] = names[j];
      columns[2 * j + 1] = "SE " + names[j];
      indexes[2 * j] = indexes[2 * j + 1] = times[j];
      for (int i = 0; i < values.length; i++) {
        dt.setData(i, 2 * j, new Double(values[i][j]));
        dt.setData(i, 2 * j + 1, new Double(se));
      }
    }
    dt.setColumnsHeaders(columns, indexes, null);
    DataTableAffy data = new DataTableAffy();
    data.setDataTable(dt);
    return data;
  }

  /**
   * A model with one Exponent kernel term and the given times rows, set through the defaults map;
   * with expBackground the background gets an Exponent row beside the constant one.
   */
  static BaseLink model(BaseFS fs, int scheme, boolean expBackground, double... times) throws Exception {
    BaseLink bl = new BaseLink(fs);
    TreeMap<String, String> map = new TreeMap<String, String>();
    // SetDefaultMap is called once with the empty map and again after the keys are written; the
    // second call carries the edited values.
    bl.SetDefaultMap("", map);
    // Keys are the BaseLink class name plus a field, then for tables the MyTable prefix plus a
    // column and row; the first times row, for example, is
    // "...BaseLinkTimesTableAlgorithms.MTable.MyTable.Exponent1".
    String link = "Model.NETI.Processor.BaseLink", table = "Algorithms.MTable.MyTable.";
    map.put(link + ".LinkScheme", String.valueOf(scheme));
    map.put(link + "kernelTable" + table + "Rows", "1");
    map.put(link + "TimesTable" + table + "Rows", String.valueOf(times.length));
    for (int i = 0; i < times.length; i++) map.put(link + "TimesTable" + table + "Exponent" + (i + 1), String.valueOf(times[i]));
    // The background gets two rows, the second set to Exponent 1.0.
    if (expBackground) {
      map.put(link + "BackTable" + table + "Rows", "2");
      map.put(link + "BackTable" + table + "Exponent2", "1.0");
    }
    bl.SetDefaultMap("", map);
    // Fields are read from the map, set up, and the data prepared, in this order, before the model
    // is handed to InitNETI.
    bl.setInFields();
    bl.setUpFields();
    bl.prepareData();
    return bl;
  }

  /**
   * Takes from and to in pairs, each link with rate 1: links(0, 1) gives the single link 0->1 and
   * links() gives none. An odd count fails on the missing last target.
   */
  static Vector<Object[]> links(int... fromTo) {
    Vector<Object[]> v = new Vector<Object[]>();
    for (int i = 0; i < fromTo.length; i += 2) v.add(new Object[] {new Integer(fromTo[i]), new Integer(fromTo[i + 1]), new Double(1)});
    return v;
  }

  /** Two nodes, two experiments of three times: node 1 perturbed, then node 0 perturbed. */
  static BaseFS twoExperiments() {
    // Headers "a #1" and "d #0" start experiments with perturbed nodes 1 and 0; their times are 0,
    // 1, 2 and 2, 3, 4.
    BaseFS fs = new BaseFS();
    fs.openData(data(new double[][] {{1, 1, 1, 2, 2, 2}, {0, 1, 2, 0, 2, 4}}, 0.1,
                     new String[] {"a #1", "b", "c", "d #0", "e", "f"}, new double[] {0, 1, 2, 2, 3, 4}));
    return fs;
  }

  @Test
  public void experimentsAndPerturbedNodesComeFromTheColumnNames() {
    BaseFS fs = twoExperiments();
    // MarkersI counts value columns, not SE columns: the experiments span samples 0 to 2 and 3 to
    // 5, end at 6, and start at times 0 and 2.
    assertEquals(2, fs.NumberExperiments);
    assertArrayEquals(new int[] {0, 3, 6}, fs.MarkersI);
    assertArrayEquals(new double[] {0, 2}, fs.MarkersT, 0);
    assertArrayEquals(new int[] {1, 0}, fs.LocalPerturbNodes);
  }

  @Test
  public void linkSchemesShareParametersAcrossUnperturbedExperiments() throws Exception {
    // {Local Nodes, Local Initials, Local Kernels, Knockout}: free parameters with the link 0->1.
    int[] expected = {6, 5, 4, 4};
    for (int scheme = 0; scheme < 4; scheme++) {
      BaseFS fs = twoExperiments();
      // One times row at 0.5 and the single link 0->1 for every scheme.
      fs.InitNETI(model(fs, scheme, false, 0.5), links(0, 1));
      assertEquals("scheme " + scheme, expected[scheme], fs.getNumberParameters());
    }
  }

  @Test
  public void knockedOutSlotsStayZero() throws Exception {
    // With Knockout (scheme 3), the rate of 0->1 stays exactly 0, while Local Nodes (scheme 0)
    // fits it to a positive value.
    BaseFS fs = twoExperiments();
    fs.InitNETI(model(fs, 3, false, 0.5), links(0, 1));
    assertEquals(0.0, (Double) fs.getLinks().get(0)[2], 0);
    BaseFS free = twoExperiments();
    free.InitNETI(model(free, 0, false, 0.5), links(0, 1));
    assertTrue((Double) free.getLinks().get(0)[2] > 0);
  }

  @Test
  public void x2IsWeightedChi2OverDegreesOfFreedom() throws Exception {
    BaseFS fs = new BaseFS();
    fs.openData(data(new double[][] {{1, 2, 3, 6}}, 0.5, new String[] {"a", "b", "c", "d"}, new double[] {0, 1, 2, 3}));
    // With no links, the single node is fitted by one constant.
    double x2 = fs.InitNETI(model(fs, 0, false, 0.5), links());
    // mean 3: ((-2)^2 + (-1)^2 + 0 + 3^2) / 0.25 = 56 over 4 samples less 1 parameter
    assertEquals(56 / 3.0, x2, 1e-9);
    assertEquals(1, fs.getNumberParameters());
    // Theory is the mean 3 at every sample, and Residuals are weighted: (6 - 3) / 0.5 = 6 at
    // sample 3.
    assertEquals(3.0, fs.Theory[0][2], 1e-9);
    assertEquals(6.0, fs.Residuals[0][3], 1e-9);
  }

  @Test
  public void aStepThatImprovesNothingLeavesTheModel() throws Exception {
    BaseFS fs = new BaseFS();
    fs.openData(data(new double[][] {{1, 1, 1, 1}, {2, 2, 2, 2}}, 0.1, new String[] {"a", "b", "c", "d"}, new double[] {0, 1, 2, 3}));
    fs.InitNETI(model(fs, 0, false, 0.5), links());
    // Both nodes are flat, so no link lowers x2: StepNETI returns 0.0, adds nothing and leaves one
    // parameter per node.
    assertEquals(0.0, fs.StepNETI(0), 0);
    assertTrue(fs.getLinks().isEmpty());
    assertEquals(2, fs.getNumberParameters());
  }

  @Test
  public void aKnownLinkIsRecoveredFromSimulatedKineticsWithNoise() throws Exception {
    // Three nodes over 21 times 0.5 apart, four experiments from fresh initials with the link
    // 0->1, and Gaussian noise of 0.01 added.
    int N = 3, T = 21, E = 4;
    double[] time = new double[T];
    for (int t = 1; t < T; t++) time[t] = time[t - 1] + 0.5;
    // Kinetics writes into decay node by node, node i at i*T to i*T+T-1.
    double[] decay = new double[N * T];
    Kinetics k = new Kinetics(decay, time, N);
    Random rc = new Random(1);
    k.setKernels(links(0, 1), 1, rc);
    double[][] values = new double[N][E * T];
    String[] names = new String[E * T];
    double[] times = new double[E * T];
    for (int e = 0; e < E; e++) {
      k.setInitials(rc);
      k.networkKinetics(0);
      for (int t = 0; t < T; t++) {
        // Each experiment starts with a "t0 #" column, with no number after the mark, and its
        // times are shifted by 10*e so the experiments follow one another.
        names[e * T + t] = (t == 0) ? "t0 #" : "t" + t;
        times[e * T + t] = 10 * e + time[t];
        for (int i = 0; i < N; i++) values[i][e * T + t] = decay[i * T + t] + 0.01 * rc.nextGaussian();
      }
    }
    BaseFS fs = new BaseFS();
    fs.openData(data(values, 0.01, names, times));
    double[] fractions = new double[24];
    // 24 times rows, from 0.005 growing by a factor of 1.25 each, up to about 0.85 (0.005 *
    // 1.25^23).
    for (int i = 0; i < fractions.length; i++) fractions[i] = 0.005 * Math.pow(1.25, i);
    double x2 = fs.InitNETI(model(fs, 1, true, fractions), links());
    double x2Step = fs.StepNETI(0);
    // With Local Initials (scheme 1) and an exponential background row, one step must lower x2 and
    // choose the link from node 0 to node 1.
    assertTrue(x2Step > 0 && x2Step < x2);
    assertEquals(0, fs.getLinks().get(0)[0]);
    assertEquals(1, fs.getLinks().get(0)[1]);
  }

  @Test
  public void aTrueLinkKeepsItsTermsWithoutAutoTerms() throws Exception {
    BaseFS fs = twoExperiments();
    BaseLink bl = model(fs, 0, false, 1);
    // A second kernel row is added before the LinkModel for 0->1 is built.
    bl.kernelTable.IncrRowsManual();
    LinkModel link = new LinkModel(bl, 0, 1, 6, links(0, 1));
    int n = link.getNumberParameters();
    // changeComplexity(-1) returns false for this link and leaves its parameter count as it was.
    assertFalse(link.changeComplexity(-1));
    assertEquals(n, link.getNumberParameters());
  }
}
