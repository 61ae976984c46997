/*
 * Simulates noisy time-course data for a network of nodes, either by adding noise to a loaded data
 * file or by generating a random or scale-free network, integrating its kinetics and perturbing it
 * several times, and hands the resulting table to the data component BD. Settings live in the
 * underscore fields and move between a settings map, the Swing widgets and a binary stream through
 * SetDefaultMap, setInFields, setUpFields, writeBinData and readBinData. RunSimulate starts a
 * thread that calls runSimulate, which picks runFile or runModel; both fill the shared Decay and
 * Error arrays, pass them through generateNoise and thin the time columns with rejectTimeTrace
 * before importing. Links are kept in Rates, built by the generators or read from TXT or SBML
 * files, and drawn by jPanelNetwork against the data table's row names. openData must have run
 * before a simulation so that SF is set.
 */
package Model.NETI.Simulator;

import Algorithms.DataTable;
import Algorithms.JPanelNetwork;
import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Universal;

import Data.DataTableAffy;

import Model.BaseModel;
import Model.NETI.AboutSimNETIBox;
import Model.NETI.Data.DataNETI;
import Model.NETI.SBML;

import Simulator.SimMainFrame;
import Simulator.Simulator_2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class SimulatorNETI extends Simulator_2 {
	/**
	 * Each s_ string is the key under which the setting after it is stored by SetDefaultMap;
	 * _InputModel is the selected index of jTabbedPaneInputModel, where 0 is the File tab and
	 * makes runSimulate call runFile, any other index runModel.
	 */
	private String s_InputModel = "InputModel";
	private int _InputModel = 0;
	private String s_FileData = "FileData";
	private String _FileData = "";
	private String s_ImportStructure = "ImportStructure";
	private String _ImportStructure = "";
	/**
	 * Codes compared with _StructureFormat; the chosen format is shown by the two radio buttons,
	 * and setUpFields stores XML whenever its button is selected and TXT otherwise.
	 */
	private int _StructureFormatXML = 0;
	private int _StructureFormatTXT = 1;
	private String s_StructureFormat = "StructureFormat";
	private int _StructureFormat = _StructureFormatXML;
	private String s_NumberNodes = "NumberNodes";
	private int _NumberNodes = 20;
	private String s_NumberTimes = "NumberTimes";
	private int _NumberTimes = 1000;
	private String s_TimeStep = "TimeStep";
	private double _TimeStep = 0.01;

	/**
	 * Compared with _NetworkStructure, which setUpFields takes from the selected tab of
	 * jTabbedPaneNetworkStructure, so 0 is the Random tab and 1 the Scale-Free tab; runModel has a
	 * branch only for these two values.
	 */
	private int _NetworkStructureRandom = 0;
	private int _NetworkStructureScaleFree = 1;
	private int _NetworkStructureFile = 2;
	private String s_NetworkStructure = "Network Structure";
	private int _NetworkStructure = 0;

	private String s_RandomNetworkProbability = "RandomNetworkProbability";
	private double _RandomNetworkProbability = 0.05;

	private String s_ScaleFreeNetworkGamma = "ScaleFreeNetworkGamma";
	private double _ScaleFreeNetworkGamma = 2.5;
	/**
	 * Index of the rate law chosen in jComboBoxKineticsModel, passed unchanged to
	 * Kinetics.networkKinetics for the first run and every perturbation attempt.
	 */
	private String s_KineticsModel = "KineticsModel";
	private int _KineticsModel = 0;
	private String s_KineticsRateRange = "KineticsRateRange";
	private double _KineticsRateRange = 1;
	/**
	 * Ceiling on the largest absolute simulated value; runModel reruns a perturbation until the
	 * maximum over all of Decay falls below it.
	 */
	private String s_OverflowLimit = "OverflowLimit";
	private double _OverflowLimit = 100;

	/**
	 * These codes follow the order of PerturbTypes, because setUpFields stores the combo box index
	 * directly in _PerturbType; reordering either list changes which perturbation runs.
	 */
	private int _PerturbAllNodes = 0;
	private int _PerturbAllInitials = 1;
	private int _PerturbAllKernels = 2;
	private int _PerturbOneNode = 3;
	private int _PerturbOneInitial = 4;
	private int _PerturbOneKernel = 5;
	private int _OneNodeKnockout = 6;
	private String s_PerturbType = "Perturb Type";
	private int _PerturbType = _PerturbAllNodes;
	/**
	 * Number of perturbed experiments runModel simulates and concatenates side by side into one
	 * table.
	 */
	private String s_NumberPerturbs = "Number Perturbs";
	private int _NumberPerturbs = 1;

	/**
	 * Window length, in time points, used by rejectTimeTrace: one value/error column pair is kept
	 * per window, so 1000 time points with 50 here keeps 20 points per experiment.
	 */
	private String s_OutTimes = "OutTimes";
	private int _OutTimes = 50;

	private String s_jToggleButtonPermuteRows = "jToggleButtonPermuteRows";
	private boolean _jToggleButtonPermuteRows = false;
	/**
	 * Written by StopSimulate on the Swing thread and read on the simulation thread, hence
	 * volatile; within this class it is read only in runModel's overflow retry loop, so it does
	 * not cut a run short anywhere else.
	 */
	private volatile boolean isStopped = false;
	private boolean isCycling = false;
	/**
	 * Single random source for network generation, initials, kernels, noise, column sampling and
	 * row permutation; setUpFields reseeds it when _Seed is not -1, which makes a run repeatable
	 * as long as the same steps draw from it in the same order.
	 */
	private Random RC = new Random();
	/**
	 * Kinetics engine of the latest model run; it is built around Decay and Time, and runModel
	 * inspects Decay after each networkKinetics call.
	 */
	private Kinetics G = null;
	/**
	 * Shared working arrays: Decay holds values, Error their standard errors, Time the time
	 * points; sendToSimulator reads Decay and Error node by node, so index node * times + t holds
	 * a node's value at time t.
	 */
	private double[] Decay = null;
	private double[] Error = null;
	private double[] Time = null;

	/**
	 * Network links, each an array of source row index, target row index and a Double weight that
	 * is 1 wherever this class creates a link; the indexes refer to the row order of the ME table,
	 * whose names label the graph.
	 */
	public Vector<Object[]> Rates = new Vector<Object[]>();

	/**
	 * Forwards a node clicked in the graph to the data table so that the matching row is selected;
	 * RowSelected carries a row selection the other way.
	 */
	private JPanelNetwork jPanelNetwork = new JPanelNetwork() {
		protected void NodeSelected() {
			((DataTableAffy) BD).setSelectedRow(jPanelNetwork.getSelectedNode());
		}
	};

	private ImageIcon EmptyIcon = new ImageIcon(BaseModel.class.getResource("Empty.png"));

	/*
	 * MenuFile
	 */

	private JMenuItem jMenuItemImportStructure = new JMenuItem();

	private JMenuItem jMenuItemExportStructure = new JMenuItem();

	/*
	 * Interface
	 */

	private JPanel jPanelMain = new JPanel();
	private BorderLayout borderLayoutMain = new BorderLayout();

	private JPanel jPanelControl = new JPanel();
	private BorderLayout borderLayoutControl = new BorderLayout();

	private JTabbedPane jTabbedPaneInputModel = new JTabbedPane();

	private JPanel jPanelFile = new JPanel();
	private BorderLayout borderLayoutFile = new BorderLayout();

	private JPanel jPanelSimulate = new JPanel();
	private BorderLayout borderLayoutSimulate = new BorderLayout();

	/*
	 * Input File
	 */

	private JPanel jPanelFileSpec = new JPanel();
	private GridLayout gridLayoutFileSpec = new GridLayout();

	/*
	 * Input File Data
	 */

	private JPanel jPanelFileData = new JPanel();
	private GridLayout gridLayoutFileData = new GridLayout();

	private JTextField jTextFieldFileData = new JTextField();
	private JButton jButtonFileData = new JButton();
	/*
	 * Input File Structure
	 */

	private JPanel jPanelImportStructure = new JPanel();
	private GridLayout gridLayoutImportStructure = new GridLayout();

	private JTextField jTextFieldImportStructure = new JTextField();
	private JButton jButtonImportStructure = new JButton();

	/*
	 * Input File Structure Format
	 */

	private JPanel jPanelStructureFormat = new JPanel();
	private GridLayout gridLayoutStructureFormat = new GridLayout();

	private JRadioButton jRadioButtonStructureFormatXML = new JRadioButton();
	private JRadioButton jRadioButtonStructureFormatTXT = new JRadioButton();
	private ButtonGroup buttonGroupStructureFormat = new ButtonGroup();

	/*
	 * Simulate Network 1
	 */

	private JPanel jPanelSimNetwork = new JPanel();
	private GridLayout gridLayoutSimNetwork = new GridLayout();

	/*
	 * Perturb Type & Number
	 */

	private JPanel jPanelPerturb = new JPanel();
	private GridLayout gridLayoutPerturb = new GridLayout();
	private TitledBorder titledBorderPerturb = new TitledBorder(
					BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)),
					" Perturbations ");

	private String[] PerturbTypes = {
					"All Nodes",
					"All Initials",
					"All Kernels",
					"One Node",
					"One Initial",
					"One Kernel",
					"One Node Knockout"
	};
	private JComboBox jComboBoxPerturbTypes = new JComboBox(PerturbTypes);

	/**
	 * Spinner models set the allowed ranges: at least one experiment, with no upper limit.
	 */
	private SpinnerNumberModel snmNumberPerturbs = new SpinnerNumberModel(
					new Integer(_NumberPerturbs),
					new Integer(1),
					null,
					new Integer(1));
	private JSpinner jSpinnerNumberPerturbs = new JSpinner(snmNumberPerturbs);

	/*
	 * Simulate Network 2
	 */

	/*
	 * Kinetics
	 */

	private JPanel jPanelKinetics = new JPanel();
	private GridLayout gridLayoutKinetics = new GridLayout();
	private TitledBorder titledBorderKinetics = new TitledBorder(
					BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)),
					" Kinetics ");

	private JPanel jPanelNetworkStructure = new JPanel();
	private BorderLayout borderLayoutNetworkStructure = new BorderLayout();
	private JTabbedPane jTabbedPaneNetworkStructure = new JTabbedPane();
	private TitledBorder titledBorderNetworkStructure = new TitledBorder(
					BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)),
					" Network Structure ");

	/*
	 * Kinetics Model
	 */

	private JPanel jPanelKineticsModel = new JPanel();
	private GridLayout gridLayoutKineticsModel = new GridLayout();

	private JLabel jLabelKineticsModel = new JLabel();
	private String[] KineticsModels = {
					"First",
					"Second"
	};
	private JComboBox jComboBoxKineticsModel = new JComboBox(KineticsModels);

	/*
	 * Kernel
	 */

	private JPanel jPanelKineticsRateRange = new JPanel();
	private GridLayout gridLayoutKineticsRateRange = new GridLayout();

	private JLabel jLabelKineticsRateRange = new JLabel();
	/**
	 * Rate range and overflow limit cannot go below 0; a zero overflow limit can never be met, so
	 * runModel would retry until stopped.
	 */
	private SpinnerNumberModel snmKineticsRateRange = new SpinnerNumberModel(
					new Double(_KineticsRateRange),
					new Double(0.0),
					null,
					new Double(0.1));
	private JSpinner jSpinnerKineticsRateRange = new JSpinner(snmKineticsRateRange);

	/*
	 * Overflow - Maximum Decay
	 */

	private JPanel jPanelOverflowLimit = new JPanel();
	private GridLayout gridLayoutOverflowLimit = new GridLayout();

	private JLabel jLabelOverflowLimit = new JLabel();
	private SpinnerNumberModel snmOverflowLimit = new SpinnerNumberModel(
					new Double(_OverflowLimit),
					new Double(0.0),
					null,
					new Double(10));
	private JSpinner jSpinnerOverflowLimit = new JSpinner(snmOverflowLimit);

	/*
	 * Network Number of Nodes
	 */

	private JPanel jPanelNumberNodes = new JPanel();
	private GridLayout gridLayoutNumberNodes = new GridLayout();
	private JLabel jLabelNumberNodes = new JLabel();

	private SpinnerNumberModel snmNumberNodes = new SpinnerNumberModel(
					new Integer(_NumberNodes),
					new Integer(1),
					null,
					new Integer(1));
	private JSpinner jSpinnerNumberNodes = new JSpinner(snmNumberNodes);

	/*
	 * Random Network Connectivity
	 */

	private JPanel jPanelRandomNetworkProbability = new JPanel();
	private GridLayout gridLayoutRandomNetworkProbability = new GridLayout();
	private JLabel jLabelRandomNetworkProbability = new JLabel();

	/**
	 * Link probability is bounded to [0, 1], the range it is compared against with nextDouble in
	 * RandomNetwork.
	 */
	private SpinnerNumberModel snmRandomNetworkProbability = new SpinnerNumberModel(
					new Double(_RandomNetworkProbability),
					new Double(0),
					new Double(1),
					new Double(0.05));
	private JSpinner jSpinnerRandomNetworkProbability = new JSpinner(snmRandomNetworkProbability);

	/*
	 * Scale-Free Network Gamma
	 */

	private JPanel jPanelScaleFreeNetworkGamma = new JPanel();
	private GridLayout gridLayoutScaleFreeNetworkGamma = new GridLayout();
	private JLabel jLabelScaleFreeNetworkGamma = new JLabel();

	/**
	 * A minimum gamma of 2 keeps Factor = 1 / (gamma - 1) in ScaleFreeNetwork at or below 1; the
	 * default 2.5 gives about 0.667, and gamma 2 makes every new node take the incoming-link
	 * branch.
	 */
	private SpinnerNumberModel snmScaleFreeNetworkGamma = new SpinnerNumberModel(
					new Double(_ScaleFreeNetworkGamma),
					new Double(2),
					null,
					new Double(0.1));
	private JSpinner jSpinnerScaleFreeNetworkGamma = new JSpinner(snmScaleFreeNetworkGamma);

	/*
	 * InTimes
	 */

	private JPanel jPanelInTimes = new JPanel();
	private GridLayout gridLayoutInTimes = new GridLayout();

	/*
	 * Number Times
	 */

	private JPanel jPanelNumberTimes = new JPanel();
	private GridLayout gridLayoutNumberTimes = new GridLayout();
	private JLabel jLabelNumberTimes = new JLabel();

	private SpinnerNumberModel snmNumberTimes = new SpinnerNumberModel(
					new Integer(_NumberTimes),
					new Integer(1),
					null,
					new Integer(1));
	private JSpinner jSpinnerNumberTimes = new JSpinner(snmNumberTimes);

	/*
	 * Time Step
	 */

	private JPanel jPanelTimeStep = new JPanel();
	private GridLayout gridLayoutTimeStep = new GridLayout();
	private JLabel jLabelTimeStep = new JLabel();

	/**
	 * Time step is limited to 0..1; a step of 0 gives every entry of Time the value 0.
	 */
	private SpinnerNumberModel snmTimeStep = new SpinnerNumberModel(
					new Double(_TimeStep),
					new Double(0.0),
					new Double(1.0),
					new Double(0.05));
	private JSpinner jSpinnerTimeStep = new JSpinner(snmTimeStep);

	/*
	 * Simulate Network 3
	 */

	/*
	 * Output Control
	 */

	private JPanel jPanelOutputControl = new JPanel();
	private GridLayout gridLayoutOutputControl = new GridLayout();

	/*
	 * OutTimes
	 */

	private JPanel jPanelOutTimes = new JPanel();
	private GridLayout gridLayoutOutTimes = new GridLayout();
	private JLabel jLabelOutTimes = new JLabel();

	private SpinnerNumberModel snmOutTimes = new SpinnerNumberModel(
					new Integer(_OutTimes),
					new Integer(1),
					null,
					new Integer(1));
	private JSpinner jSpinnerOutTimes = new JSpinner(snmOutTimes);

	/*
	 * Permute Rows
	 */

	private JToggleButton jToggleButtonPermuteRows = new JToggleButton();

	/**
	 * Builds the widgets and menu items; the settings fields keep their initial values until
	 * SetDefaultMap, readBinData or setUpFields replaces them.
	 */
	public SimulatorNETI() {
		try {
			jbInit();
		}
		catch (Exception e) {
		}
	}

	public String getClassName() {
		return getClass().getName();
	}

	/**
	 * Wires the interface: the two menu items and the two file buttons get listeners, and panels
	 * are nested so the File and Simulate tabs sit above the output controls, with the network
	 * graph filling the centre of jPanel1.
	 */
	private void jbInit() throws Exception {

		jMenuItemImportStructure.setHorizontalAlignment(SwingConstants.LEADING);
		jMenuItemImportStructure.setIcon(EmptyIcon);
		jMenuItemImportStructure.setText("Load Structure ...");
		jMenuItemImportStructure.setAccelerator(KeyStroke.getKeyStroke("control U"));
		jMenuItemImportStructure.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemImportStructure_actionPerformed(e);
			}
		});

		jMenuItemExportStructure.setHorizontalAlignment(SwingConstants.LEADING);
		jMenuItemExportStructure.setIcon(EmptyIcon);
		jMenuItemExportStructure.setText("Save Structure ...");
		jMenuItemExportStructure.setAccelerator(KeyStroke.getKeyStroke("control shift U"));
		jMenuItemExportStructure.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemExportStructure_actionPerformed(e);
			}
		});

		/*
		 * Interface
		 */

		jPanel1.add(jPanelMain, BorderLayout.CENTER);
		jPanelMain.setBorder(BorderFactory.createEtchedBorder());
		jPanelMain.setLayout(borderLayoutMain);
		jPanelMain.add(jPanelControl, BorderLayout.NORTH);
		jPanelMain.add(jPanelNetwork, BorderLayout.CENTER);

		jPanelControl.setBorder(BorderFactory.createEtchedBorder());
		jPanelControl.setLayout(borderLayoutControl);
		jPanelControl.add(jTabbedPaneInputModel, BorderLayout.CENTER);
		jPanelControl.add(jPanelOutputControl, BorderLayout.SOUTH);

		jTabbedPaneInputModel.add(jPanelFile, "File");
		jTabbedPaneInputModel.add(jPanelSimulate, "Simulate");
		/*
		 * Input File
		 */

		jPanelFile.setLayout(borderLayoutFile);
		jPanelFile.add(jPanelFileSpec, BorderLayout.NORTH);

		jPanelFileSpec.setLayout(gridLayoutFileSpec);
		gridLayoutFileSpec.setRows(3);
		jPanelFileSpec.add(jPanelFileData);
		jPanelFileSpec.add(jPanelImportStructure);
		jPanelFileSpec.add(jPanelStructureFormat);

		/*
		 * Input File Data
		 */

		jPanelFileData.setLayout(gridLayoutFileData);

		jTextFieldFileData.setText(_FileData);
		jTextFieldFileData.setEditable(false);

		jButtonFileData.setText("Data");
		jButtonFileData.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonFileData_actionPerformed(e);
			}
		});

		jPanelFileData.add(jButtonFileData, null);
		jPanelFileData.add(jTextFieldFileData, null);

		/*
		 * Input File Structure
		 */

		jPanelImportStructure.setLayout(gridLayoutImportStructure);

		jTextFieldImportStructure.setText(_ImportStructure);
		jTextFieldImportStructure.setEditable(false);

		jButtonImportStructure.setText("Structure");
		jButtonImportStructure.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonImportStructure_actionPerformed(e);
			}
		});

		jPanelImportStructure.add(jButtonImportStructure, null);
		jPanelImportStructure.add(jTextFieldImportStructure, null);

		/*
		 * Input File Structure Format
		 */

		jPanelStructureFormat.setLayout(gridLayoutStructureFormat);
		jPanelStructureFormat.setBorder(BorderFactory.createEtchedBorder());

		jRadioButtonStructureFormatXML.setText("XML");
		buttonGroupStructureFormat.add(jRadioButtonStructureFormatXML);
		jPanelStructureFormat.add(jRadioButtonStructureFormatXML, null);
		// Both radio buttons are in buttonGroupStructureFormat, so selecting one clears the other.
		jRadioButtonStructureFormatXML.setSelected(_StructureFormat == _StructureFormatXML);

		jRadioButtonStructureFormatTXT.setText("TXT");
		jPanelStructureFormat.add(jRadioButtonStructureFormatTXT, null);
		buttonGroupStructureFormat.add(jRadioButtonStructureFormatTXT);
		jRadioButtonStructureFormatTXT.setSelected(_StructureFormat == _StructureFormatTXT);

		/*
		 * Simulate
		 */

		jPanelSimulate.setLayout(borderLayoutSimulate);
		jPanelSimulate.add(jPanelSimNetwork, BorderLayout.CENTER);
		jPanelSimulate.add(jPanelInTimes, BorderLayout.SOUTH);

		/*
		 * Perturb Type
		 */

		jPanelPerturb.setLayout(gridLayoutPerturb);
		jPanelPerturb.setBorder(titledBorderPerturb);
		jPanelPerturb.add(jComboBoxPerturbTypes);
		jPanelPerturb.add(jSpinnerNumberPerturbs);

		jPanelSimNetwork.setLayout(gridLayoutSimNetwork);

		/*
		 * Kinetics
		 */

		jPanelSimNetwork.add(jPanelKinetics, null);

		jPanelSimNetwork.add(jPanelNetworkStructure, null);
		jPanelSimNetwork.add(jPanelPerturb, null);

		jPanelKinetics.setLayout(gridLayoutKinetics);
		gridLayoutKinetics.setRows(3);
		jPanelKinetics.setBorder(titledBorderKinetics);
		jPanelKinetics.add(jPanelKineticsModel);
		jPanelKinetics.add(jPanelKineticsRateRange);
		jPanelKinetics.add(jPanelOverflowLimit);

		jPanelNetworkStructure.setLayout(borderLayoutNetworkStructure);
		jPanelNetworkStructure.setBorder(titledBorderNetworkStructure);
		jPanelNetworkStructure.add(jPanelNumberNodes, BorderLayout.NORTH);
		jPanelNetworkStructure.add(jTabbedPaneNetworkStructure, BorderLayout.CENTER);

		// Tab order defines _NetworkStructure: Random is index 0 and Scale-Free index 1.
		jTabbedPaneNetworkStructure.add(jPanelRandomNetworkProbability, "Random");
		jTabbedPaneNetworkStructure.add(jPanelScaleFreeNetworkGamma, "Scale-Free");

		jPanelKineticsModel.setLayout(gridLayoutKineticsModel);
		jLabelKineticsModel.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelKineticsModel.setText("Rate Law");

		jPanelKineticsModel.add(jLabelKineticsModel);
		jPanelKineticsModel.add(jComboBoxKineticsModel);

		jPanelKineticsRateRange.setLayout(gridLayoutKineticsRateRange);
		jLabelKineticsRateRange.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelKineticsRateRange.setText("Rate Range");

		jPanelKineticsRateRange.add(jLabelKineticsRateRange);
		jPanelKineticsRateRange.add(jSpinnerKineticsRateRange);

		jPanelOverflowLimit.setLayout(gridLayoutOverflowLimit);
		jLabelOverflowLimit.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelOverflowLimit.setText("Overflow");

		jPanelOverflowLimit.add(jLabelOverflowLimit);
		jPanelOverflowLimit.add(jSpinnerOverflowLimit);

		jPanelNumberNodes.setLayout(gridLayoutNumberNodes);
		jPanelNumberNodes.setPreferredSize(new Dimension(0, 30));
		jLabelNumberNodes.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelNumberNodes.setText("Nodes");

		jPanelNumberNodes.add(jLabelNumberNodes);
		jPanelNumberNodes.add(jSpinnerNumberNodes);

		jPanelRandomNetworkProbability.setLayout(gridLayoutRandomNetworkProbability);
		jLabelRandomNetworkProbability.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelRandomNetworkProbability.setText("p Link");

		jPanelRandomNetworkProbability.add(jLabelRandomNetworkProbability);
		jPanelRandomNetworkProbability.add(jSpinnerRandomNetworkProbability);

		jPanelScaleFreeNetworkGamma.setLayout(gridLayoutScaleFreeNetworkGamma);
		jLabelScaleFreeNetworkGamma.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelScaleFreeNetworkGamma.setText("Gamma");

		jPanelScaleFreeNetworkGamma.add(jLabelScaleFreeNetworkGamma);
		jPanelScaleFreeNetworkGamma.add(jSpinnerScaleFreeNetworkGamma);

		/*
		 * In Times
		 */

		jPanelInTimes.setLayout(gridLayoutInTimes);
		jPanelInTimes.setPreferredSize(new Dimension(0, 30));
		gridLayoutInTimes.setRows(1);
		jPanelInTimes.add(jPanelNumberTimes);
		jPanelInTimes.add(jPanelTimeStep);

		/*
		 * Number Times
		 */

		jPanelNumberTimes.setLayout(gridLayoutNumberTimes);
		jLabelNumberTimes.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelNumberTimes.setText("Times");

		jPanelNumberTimes.add(jLabelNumberTimes);
		jPanelNumberTimes.add(jSpinnerNumberTimes);

		/*
		 * Time Step
		 */

		jPanelTimeStep.setLayout(gridLayoutTimeStep);
		jLabelTimeStep.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelTimeStep.setText("Time Step");

		jPanelTimeStep.add(jLabelTimeStep);
		jPanelTimeStep.add(jSpinnerTimeStep);

		/*
		 * Output Control
		 */

		jPanelOutputControl.setLayout(gridLayoutOutputControl);
		jPanelOutputControl.add(jPanelOutTimes);

		/*
		 * OutTimes
		 */

		jPanelOutTimes.setLayout(gridLayoutOutTimes);
		jLabelOutTimes.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelOutTimes.setText("Out Times");

		jPanelOutTimes.add(jLabelOutTimes);
		jPanelOutTimes.add(jSpinnerOutTimes);

		/*
		 * Permute Rows
		 */

		jPanelOutputControl.add(jToggleButtonPermuteRows);
		jToggleButtonPermuteRows.setText("Permute Rows");

	}

	/*
	 * Interaction
	 */

	public void SetDefaultMap(String prefix, TreeMap<String, String> map) throws Exception {
		super.SetDefaultMap(prefix, map);
		jPanelNetwork.SetDefaultMap(prefix + getClassName(), map);
		_InputModel = Universal.MapValue(map, prefix, getClassName(), s_InputModel, _InputModel);
		_FileData = Universal.MapValue(map, prefix, getClassName(), s_FileData, _FileData);
		_ImportStructure = Universal.MapValue(map, prefix, getClassName(), s_ImportStructure, _ImportStructure);
		_StructureFormat = Universal.MapValue(map, prefix, getClassName(), s_StructureFormat, _StructureFormat);
		_PerturbType = Universal.MapValue(map, prefix, getClassName(), s_PerturbType, _PerturbType);
		_NumberPerturbs = Universal.MapValue(map, prefix, getClassName(), s_NumberPerturbs, _NumberPerturbs);
		_KineticsModel = Universal.MapValue(map, prefix, getClassName(), s_KineticsModel, _KineticsModel);
		_KineticsRateRange = Universal.MapValue(map, prefix, getClassName(), s_KineticsRateRange, _KineticsRateRange);
		_OverflowLimit = Universal.MapValue(map, prefix, getClassName(), s_OverflowLimit, _OverflowLimit);
		_NetworkStructure = Universal.MapValue(map, prefix, getClassName(), s_NetworkStructure, _NetworkStructure);
		_NumberNodes = Universal.MapValue(map, prefix, getClassName(), s_NumberNodes, _NumberNodes);
		_RandomNetworkProbability = Universal.MapValue(map, prefix, getClassName(), s_RandomNetworkProbability, _RandomNetworkProbability);
		_ScaleFreeNetworkGamma = Universal.MapValue(map, prefix, getClassName(), s_ScaleFreeNetworkGamma, _ScaleFreeNetworkGamma);
		_NumberTimes = Universal.MapValue(map, prefix, getClassName(), s_NumberTimes, _NumberTimes);
		_TimeStep = Universal.MapValue(map, prefix, getClassName(), s_TimeStep, _TimeStep);

		_OutTimes = Universal.MapValue(map, prefix, getClassName(), s_OutTimes, _OutTimes);

		_jToggleButtonPermuteRows = Universal.MapValue(map, prefix, getClassName(), s_jToggleButtonPermuteRows, _jToggleButtonPermuteRows);
	}

	/**
	 * Pushes the stored settings into the widgets; the stored combo and tab indexes must lie
	 * within the range of their components or the setters fail.
	 */
	public void setInFields() throws Exception {
		super.setInFields();
		jPanelNetwork.setInFields();
		jTabbedPaneInputModel.setSelectedIndex(_InputModel);
		jTextFieldFileData.setText(_FileData);
		jTextFieldImportStructure.setText(_ImportStructure);
		jRadioButtonStructureFormatXML.setSelected(_StructureFormat == _StructureFormatXML);
		jRadioButtonStructureFormatTXT.setSelected(_StructureFormat == _StructureFormatTXT);
		jComboBoxPerturbTypes.setSelectedIndex(_PerturbType);
		snmNumberPerturbs.setValue(_NumberPerturbs);
		jComboBoxKineticsModel.setSelectedIndex(_KineticsModel);
		snmKineticsRateRange.setValue(_KineticsRateRange);
		snmOverflowLimit.setValue(_OverflowLimit);
		jTabbedPaneNetworkStructure.setSelectedIndex(_NetworkStructure);
		snmNumberNodes.setValue(_NumberNodes);
		snmRandomNetworkProbability.setValue(_RandomNetworkProbability);
		snmScaleFreeNetworkGamma.setValue(_ScaleFreeNetworkGamma);
		snmNumberTimes.setValue(_NumberTimes);
		snmTimeStep.setValue(_TimeStep);
		snmOutTimes.setValue(_OutTimes);
		jToggleButtonPermuteRows.setSelected(_jToggleButtonPermuteRows);
	}

	/**
	 * Copies the widgets back into the settings fields; runs read only these fields, apart from
	 * generateNoise, which reads the noise widgets itself, and rejectTimeTrace and
	 * importStructure, which read their buttons directly.
	 */
	public void setUpFields() throws Exception {
		super.setUpFields();
		jPanelNetwork.setUpFields();
		_InputModel = jTabbedPaneInputModel.getSelectedIndex();
		_FileData = jTextFieldFileData.getText();
		_ImportStructure = jTextFieldImportStructure.getText();
		_StructureFormat = jRadioButtonStructureFormatXML.isSelected() ? _StructureFormatXML : _StructureFormatTXT;
		_PerturbType = jComboBoxPerturbTypes.getSelectedIndex();
		_NumberPerturbs = ((Integer) snmNumberPerturbs.getValue()).intValue();
		_KineticsModel = jComboBoxKineticsModel.getSelectedIndex();
		_KineticsRateRange = ((Double) snmKineticsRateRange.getValue()).doubleValue();
		_OverflowLimit = ((Double) snmOverflowLimit.getValue()).doubleValue();
		_NetworkStructure = jTabbedPaneNetworkStructure.getSelectedIndex();
		_NumberNodes = ((Integer) snmNumberNodes.getValue()).intValue();
		_RandomNetworkProbability = ((Double) snmRandomNetworkProbability.getValue()).doubleValue();
		_ScaleFreeNetworkGamma = ((Double) snmScaleFreeNetworkGamma.getValue()).doubleValue();
		_NumberTimes = ((Integer) snmNumberTimes.getValue()).intValue();
		_TimeStep = ((Double) snmTimeStep.getValue()).doubleValue();
		_OutTimes = ((Integer) snmOutTimes.getValue()).intValue();
		_jToggleButtonPermuteRows = jToggleButtonPermuteRows.isSelected();
		// Reseeding here, just before a run reads its settings, gives the same random draws for
		// the same seed and settings.
		if (_Seed != -1) {
			RC.setSeed(_Seed);
		}
	}

	/**
	 * Writes state in a fixed order that readBinData reads back one object at a time, so any added
	 * field has to be written and read at the same position in both methods.
	 */
	public void writeBinData(ObjectOutputStream stream) throws Exception {
		super.writeBinData(stream);
		stream.writeObject(Rates);
		jPanelNetwork.writeBinData(stream);
		stream.writeObject(new Integer(_InputModel));
		stream.writeObject(_FileData);
		stream.writeObject(_ImportStructure);
		stream.writeObject(new Integer(_StructureFormat));
		stream.writeObject(new Integer(_PerturbType));
		stream.writeObject(new Integer(_NumberPerturbs));
		stream.writeObject(new Integer(_KineticsModel));
		stream.writeObject(new Double(_KineticsRateRange));
		stream.writeObject(new Double(_OverflowLimit));
		stream.writeObject(new Integer(_NetworkStructure));
		stream.writeObject(new Integer(_NumberNodes));
		stream.writeObject(new Double(_RandomNetworkProbability));
		stream.writeObject(new Double(_ScaleFreeNetworkGamma));
		stream.writeObject(new Integer(_NumberTimes));
		stream.writeObject(new Double(_TimeStep));
		stream.writeObject(new Integer(_OutTimes));
		stream.writeObject(new Boolean(_jToggleButtonPermuteRows));
	}

	public void readBinData(ObjectInputStream stream) throws Exception {
		super.readBinData(stream);
		// The cast assumes the object is the Vector of link arrays written by writeBinData.
		Rates = (Vector<Object[]>) stream.readObject();
		jPanelNetwork.readBinData(stream);
		_InputModel = ((Integer) stream.readObject()).intValue();
		_FileData = (String) stream.readObject();
		_ImportStructure = (String) stream.readObject();
		_StructureFormat = ((Integer) stream.readObject()).intValue();
		_PerturbType = ((Integer) stream.readObject()).intValue();
		_NumberPerturbs = ((Integer) stream.readObject()).intValue();
		_KineticsModel = ((Integer) stream.readObject()).intValue();
		_KineticsRateRange = ((Double) stream.readObject()).doubleValue();
		_OverflowLimit = ((Double) stream.readObject()).doubleValue();
		_NetworkStructure = ((Integer) stream.readObject()).intValue();
		_NumberNodes = ((Integer) stream.readObject()).intValue();
		_RandomNetworkProbability = ((Double) stream.readObject()).doubleValue();
		_ScaleFreeNetworkGamma = ((Double) stream.readObject()).doubleValue();
		_NumberTimes = ((Integer) stream.readObject()).intValue();
		_TimeStep = ((Double) stream.readObject()).doubleValue();
		_OutTimes = ((Integer) stream.readObject()).intValue();
		_jToggleButtonPermuteRows = ((Boolean) stream.readObject()).booleanValue();
		// BD.openData() is called last, once every setting has been restored.
		BD.openData();
	}

	public void setControlEnabled() {
		super.setControlEnabled();
		// While a run is active every input is disabled; import also needs loaded data because
		// structure names are matched against the data's row names, and export needs at least one
		// link to write.
		boolean isRunning = ((MainFrame) getTopLevelAncestor()).getRunning();
		jMenuItemImportStructure.setEnabled(!isRunning && BD.isDataReady);
		jMenuItemExportStructure.setEnabled(!isRunning && Rates.isEmpty() == false);
		jButtonFileData.setEnabled(!isRunning);
		jTextFieldFileData.setEnabled(!isRunning);
		jButtonImportStructure.setEnabled(!isRunning && BD.isDataReady);
		jTextFieldImportStructure.setEnabled(!isRunning);
		jRadioButtonStructureFormatXML.setEnabled(!isRunning);
		jRadioButtonStructureFormatTXT.setEnabled(!isRunning);
		jComboBoxPerturbTypes.setEnabled(!isRunning);
		jSpinnerNumberPerturbs.setEnabled(!isRunning);
		jLabelNumberTimes.setEnabled(!isRunning);
		jSpinnerNumberTimes.setEnabled(!isRunning);
		jLabelTimeStep.setEnabled(!isRunning);
		jSpinnerTimeStep.setEnabled(!isRunning);
		jLabelKineticsModel.setEnabled(!isRunning);
		jComboBoxKineticsModel.setEnabled(!isRunning);
		jLabelKineticsRateRange.setEnabled(!isRunning);
		jSpinnerKineticsRateRange.setEnabled(!isRunning);
		jLabelOverflowLimit.setEnabled(!isRunning);
		jSpinnerOverflowLimit.setEnabled(!isRunning);
		jTabbedPaneNetworkStructure.setEnabled(!isRunning);
		jLabelNumberNodes.setEnabled(!isRunning);
		jSpinnerNumberNodes.setEnabled(!isRunning);
		jLabelRandomNetworkProbability.setEnabled(!isRunning);
		jSpinnerRandomNetworkProbability.setEnabled(!isRunning);
		jLabelScaleFreeNetworkGamma.setEnabled(!isRunning);
		jSpinnerScaleFreeNetworkGamma.setEnabled(!isRunning);
		jLabelOutTimes.setEnabled(!isRunning);
		jSpinnerOutTimes.setEnabled(!isRunning);
		jToggleButtonPermuteRows.setEnabled(!isRunning);
	}

	public void openData() {
		// SF must be captured before anything else, because RunSimulation and runSimulate
		// dereference it; isReadyToSend is then raised so the main frame can enable sending.
		SF = (SimMainFrame) getTopLevelAncestor();
		super.openData();
		SF.isReadyToSend = true;
		SF.setControlEnabled();
		repaint();
	}

	public void closeData() {
		super.closeData();
	}

	public AboutBox getAboutBox() {
		return new AboutSimNETIBox();
	}

	public void FillInMenuFile(JMenu menu) {
		// A separator is added only when the menu already has items, so an empty menu does not
		// start with one.
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}
		menu.add(jMenuItemImportStructure);
		menu.add(jMenuItemExportStructure);
		BD.FillInMenuLoad(menu);
		BD.FillInMenuSave(menu);
		// Removes the entry second from the end once BD has added its load and save items, then
		// puts the empty icon on the entry that now sits second from the end.
		menu.remove(menu.getItemCount() - 2);
		menu.getItem(menu.getItemCount() - 2).setIcon(EmptyIcon);
	}

	/*
	 * Other
	 */

	private void makeUpNetworkGraph() {
		// Node labels come from the ME table's row names and edges from Rates, so every index in
		// Rates must be a valid row of that table.
		jPanelNetwork.setNetwork(((DataTableAffy) BD).getMETable().getRowsNames(null), Rates);
	}

	/**
	 * Passes the cycling flag to both the graph panel and the data table so they stay in the same
	 * mode.
	 */
	public void setCycling(boolean _isCycling) {
		isCycling = _isCycling;
		jPanelNetwork.setCycling(isCycling);
		((DataTableAffy) BD).setCycling(isCycling);
	}

	public Random getRC() {
		return RC;
	}

	public void FromSimulator() throws Exception {
		super.FromSimulator();
	}

	public void ToSimulator() throws Exception {
		super.ToSimulator();
	}

	/**
	 * Only raises the flag; a model run notices it at the next overflow check and leaves the retry
	 * loop with whatever values the last attempt produced.
	 */
	public void StopSimulate() throws Exception {
		isStopped = true;
	}

	/**
	 * The simulation runs off the Swing thread so the interface stays responsive; StopSimulate is
	 * the only way to influence it while running.
	 */
	public void RunSimulate() throws Exception {
		new Thread(new RunSimulation()).start();
	}

	class RunSimulation implements Runnable {
		public RunSimulation() {
		}

		public void run() {
			// isReadyToSend is cleared and setRunning brackets the run; runSimulate catches every
			// Exception, so setRunning(false) is reached after ordinary failures too.
			SF.isReadyToSend = false;
			SF.setRunning(true);
			runSimulate();
			SF.setRunning(false);
		}
	}

	public void runSimulate() {
		try {
			StatusBarOutput("Simulation ...");
			// The stop flag is reset before the run so that an earlier stop request does not end
			// this one, and again afterwards.
			isStopped = false;

			if (_InputModel == 0) {
				runFile();
			} else {
				runModel();
			}
			isStopped = false;
			StatusBarOutput("Simulation finished");
			SF.isReadyToSend = true;
		}
		catch (Exception e) {
			StatusBarOutput("Simulation failed");
			SF.isReadyToSend = false;
		}
	}

	/**
	 * Generates the link structure, simulates one baseline, then for each experiment perturbs from
	 * that baseline until no value overflows, adds noise, converts the arrays into a table and
	 * finally joins all tables and redraws the graph.
	 */
	private void runModel() throws Exception {

		// Stays -1 for the All... perturbation types, which leaves the experiment marker in the
		// column name without a node number.
		int perturbNode = -1;
		int NT = _NumberTimes;

		/*
		 * Network Structure
		 */

		Rates.clear();
		if (_NetworkStructure == _NetworkStructureRandom) {
			RandomNetwork();
		} else if (_NetworkStructure == _NetworkStructureScaleFree) {
			ScaleFreeNetwork();
		}

		/*
		 * Run
		 */

		Decay = new double[_NumberNodes * NT];
		Error = new double[_NumberNodes * NT];
		Time = new double[NT];
		Time[0] = 0;

		// Times accumulate by repeated addition: with step 0.01 and 1000 times, Time runs 0, 0.01,
		// ..., about 9.99.
		for (int i = 1; i < NT; i++) {
			Time[i] = Time[i - 1] + _TimeStep;
		}

		// Kernels and initials are drawn once, the network is integrated, and saveKinetics keeps
		// that state so every perturbation attempt can start again from it through
		// restoreKinetics.
		G = new Kinetics(Decay, Time, _NumberNodes);
		G.setKernels(Rates, _KineticsRateRange, RC);
		G.setInitials(RC);

		G.networkKinetics(_KineticsModel);
		G.saveKinetics();

		// Identity list of node indexes, used to cycle the perturbed node through all nodes in
		// turn.
		int[] NodesList = new int[_NumberNodes];
		for (int i = 0; i < _NumberNodes; i++) {
			NodesList[i] = i;
		}

		DataTable[] Tables = new DataTable[_NumberPerturbs];

		for (int rep = 0; rep < _NumberPerturbs; rep++) {
			// repeat the perturbation until the kinetics stay below the overflow limit
			do {
				// Restoring first means each retry and each experiment perturbs the saved
				// baseline, not the outcome of an earlier attempt.
				G.restoreKinetics();
				if (_PerturbType == _PerturbAllNodes) {
					G.setInitials(RC);
					G.setKernels(Rates, _KineticsRateRange, RC);
				} else if (_PerturbType == _PerturbAllInitials) {
					G.setInitials(RC);
				} else if (_PerturbType == _PerturbAllKernels) {
					G.setKernels(Rates, _KineticsRateRange, RC);
				} else {
					// One-node types cycle through nodes: with 20 nodes and 25 experiments,
					// experiment 22 perturbs node 2.
					perturbNode = NodesList[rep % _NumberNodes];
					if (_PerturbType == _PerturbOneNode) {
						G.perturbOneInitial(RC, perturbNode);
						G.perturbOneKernel(_KineticsRateRange, RC, perturbNode);
					} else if (_PerturbType == _PerturbOneInitial) {
						G.perturbOneInitial(RC, perturbNode);
					} else if (_PerturbType == _PerturbOneKernel) {
						G.perturbOneKernel(_KineticsRateRange, RC, perturbNode);
					} else if (_PerturbType == _OneNodeKnockout) {
						G.oneNodeKnockout(RC, perturbNode);
					}
				}
				G.networkKinetics(_KineticsModel);
				// Largest absolute value anywhere in Decay, over all nodes and times.
				double Max = 0;
				for (int i = 0; i < Decay.length; i++) {
					if (Max < Math.abs(Decay[i])) {
						Max = Math.abs(Decay[i]);
					}
				}
				if (Max < _OverflowLimit || isStopped) {
					break;
				}
				// The experiment number is shown only when more than one experiment is run.
				String ss = _NumberPerturbs == 1 ? "" : " at Experiment " + String.valueOf(rep);
				StatusBarOutput("* Overflow: " + String.valueOf(Max) + ss);
			} while (true);

			// Noise is added only after an accepted attempt, so Error is filled from the final
			// values of this experiment before sendToSimulator copies them.
			generateNoise();
			Tables[rep] = sendToSimulator();

			String[] ColumnsNames = Tables[rep].getColumnsNames(null);
			// Appends " #" plus the perturbed node, if any, to the first column's name;
			// rejectTimeTrace copies this marker onto the first column it keeps for the
			// experiment.
			ColumnsNames[0] = ColumnsNames[0] + " #" + (perturbNode > -1 ? String.valueOf(perturbNode) : "");
			Tables[rep].setColumnsHeaders(ColumnsNames, Tables[rep].getColumnsIndexes(null), null);
		}
		concatenate(Tables);
		makeUpNetworkGraph();
	}

	/**
	 * One double is drawn for every ordered pair, including i == j, which never becomes a link;
	 * with 20 nodes and probability 0.05 that is 400 draws and on average about 19 directed links.
	 */
	private void RandomNetwork() {

		for (int i = 0; i < _NumberNodes; i++) {
			for (int j = 0; j < _NumberNodes; j++) {
				if (RC.nextDouble() < _RandomNetworkProbability && i != j) {
					Rates.add(new Object[] {
									new Integer(i), new Integer(j), new Double(1)
					});
				}
			}
		}
	}

	private void ScaleFreeNetwork() {

		// Starts from nodes 0 and 1 linked in both directions, then attaches each further node
		// with one incoming link.
		double Factor = 1.0 / (_ScaleFreeNetworkGamma - 1.0);
		Rates.add(new Object[] {
						new Integer(0), new Integer(1), new Double(1)
		});
		Rates.add(new Object[] {
						new Integer(1), new Integer(0), new Double(1)
		});

		for (int sfnn = 2; sfnn < _NumberNodes; sfnn++) {
			// link the new node from a random existing node, or with probability Factor
			// from the first found node that links into that random node
			int i = (int) (RC.nextDouble() * sfnn);
			// Factor is the chance of attaching through an existing link into the random node
			// rather than to that node itself.
			if (RC.nextDouble() < Factor) {
				int k = i;
				// Scans links in insertion order and takes the source of the first one that ends
				// at i and starts from a node already added; if none is found the new node links
				// from i itself.
				search: for (Object[] r : Rates) {
					for (int ii = 0; ii < sfnn; ii++) {
						if (((Integer) r[0]).intValue() == ii && ((Integer) r[1]).intValue() == i) {
							k = ii;
							break search;
						}
					}
				}
				Rates.add(new Object[] {
								new Integer(k), new Integer(sfnn), new Double(1)
				});
			} else {
				Rates.add(new Object[] {
								new Integer(i), new Integer(sfnn), new Double(1)
				});
			}
		}

	}

	/**
	 * Noise settings are read straight from the inherited noise widgets, so a noise ratio that
	 * does not parse as a number throws and fails the run.
	 */
	private void generateNoise() {
		_NoiseType = jComboBoxNoiseType.getSelectedIndex();
		_NoiseToSignal = Double.valueOf(jTextFieldNoiseToSignal.getText()).doubleValue();

		for (int i = 0; i < Decay.length; i++) {
			double m = 0;
			double xx = Math.abs(Decay[i]);
			// Noise scale by type: 0 constant, 1 proportional to |value|, 2 proportional to its
			// square root, any other type no noise; for value 4, ratio 0.1 and type 2, m = 2,
			// Error = 0.2.
			switch (_NoiseType) {
			case 0:
				m = 1;
				break;

			case 1:
				m = xx;
				break;

			case 2:
				if (xx > 0) {
					m = Math.sqrt(xx);
				}
				break;

			default:
				m = 0;
				break;
			}
			Error[i] = m * _NoiseToSignal;
			// Error becomes the standard error of each point and the value is shifted by a normal
			// draw scaled by it; in runFile this replaces the loaded errors.
			Decay[i] += RC.nextGaussian() * Error[i];
		}
	}

	/**
	 * Builds a table with one row per node and two columns per time point, value then error; only
	 * the value columns receive time indexes.
	 */
	private DataTable sendToSimulator() throws Exception {
		int kt = Time.length;
		DataTable T = DataTable.MakeDataTable(_NumberNodes, kt * 2);
		T.setTableHeader(1, 1, "SE");
		double[] ColumnsIndexes = new double[kt * 2];
		for (int i = 0; i < kt; i++) {
			// Each time is passed through Universal.outDouble with 3 and parsed back; odd error
			// columns keep index 0.
			ColumnsIndexes[2 * i] = Double.valueOf(Universal.outDouble(Time[i], 3));
		}

		T.setColumnsHeaders(T.getColumnsNames(null), ColumnsIndexes, null);
		int m = 0;
		for (int i = 0; i < _NumberNodes; i++) {
			for (int j = 0; j < kt; j++) {
				// m advances over times within each node, matching the node-major layout of Decay
				// and Error.
				T.setData(i, 2 * j, Universal.outDouble(Decay[m], 9));
				T.setData(i, 2 * j + 1, Universal.outDouble(Error[m], 9));
				m++;
			}
		}
		return T;
	}

	/**
	 * Places the experiment tables side by side and shifts each table's time indexes so they
	 * continue from the previous table, then imports the thinned result into BD.
	 */
	private void concatenate(DataTable[] TT) throws Exception {
		int c = 0;
		for (int i = 0; i < TT.length; i++) {
			c += TT[i].getColumnsCount();
		}
		DataTable GG = DataTable.MakeDataTable(_NumberNodes, c);

		String[] GGColumnsNames = new String[c];
		double[] GGColumnsIndexes = new double[c];

		double Base = 0;
		int cc = 0;
		for (int i = 0; i < TT.length; i++) {
			int c2 = TT[i].getColumnsCount();
			for (int j = 0; j < c2; j++) {
				GGColumnsNames[cc + j] = TT[i].getColumnName(j);
			}
			for (int j = 0; j < c2; j += 2) {
				GGColumnsIndexes[cc + j] = Base + TT[i].getColumnIndex(j);
			}
			// Base becomes the last value-column index of this table, already shifted: two tables
			// with times 0..9.99 give the second one 9.99..19.98, so the join point 9.99 appears
			// in both.
			Base = GGColumnsIndexes[cc + c2 - 2];
			cc += c2;
		}
		GG.setTableHeader(1, 1, "SE");
		GG.setColumnsHeaders(GGColumnsNames, GGColumnsIndexes, null);

		// Copies the data cells in a second pass, once all headers are set.
		cc = 0;
		for (int i = 0; i < TT.length; i++) {
			int c2 = TT[i].getColumnsCount();
			for (int j = 0; j < _NumberNodes; j++) {
				for (int k = 0; k < c2; k++) {
					GG.setData(j, cc + k, TT[i].getData(j, k));
				}
			}
			cc += c2;
		}
		BD.importData(rejectTimeTrace(GG));
	}

	/**
	 * Thins the columns of every experiment to one randomly chosen value/error pair per window of
	 * _OutTimes time points, keeps each experiment's name marker, and may shuffle the rows.
	 */
	private DataTable rejectTimeTrace(DataTable T) {

		int Columns = T.getColumnsCount();
		int MAXN = _OutTimes * 2;

		boolean[] UsedColumns = new boolean[Columns];
		Arrays.fill(UsedColumns, false);

		String[] ColumnsNames = T.getColumnsNames(null);
		// Column offsets where each experiment starts; consecutive entries bound one experiment,
		// so the loop stops one short of the end.
		int[] TimeOffs = DataNETI.parseTableColumnsNames(T);

		/*
		 * Mark used columns
		 */

		for (int i = 0; i < TimeOffs.length - 1; i++) {
			int URC = TimeOffs[i];

			// An experiment with fewer than MAXN columns keeps only its last pair: with _OutTimes
			// 50 a 60-column experiment keeps columns 58 and 59.
			if (TimeOffs[i] + MAXN > TimeOffs[i + 1]) {
				URC = TimeOffs[i + 1] - 2;
				UsedColumns[URC + 1] = true;
				UsedColumns[URC] = true;
			} else {
				// Windows start every MAXN columns; with _OutTimes 50 a 2000-column experiment has
				// windows at 0, 100, ..., 1900 and keeps 20 pairs.
				for (int j = TimeOffs[i]; j < TimeOffs[i + 1]; j += MAXN) {
					int col;
					// The last window picks only among the pairs left before the next experiment,
					// so a 2030-column experiment ends with a choice among 15 pairs at column
					// 2000.
					if (j + MAXN >= TimeOffs[i + 1]) {
						col = j + RC.nextInt((TimeOffs[i + 1] - j) / 2) * 2;
					} else {
						col = j + RC.nextInt(_OutTimes) * 2;
					}
					UsedColumns[col + 1] = true; // SE - odd
					UsedColumns[col] = true; // ME - even
					if (j == TimeOffs[i]) {
						URC = col;
					}
				}
			}

			// If the first kept column lacks the marker, it gets the text from " #" onward of the
			// experiment's first column, or a bare " #", so the experiment boundary survives the
			// shrink.
			if (ColumnsNames[URC].contains(" #") == false) {
				int L = ColumnsNames[TimeOffs[i]].indexOf(" #");
				ColumnsNames[URC] += L > -1 ? ColumnsNames[TimeOffs[i]].substring(L) : " #";
			}
		}

		T.setColumnsHeaders(ColumnsNames, T.getColumnsIndexes(null), null);

		// Only the marked columns remain, each still as a value/error pair.
		T = T.ShrinkDataTable(null, UsedColumns);

		if (jToggleButtonPermuteRows.isSelected()) {
			T = T.PermuteRows(RC);
		}

		return T;
	}

	/**
	 * Nothing happens when no data file is set; otherwise the file's values and errors get fresh
	 * noise, are written back, thinned like simulated data, re-imported, and the structure file,
	 * if any, is reloaded against the new row names.
	 */
	private void runFile() throws Exception {
		if (_FileData.equals("")) {
			return;
		}
		BD.importData(_FileData, false);
		Decay = ((DataTableAffy) BD).getMEasVector();
		Error = ((DataTableAffy) BD).getSEasVector();

		generateNoise();

		((DataTableAffy) BD).setMEasVector(Decay);
		((DataTableAffy) BD).setSEasVector(Error);

		// Shrinking with no row or column selection is used here to take a table from the data
		// component before thinning it.
		DataTable T = ((DataTableAffy) BD).getDataTable().ShrinkDataTable(null, null);
		T = rejectTimeTrace(T);
		BD.importData(T);
		importStructure();
	}

	/**
	 * Starts BD's file chooser at the current data path and, when a file was chosen, loads it and
	 * records its name.
	 */
	private void jButtonFileData_actionPerformed(ActionEvent e) {
		BD.setFileName(_FileData);

		if (BD.getLoadFileName(true) != null) {
			BD.LoadData_actionPerformed(false);
			setFileData(BD.getLoadFileName(false));
		}
	}

	/**
	 * Keeps the field and the text box in step with a single assignment.
	 */
	public void setFileData(String _FileData) {
		jTextFieldFileData.setText(this._FileData = _FileData);
	}

	private void jMenuItemImportStructure_actionPerformed(ActionEvent e) {
		ImportStructure_actionPerformed();
	}

	private void jButtonImportStructure_actionPerformed(ActionEvent e) {
		ImportStructure_actionPerformed();
	}

	/**
	 * The chooser opens at the data file's location; an xml or txt extension sets the format, any
	 * other extension keeps the current one, and the structure is loaded straight away.
	 */
	private void ImportStructure_actionPerformed() {
		String FileName = Universal.selectFileName(this, _FileData, null, JFileChooser.OPEN_DIALOG, true, true);
		if (FileName != null) {
			jTextFieldImportStructure.setText(_ImportStructure = FileName);
			String ext = Universal.getExtension(_ImportStructure);
			if (ext.equalsIgnoreCase("xml")) {
				_StructureFormat = _StructureFormatXML;
			}
			if (ext.equalsIgnoreCase("txt")) {
				_StructureFormat = _StructureFormatTXT;
			}
			jRadioButtonStructureFormatXML.setSelected(_StructureFormat == _StructureFormatXML);
			jRadioButtonStructureFormatTXT.setSelected(_StructureFormat == _StructureFormatTXT);
			importStructure();
		}
	}

	/**
	 * Clears all links and the graph first, so an empty structure path leaves the network empty
	 * and undrawn.
	 */
	private void importStructure() {
		String[] NetworkList = ((DataTableAffy) BD).getMETable().getRowsNames(null);
		int n = NetworkList.length;
		Rates.clear();
		jPanelNetwork.nullData();
		if (_ImportStructure.equals("") == false) {
			try {
				// The format is taken from the radio buttons, not from _StructureFormat, so an
				// unsaved button change applies here.
				if (jRadioButtonStructureFormatXML.isSelected()) {
					importStructureXML(_ImportStructure, NetworkList, n);
				} else if (jRadioButtonStructureFormatTXT.isSelected()) {
					importStructureTXT(_ImportStructure, NetworkList, n);
				}
			}
			catch (Exception ee) {
				JOptionPane.showMessageDialog(
								null,
								" Structure " + _ImportStructure + " can not be loaded.\n",
								"Error",
								JOptionPane.ERROR_MESSAGE);
			}
			// The graph is redrawn even after a failed load, showing whatever links were read
			// before the error.
			makeUpNetworkGraph();
		}
	}

	/**
	 * Each line holds a source name and a target name separated by spaces; names not found among
	 * the data rows make the line be skipped, and repeated lines give repeated links.
	 */
	private void importStructureTXT(String StructureFile, String[] NetworkList, int n) throws Exception {

		File file = new File(StructureFile);

		try (BufferedReader d = new BufferedReader(new FileReader(file))) {
			StringTokenizer t;

			while (d.ready()) {
				t = new StringTokenizer(d.readLine(), " ");

				// A line with fewer than two tokens throws NoSuchElementException, which passes
				// these handlers and reaches the dialog in importStructure.
				String input = t.nextToken();
				String output = t.nextToken();

				int input_i = -1;
				for (int i = 0; i < n; i++) {
					if (NetworkList[i].equals(input)) {
						input_i = i;
						break;
					}
				}

				int output_i = -1;
				for (int i = 0; i < n; i++) {
					if (NetworkList[i].equals(output)) {
						output_i = i;
						break;
					}
				}

				if (input_i >= 0 && output_i >= 0) {
					Rates.add(new Object[] {
									new Integer(input_i), new Integer(output_i), new Double(1)
					});
				}
			}
			d.close();

		}

		catch (IOException ex) {
			throw (new Exception());
		}
		catch (NumberFormatException ex) {
			throw (new Exception());
		}
	}

	/**
	 * SBML.readReactions is used as a list alternating between a reaction's input names and its
	 * output names; every input-output pair becomes a link in both directions.
	 */
	private void importStructureXML(String StructureFile, String[] NetworkList, int n) throws Exception {

		ArrayList B = SBML.readReactions(StructureFile);

		if (B == null) {
			throw (new Exception());
		}

		for (int reactionI = 0; reactionI < B.size(); reactionI += 2) {
			ArrayList inputI = (ArrayList) B.get(reactionI);
			ArrayList outputI = (ArrayList) B.get(reactionI + 1);

			for (int input = 0; input < inputI.size(); input++) {
				int i = -1;
				// The name search does not stop at a match, so when a name occurs twice among the
				// rows the last matching index is used.
				for (int j = 0; j < n; j++) {
					if (NetworkList[j].equals((String) inputI.get(input))) {
						i = j;
					}
				}

				for (int output = 0; output < outputI.size(); output++) {
					int o = -1;
					for (int j = 0; j < n; j++) {
						if (NetworkList[j].equals((String) outputI.get(output))) {
							o = j;
						}
					}
					if (i >= 0 && o >= 0) {
						boolean linkExists = false;
						for (Object[] r : Rates) {
							if (((Integer) r[0]).intValue() == i && ((Integer) r[1]).intValue() == o) {
								linkExists = true;
								break;
							}
						}
						// A pair already present as input to output adds nothing; otherwise both
						// directions are added, and a species that is both input and output gets a
						// single self link.
						if (linkExists == false) {
							Rates.add(new Object[] {
											new Integer(i), new Integer(o), new Double(1)
							});
							if (i != o) {
								Rates.add(new Object[] {
												new Integer(o), new Integer(i), new Double(1)
								});
							}
						}
					}
				}
			}
		}
	}

	private void jMenuItemExportStructure_actionPerformed(ActionEvent e) {
		ExportStructure_actionPerformed();
	}

	/**
	 * Saving also makes the saved file the current structure source in TXT format, the format
	 * importStructureTXT reads back.
	 */
	private void ExportStructure_actionPerformed() {
		String FileName = Universal.selectFileName(this, _FileData, null, JFileChooser.SAVE_DIALOG, true, true);
		if (FileName != null) {
			jTextFieldImportStructure.setText(_ImportStructure = FileName);
			_StructureFormat = _StructureFormatTXT;
			jRadioButtonStructureFormatXML.setSelected(_StructureFormat == _StructureFormatXML);
			jRadioButtonStructureFormatTXT.setSelected(_StructureFormat == _StructureFormatTXT);
			String[] NetworkList = ((DataTableAffy) BD).getMETable().getRowsNames(null);
			try {
				exportStructureTXT(FileName, NetworkList, NetworkList.length);
			}
			catch (Exception ee) {
				JOptionPane.showMessageDialog(
								null,
								" Structure " + _ImportStructure + " can not be saved.\n",
								"Error",
								JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void exportStructureTXT(String StructureFile, String[] NetworkList, int n) throws Exception {

		File file = new File(StructureFile);

		try {
			BufferedWriter d = new BufferedWriter(new FileWriter(file));
			for (Object[] r : Rates) {
				int input = ((Integer) r[0]).intValue();
				int output = ((Integer) r[1]).intValue();

				// Each link is written as source name and target name separated by one space, one
				// link per line.
				d.write(NetworkList[input] + " " + NetworkList[output] + "\n");

			}
			d.close();

		}

		catch (IOException ex) {
			throw (new Exception());
		}
		catch (NumberFormatException ex) {
			throw (new Exception());
		}
	}

	/**
	 * Called with a data row index, which is also the node index used by the graph.
	 */
	public void RowSelected(int Row) {
		jPanelNetwork.setSelectedNode(Row);
	}

}
