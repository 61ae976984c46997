/*
 * Lays out an abstract simulator panel: the subclass's own panel (jPanel1) sits left of a split
 * pane, the simulated data table BD sits right, and a row of noise and seed controls runs along
 * the bottom. The settings seed, noise type and noise-to-signal ratio have three forms, and each
 * transfer handles BD first and then these three fields. SetDefaultMap moves them between a string
 * map and the fields, setInFields and setUpFields move them between the fields and the controls,
 * and writeBinData and readBinData move them through an object stream. BD's anonymous subclass
 * forwards its open, close and row-selection events to this panel's openData, closeData and
 * RowSelected, so subclasses react by overriding those hooks.
 */
package Simulator;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Universal;

import Data.BaseData;
import Data.DataTableAffy;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * The frame work of a simulator: its own panel (jPanel1) beside the simulated data (BD), with the
 * noise and seed controls below.
 */
public abstract class Simulator_2 extends JPanel {

  /**
   * Left side of the split pane, where subclasses put their own controls; jbInit gives it a
   * BorderLayout.
   */
  public JPanel jPanel1 = new JPanel();
  /**
   * Stays null until assigned; closeData checks for null, but ToSimulator calls on it unchecked.
   */
  public SimMainFrame SF = null;

  /**
   * The simulated data; opening it opens the simulator, and a selected row is handed on.
   */
  public BaseData BD = new DataTableAffy() {
    // Calls super first so that isDataReady reflects the finished load, then notifies the
    // simulator only when data actually loaded.
    public void openData() {
      super.openData();
      if (isDataReady) Simulator_2.this.openData();
    }
    // Forwarded after super on every close, whether or not data was ready.
    public void closeData() {
      super.closeData();
      Simulator_2.this.closeData();
    }
    protected void RowSelected(int SelectedRow) {
      Simulator_2.this.RowSelected(SelectedRow);
    }
  };

  /**
   * Map key names; each one is combined with the map prefix and the class name in SetDefaultMap.
   */
  private String s_Seed = "Seed";
  /**
   * -1 is also the spinner's lower bound, so the default is the smallest seed the control accepts.
   */
  protected int _Seed = -1;
  private String s_NoiseType = "NoiseType";
  /**
   * Index into NoiseTypes: 0 Constant, 1 Proportional, 2 Square Root.
   */
  protected int _NoiseType = 0;
  private String s_NoiseToSignal = "NoiseToSignal";
  protected double _NoiseToSignal = 0.01;

  /**
   * The order of this array fixes the meaning of the stored _NoiseType index.
   */
  private String[] NoiseTypes = {"Constant", "Proportional", "Square Root"};
  protected JComboBox jComboBoxNoiseType = new JComboBox(NoiseTypes);
  protected JTextField jTextFieldNoiseToSignal = new JTextField();
  /**
   * Lower bound -1, no upper bound, step 1; the initial value is read from _Seed while fields
   * initialise, so it is -1.
   */
  private SpinnerNumberModel snmSeed = new SpinnerNumberModel(new Integer(_Seed), new Integer(-1), null, new Integer(1));
  private JSpinner jSpinnerSeed = new JSpinner(snmSeed);
  private JLabel jLabelNoise = new JLabel();
  private JLabel jLabelSeed = new JLabel();
  JLabel jLabelStatusBar = new JLabel(" ");

  /**
   * Field initialisers run in declaration order, so jPanel1 and BD must stay declared above this
   * line, or the split pane would receive null.
   */
  private JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPanel1, BD);
  private JPanel jPanelNoise = new JPanel();

  public abstract AboutBox getAboutBox();
  public abstract void RunSimulate() throws Exception;
  public abstract void StopSimulate() throws Exception;
  public abstract void RowSelected(int Row);

  public String getClassName() {
    return getClass().getName();
  }

  public Simulator_2() {
    try {
      jbInit();
    }
    catch (Exception e) {
    }
  }

  /**
   * The noise row is a 1×5 grid filled in the order label, noise-type combo, ratio field, seed
   * label, seed spinner; the divider starts 420 pixels from the left.
   */
  private void jbInit() throws Exception {
    setLayout(new BorderLayout());
    add(jSplitPane, BorderLayout.CENTER);
    add(jPanelNoise, BorderLayout.SOUTH);
    jPanel1.setLayout(new BorderLayout());
    jSplitPane.setDividerLocation(420);
    jPanelNoise.setLayout(new GridLayout(1, 5));
    jPanelNoise.setBorder(BorderFactory.createEtchedBorder());
    jLabelNoise.setText("Noise");
    jLabelNoise.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelSeed.setText("Seed");
    jLabelSeed.setHorizontalAlignment(SwingConstants.CENTER);
    jTextFieldNoiseToSignal.setText(String.valueOf(_NoiseToSignal));
    jTextFieldNoiseToSignal.setToolTipText("Noise to Signal");
    jPanelNoise.add(jLabelNoise);
    jPanelNoise.add(jComboBoxNoiseType);
    jPanelNoise.add(jTextFieldNoiseToSignal);
    jPanelNoise.add(jLabelSeed);
    jPanelNoise.add(jSpinnerSeed);
  }

  public void StatusBarOutput(String text) {
    jLabelStatusBar.setText(text);
  }

  /**
   * BD's keys get prefix plus the concrete class name, so each subclass keeps separate defaults.
   * Each MapValue call returns a value already stored under that key, or stores the current field
   * and returns it.
   */
  public void SetDefaultMap(String prefix, TreeMap<String, String> map) throws Exception {
    BD.SetDefaultMap(prefix + getClassName(), map);
    _Seed = Universal.MapValue(map, prefix, getClassName(), s_Seed, _Seed);
    _NoiseType = Universal.MapValue(map, prefix, getClassName(), s_NoiseType, _NoiseType);
    _NoiseToSignal = Universal.MapValue(map, prefix, getClassName(), s_NoiseToSignal, _NoiseToSignal);
  }

  /**
   * Fields to controls; JComboBox.setSelectedIndex throws IllegalArgumentException if _NoiseType
   * is outside 0..2.
   */
  public void setInFields() throws Exception {
    BD.setInFields();
    snmSeed.setValue(new Integer(_Seed));
    jComboBoxNoiseType.setSelectedIndex(_NoiseType);
    jTextFieldNoiseToSignal.setText(String.valueOf(_NoiseToSignal));
  }

  /**
   * Controls to fields, in order; non-numeric ratio text such as "abc" makes Double.valueOf throw
   * NumberFormatException after _Seed and _NoiseType have already been updated.
   */
  public void setUpFields() throws Exception {
    BD.setUpFields();
    _Seed = ((Integer) snmSeed.getValue()).intValue();
    _NoiseType = jComboBoxNoiseType.getSelectedIndex();
    _NoiseToSignal = Double.valueOf(jTextFieldNoiseToSignal.getText()).doubleValue();
  }

  /**
   * readBinData must read in exactly this order: BD, seed, noise type, ratio.
   */
  public void writeBinData(ObjectOutputStream out) throws Exception {
    BD.writeBinData(out);
    out.writeObject(new Integer(_Seed));
    out.writeObject(new Integer(_NoiseType));
    out.writeObject(new Double(_NoiseToSignal));
  }

  /**
   * A stream written in another order fails here with a ClassCastException.
   */
  public void readBinData(ObjectInputStream in) throws Exception {
    BD.readBinData(in);
    _Seed = ((Integer) in.readObject()).intValue();
    _NoiseType = ((Integer) in.readObject()).intValue();
    _NoiseToSignal = ((Double) in.readObject()).doubleValue();
  }

  /**
   * Requires the top-level ancestor to be a MainFrame; while that frame reports running, the three
   * noise and seed controls are disabled.
   */
  public void setControlEnabled() {
    BD.setControlEnabled();
    boolean isRunning = ((MainFrame) getTopLevelAncestor()).getRunning();
    jComboBoxNoiseType.setEnabled(!isRunning);
    jTextFieldNoiseToSignal.setEnabled(!isRunning);
    jSpinnerSeed.setEnabled(!isRunning);
  }

  public void openData() {}

  /**
   * Closed data can not be sent.
   */
  public void closeData() {
    // Marks SF as not ready to send only when SF has been assigned.
    if (SF != null) SF.isReadyToSend = false;
  }

  public void FillInMenuFile(JMenu menu) {}

  /**
   * Send: the subclass hands the data on.
   */
  public void FromSimulator() throws Exception {
    StatusBarOutput("Sent");
  }

  /**
   * Before the window shows.
   */
  public void ToSimulator() throws Exception {
    // SF must be assigned before this call.
    SF.setControlEnabled();
  }
}
