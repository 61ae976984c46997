package Model.NETI.Processor;

import Algorithms.DataTable;
import Algorithms.Universal;

import Data.DataTableAffy;

import Model.NETI.Data.DataNETI;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The NETI fit engine. Each node's kinetics is fitted by its own background (the self link) plus
 * the kernels of the links into it; the fit is linear in the parameters, so every node is fitted
 * by weighted least squares with weights 1/SE^2. A step adds the link that lowers x2 most.
 */
public class BaseFS {

  //data:
  public int NumberNodes = 0;
  public int TimeSteps = 0;
  public double[] Time = null;
  public double[][] Noisy = null;
  public int NumberExperiments = 0;
  public int[] MarkersI = null;
  public double[] MarkersT = null;
  public int[] LocalPerturbNodes = null;
  private double[][] Weights = null;
  //fit:
  public double[][] Theory = null;
  public double[][] Residuals = null;
  private LinkModel[][] Links = null;
  private boolean[][] InModel = null;
  private double[] NodeChi2 = null;
  private int[] NodeParameters = null;
  //options:
  private int i_MinImprovement = 0;
  public Object[][] Options = {{"Min Improvement", new Double(0.01)}};
  public int Height = 150;

  public String getClassName() {
    return getClass().getName();
  }

  public String getPageName() {
    return "NETI";
  }

  public void SetDefaultMap(String prefix, TreeMap<String, String> map) throws Exception {
    Options[i_MinImprovement][1] = new Double(Universal.MapValue(map, prefix, getClassName(),
      (String) Options[i_MinImprovement][0], ((Double) Options[i_MinImprovement][1]).doubleValue()));
  }

  public void writeBinData(ObjectOutputStream out) throws Exception {
    out.writeObject(Options[i_MinImprovement][1]);
  }

  public void readBinData(ObjectInputStream in) throws Exception {
    Options[i_MinImprovement][1] = (Double) in.readObject();
  }

  /**
   * Takes the ME values, their SE and the experiments from the data; a column name "... #3" starts
   * an experiment in which node 3 was perturbed.
   */
  public void openData(DataTableAffy Data) {
    nullData();
    DataTable ME = Data.getMETable();
    NumberNodes = ME.getRowsCount();
    TimeSteps = ME.getColumnsCount();
    Time = ME.getColumnsIndexes(null);
    Noisy = ME.getDataAsDoubleAsMatrix(null, null);
    double[][] SE = Data.getSEasMatrix();
    Weights = new double[NumberNodes][TimeSteps];
    for (int i = 0; i < NumberNodes; i++)
      for (int j = 0; j < TimeSteps; j++)
        Weights[i][j] = (Double.isNaN(Noisy[i][j]) || !(SE[i][j] > 0)) ? 0 : 1 / (SE[i][j] * SE[i][j]);
    MarkersI = DataNETI.parseTableColumnsNames(ME);
    NumberExperiments = MarkersI.length - 1;
    MarkersT = new double[NumberExperiments];
    LocalPerturbNodes = new int[NumberExperiments];
    for (int i = 0; i < NumberExperiments; i++) {
      MarkersT[i] = Time[MarkersI[i]];
      String name = ME.getColumnName(MarkersI[i]);
      int start = name.indexOf(" #") + 2, end = start;
      while (start > 1 && end < name.length() && Character.isDigit(name.charAt(end))) end++;
      LocalPerturbNodes[i] = (end > start) ? Integer.parseInt(name.substring(start, end)) : -1;
    }
  }

  public void nullData() {
    NumberNodes = TimeSteps = NumberExperiments = 0;
    Time = MarkersT = null;
    Noisy = Weights = Theory = Residuals = null;
    MarkersI = LocalPerturbNodes = null;
    Links = null;
    InModel = null;
  }

  public void destroyFrame() {
    nullData();
  }

  /**
   * One link model per ordered node pair, the true links in the model from the start; each node
   * gets the background trial that fits it best. Returns x2.
   */
  public double InitNETI(BaseLink baseLink, Vector<Object[]> TrueLinks) {
    Links = new LinkModel[NumberNodes][NumberNodes];
    InModel = new boolean[NumberNodes][NumberNodes];
    for (int from = 0; from < NumberNodes; from++)
      for (int to = 0; to < NumberNodes; to++)
        Links[from][to] = new LinkModel(baseLink, from, to, TimeSteps, TrueLinks);
    for (Object[] link : TrueLinks)
      InModel[((Integer) link[0]).intValue()][((Integer) link[1]).intValue()] = true;
    Theory = new double[NumberNodes][];
    Residuals = new double[NumberNodes][];
    NodeChi2 = new double[NumberNodes];
    NodeParameters = new int[NumberNodes];
    double x2 = 0;
    for (int to = 0; to < NumberNodes; to++) {
      LinkModel self = Links[to][to];
      int best = 0;
      double bestX2 = Double.MAX_VALUE;
      for (int t = 0; t < self.getBackNumberTrials(); t++) {
        self.setBackgroundTrial(t);
        double x2t = FitNode(to, false);
        if (x2t < bestX2) {
          bestX2 = x2t;
          best = t;
        }
      }
      self.setBackgroundTrial(best);
      x2 = FitNode(to, true);
    }
    return x2;
  }

  /**
   * Tries every link not in the model that may regulate (with EdgeDepth 1 also one more term for
   * the links in it) with every kernel trial, and keeps the one that lowers x2 most when it lowers
   * x2 by Min Improvement. Returns the new x2, or 0 with the model unchanged.
   */
  public double StepNETI(int EdgeDepth) {
    double x2 = getChi2(), bestX2 = x2;
    int bestFrom = -1, bestTo = -1, bestTrial = 0;
    for (int to = 0; to < NumberNodes; to++) {
      for (int from = 0; from < NumberNodes; from++) {
        LinkModel link = Links[from][to];
        boolean isIn = InModel[from][to];
        if (isIn ? EdgeDepth != 1 : !link.allowRegulation()) continue;
        int trial0 = link.getKernelTrial();
        double strength0 = link.LinkStrength;
        if (!link.changeComplexity(1)) continue;
        InModel[from][to] = true;
        for (int t = 0; t < link.getKernelNumberTrials(); t++) {
          link.setKernelTrial(t);
          double x2t = FitNode(to, false);
          if (x2t < bestX2) {
            bestX2 = x2t;
            bestFrom = from;
            bestTo = to;
            bestTrial = t;
          }
        }
        InModel[from][to] = isIn;
        link.changeComplexity(-1);
        if (isIn) link.setKernelTrial(trial0);
        link.LinkStrength = strength0;
      }
    }
    if (bestFrom < 0 || x2 - bestX2 < ((Double) Options[i_MinImprovement][1]).doubleValue()) return 0;
    LinkModel link = Links[bestFrom][bestTo];
    link.changeComplexity(1);
    link.setKernelTrial(bestTrial);
    InModel[bestFrom][bestTo] = true;
    return FitNode(bestTo, true);
  }

  /**
   * {Integer from, Integer to, Double LinkStrength} of every link in the model.
   */
  public Vector<Object[]> getLinks() {
    Vector<Object[]> links = new Vector<Object[]>();
    if (InModel == null) return links;
    for (int from = 0; from < NumberNodes; from++)
      for (int to = 0; to < NumberNodes; to++)
        if (InModel[from][to])
          links.add(new Object[] {new Integer(from), new Integer(to), new Double(Links[from][to].LinkStrength)});
    return links;
  }

  public int getNumberParameters() {
    int np = 0;
    if (NodeParameters != null) for (int n : NodeParameters) np += n;
    return np;
  }

  private double getChi2() {
    double chi2 = 0;
    for (double c : NodeChi2) chi2 += c;
    return chi2 / Math.max(1, NumberNodes * TimeSteps - getNumberParameters());
  }

  /**
   * Fits node to with its background and the links into it in the model. Returns x2 of the whole
   * model with this fit of the node; with keep the fit becomes the node's.
   */
  private double FitNode(int to, boolean keep) {
    Vector<LinkModel> models = new Vector<LinkModel>();
    models.add(Links[to][to]);
    for (int from = 0; from < NumberNodes; from++)
      if (from != to && InModel[from][to]) models.add(Links[from][to]);
    int slots = 0;
    for (LinkModel link : models) slots += link.getNumberParameters();
    double[] Answer = new double[slots], Initial = new double[slots], Min = new double[slots],
             Max = new double[slots], Knocked = new double[slots];
    int ind = 0;
    for (LinkModel link : models) ind = link.getParameters(Answer, Initial, Min, Max, Knocked, ind);
    // Slots that point to the same index share one parameter; knocked-out slots stay 0.
    int[] parameter = new int[slots];
    int[] byIndex = new int[slots];
    Arrays.fill(byIndex, -1);
    int np = 0;
    for (int s = 0; s < slots; s++) {
      if (Knocked[s] == -1) {
        parameter[s] = -1;
        continue;
      }
      int index = (int) Answer[s];
      if (byIndex[index] < 0) byIndex[index] = np++;
      parameter[s] = byIndex[index];
    }
    double[] X = new double[slots];
    double[] T0 = getTheory(models, X);
    double[][] A = new double[np][];
    for (int k = 0; k < np; k++) {
      for (int s = 0; s < slots; s++) X[s] = (parameter[s] == k) ? 1 : 0;
      A[k] = getTheory(models, X);
      for (int t = 0; t < TimeSteps; t++) A[k][t] -= T0[t];
    }
    double[] w = Weights[to], y = Noisy[to];
    double[][] M = new double[np][np];
    double[] b = new double[np];
    for (int t = 0; t < TimeSteps; t++) {
      if (w[t] == 0) continue;
      for (int k = 0; k < np; k++) {
        b[k] += w[t] * A[k][t] * (y[t] - T0[t]);
        for (int l = 0; l < np; l++) M[k][l] += w[t] * A[k][t] * A[l][t];
      }
    }
    double[] p = Solve(M, b);
    for (int s = 0; s < slots; s++) X[s] = (parameter[s] < 0) ? 0 : p[parameter[s]];
    double[] theory = getTheory(models, X);
    double[] residuals = new double[TimeSteps];
    double chi2 = 0;
    for (int t = 0; t < TimeSteps; t++) {
      residuals[t] = (w[t] == 0) ? Double.NaN : (y[t] - theory[t]) * Math.sqrt(w[t]);
      if (w[t] > 0) chi2 += residuals[t] * residuals[t];
    }
    double totalChi2 = chi2 - NodeChi2[to];
    for (double c : NodeChi2) totalChi2 += c;
    int totalParameters = getNumberParameters() - NodeParameters[to] + np;
    if (keep) {
      Theory[to] = theory;
      Residuals[to] = residuals;
      NodeChi2[to] = chi2;
      NodeParameters[to] = np;
      ind = 0;
      for (LinkModel link : models) ind = link.setLinks(X, ind);
    }
    return totalChi2 / Math.max(1, NumberNodes * TimeSteps - totalParameters);
  }

  private double[] getTheory(Vector<LinkModel> models, double[] X) {
    double[] T = new double[TimeSteps];
    int ind = 0;
    for (LinkModel link : models) ind = link.getTheory(T, X, ind);
    return T;
  }

  /**
   * Solves the symmetric normal equations M p = b by elimination; a parameter whose column depends
   * on the ones before it (or has no effect) is set to 0.
   */
  private static double[] Solve(double[][] M, double[] b) {
    int n = b.length;
    double[] diagonal = new double[n];
    boolean[] dependent = new boolean[n];
    for (int k = 0; k < n; k++) diagonal[k] = M[k][k];
    for (int k = 0; k < n; k++) {
      if (!(M[k][k] > 1e-10 * diagonal[k])) {
        dependent[k] = true;
        continue;
      }
      for (int i = k + 1; i < n; i++) {
        double f = M[i][k] / M[k][k];
        for (int j = k; j < n; j++) M[i][j] -= f * M[k][j];
        b[i] -= f * b[k];
      }
    }
    double[] p = new double[n];
    for (int k = n - 1; k >= 0; k--) {
      if (dependent[k]) continue;
      double sum = b[k];
      for (int j = k + 1; j < n; j++) sum -= M[k][j] * p[j];
      p[k] = sum / M[k][k];
    }
    return p;
  }
}
