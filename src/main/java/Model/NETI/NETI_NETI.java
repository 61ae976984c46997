/*
 * Runs an iterative network-inference fit on a loaded data table and shows it in a Swing panel.
 * Each action starts a RunNETI thread that reads the spinners into fields and initializes the fit
 * through baseFS and baseLink. It then steps the fit until the iteration limit, the target value
 * or a non-positive step result, and after each step repaints the data panel, redraws the network
 * graph and logs the results. While the simulator window is shown, inferred links are scored
 * against the simulated rates, and a cycle mode repeats simulate-then-fit runs to gather
 * statistics by link count for a tab-separated report. Steps share Iter, FinalAim, Iters and the
 * readiness flags, so InitNETI must run before StepNETI.
 */
package Model.NETI;

import Algorithms.JPanelNetwork;
import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Panels.OptionsDialog;
import Algorithms.Panels.OptionsPanelTable;
import Algorithms.Universal;

import Data.BaseData;
import Data.DataTableAffy;

import Main.AppMainFrame;

import Model.BaseGlobal;
import Model.BaseModel;
import Model.NETI.Processor.BaseFS;
import Model.NETI.Processor.BaseLink;
import Model.NETI.Processor.ModelTemplate;
import Model.NETI.Processor.UserLinks;

import Simulator.SimMainFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RefineryUtilities;

public class NETI_NETI extends BaseModel {
  //for Links (ROC like)
  private int _TP=0,_FP=1,_TN=2,_FN=3,_PPV=4,_Se=5;
  /**
   * Multipliers for the standard error in SaveAnalysisROC, looked up by sample count minus one. A
   * bucket with 34 or more samples, the length of this table, uses 1.66 instead; a bucket of 4
   * samples uses 2.13.
   */
  private double[] qt=new double[]{
      6.31, 2.92, 2.35, 2.13, 2.02, 1.94, 1.9,
      1.86, 1.83, 1.81, 1.8, 1.78, 1.77, 1.76,
      1.75, 1.75, 1.74, 1.73, 1.73, 1.73, 1.72,
      1.72, 1.71, 1.71, 1.71, 1.71, 1.7, 1.7,
      1.7, 1.7, 1.69, 1.68, 1.68, 1.68};
  /**
   * Count of steps since the last InitNETI; StepNETI compares it with _MaxIterNumber, and
   * FinGoNETI tags newly seen links with it.
   */
  private int Iter;
  /**
   * One entry per link pair seen since InitNETI, holding from index, to index, the weight at first
   * sight and the iteration it first appeared; FinGoNETI fills it and SaveAnalysis reads it.
   */
  private Vector<Object[]> Iters=new Vector<Object[]>();
  /**
   * Latest positive value returned by the fit; a step that returns zero or less leaves it
   * unchanged, and fitting stops once it is at or below _TargetChi2.
   */
  private double FinalAim;
  /**
   * Statistics across all runs of CycleNETI, kept as parallel vectors with the same indices: link
   * count, fit value, PPV and Se. RunNETI sets them to null at each start, so a non-null GlNLinks
   * tells SaveAnalysis that the last action was a cycle run.
   */
  private Vector<Double> GlNLinks=null, GlCH=null, GlPPV=null, GlSe=null;
  /**
   * Per-run statistics with one entry per distinct link count; they are cleared at the start of
   * each run and appended to the Gl vectors when the run ends.
   */
  private Vector<Double> LcNLinks=null, LcCH=null, LcPPV=null, LcSe=null;
  /**
   * Trial index that AutoModel picks in each cycle run; only CycleNETI creates it, so AutoModel
   * records nothing while it is null.
   */
  private Vector<Integer> BestModels=null;
  /**
   * Links left out of the current fit and out of the scoring against simulated rates; InitNETI
   * sets it.
   */
  private Vector<Object[]> ExcludedLinks=null;
  private String NodeNames[]=null;
  /**
   * Per-node flags indexed by target node. While it is null, ExcludeNonControlled passes links
   * through unchanged; InitNETI resets it to null.
   */
  private boolean[] exNonControlled=null;
  private ThisDataNETIProc Data=new ThisDataNETIProc(this);
  private ThisSimulatorNETINetwork Simulator=new ThisSimulatorNETINetwork(this);
  private SimMainFrame jFrameSim=new SimMainFrame(Simulator);
  /**
   * baseFS holds the fit and its results; baseLink receives it at construction, so both work on
   * the same instance.
   */
  private BaseFS baseFS=new BaseFS();
  private BaseLink baseLink=new BaseLink(baseFS);
  private UserLinks userLinks=new UserLinks(this);
  private ModelTemplate modelTemplate=new ModelTemplate();
  private JPanelNetwork jPanelNetwork=new JPanelNetwork() {
    // Selecting a node in the graph selects the matching row in the data panel; RowSelected does
    // the reverse.
    protected void NodeSelected() {
      Data.setSelectedRow(jPanelNetwork.getSelectedNode());
    }
  };
  //NETI values:
  private String s_MaxIterNumber="Iters";
  private int _MaxIterNumber=100;
  private String s_TargetChi2="Target";
  private double _TargetChi2=1.2;
  private String s_EdgeDepth="Edges";
  private int _EdgeDepth=0;
  private String s_SimCycles="Sim Cycles";
  private int _SimCycles=100;
  private String s_SplitPaneMain="SplitPaneMain";
  private int _SplitPaneMain=310;
  private String s_SplitPaneLog_Net="SplitPaneLog_Net";
  private int _SplitPaneLog_Net=250;
  private String s_jToggleButtonShowFit="jToggleButtonShowFit";
  private boolean _jToggleButtonShowFit=true;
  //other:
  private JLabel processBar = new JLabel("No Data");
  /**
   * ReadyToInit becomes true when data is opened and enables Init and Stop; ReadyToContinue
   * becomes true after a successful InitNETI and enables Step, Run and the fit toggle.
   */
  public boolean ReadyToInit=false;
  public boolean ReadyToContinue=false;
  /**
   * Stop sets this flag, and the Run loop, CycleNETI and AutoModel check it; RunNETI clears it
   * when its thread ends.
   */
  public boolean isStopped=false;
  /**
   * True while AutoModel runs its trials, so the nested InitNETI calls do not start AutoModel
   * again and use an empty exclusion list.
   */
  public boolean isAutoModel=false;
  /**
   * Set when data is imported from the simulator and cleared by openData.
   */
  public boolean isFromSimulator=false;
  //icons:
  private ImageIcon EmptyIcon =new ImageIcon(BaseModel.class.getResource("Empty.png"));
  private ImageIcon StopIcon =new ImageIcon(BaseModel.class.getResource("Stop.png"));
  private ImageIcon InitNETIIcon =new ImageIcon(BaseModel.class.getResource("Run3.png"));
  private ImageIcon StepNETIIcon =new ImageIcon(BaseModel.class.getResource("RunStep.png"));
  private ImageIcon RunNETIIcon =new ImageIcon(BaseModel.class.getResource("Run.png"));
  private ImageIcon ShowFitIcon =new ImageIcon(NETI_NETI.class.getResource("ShowFit.png"));
  private ImageIcon ShowFitPressedIcon =new ImageIcon(NETI_NETI.class.getResource("ShowFitPressed.png"));
  private ImageIcon ShowFitDisabledIcon =new ImageIcon(NETI_NETI.class.getResource("ShowFitDisabled.png"));
  //gui:
  private JMenuItem jMenuItemOptions = new JMenuItem();
  private JMenuItem jMenuItemSimulator = new JMenuItem();
  private JMenuItem jMenuItemStop = new JMenuItem();
  private JButton jButtonStop = new JButton();
  private JMenuItem jMenuItemInitNETI = new JMenuItem();
  private JButton jButtonInitNETI = new JButton();
  private JMenuItem jMenuItemStepNETI = new JMenuItem();
  private JButton jButtonStepNETI = new JButton();
  private JMenuItem jMenuItemRunNETI = new JMenuItem();
  private JButton jButtonRunNETI = new JButton();
  private JPanel jPanelMain = new JPanel();
  private BorderLayout borderLayoutMain = new BorderLayout();
  private JSplitPane jSplitPaneMain = new JSplitPane();
  private JPanel jPanelControl = new JPanel();
  private BorderLayout borderLayoutControl = new BorderLayout();
  private JPanel jPanelLog_Net = new JPanel();
  private BorderLayout borderLayoutLog_Net = new BorderLayout();
  private JSplitPane jSplitPaneLog_Net = new JSplitPane();
  private JPanel jPanelLog = new JPanel();
  private BorderLayout borderLayoutLog = new BorderLayout();
  private JTextArea jTextLog = new JTextArea();
  private JScrollPane jScrollPaneLog = new JScrollPane();
  private JPanel jPanelFit = new JPanel();
  private GridLayout gridLayoutFit = new GridLayout();
  private JTabbedPane jTabbedPaneControl = new JTabbedPane();
  private JPanel jPanelMaxIterNumber = new JPanel();
  private GridLayout gridLayoutMaxIterNumber = new GridLayout();
  private JLabel jLabelMaxIterNumber = new JLabel();
  /**
   * Iteration limit: at least 0, with no upper bound.
   */
  private SpinnerNumberModel snmMaxIterNumber = new SpinnerNumberModel(
    new Integer(_MaxIterNumber), new Integer(0), null, new Integer(1));
  private JSpinner jSpinnerMaxIterNumber = new JSpinner(snmMaxIterNumber);
  private JPanel jPanelTargetChi2 = new JPanel();
  private GridLayout gridLayoutTargetChi2 = new GridLayout();
  private JLabel jLabelTargetChi2 = new JLabel();
  /**
   * Target fit value: at least 0, in steps of 0.1.
   */
  private SpinnerNumberModel snmTargetChi2 = new SpinnerNumberModel(
    new Double(_TargetChi2), new Double(0), null, new Double(0.1));
  private JSpinner jSpinnerTargetChi2 = new JSpinner(snmTargetChi2);
  private JPanel jPanelEdgeDepth = new JPanel();
  private GridLayout gridLayoutEdgeDepth = new GridLayout();
  private JLabel jLabelEdgeDepth = new JLabel();
  /**
   * Edge depth is limited to 0 or 1 and is passed to each fit step.
   */
  private SpinnerNumberModel snmEdgeDepth = new SpinnerNumberModel(
    new Integer(_EdgeDepth), new Integer(0), new Integer(1), new Integer(1));
  private JSpinner jSpinnerEdgeDepth = new JSpinner(snmEdgeDepth);
  private JPanel jPanelBaseLink = new JPanel();
  private BorderLayout borderLayoutBaseLink = new BorderLayout();
  private JPanel jPanelPriorInfo = new JPanel();
  private BorderLayout borderLayoutPriorInfo = new BorderLayout();
  private JTabbedPane jTabbedPanePriorInfo = new JTabbedPane();
  private JPanel jPanelSimControl = new JPanel();
  private GridLayout gridLayoutSimControl = new GridLayout();
  private JPanel jPanelSimCycleControl = new JPanel();
  private GridLayout gridLayoutSimCycleControl = new GridLayout();
  private JButton jButtonSimCycle = new JButton();
  /**
   * Number of simulate-then-fit runs for CycleNETI: at least 1, in steps of 10.
   */
  private SpinnerNumberModel snmSimCycles = new SpinnerNumberModel(
      new Integer(_SimCycles), new Integer(1), null, new Integer(10));
  private JSpinner jSpinnerSimCycles = new JSpinner(snmSimCycles);
  private JToggleButton jToggleButtonShowFit = new JToggleButton();

  public String getClassName() {
    return this.getClass().getName();
  }

  public NETI_NETI() {
    try {
      jbInit();
    }
    catch(Exception e) {
    }
  }

  /**
   * Builds the components and wires each menu item and toolbar button to its handler; the menu
   * item and the button for Stop, Init, Step and Run lead to the same actions.
   */
  private void jbInit() throws Exception {
    processBar.setBorder(BorderFactory.createLoweredBevelBorder());
    jMenuItemOptions.setText("Analysis Options");
    jMenuItemOptions.setIcon(EmptyIcon);
    jMenuItemOptions.setAccelerator(KeyStroke.getKeyStroke("alt A"));
    jMenuItemOptions.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemOptions_actionPerformed(e);
      }
    });
    jMenuItemSimulator.setText("Simulator");
    jMenuItemSimulator.setIcon(EmptyIcon);
    jMenuItemSimulator.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemSimulator_actionPerformed(e);
      }
    });
    jMenuItemStop.setIcon(this.StopIcon);
    jMenuItemStop.setText("Stop");
    jMenuItemStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemStop_actionPerformed(e);
      }
    });
    jButtonStop.setIcon(this.StopIcon);
    jButtonStop.setToolTipText("Stop");
    jButtonStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonStop_actionPerformed(e);
      }
    });
    jMenuItemInitNETI.setIcon(this.InitNETIIcon);
    jMenuItemInitNETI.setText("Init");
    jMenuItemInitNETI.setAccelerator(KeyStroke.getKeyStroke("F3"));
    jMenuItemInitNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemInitNETI_actionPerformed(e);
      }
    });
    jButtonInitNETI.setIcon(this.InitNETIIcon);
    jButtonInitNETI.setToolTipText("Init");
    jButtonInitNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonInitNETI_actionPerformed(e);
      }
    });
    jMenuItemStepNETI.setIcon(this.StepNETIIcon);
    jMenuItemStepNETI.setText("Step");
    jMenuItemStepNETI.setAccelerator(KeyStroke.getKeyStroke("F4"));
    jMenuItemStepNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemStepNETI_actionPerformed(e);
      }
    });
    jButtonStepNETI.setIcon(this.StepNETIIcon);
    jButtonStepNETI.setToolTipText("Step");
    jButtonStepNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonStepNETI_actionPerformed(e);
      }
    });
    jMenuItemRunNETI.setIcon(this.RunNETIIcon);
    jMenuItemRunNETI.setText("Run");
    jMenuItemRunNETI.setAccelerator(KeyStroke.getKeyStroke("F5"));
    jMenuItemRunNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemRunNETI_actionPerformed(e);
      }
    });
    jButtonRunNETI.setIcon(this.RunNETIIcon);
    jButtonRunNETI.setToolTipText("Run");
    jButtonRunNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonRunNETI_actionPerformed(e);
      }
    });
    // The analysis panel holds a vertical split with the fit controls on top and, below them, a
    // second split with the network graph above the log; the simulator controls sit at the bottom
    // and stay hidden until the simulator window is shown.
    this.jPanelAnalys.add(jPanelMain, BorderLayout.CENTER);
    this.jPanelData.add(Data, BorderLayout.CENTER);
    jPanelMain.setLayout(borderLayoutMain);
    jPanelMain.setMinimumSize(new Dimension(0, 0));
    jPanelMain.add(jSplitPaneMain, BorderLayout.CENTER);
    jPanelMain.add(jPanelSimControl, BorderLayout.SOUTH);
    jSplitPaneMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPaneMain.setDividerSize(2);
    jSplitPaneMain.add(jPanelLog_Net, JSplitPane.BOTTOM);
    jSplitPaneMain.add(jPanelControl, JSplitPane.TOP);
    jSplitPaneMain.setDividerLocation(_SplitPaneMain);
    jPanelLog_Net.setLayout(borderLayoutLog_Net);
    jPanelLog_Net.add(jSplitPaneLog_Net, BorderLayout.CENTER);
    jSplitPaneLog_Net.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPaneLog_Net.setDividerSize(2);
    jSplitPaneLog_Net.add(jPanelLog, JSplitPane.BOTTOM);
    jSplitPaneLog_Net.add(jPanelNetwork, JSplitPane.TOP);
    jSplitPaneLog_Net.setDividerLocation(_SplitPaneLog_Net);
    jPanelLog.setLayout(borderLayoutLog);
    jPanelLog.add(jScrollPaneLog, BorderLayout.CENTER);
    jScrollPaneLog.getViewport().add(jTextLog, null);
    jTextLog.setText("");
    jPanelControl.setLayout(borderLayoutControl);
    jPanelControl.add(jPanelFit, BorderLayout.NORTH);
    jPanelControl.add(jTabbedPaneControl, BorderLayout.CENTER);
    jTabbedPaneControl.add(jPanelBaseLink, "Model");
    jTabbedPaneControl.add(jPanelPriorInfo, "Prior");
    jPanelFit.setLayout(gridLayoutFit);
    jPanelFit.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
      Color.white, new Color(165, 163, 151)), "Fit"));
    gridLayoutFit.setRows(1);
    jPanelFit.add(jPanelMaxIterNumber);
    jPanelFit.add(jPanelTargetChi2);
    jPanelMaxIterNumber.setLayout(gridLayoutMaxIterNumber);
    jLabelMaxIterNumber.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelMaxIterNumber.setText(s_MaxIterNumber);
    jPanelMaxIterNumber.add(jLabelMaxIterNumber);
    jPanelMaxIterNumber.add(jSpinnerMaxIterNumber);
    jPanelTargetChi2.setLayout(gridLayoutTargetChi2);
    jLabelTargetChi2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelTargetChi2.setText(s_TargetChi2);
    jPanelTargetChi2.add(jLabelTargetChi2);
    jPanelTargetChi2.add(jSpinnerTargetChi2);
    jPanelBaseLink.setLayout(borderLayoutBaseLink);
    jPanelBaseLink.add(baseLink, BorderLayout.CENTER);
    jPanelPriorInfo.setLayout(borderLayoutPriorInfo);
    jPanelPriorInfo.add(jTabbedPanePriorInfo, BorderLayout.CENTER);
    jTabbedPanePriorInfo.add(userLinks, "Links");
    jTabbedPanePriorInfo.add(modelTemplate,"Template");
    jPanelSimControl.setLayout(gridLayoutSimControl);
    jPanelSimControl.add(jPanelSimCycleControl);
    jPanelSimControl.setVisible(false);
    jPanelSimCycleControl.setLayout(gridLayoutSimCycleControl);
    gridLayoutSimCycleControl.setColumns(2);
    jPanelSimCycleControl.add(jButtonSimCycle);
    jPanelSimCycleControl.add(jSpinnerSimCycles);
    jButtonSimCycle.setEnabled(false);
    jButtonSimCycle.setText("Runs");
    jButtonSimCycle.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButtonSimCycle_actionPerformed(e);
        }
      });
    jSpinnerSimCycles.setEnabled(false);
    jToggleButtonShowFit.setToolTipText("Show/Hide Fit");
    jToggleButtonShowFit.setIcon(ShowFitIcon);
    jToggleButtonShowFit.setDisabledIcon(ShowFitDisabledIcon);
    jToggleButtonShowFit.setSelectedIcon(ShowFitPressedIcon);
    jToggleButtonShowFit.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent e) {
        // Only the flag changes, followed by a repaint; setPrimaryPlot and setSecondaryPlot read
        // the flag and add no fit curves while it is false.
        _jToggleButtonShowFit=jToggleButtonShowFit.isSelected();
        Data.repaint();
      }
    });
    //jFrameSim:
    jFrameSim.addComponentListener(new ComponentAdapter(){
      // Showing or hiding the simulator window shows or hides the cycle controls and refreshes the
      // enabled state.
      public void componentShown(ComponentEvent e) {
        jButtonSimCycle.setEnabled(true);
        jSpinnerSimCycles.setEnabled(true);
        jPanelSimControl.setVisible(true);
        setControlEnabled();
      }
      public void componentHidden(ComponentEvent e) {
        jButtonSimCycle.setEnabled(false);
        jSpinnerSimCycles.setEnabled(false);
        jPanelSimControl.setVisible(false);
        setControlEnabled();
      }
    });
  }
  //display:
  @Override
  public AboutBox getAboutBox() {
    return new AboutNETIBox();
  }
  @Override
  public BaseData getBaseData() {
    return this.Data;
  }
  @Override
  public BaseGlobal getBaseGlobal() {
    return null;
  }
  //load, save, close:
  @Override
  public void SetDefaultMap(String ParamGlob, TreeMap<String,String> Map)
                            throws Exception {
    // Child components receive the parameter prefix joined with this class name. The values below
    // pass the two parts separately to Universal.MapValue, with the current value as the default.
    Data.SetDefaultMap(ParamGlob+getClassName(),Map);
    super.SetDefaultMap(ParamGlob,Map);
    jFrameSim.SetDefaultMap(ParamGlob+getClassName(),Map);
    baseFS.SetDefaultMap(ParamGlob+getClassName(),Map);
    baseLink.SetDefaultMap(ParamGlob+getClassName(),Map);
    userLinks.SetDefaultMap(ParamGlob+getClassName(),Map);
    modelTemplate.SetDefaultMap(ParamGlob+getClassName(),Map);
    jPanelNetwork.SetDefaultMap(ParamGlob+getClassName(),Map);
    _MaxIterNumber=Universal.MapValue(Map,ParamGlob,getClassName(),
                                      s_MaxIterNumber,_MaxIterNumber);
    _TargetChi2=Universal.MapValue(Map,ParamGlob,getClassName(),
                                   s_TargetChi2,_TargetChi2);
    _EdgeDepth=Universal.MapValue(Map,ParamGlob,getClassName(),
                                  s_EdgeDepth,_EdgeDepth);
    _SimCycles=Universal.MapValue(Map,ParamGlob,getClassName(),
                                  s_SimCycles,_SimCycles);
    _SplitPaneMain=Universal.MapValue(Map,ParamGlob,getClassName(),
                                      s_SplitPaneMain,_SplitPaneMain);
    _SplitPaneLog_Net=Universal.MapValue(Map,ParamGlob,getClassName(),
                                         s_SplitPaneLog_Net,_SplitPaneLog_Net);
    _jToggleButtonShowFit=Universal.MapValue(
      Map,ParamGlob,getClassName(),s_jToggleButtonShowFit,_jToggleButtonShowFit);
  }
  @Override
  public void setInFields() throws Exception {
    // Pushes the stored values into the widgets; setUpFields does the reverse.
    Data.setInFields();
    super.setInFields();
    jFrameSim.setInFields();
    baseLink.setInFields();
    userLinks.setInFields();
    modelTemplate.setInFields();
    jPanelNetwork.setInFields();
    jSpinnerMaxIterNumber.setValue(new Integer(_MaxIterNumber));
    jSpinnerTargetChi2.setValue(new Double(_TargetChi2));
    jSpinnerEdgeDepth.setValue(new Integer(_EdgeDepth));
    jSpinnerSimCycles.setValue(new Integer(_SimCycles));
    jSplitPaneMain.setDividerLocation(_SplitPaneMain);
    jSplitPaneLog_Net.setDividerLocation(_SplitPaneLog_Net);
    jToggleButtonShowFit.setSelected(_jToggleButtonShowFit);
  }
  @Override
  public void setUpFields() throws Exception {
    Data.setUpFields();
    super.setUpFields();
    jFrameSim.setUpFields();
    baseLink.setUpFields();
    userLinks.setUpFields();
    modelTemplate.setUpFields();
    jPanelNetwork.setUpFields();
    // Reads the widgets back into the fields; RunNETI calls setUpFields before every action, so
    // the fit uses the values shown.
    _MaxIterNumber=((Integer)snmMaxIterNumber.getValue()).intValue();
    _TargetChi2=((Double)snmTargetChi2.getValue()).doubleValue();
    _EdgeDepth=((Integer)snmEdgeDepth.getValue()).intValue();
    _SimCycles=((Integer)snmSimCycles.getValue()).intValue();
    _SplitPaneMain=jSplitPaneMain.getDividerLocation();
    _SplitPaneLog_Net=jSplitPaneLog_Net.getDividerLocation();
    _jToggleButtonShowFit=jToggleButtonShowFit.isSelected();
  }
  @Override
  public void writeBinData(ObjectOutputStream Out) throws Exception {
    // The order of writes must match readBinData item for item: children first, then the flags and
    // settings.
    Data.writeBinData(Out);
    super.writeBinData(Out);
    jFrameSim.writeBinData(Out);
    baseFS.writeBinData(Out);
    baseLink.writeBinData(Out);
    userLinks.writeBinData(Out);
    modelTemplate.writeBinData(Out);
    jPanelNetwork.writeBinData(Out);
    Out.writeObject(new Boolean(ReadyToPaintRes));
    Out.writeObject(new Boolean(ReadyToInit));
    Out.writeObject(new Boolean(ReadyToContinue));
    Out.writeObject(new Integer(_MaxIterNumber));
    Out.writeObject(new Double(_TargetChi2));
    Out.writeObject(new Integer(_EdgeDepth));
    Out.writeObject(new Integer(_SimCycles));
    Out.writeObject(new Integer(_SplitPaneMain));
    Out.writeObject(new Integer(_SplitPaneLog_Net));
    Out.writeObject(new Boolean(_jToggleButtonShowFit));
  }
  @Override
  public void readBinData(ObjectInputStream In) throws Exception {
    Data.readBinData(In);
    super.readBinData(In);
    jFrameSim.readBinData(In);
    baseFS.readBinData(In);
    baseLink.readBinData(In);
    userLinks.readBinData(In);
    modelTemplate.readBinData(In);
    jPanelNetwork.readBinData(In);
    // Values are read in the order writeBinData wrote them.
    ReadyToPaintRes=((Boolean)In.readObject()).booleanValue();
    ReadyToInit=((Boolean)In.readObject()).booleanValue();
    ReadyToContinue=((Boolean)In.readObject()).booleanValue();
    _MaxIterNumber=((Integer)In.readObject()).intValue();
    _TargetChi2=((Double)In.readObject()).doubleValue();
    _EdgeDepth=((Integer)In.readObject()).intValue();
    _SimCycles=((Integer)In.readObject()).intValue();
    _SplitPaneMain=((Integer)In.readObject()).intValue();
    _SplitPaneLog_Net=((Integer)In.readObject()).intValue();
    _jToggleButtonShowFit=((Boolean)In.readObject()).booleanValue();
    // Data is reopened only after all values are restored.
    Data.openData();
  }
  @Override
  public void FillInSaveOnExit(ArrayList<Component> SaveList) {
    Data.FillInSaveOnExit(SaveList);
    super.FillInSaveOnExit(SaveList);
  }
  @Override
  public String DoSaveOnExit(){
    // Joins the messages of the data panel and the base model; the result is null only when both
    // are null.
    String Res=null,Res1;
    Res=Data.DoSaveOnExit();
    Res1=super.DoSaveOnExit();
    if (Res1!=null) {
      Res=(Res==null?Res1:Res+Res1);
    }
    return Res;
  }
  //gui:
  //menues:
  @Override
  public void FillInMenuFile(JMenu Menu) {
    Data.FillInMenuFile(Menu);
    super.FillInMenuFile(Menu);
  }
  @Override
  public void FillInMenuSave(JMenu Menu) {
    Data.FillInMenuSave(Menu);
    super.FillInMenuSave(Menu);
  }
  @Override
  public void FillInMenuLoad(JMenu Menu) {
    Data.FillInMenuLoad(Menu);
    super.FillInMenuLoad(Menu);
  }
  @Override
  public void FillInMenuRun(JMenu Menu) {
    Data.FillInMenuRun(Menu);
    super.FillInMenuRun(Menu);
    // The separator is added only when earlier items exist, so the menu never starts with one.
    if (Menu.getItemCount()>0){
      Menu.addSeparator();
    }
    Menu.add(jMenuItemStop);
    Menu.add(jMenuItemInitNETI);
    Menu.add(jMenuItemStepNETI);
    Menu.add(jMenuItemRunNETI);
    Menu.addSeparator();
    Menu.add(jMenuItemSimulator);
  }
  @Override
  public void FillInMenuOptions(JMenu Menu) {
    Data.FillInMenuOptions(Menu);
    super.FillInMenuOptions(Menu);
    Menu.add(jMenuItemOptions);
  }
  @Override
  public void FillInBatchMenuOptions(JMenu Menu) {
    Data.FillInBatchMenuOptions(Menu);
    super.FillInBatchMenuOptions(Menu);
  }
  @Override
  public void FillInMenuHelp(JMenu Menu) {
    super.FillInMenuHelp(Menu);
    Data.FillInMenuHelp(Menu);
  }
  //ToolBar:
  @Override
  public void FillInToolBar(JToolBar ToolBar) {
    Data.FillInToolBar(ToolBar);
    super.FillInToolBar(ToolBar);
    if (ToolBar.getComponentCount()>0) {ToolBar.addSeparator();}
    ToolBar.add(jButtonStop);
    ToolBar.add(jButtonInitNETI);
    ToolBar.add(jButtonStepNETI);
    ToolBar.add(jButtonRunNETI);
    ToolBar.addSeparator();
    ToolBar.add(jToggleButtonShowFit);
  }
  @Override
  public void FillInBatchToolBar(JToolBar ToolBar) {
    Data.FillInBatchToolBar(ToolBar);
    super.FillInBatchToolBar(ToolBar);
  }
  //StatusBar:
  @Override
  public void FillInStatusBar(JPanel StatusBar) {
    Data.FillInStatusBar(StatusBar);
    super.FillInStatusBar(StatusBar);
    StatusBar.add(processBar, BorderLayout.CENTER);
  }
  @Override
  public void setControlEnabled(){
    super.setControlEnabled();
    // The cast requires the top-level ancestor to be a MainFrame; its running state drives every
    // enable flag below.
    boolean running=((MainFrame) getTopLevelAncestor()).getRunning();
    //menues & toolbars
    jMenuItemOptions.setEnabled(!running);
    jMenuItemSimulator.setEnabled(!running);
    // Stop needs a running action; Init needs opened data and no action running.
    jMenuItemStop.setEnabled(ReadyToInit&&running);
    jButtonStop.setEnabled(ReadyToInit&&running);
    jMenuItemInitNETI.setEnabled(ReadyToInit&&!running);
    jButtonInitNETI.setEnabled(ReadyToInit&&!running);
    // Step and Run need a completed InitNETI and no action running.
    jMenuItemStepNETI.setEnabled(ReadyToContinue&&!running);
    jButtonStepNETI.setEnabled(ReadyToContinue&&!running);
    jMenuItemRunNETI.setEnabled(ReadyToContinue&&!running);
    jButtonRunNETI.setEnabled(ReadyToContinue&&!running);
    jLabelMaxIterNumber.setEnabled(!running);
    jSpinnerMaxIterNumber.setEnabled(!running);
    jLabelTargetChi2.setEnabled(!running);
    jSpinnerTargetChi2.setEnabled(!running);
    jLabelEdgeDepth.setEnabled(!running);
    jSpinnerEdgeDepth.setEnabled(!running);
    jButtonSimCycle.setEnabled(!running);
    jSpinnerSimCycles.setEnabled(!running);
    jToggleButtonShowFit.setEnabled(ReadyToContinue&&!running);
    if (Data!=null){
      Data.setControlEnabled();
    }
    jFrameSim.isStoppable=!running;
    jFrameSim.setRunning(running);
    baseLink.setControlEnabled(!running);
    userLinks.setControlEnabled(running);
    modelTemplate.setControlEnabled(!running);
  }
  //other:
  @Override
  public void openData() {
    super.openData();
    // Opening data allows a fresh Init but blocks Step and Run until InitNETI has run on the new
    // data.
    ReadyToInit=true;
    ReadyToContinue=false;
    isFromSimulator=false;
    baseFS.openData(Data);
    // Node names come from the row names of the data table and are shared with userLinks, the
    // graph and SaveAnalysis.
    userLinks.setNames(NodeNames=Data.getDataTable().getRowsNames(null));
    makeUpNetworkGraph();
    // The status bar shows the free memory of the runtime in bytes.
    processBar.setText("\nMemory: "+String.valueOf(
      Runtime.getRuntime().freeMemory())+"\n");
  }
  @Override
  public void closeData() {
    super.closeData();
    baseFS.nullData();
    baseLink.nullData();
    userLinks.nullData();
    modelTemplate.nullData();
    jPanelNetwork.nullData();
    NodeNames=null;
  }
  @Override
  public void destroyFrame() {
    super.destroyFrame();
    // Releases the statistics vectors and child components. Afterwards the Data field is null, and
    // several methods use Data without a check.
    Iters.clear();
    if (GlNLinks!=null){
      GlNLinks.clear();GlNLinks=null;
    }
    if (GlCH!=null){
      GlCH.clear();GlCH=null;
    }
    if (GlPPV!=null){
      GlPPV.clear();GlPPV=null;
    }
    if (GlSe!=null){
      GlSe.clear();GlSe=null;
    }
    if (LcNLinks!=null){
      LcNLinks.clear();LcNLinks=null;
    }
    if (LcCH!=null){
      LcCH.clear();LcCH=null;
    }
    if (LcPPV!=null){
      LcPPV.clear();LcPPV=null;
    }
    if (LcSe!=null){
      LcSe.clear();LcSe=null;
    }
    if (BestModels!=null){
      BestModels.clear();BestModels=null;
    }
    if (ExcludedLinks!=null){
      ExcludedLinks.clear();ExcludedLinks=null;
    }
    exNonControlled=null;
    if (Data!=null){
      Data.destroyFrame();Data=null;
    }
    if (jFrameSim!=null){
      jFrameSim.setVisible(false);
      jFrameSim.destroyFrame();jFrameSim.dispose();
    }
    baseFS.destroyFrame();
    baseLink.destroyFrame();
    userLinks.destroyFrame();
    modelTemplate.destroyFrame();
  }
  /*    ///////////////             *
   *    ///// Methods //            *
   *    ///////////////             */
  public Random getRC() {
    // The random source belongs to the simulator, so the random trial choice in AutoModel draws
    // from the same generator.
    return Simulator.getRC();
  }
  //append to the log and scroll to its end:
  private void appendTextLog(String str){
    jTextLog.append(str);
    // Moving the caret to the end scrolls the log to the newest text.
    jTextLog.setCaretPosition(jTextLog.getDocument().getLength());
  }
  //compare Links:
  private boolean compareLinks(Object[] Link1,Object[] Link2){
    // Two links match when their from and to indices, elements 0 and 1 as Integer, are equal; the
    // weight and any other element are ignored.
    return ((((Integer)Link1[0]).intValue()==((Integer)Link2[0]).intValue())&&
            (((Integer)Link1[1]).intValue()==((Integer)Link2[1]).intValue()));
  }
  /**
   * Returns the links of which that have no from-to match in whichNot, in their original order.
   * With a null whichNot it returns which itself, not a copy. Each link is checked against the
   * whole list, so the cost grows with the product of both sizes.
   */
  private Vector<Object[]> excludeLinks(Vector<Object[]> which,
                                        Vector<Object[]> whichNot){
    if (whichNot==null){
      return which;
    }
    Vector<Object[]> result=new Vector<Object[]>();
    for (Object[] linkW:which){
      boolean fo=false;
      for (Object[] linkNW:whichNot){
        if (compareLinks(linkW,linkNW)){
          fo=true;break;
        }
      }
      if (!fo){
        result.add(linkW);
      }
    }
    return result;
  }
  private void clearNonControlled(){
    exNonControlled=null;
  }
  /**
   * Drops links whose target index, element 1, is flagged in exNonControlled; the flag array must
   * cover every target index in use.
   */
  private Vector<Object[]> ExcludeNonControlled(Vector<Object[]> which){
    if (exNonControlled==null){
      return which;
    }
    Vector<Object[]> result=new Vector<Object[]>();
    for (Object[] linkW:which){
      boolean fo=false;
      for (int s=0;s<exNonControlled.length;s++){
        if (exNonControlled[((Integer)linkW[1]).intValue()]){
          fo=true;break;
        }
      }
      if (!fo){
        result.add(linkW);
      }
    }
    return result;
  }
  /* //:-) ////////// Actions //////// *
   * //:-) ////////////////////////// */
  //Menu
  void jMenuItemOptions_actionPerformed(ActionEvent e) {
    // The dialog edits baseFS.Options through an options table page, with a fixed width of 400 and
    // the height that baseFS provides.
    OptionsDialog dialog=new OptionsDialog();
    dialog.addOptionPanel(
      new OptionsPanelTable(baseFS.Options,baseFS.getPageName()));
    dialog.setSize(new Dimension(400,baseFS.Height));
    dialog.setResizable(false);
    dialog.setTitle("Analysis Options");
    dialog.setDefaultButtons();
    RefineryUtilities.centerFrameOnScreen(dialog);
    dialog.setVisible(true);
  }
  /**
   * The simulator window opens 80 pixels to the right of and below this panel's location.
   */
  void jMenuItemSimulator_actionPerformed(ActionEvent e){
    try {
      Simulator.ToSimulator();
    } catch (Exception E){}
    Point location=this.getLocation();
    jFrameSim.setLocation(location.x+80,location.y+80);
    jFrameSim.setVisible(true);
  }
  public Vector<Object[]> getSimulatedRates(){
    return Simulator.Rates;
  }
  /**
   * Links the fit currently infers, in the from-to-weight form that compareLinks and CountLinks
   * read.
   */
  public Vector<Object[]> getInferredRates(){
    return baseFS.getLinks();
  }
  public boolean isSimulatorVisible(){
    return jFrameSim.isVisible();
  }
  /**
   * Replaces the data with the simulated table and sets the simulated rates as the true links
   * before generateRandomLinks is called.
   */
  public void fromSimulator(DataTableAffy Data2) throws Exception{
    this.Data.importData(Data2.getDataTable());
    this.userLinks.setTrueUserLinks(getSimulatedRates());
    isFromSimulator=true;
    this.setControlEnabled();
    this.userLinks.generateRandomLinks();
  }
  //Stop
  void jMenuItemStop_actionPerformed(ActionEvent e) {
    Stop_actionPerformed();
  }
  void jButtonStop_actionPerformed(ActionEvent e) {
    Stop_actionPerformed();
  }
  /**
   * Only raises a flag; the running loops check it between steps, so a step already in progress
   * finishes first.
   */
  protected void Stop_actionPerformed(){
    isStopped=true;
  }
  /**
   * RunNETI calls this when its thread ends, so the next action starts unstopped.
   */
  protected void StopFinished_actionPerformed(){
    isStopped=false;
  }
  //Init
  void jMenuItemInitNETI_actionPerformed(ActionEvent e) {
    // Action codes for RunNETI: 0 initializes, 1 takes one step, 2 runs to the end and 3 runs the
    // simulation cycles.
    new RunNETI(0).start();
  }
  void jButtonInitNETI_actionPerformed(ActionEvent e) {
    // The button disables itself at once, before the thread marks the frame as running; the menu
    // path does not.
    jButtonInitNETI.setEnabled(false);
    new RunNETI(0).start();
  }
  //Step
  void jMenuItemStepNETI_actionPerformed(ActionEvent e) {
    new RunNETI(1).start();
  }
  void jButtonStepNETI_actionPerformed(ActionEvent e) {
    jButtonStepNETI.setEnabled(false);
    new RunNETI(1).start();
  }
  //Run
  void jMenuItemRunNETI_actionPerformed(ActionEvent e) {
    new RunNETI(2).start();
  }
  void jButtonRunNETI_actionPerformed(ActionEvent e) {
    jButtonRunNETI.setEnabled(false);
    new RunNETI(2).start();
  }
  //simulate cycles
  void jButtonSimCycle_actionPerformed(ActionEvent e) {
    new RunNETI(3).start();
  }
  //model selection over the apriory trials
  private void AutoModel() {
    // Runs only when userLinks is in auto-model mode and the template offers trials; a negative
    // count means none. Each round refits every remaining trial from InitNETI. It keeps the trials
    // that first produced a nonzero count of true user links in the fewest iterations, then among
    // those the trials with the most such links, and repeats while more than one trial remains.
    // The chosen trial is applied to baseLink for the fit that follows in InitNETI.
    if (!userLinks.isInAutoModel()){
      return;
    }
    int Trials=modelTemplate.startAprioryTrials();
    if (Trials<0){
      return;
    }
    boolean isNoEffect=false;
    // NextChange0 is the iteration from which links are counted: first the number of excluded user
    // links, later the winning iteration plus one. IterSave keeps the user's limit so it can be
    // restored.
    int NLinks0=userLinks.getExcludedLinks().size(),NextChange0=NLinks0,
        IterSave=_MaxIterNumber;
    // Per trial, NIters holds the iteration at which true links were found, or -1 once the trial
    // is dropped; trials start at the full limit with 0 links.
    int NLinks[]=new int[Trials];int NIters[]=new int[Trials];
    Arrays.fill(NLinks,0);Arrays.fill(NIters,_MaxIterNumber);
    processBar.setText("\nModel Selection ... \n");
    // While this is set, InitNETI neither recurses into AutoModel nor excludes user links.
    isAutoModel=true;
    int NActive;
    do {
      // Each round starts one past the user's limit, so a trial that finds nothing keeps
      // IterSave+1 and fails the keep test below.
      _MaxIterNumber=IterSave+1;
      for (int t=0;t<Trials;t++){
        if (NIters[t]>-1) NIters[t]=_MaxIterNumber;
      }
      for (int t=0;t<Trials;t++){
        if (NIters[t]>-1){
          // Applies the template of trial t to baseLink before refitting from scratch.
          modelTemplate.setAprioryTrial(baseLink,t);
          try {
            InitNETI();
            for (int Iter1=0;StepNETI();) {
              // Links are counted only from iteration NextChange0 on, and the first nonzero count
              // ends this trial at its iteration. A count equal to the starting number of excluded
              // links sets isNoEffect, which ends the rounds after the current one.
              if (++Iter1>=NextChange0){
                NLinks[t]=userLinks.CountTrueUserLinks(ExcludeNonControlled(getInferredRates()));
                isNoEffect=(isNoEffect||NLinks0==NLinks[t]);
                if (NLinks[t]!=0){
                  NIters[t]=Iter;break;
                }
              }
            }
            // A fit that reached the target before NextChange0 is counted as well, with its
            // iteration raised to at least NextChange0.
            if (FinalAim<=_TargetChi2){
              NLinks[t]=userLinks.CountTrueUserLinks(ExcludeNonControlled(getInferredRates()));
              isNoEffect=(isNoEffect||NLinks0==NLinks[t]);
              if (NLinks[t]!=0){
                NIters[t]=(Iter<NextChange0?NextChange0:Iter);
              }
            }
            // Lowering the limit to the best iteration plus one makes later trials stop sooner.
            // With a limit of 101, a trial finding links at 30 sets it to 31; a later trial
            // finding them at 25 sets it to 26, so only iteration 25 survives the keep test.
            if (NIters[t]<_MaxIterNumber) _MaxIterNumber=NIters[t]+1;
          } catch(Exception E){
            // A trial whose fit throws counts as finding nothing at the current limit.
            NIters[t]=_MaxIterNumber;
            NLinks[t]=0;
          }
        }
      }
      //keep only the trials that reached the fewest iterations
      for (int t=0;t<Trials;t++){
        // Keeps only trials whose iteration equals the final limit minus one, which is the
        // smallest found; kept trials are marked 0 and the rest -1.
        NIters[t]=(NIters[t]==_MaxIterNumber-1?0:-1);
      }
      NActive=0;
      for (int t=0;t<Trials;t++){
        if (NIters[t]>-1){
          NActive++;
        }
      }
      // With one trial or none left, there is nothing more to decide.
      if (NActive<=1) {
        break;
      }
      //among them keep the ones with the most true links
      int MaxLinks=0;
      // MaxLinks starts at 0, so if every kept trial counted 0 links, all of them are kept.
      for (int t=0;t<Trials;t++){
        if (NIters[t]>-1&&NLinks[t]>MaxLinks){
          MaxLinks=NLinks[t];
        }
      }
      for (int t=0;t<Trials;t++){
        NIters[t]=(NIters[t]>-1&&NLinks[t]==MaxLinks?0:-1);
      }
      NActive=0;
      for (int t=0;t<Trials;t++){
        if (NIters[t]>-1){
          NActive++;
        }
      }
      // On a tie, the next round counts links only from the winning iteration plus one. The loop
      // ends once that passes the user's limit, when stopped, or when a count showed no change.
      if (NActive>1){
        NextChange0=_MaxIterNumber;
      }
    } while (!isStopped&&!isNoEffect&&NActive>1&&NextChange0<=IterSave);
    isAutoModel=false;
    _MaxIterNumber=IterSave;
    int MiniNum;
    // A single survivor is chosen directly. Otherwise a random rank is drawn among the survivors,
    // or among all trials when none survived; in that case the drawn number itself becomes the
    // trial index.
    if (NActive==1){
      MiniNum=0;
      for (int t=0;t<Trials;t++){
        if (NIters[t]>-1){
          MiniNum=t;break;
        }
      }
    } else {
      MiniNum=getRC().nextInt((NActive==0?Trials:NActive));
      // Maps the random rank k onto the k-th surviving trial in index order.
      for (int NSave=0,t=0;t<Trials;t++){
        if (NIters[t]>-1){
          if (NSave==MiniNum){
            MiniNum=t;
            break;
          } else {
            NSave++;
          }
        }
      }
    }
    modelTemplate.setAprioryTrial(baseLink,MiniNum);
    // BestModels exists only during CycleNETI, which logs the choice for each run.
    if (BestModels!=null){
      BestModels.add(Integer.valueOf(MiniNum));
    }
  }
  /**
   * Repeats _SimCycles times: simulate new data, take it in, and redraw random prior links when
   * userLinks infers or auto-models. Each run then fits from InitNETI to the end, scoring the
   * inferred links after every step. Per-run statistics are merged into the global vectors, and
   * the loop ends early when stopped. Once cycling is switched off, one more simulation is run and
   * taken in, and the trial chosen in each run is logged.
   */
  private void CycleNETI() throws Exception{
    //all
    GlNLinks=new Vector<Double>(); GlCH=new Vector<Double>();
    GlPPV=new Vector<Double>(); GlSe=new Vector<Double>();
    //last runs
    LcNLinks=new Vector<Double>(); LcCH=new Vector<Double>();
    LcPPV=new Vector<Double>(); LcSe=new Vector<Double>();
    // Created here so that AutoModel records one choice per run.
    BestModels=new Vector<Integer>();
    setControlEnabled();
    // The simulator, graph, data panel and userLinks are put in cycling mode for the loop and
    // taken out of it afterwards, including after an early stop.
    Simulator.setCycling(true);
    jPanelNetwork.setCycling(true);
    Data.setCycling(true);
    userLinks.setCycling(true);
    for (int s=0;s<_SimCycles;s++){
      // The per-run vectors are cleared so each run adds its own entries only once.
      LcNLinks.clear();LcCH.clear();LcPPV.clear();LcSe.clear();
      appendTextLog("\nRun "+String.valueOf(s)+": ");
      Simulator.runSimulate();Simulator.fromSimulator();
      if (userLinks.isInInference()||userLinks.isInAutoModel()){
        userLinks.generateRandomLinks();
      }
      InitNETI();
      // Each step is scored, and the final state is scored once more; CycleLinkStatistics
      // overwrites an entry with the same link count, so the repeat only refreshes that entry.
      while (StepNETI()){
        FinCycleNETI();
      }
      FinCycleNETI();
      appendTextLog("Iters = "+String.valueOf(Iter)+"; x2 = "+
                    Universal.outDouble(FinalAim,3)+";\n");
      // The selection line is printed only when AutoModel added an entry for this run, which makes
      // the list size reach s+1.
      if (BestModels!=null && s+1==BestModels.size()){
        appendTextLog("Selected : "+String.valueOf(BestModels.get(s))+"\n");
      }
      GlNLinks.addAll(LcNLinks);GlCH.addAll(LcCH);
      GlPPV.addAll(LcPPV);GlSe.addAll(LcSe);
      if (isStopped){
        break;
      }
    }
    Simulator.setCycling(false);
    jPanelNetwork.setCycling(false);
    Data.setCycling(false);
    userLinks.setCycling(false);
    setControlEnabled();
    Simulator.runSimulate();Simulator.fromSimulator();
    if (userLinks.isInInference()||userLinks.isInAutoModel()){
      userLinks.generateRandomLinks();
    }
    if (BestModels.size()>0){
      String str="";
      for (int s=0;s<BestModels.size();s++){
        str+=String.valueOf(BestModels.get(s))+"\t";
      }
      appendTextLog("\nAll Selected : \n"+str+"\n");
    }
  }
  /**
   * Action 0 only initializes, 1 takes a single step, and 2 steps until StepNETI returns false or
   * Stop is seen. Every action ends with one FinGoNETI, so the display and log show the final
   * state; in Run mode, a step taken just before Stop is reported only by that last call.
   */
  private void GoNETI(int Action) throws Exception{
    if (Action==0){
      InitNETI();
    } else if (Action==1){
      StepNETI();
    } else if (Action==2){
      while (StepNETI()){
        if (isStopped){
          break;
        }
        FinGoNETI();
      }
    }
    FinGoNETI();
  }
  private void InitNETI() throws Exception{
    // An incorrect model only shows an error dialog; the state stays as it was and ReadyToContinue
    // is not set.
    if (!baseLink.isModelCorrect()){
      JOptionPane.showMessageDialog(null,"Times < Terms!","Error",JOptionPane.ERROR_MESSAGE);
    } else {
      // The outer call runs model selection first; the nested calls from AutoModel skip it because
      // isAutoModel is set.
      if (!isAutoModel){
        AutoModel();
      }
      Iter=0;Iters.clear();
      // User links are excluded only in inference mode outside model selection; otherwise the fit
      // excludes nothing.
      ExcludedLinks=(userLinks.isInInference()?
                                               (isAutoModel?new Vector<Object[]>():
                                                            userLinks.getExcludedLinks())
                                               :new Vector<Object[]>());
      clearNonControlled();
      baseLink.prepareData();
      // The fit starts from the prepared data with the chosen exclusions and returns the first
      // value for FinalAim.
      FinalAim=baseFS.InitNETI(baseLink,ExcludedLinks);
      ReadyToContinue=true;
    }
  }
  /**
   * Returns true when another step should follow, meaning the step gave a positive value still
   * above _TargetChi2. Once Iter reaches _MaxIterNumber it returns false without stepping, so a
   * limit of 0 allows no step at all. With target 1.2, a step returning 1.5 continues, 1.1 stops
   * with FinalAim 1.1, and 0 stops with FinalAim unchanged.
   */
  private boolean StepNETI() throws Exception{
    if (Iter>=_MaxIterNumber){
      return false;
    }
    Iter++;
    double nMinimize=baseFS.StepNETI(_EdgeDepth);
    if (nMinimize>0){
      FinalAim=nMinimize;
    }
    return (nMinimize>0&&FinalAim>_TargetChi2);
  }
  /**
   * Reports the state after a step. It redraws the data panel and graph, logs the iteration, fit
   * value and parameter count, and records links never seen before in Iters. With the simulator
   * shown, it also logs link counts against the simulated rates.
   */
  private void FinGoNETI() throws Exception{
    // RunNETI calls this from its own thread, so the Swing updates run on the event thread while
    // this thread waits for them.
    if (!SwingUtilities.isEventDispatchThread()){
      SwingUtilities.invokeAndWait(new Runnable(){
        public void run(){
          Data.repaint();
          makeUpNetworkGraph();
        }
      });
    } else {
      Data.repaint();
      makeUpNetworkGraph();
    }
    appendTextLog("\n"+String.valueOf(Iter)+": x2 = "+
                  Universal.outDouble(FinalAim,3)+"; ");
    appendTextLog("NP = "+String.valueOf(baseFS.getNumberParameters())+";\n");
    Vector<Object[]> BS=baseFS.getLinks();
    // Only the first iteration in which a pair appears is kept; later steps do not update its
    // weight or iteration.
    for (Object[] LinkT:BS){
      boolean fo=false;
      for (Object[] LinkS:Iters){
        if (compareLinks(LinkT,LinkS)){
          fo=true;break;
        }
      }
      if (!fo){
        Iters.add(new Object[]{LinkT[0],
                               LinkT[1],
                               LinkT[2],
                               new Integer(Iter)
                              });
      }
    }
    if (jFrameSim.isVisible()){
      // Scoring ignores excluded links on both sides and drops links to flagged targets from the
      // inferred side.
      BS=ExcludeNonControlled(excludeLinks(BS,ExcludedLinks));
      double[] Links=CountLinks(baseFS.NumberNodes,BS,
                                excludeLinks(Simulator.Rates,ExcludedLinks));

      appendTextLog("TP="+String.valueOf(Links[_TP])+"; "+
                    "FP="+String.valueOf(Links[_FP])+"; "
      );
      appendTextLog("TN="+String.valueOf(Links[_TN])+"; "+
                    "FN="+String.valueOf(Links[_FN])+";\n"
      );
      appendTextLog("PPV = "+Universal.outDouble(Links[_PPV],2)+"; "+
                    "Se = "+Universal.outDouble(Links[_Se],2)+";\n"
      );
    }
  }
  /**
   * Scores the inferred links as FinGoNETI does, but without logging; the results go into the
   * per-run statistics.
   */
  private void FinCycleNETI() throws Exception{
    Vector<Object[]> BS=ExcludeNonControlled(
                       excludeLinks(baseFS.getLinks(),ExcludedLinks));
    CycleLinkStatistics(CountLinks(
                        baseFS.NumberNodes,BS,
                        excludeLinks(Simulator.Rates,ExcludedLinks)));
  }
  private double[] CountLinks(int NNodes,Vector<Object[]> myRates,
                              Vector<Object[]> sRates){
    //Links Valuation
    double[] Links=new double[6];Arrays.fill(Links,0d);
    // TP counts inferred links that match a simulated link, and FP counts the rest. FN counts the
    // simulated links left unmatched, and TN fills the rest of the NNodes squared possible pairs.
    // With 4 nodes there are 16 pairs; 5 inferred links, 3 of which match among 4 simulated ones,
    // give TP 3, FP 2, FN 1, TN 10, PPV 0.6 and Se 0.75. Results are stored at the indices _TP to
    // _Se.
    for (Object[] linkT:myRates){
      boolean fo=false;
      for (Object[] linkS:sRates){
        if (compareLinks(linkT,linkS)){
          fo=true;break;
        }
      }
      if (fo){
        Links[_TP]+=1;
      } else {
        Links[_FP]+=1;
      }
    }
    Links[_FN]=sRates.size()-Links[_TP];
    Links[_TN]=(NNodes*NNodes)-(Links[_TP]+Links[_FN])-Links[_FP];
    // Double division: with no inferred links PPV is NaN, and with no simulated links Se is NaN.
    Links[_PPV]=Links[_TP]/(Links[_TP]+Links[_FP]);
    Links[_Se]= Links[_TP]/(Links[_TP]+Links[_FN]);
    return Links;
  }
  private void CycleLinkStatistics(double[] CL){
    double TP=CL[_TP],FP=CL[_FP],TN=CL[_TN],FN=CL[_FN],
           PPV=CL[_PPV],Se=CL[_Se];
    // Keys the statistics by the number of inferred links, TP+FP, and skips zero. A later step
    // with the same count replaces the earlier values, so each count keeps the last fit value, PPV
    // and Se reached with it.
    if (TP+FP>0){
      int indexOf=LcNLinks.indexOf(new Double(TP+FP));
      if (indexOf==-1){
        LcNLinks.add(new Double(TP+FP));
        LcCH.add(new Double(FinalAim));
        LcPPV.add(new Double(PPV));
        LcSe.add(new Double(Se));
      } else {//same number of links: keep the latest values
        LcNLinks.setElementAt(new Double(TP+FP),indexOf);
        LcCH.setElementAt(new Double(FinalAim),indexOf);
        LcPPV.setElementAt(new Double(PPV),indexOf);
        LcSe.setElementAt(new Double(Se),indexOf);
      }
    }
  }
  /*    ///////////////             *
   *    ///// Display //            *
   *    ///////////////             */
  public void makeUpNetworkGraph() {
    // Builds edges of weight 1: black for each inferred link, blue for each user-excluded link,
    // and an extra red entry for each excluded link that is also inferred, so one pair can be
    // listed up to three times.
    Vector<Object[]> BS=baseFS.getLinks();
    Vector<Object[]> E=userLinks.getExcludedLinks();
    Vector<Object[]> edges=new Vector<Object[]>();
    for (Object[] Link:BS){
      edges.add(new Object[]{Link[0],Link[1],new Double(1),Color.black});
    }
    for (Object[] Link:E){
      edges.add(new Object[]{Link[0],Link[1],new Double(1),Color.blue});
    }
    for (Object[] Link1:E){
      for (Object[] Link2:BS){
        if (compareLinks(Link1,Link2)){
          edges.add(new Object[]{Link1[0],Link1[1],new Double(1),Color.red});
        }
      }
    }
    jPanelNetwork.setNetwork(NodeNames,edges);
  }
  public void setPrimaryPlot(XYSeriesCollection DataSet,
                             int RowSelected,boolean LinearX,
                             boolean LinearY,double LogBase){
    // No theory curve is added when the fit display is off, no theory exists yet or there are no
    // nodes; otherwise row RowSelected of the theory is plotted against the time points.
    if (!_jToggleButtonShowFit|| baseFS.Theory==null ||
        baseFS.NumberNodes<=0){
      return;
    }
    XYSeries Series=new XYSeries("Theory");
    for (int To=0;To<baseFS.TimeSteps;To++){
      Series.add(baseFS.Time[To],baseFS.Theory[RowSelected][To]);
    }
    DataSet.addSeries(Series);
  }
  public void setSecondaryPlot(XYSeriesCollection DataSet,
                               NumberAxis axis2,
                               int RowSelected,boolean LinearX,
                               boolean LinearY,double LogBase){
    // Passes the residual row of the selected node to the data panel for time points 0 to
    // TimeSteps, under the label W.Res.
    if (!_jToggleButtonShowFit|| baseFS.Residuals==null ||
        baseFS.NumberNodes<=0){
      return;
    }

    Data.setSecondaryPlot(DataSet,axis2,RowSelected,
                          baseFS.Time,0,LinearX,LogBase,
                          baseFS.Residuals[RowSelected],0,
                          baseFS.TimeSteps,"W.Res");
  }
  //Analysis save:
  @Override
  protected void SaveAnalysis(String Path) throws Exception {
    // The writer is closed even when writing fails. If the last action was a cycle run, the
    // per-link-count statistics are written; otherwise the link table.
    BufferedWriter BW=new BufferedWriter(new FileWriter(new File(Path)));
    try {
      if (GlNLinks!=null){
        SaveAnalysisROC(BW);
      } else {
        SaveAnalysis(BW);
      }
    } finally {
      BW.close();
    }
  }

  private void SaveAnalysisROC(BufferedWriter BW) throws Exception{
    // Buckets all cycle entries by link count from 0 to 199, ignores other counts, and sums each
    // measure and its square. Each row gives the mean plus lower and upper bounds, the mean minus
    // and plus the standard error times a qt multiplier. PPV values 0.5, 0.7, 0.6 and 0.6 give
    // mean 0.6, mean square 0.365, standard deviation about 0.071 and standard error about 0.035;
    // with multiplier 2.13 the bounds are about 0.525 and 0.675.
    int Max=200;
    double[] T=new double[Max];
    double[] CH=new double[Max];
    double[] rCH=new double[Max];
    double[] PPV=new double[Max];
    double[] rPPV=new double[Max];

    double[] Se=new double[Max];
    double[] rSe=new double[Max];
    Arrays.fill(CH,0d);Arrays.fill(rCH,0d);
    Arrays.fill(PPV,0d);Arrays.fill(rPPV,0d);
    Arrays.fill(Se,0d);Arrays.fill(rSe,0d);
    int NLinks;
    for (int s=0;s<GlNLinks.size();s++){
      if ((NLinks=GlNLinks.get(s).intValue())>=0&&NLinks<Max){
        T[NLinks]+=1;
        double CHS=GlCH.get(s);
        CH[NLinks]+=CHS;
        rCH[NLinks]+=CHS*CHS;
        double PPVS=GlPPV.get(s);
        PPV[NLinks]+=PPVS;
        rPPV[NLinks]+=PPVS*PPVS;
        double SeS=GlSe.get(s);
        Se[NLinks]+=SeS;
        rSe[NLinks]+=SeS*SeS;
      }
    }
    double Num;
    String str="Links\tx2\tx2 L\tx2 R\tPPV\tPPV L\tPPV R\tSe\tSe L\tSe R\t\n";
    BW.write(str, 0, str.length());

    //mean, standard error and confidence interval per number of links
    for (int s=0;s<Max;s++){
      str=String.valueOf(s)+"\t";
      if ((Num=T[s])>0){
        CH[s]=(CH[s]/=Num);
        // The absolute value covers a slightly negative variance from rounding. Each r array is
        // overwritten with the standard error, before the multiplier, for the summaries below.
        double dCH=(rCH[s]=Math.sqrt(Math.abs(rCH[s]/Num-CH[s]*CH[s]))/
                       Math.sqrt(Num))*(Num>=qt.length?1.66:qt[(int)Num-1]);
        str+=String.valueOf(CH[s])+"\t"+
             String.valueOf(CH[s]-dCH)+"\t"+
             String.valueOf(CH[s]+dCH)+"\t";

        PPV[s]=(PPV[s]/=Num);
        double dPPV=(rPPV[s]=Math.sqrt(Math.abs(rPPV[s]/Num-PPV[s]*PPV[s]))/
                        Math.sqrt(Num))*(Num>=qt.length?1.66:qt[(int)Num-1]);
        str+=String.valueOf(PPV[s])+"\t"+
             String.valueOf(PPV[s]-dPPV)+"\t"+
             String.valueOf(PPV[s]+dPPV)+"\t";

        Se[s]=(Se[s]/=Num);
        double dSe=(rSe[s]=Math.sqrt(Math.abs(rSe[s]/Num-Se[s]*Se[s]))/
                       Math.sqrt(Num))*(Num>=qt.length?1.66:qt[(int)Num-1]);
        str+=String.valueOf(Se[s])+"\t"+
             String.valueOf(Se[s]-dSe)+"\t"+
             String.valueOf(Se[s]+dSe)+"\t";
      } else {
        // An empty bucket still writes its row, with blank cells for all nine values.
        str+="\t\t\t\t\t\t";
      }
      str+="\n";
      BW.write(str,0,str.length());
    }
    // Averages PPV over the first 10 non-empty buckets in order of link count and combines their
    // standard errors as a root mean square. With fewer than 10 non-empty buckets, nothing is
    // printed after the label.
    double S1=0,S2=0,S3=0;
    String str1="";
    for (int s=0;s<Max;s++){
      if (T[s]>0){
        S3+=PPV[s];
        S2+=rPPV[s]*rPPV[s];
        if (++S1==10){
          str1+=(Universal.outDouble(S3/S1,3)+
                 " +- "+Universal.outDouble(Math.sqrt(S2/S1),3));
          break;
        }
      }
    }
    this.appendTextLog("PPV(10 Links)\t"+str1+"\n");
    S1=0;S2=0;S3=0;
    str1="";
    // Computes the same summary for Se.
    for (int s=0;s<Max;s++){
      if (T[s]>0){
        S3+=Se[s];
        S2+=rSe[s]*rSe[s];
        if (++S1==10){
          str1+=(Universal.outDouble(S3/S1,3)+
                 " +- "+Universal.outDouble(Math.sqrt(S2/S1),3));
          break;
        }
      }
    }
    this.appendTextLog("Se(10 Links)\t"+str1+"\n");
  }

  /**
   * Writes one row per link in Iters that is still inferred: node names, current weight and the
   * iteration in which the link first appeared; links dropped since then are skipped. With the
   * simulator shown, a True column marks with + the links found in the simulated rates and stays
   * empty for the others.
   */
  private void SaveAnalysis(BufferedWriter BW) throws Exception{
    Vector<Object[]> BS;
    BW.write("Node From\tNode To\tLink\tIteration\t");
    if (this.jFrameSim.isVisible()){
      BW.write("True\t");
    }
    BW.write("\n");
    BS=baseFS.getLinks();
    for (Object[] LinkS:Iters){
      boolean Inferred=false;
      for (Object[] Link:BS){
        if (compareLinks(LinkS,Link)){
          // Link[2] must be a Double and element 3 of the Iters entry an Integer, as FinGoNETI
          // stores them.
          BW.write(this.NodeNames[((Integer)LinkS[0]).intValue()]+"\t"+
                   this.NodeNames[((Integer)LinkS[1]).intValue()]+"\t"+
                   String.valueOf(((Double)Link[2]))+"\t"+
                   String.valueOf(((Integer)LinkS[3]))+"\t"
          );
          Inferred=true;
          break;
        }
      }
      if (!Inferred) continue;
      if (this.jFrameSim.isVisible()){
        for (Object[] LinkR:Simulator.Rates){
          if (compareLinks(LinkS,LinkR)){
            BW.write("+\t");
            break;
          }
        }
      }
      BW.write("\n");
    }
  }
  //run NETI in a separate thread(Cycles Actions included)
  class RunNETI extends Thread{
    /**
     * Thread that runs one action off the event thread. The frame is looked up when the thread
     * object is created and stays marked as running for the whole action.
     */
    private int Action=-1;
    private AppMainFrame AMF=((AppMainFrame) getTopLevelAncestor());
    RunNETI(int Action1) {
      Action=Action1;
    }
    public void run(){
      AMF.setRunning(true,true,false);
      try {
        // Every action clears the cycle statistics and only CycleNETI creates them again, so
        // SaveAnalysis writes statistics only after a cycle run.
        GlNLinks=GlCH=GlPPV=GlSe=
        LcNLinks=LcCH=LcPPV=LcSe=null;
        processBar.setText("Running NETI ... ");
        // Pulls the spinner values into the fields so the action uses what is shown.
        setUpFields();
        if (Action==0){
          GoNETI(0);
        } else if (Action==1){
          GoNETI(1);
        } else if (Action==2){
          GoNETI(2);
        } else if (Action==3){
          CycleNETI();
        }
        processBar.setText("\nMemory: "+String.valueOf(
          Runtime.getRuntime().freeMemory())+"\n");
        // Results become paintable only when the action finished without an exception.
        ReadyToPaintRes=true;
      } catch(Exception E){
        // A failure only changes the status text; flags already set stay as they are.
        processBar.setText("Processing failed");
      }
      // The stop flag is cleared and the running state released in every case.
      StopFinished_actionPerformed();
      AMF.setRunning(false,true,false);
    }
  }
  /**
   * Mirrors a row selection from the data panel onto the graph.
   */
  protected void RowSelected(int RowSelected){
    jPanelNetwork.setSelectedNode(RowSelected);
  }
}
