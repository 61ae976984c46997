package Data;

import Algorithms.DataTable;
import Algorithms.Distance.DistancePearson;
import Algorithms.MainFrame;
import Algorithms.Universal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Relies on BaseData for isDataReady, _FileName and the open, close, import and export calls; the
 * overrides below extend those calls with the DataTable and the display settings.
 */
public class DataTableAffy extends BaseData {

    /**
     * Backing table; once generateSE has run, its columns alternate between a value and its SE.
     * setDataTable, importData(Object), DeleteConst and MergeSimilar reassign it, so a reference
     * taken before those calls no longer points at the shown table.
     */
    private DataTable DT = new DataTable();

    /**
     * Supplies the default noise read by generateSE and the pre-processing switches and thresholds
     * read by PreProcess, Polish and the steps after them.
     */
    protected OptionsDataTableAffy LocalOpt = new OptionsDataTableAffy();

    /**
     * setInFields clears this while it moves the row-height slider, so the slider listener does
     * not apply that programmatic change.
     */
    private boolean toChangePlotRowHeight = true;
    /**
     * When set through setCycling, makeUpDataTable1 installs empty models for both grids instead
     * of showing the data.
     */
    private boolean isCycling = false;

    /**
     * Subclass switches; when one is false, setInFields removes its controls (the pre-process
     * button, the log X or Y panel, and the log-base panel once both log flags are false) from the
     * control bar.
     */
    protected boolean _isWithPreProcess = false;
    protected boolean _isWithLogX = false;
    protected boolean _isWithLogY = false;

    /**
     * Combo-box indexes of the two views; _ShowUpPanel holds the chosen one.
     */
    private int _ShowUpPanelTable = 0;
    private int _ShowUpPanelPlot = 1;
    /**
     * Keys under which SetDefaultMap looks up each setting; each s_ string pairs with the field
     * declared after it.
     */
    private String s_ShowUpPanel = "ShowUpPanel";
    private int _ShowUpPanel = _ShowUpPanelTable;

    private String s_SEShowUp = "SEShowUp";
    /**
     * Whether the value grid shows the SE columns beside the values.
     */
    private boolean _SEShowUp = true;

    private String s_PlotColumnCount = "PlotColumnCount";
    /**
     * Number of charts per row in the plot grid.
     */
    private int _PlotColumnCount = 1;

    private String s_PlotRowHeight = "PlotRowHeight";
    /**
     * Pixel height of each plot-grid row; it is also the slider's first maximum.
     */
    private int _PlotRowHeight = 1000;

    private String s_LogBase = "Log Base";
    /**
     * Base used for log axes in Kinetics and setSecondaryPlot; the spinner keeps it at 2 or more.
     */
    private double _LogBase = 10.0;

    private String s_LinearX = "Linear X";
    /**
     * False switches Kinetics to a log axis for time.
     */
    private boolean _LinearX = true;

    private String s_LinearY = "Linear Y";
    /**
     * False switches Kinetics to a log axis for values.
     */
    private boolean _LinearY = true;

    /**
     * Column parity labels: DT column j is a value column when j % 2 == 0 and an SE column when j
     * % 2 == 1. Example: with 6 columns, the values sit at 0, 2 and 4 and the SEs at 1, 3 and 5.
     */
    private int _ME = 0;
    private int _SE = 1;

    /**
     * Selected row in value-grid coordinates, so data row r is stored as r + 2; getSelectedRow and
     * the plot border subtract the two header rows again.
     */
    protected int SelectedRow;

    /**
     * One chart per data row, filled as plot cells render; makeUpDataTable1 reallocates it and
     * closeData clears it.
     */
    private ChartPanel[] chartPanels = null;

    /**
     * Used as the class part of every defaults-map key, and since it returns the runtime class,
     * each subclass reads its own entries.
     */
    @Override
    public String getClassName() {
        return getClass().getName();
    }

    /**
     * Builds the Swing layout; any exception from jbInit is discarded, which leaves a partly built
     * panel.
     */
    public DataTableAffy() {
        try {
            jbInit();
        }
        catch (Exception e) {
        }
    }

    private BorderLayout borderLayout = new BorderLayout();
    private JPanel jPanel1 = new JPanel();
    private BorderLayout borderLayout1 = new BorderLayout();
    private JPanel jPanelControl = new JPanel();
    private GridLayout gridLayoutControl = new GridLayout();
    /**
     * The order must match _ShowUpPanelTable (0) and _ShowUpPanelPlot (1), because the combo index
     * is used as the view id.
     */
    private String[] ShowUpPanels= {
        "Table",
        "Plot"
    };
    private JComboBox jComboBoxShowUpPanel = new JComboBox(ShowUpPanels);
    private JToggleButton jToggleButtonSE = new JToggleButton();
    private JButton jButtonPreProcessTable = new JButton();
    private JPanel jPanelData = new JPanel();
    private BorderLayout borderLayoutData = new BorderLayout();
    private JScrollPane jScrollPaneValue = new JScrollPane();
    private JTable jTableValue = new JTable();
    private JPanel jPanelPlot = new JPanel();
    private BorderLayout borderLayoutPlot = new BorderLayout();
    private JScrollPane jScrollPanePlot = new JScrollPane();
    private JTable jTablePlot = new JTable();
    private MouseAdapter plotMouseAdapter = null;
    /**
     * Column-count spinner: it starts at _PlotColumnCount, has a minimum of 1 and no upper bound
     * until makeUpDataTable1 caps it at the row count.
     */
    private SpinnerNumberModel snmPlotColumnCount = new SpinnerNumberModel(new Integer(_PlotColumnCount),new Integer(1), null, new Integer(1));
    private JSpinner jSpinnerPlotColumnCount = new JSpinner(snmPlotColumnCount);
    /**
     * Vertical row-height slider from 1 to _PlotRowHeight; its maximum later follows the plot
     * viewport height.
     */
    private JSlider jSliderPlotRowHeight = new JSlider(SwingConstants.VERTICAL, 1,_PlotRowHeight, _PlotRowHeight);
    private JPanel jPanelLogBase = new JPanel();
    private BorderLayout borderLayoutLogBase = new BorderLayout();
    private JLabel jLabelLogBase = new JLabel();
    /**
     * Log-base spinner with a minimum of 2, a step of 1 and no upper bound.
     */
    private SpinnerNumberModel snmLogBase = new SpinnerNumberModel(new Double(_LogBase), new Double(2.0), null, new Double(1.0));
    private JSpinner jSpinnerLogBase = new JSpinner(snmLogBase);
    private JPanel jPanelLinLog = new JPanel();
    private GridLayout gridLayoutLinLog = new GridLayout();
    private JPanel jPanelLinLogX = new JPanel();
    private GridLayout gridLayoutLinLogX = new GridLayout();
    private ButtonGroup buttonGroupX = new ButtonGroup();
    private JRadioButton jRadioButtonLinX = new JRadioButton();
    private JRadioButton jRadioButtonLogX = new JRadioButton();
    private JPanel jPanelLinLogY = new JPanel();
    private GridLayout gridLayoutLinLogY = new GridLayout();
    private ButtonGroup buttonGroupY = new ButtonGroup();
    private JRadioButton jRadioButtonLinY = new JRadioButton();
    private JRadioButton jRadioButtonLogY = new JRadioButton();

    /**
     * Lays out a top bar, with the plot column spinner on the left and the control strip on the
     * right, and a centre area whose content jComboBoxShowUpPanel_actionPerformed swaps between
     * the value grid and the plot grid. Listeners route each control to a handler that updates the
     * matching field and rebuilds the plots or the grid.
     */
    private void jbInit() throws Exception {
        this.setLayout(borderLayout);
        this.add(jPanel1,  BorderLayout.NORTH);
        this.add(jPanelData,  BorderLayout.CENTER);
        jPanel1.setLayout(borderLayout1);
        jPanel1.add(jSpinnerPlotColumnCount,  BorderLayout.WEST);
        jPanel1.add(jPanelControl,  BorderLayout.EAST);
        // Any change of the column count rebuilds the plot grid model at once.
        snmPlotColumnCount.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent ce) {
                        makeUpPlotTable();
                    }
        });
        jPanelControl.setLayout(gridLayoutControl);
        gridLayoutControl.setRows(1);
        jPanelControl.add(jPanelLogBase, null);
        jPanelControl.add(jPanelLinLogY, null);
        jPanelControl.add(jPanelLinLogX, null);
        jPanelControl.add(jButtonPreProcessTable, null);
        jPanelControl.add(jToggleButtonSE, null);
        jPanelControl.add(jComboBoxShowUpPanel, null);
        jPanelLogBase.setBorder(BorderFactory.createEtchedBorder());
        jPanelLogBase.setLayout(borderLayoutLogBase);
        jPanelLogBase.add(jLabelLogBase, BorderLayout.CENTER);
        jPanelLogBase.add(jSpinnerLogBase, BorderLayout.EAST);
        jLabelLogBase.setText(s_LogBase);
        jLabelLogBase.setHorizontalAlignment(SwingConstants.CENTER);
        jSpinnerLogBase.setPreferredSize(new Dimension(40, 0));
        // setLogBase rebuilds only when the value actually differs from _LogBase.
        snmLogBase.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent ce) {
                        setLogBase();
                    }
        });
        jPanelLinLogY.setBorder(BorderFactory.createEtchedBorder());
        jPanelLinLogY.setLayout(gridLayoutLinLogY);
        jPanelLinLogY.add(jRadioButtonLinY, null);
        jPanelLinLogY.add(jRadioButtonLogY, null);
        jRadioButtonLinY.setText("Lin Y");
        jRadioButtonLinY.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jRadioButtonLinY_actionPerformed(e);
            }
        });
        jRadioButtonLogY.setText("Log 2 Y");
        jRadioButtonLogY.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jRadioButtonLogY_actionPerformed(e);
            }
        });
        // Grouping makes Lin and Log exclusive for each axis, so each handler needs to read only
        // its own button.
        buttonGroupY.add(jRadioButtonLinY);
        buttonGroupY.add(jRadioButtonLogY);
        jPanelLinLogX.setBorder(BorderFactory.createEtchedBorder());
        jPanelLinLogX.setLayout(gridLayoutLinLogX);
        jPanelLinLogX.add(jRadioButtonLinX, null);
        jPanelLinLogX.add(jRadioButtonLogX, null);
        jRadioButtonLinX.setText("Lin X");
        jRadioButtonLinX.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jRadioButtonLinX_actionPerformed(e);
            }
        });
        jRadioButtonLogX.setText("Log 2 X");
        jRadioButtonLogX.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jRadioButtonLogX_actionPerformed(e);
            }
        });
        buttonGroupX.add(jRadioButtonLinX);
        buttonGroupX.add(jRadioButtonLogX);
        // The pre-process and SE buttons start disabled; setControlEnabled enables them once data
        // is ready.
        jButtonPreProcessTable.setEnabled(false);
        jButtonPreProcessTable.setText("Pre-Process");
        jButtonPreProcessTable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonPreProcessTable_actionPerformed(e);
            }
        });
        jToggleButtonSE.setEnabled(false);
        jToggleButtonSE.setText("SE");
        jToggleButtonSE.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jToggleButtonSE_actionPerformed();
            }
        });
        jComboBoxShowUpPanel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jComboBoxShowUpPanel_actionPerformed();
            }
        });
        jPanelData.setLayout(borderLayoutData);
        jPanelPlot.setLayout(borderLayoutPlot);
        jPanelPlot.add(jScrollPanePlot,BorderLayout.CENTER);
        // The value grid always shows a vertical scroll bar and keeps its natural column widths,
        // scrolling sideways when they are too wide.
        jScrollPaneValue.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPaneValue.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPaneValue.getViewport().add(jTableValue, null);
        // Single selection, so the listener's getMinSelectionIndex is the one selected row.
        jTableValue.getSelectionModel().addListSelectionListener(new DataTableAffy_ListSelectionListener(this));
        jTableValue.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // DataRenderer paints the headers grey and bold and lets subclasses colour value cells
        // through CellColor.
        jTableValue.setDefaultRenderer(Object.class,new DataRenderer());
        jTableValue.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // No Swing header: the two header rows are ordinary model rows 0 and 1.
        jTableValue.setTableHeader(null);
        // The plot grid never scrolls sideways, so column widths follow the viewport while the row
        // height comes from the slider.
        jScrollPanePlot.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPanePlot.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPanePlot.getViewport().add(jTablePlot,null);
        // PlotRenderer returns the JPanel the model built, so each cell shows its own chart.
        jTablePlot.setDefaultRenderer(Object.class,new PlotRenderer());
        jTablePlot.setTableHeader(null);
        // Keeps the slider maximum equal to the scroll pane height, so the largest row height lets
        // one chart row fill the view; a zero height before layout is ignored.
        jTablePlot.addHierarchyBoundsListener(
                new HierarchyBoundsAdapter() {
                    public void ancestorResized(HierarchyEvent e) {
                        int h = jScrollPanePlot.getHeight();
                        if (h > 0 ) jSliderPlotRowHeight.setMaximum(h);
                    }
        });
        jPanelPlot.add(jSliderPlotRowHeight,BorderLayout.WEST);
        jSliderPlotRowHeight.setBorder(BorderFactory.createLoweredBevelBorder());
        // Applies the new row height only once dragging ends, and only when setInFields is not
        // moving the slider itself.
        jSliderPlotRowHeight.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!toChangePlotRowHeight) return;

                JSlider source = (JSlider) e.getSource();
                if (!source.getValueIsAdjusting()) {
                    _PlotRowHeight = jSliderPlotRowHeight.getValue();
                    jTablePlot.setRowHeight(_PlotRowHeight);
                }
            }
        });
    }

    /**
     * Reads each display setting from the defaults map under this class name, passing the current
     * field value to Universal.MapValue along with the key.
     */
    @Override
    public void SetDefaultMap(String resourcesPath, TreeMap<String, String> defaultMap) throws Exception {
        super.SetDefaultMap(resourcesPath, defaultMap);
        _ShowUpPanel = Universal.MapValue(defaultMap, resourcesPath, getClassName(), s_ShowUpPanel, _ShowUpPanel);
        _SEShowUp = Universal.MapValue(defaultMap, resourcesPath, getClassName(), s_SEShowUp, _SEShowUp);
        _PlotColumnCount = Universal.MapValue(defaultMap, resourcesPath, getClassName(), s_PlotColumnCount, _PlotColumnCount);
        _PlotRowHeight = Universal.MapValue(defaultMap, resourcesPath, getClassName(), s_PlotRowHeight, _PlotRowHeight);
        _LogBase = Universal.MapValue(defaultMap, resourcesPath, getClassName(), s_LogBase, _LogBase);
        _LinearX = Universal.MapValue(defaultMap, resourcesPath, getClassName(), s_LinearX, _LinearX);
        _LinearY = Universal.MapValue(defaultMap, resourcesPath, getClassName(), s_LinearY, _LinearY);
    }

    /**
     * Pushes the fields into the controls; setting the column spinner can fire its listener and
     * rebuild the plot grid.
     */
    public void setInFields() throws Exception {
        super.setInFields();
        jComboBoxShowUpPanel.setSelectedIndex(_ShowUpPanel);
        jToggleButtonSE.setSelected(_SEShowUp);
        snmPlotColumnCount.setValue(new Integer(_PlotColumnCount));
        // The flag brackets the slider update so its listener does not treat it as a user change;
        // the maximum is raised first because JSlider clamps any value above its maximum.
        toChangePlotRowHeight = false;
        if (_PlotRowHeight > jSliderPlotRowHeight.getMaximum()) {
            jSliderPlotRowHeight.setMaximum(_PlotRowHeight + 1);
        }
        jSliderPlotRowHeight.setValue(_PlotRowHeight);
        toChangePlotRowHeight = true;
        snmLogBase.setValue(new Double(_LogBase));
        jRadioButtonLinX.setSelected(_LinearX);
        jRadioButtonLogX.setSelected(!_LinearX);
        jRadioButtonLinY.setSelected(_LinearY);
        jRadioButtonLogY.setSelected(!_LinearY);
        // Log controls apply only to the plot view: they stay hidden while the table view is
        // chosen, and are removed outright when the subclass has no log axis.
        boolean isVisible = (_ShowUpPanel != _ShowUpPanelTable);
        if (!_isWithLogX && !_isWithLogY) jPanelControl.remove(jPanelLogBase);
        else jPanelLogBase.setVisible(isVisible);
        if (!_isWithLogX) jPanelControl.remove(jPanelLinLogX);
        else jPanelLinLogX.setVisible(isVisible);
        if (!_isWithLogY) jPanelControl.remove(jPanelLinLogY);
        else jPanelLinLogY.setVisible(isVisible);
        if (!_isWithPreProcess) jPanelControl.remove(jButtonPreProcessTable);
    }

    /**
     * Reads the control states back into the fields, the reverse of setInFields, so a following
     * exportData writes what the user chose.
     */
    public void setUpFields() throws Exception {
        super.setUpFields();
        _ShowUpPanel = jComboBoxShowUpPanel.getSelectedIndex();
        _SEShowUp = jToggleButtonSE.isSelected();
        _PlotColumnCount = ((Integer)snmPlotColumnCount.getValue()).intValue();
        _PlotRowHeight = jSliderPlotRowHeight.getValue();
        _LogBase = ((Double)snmLogBase.getValue()).doubleValue();
        _LinearX = jRadioButtonLinX.isSelected();
        _LinearY = jRadioButtonLinY.isSelected();
    }

    /**
     * Enables the data controls by isDataReady; the pre-process button also needs the top-level
     * MainFrame to report that no run is in progress, and the cast expects this panel to sit
     * inside a MainFrame.
     */
    public void setControlEnabled() {
        super.setControlEnabled();
        jToggleButtonSE.setEnabled(isDataReady);
        jSliderPlotRowHeight.setEnabled(isDataReady);
        jSpinnerPlotColumnCount.setEnabled(isDataReady);
        jLabelLogBase.setEnabled(isDataReady);
        jSpinnerLogBase.setEnabled(isDataReady);
        jRadioButtonLinX.setEnabled(isDataReady);
        jRadioButtonLogX.setEnabled(isDataReady);
        jRadioButtonLinY.setEnabled(isDataReady);
        jRadioButtonLogY.setEnabled(isDataReady);
        boolean isRunning = ((MainFrame)this.getTopLevelAncestor()).getRunning();
        jButtonPreProcessTable.setEnabled(isDataReady && !isRunning);
    }

    public void openData() {
        super.openData();
    }

    /**
     * Drops the cached charts before the base class closes the data.
     */
    public void closeData() {
        chartPanels = null;
        super.closeData();
    }

    /**
     * Reads the base data, then the table, then seven settings in exactly the order exportData
     * writes them, so a change to one method must be mirrored in the other. generateSE is not run
     * here, so the table is shown as stored.
     */
    public void importData(ObjectInputStream objectInputStream) throws Exception {
        super.importData(objectInputStream);
        DT.importData(objectInputStream);
        _ShowUpPanel = ((Integer)objectInputStream.readObject()).intValue();
        _SEShowUp = ((Boolean)objectInputStream.readObject()).booleanValue();
        _PlotColumnCount = ((Integer)objectInputStream.readObject()).intValue();
        _PlotRowHeight = ((Integer)objectInputStream.readObject()).intValue();
        _LogBase = ((Double)objectInputStream.readObject()).doubleValue();
        _LinearX = ((Boolean)objectInputStream.readObject()).booleanValue();
        _LinearY = ((Boolean)objectInputStream.readObject()).booleanValue();
        makeUpDataTable();
    }

    public void exportData(ObjectOutputStream objectOutputStream) throws Exception {
        super.exportData(objectOutputStream);
        DT.exportData(objectOutputStream);
        objectOutputStream.writeObject(new Integer( _ShowUpPanel));
        objectOutputStream.writeObject(new Boolean( _SEShowUp));
        objectOutputStream.writeObject(new Integer( _PlotColumnCount));
        objectOutputStream.writeObject(new Integer( _PlotRowHeight));
        objectOutputStream.writeObject(new Double( _LogBase));
        objectOutputStream.writeObject(new Boolean( _LinearX));
        objectOutputStream.writeObject(new Boolean( _LinearY));
    }

    /**
     * A null name reuses the base class's _FileName. The table is loaded, given SE columns by
     * generateSE, shown in the grid and then opened through openData.
     */
    public void importData(String fileName, boolean noDataFile) throws Exception {
        if (fileName == null) fileName = _FileName;
        super.importData(fileName, noDataFile);
        DT.importData(fileName);
        generateSE();
        makeUpDataTable();
        openData();
    }

    public void exportData(String fileName, boolean noDataFile) throws Exception {
        super.exportData(fileName, noDataFile);
        DT.exportData(fileName);
    }

    /**
     * Accepts a DataTable and stores the result of ShrinkDataTable with no filters, adds SE
     * columns, rebuilds the grid and opens the data, then asks the MainFrame ancestor to refresh
     * its controls.
     */
    public void importData(Object data) throws Exception {
        super.importData(data);
        DT = ((DataTable)data).ShrinkDataTable(null, null);
        generateSE();
        makeUpDataTable();
        openData();
        ((MainFrame)this.getTopLevelAncestor()).setControl();
    }

    /**
     * Makes sure every value column has an SE column beside it, using table-header cell (1, 1) as
     * a marker. Without "SE" in that cell, the column count is doubled with the values on even
     * slots, each new odd slot gets the header "SE " plus its value column's name and the default
     * noise in every cell, and the marker is then set. With the marker present, existing SE cells
     * that are zero or negative are replaced by the noise.
     */
    private void generateSE() {
        int rowSubheader = 1;
        int columnRowIndex = 1;

        int columnsStep = 2;  // 1 - linear data, 2 - data in/with SE

        double noise = ((Double)LocalOpt.Options[LocalOpt.i_DefaultNoise][LocalOpt.i_OptValue]).doubleValue();
        String cellHeader = String.valueOf(DT.getTableHeader(rowSubheader,columnRowIndex));
        if (cellHeader.indexOf("SE") == -1) {
            // Example: 3 value columns give a 6-slot filter that is true at 0, 2 and 4; names and
            // indexes are read at those slots before the filter flips to 1, 3 and 5, so each SE
            // column takes its value column's name and index.
            boolean[] filter = new boolean[DT.getColumnsCount()*2];
            for (int i = 0; i < filter.length; i++) filter[i] = (i % columnsStep == _ME);
            DT = DT.ExtendDataTable(null,filter);
            String[] headers = DT.getColumnsNames(filter);
            double[] indexes = DT.getColumnsIndexes(filter);
            for (int i = 0; i < filter.length; i++) filter[i] = (i % columnsStep == _SE);
            for (int i = 0; i < headers.length; i++) headers[i] = "SE " + headers[i];
            // DT now has the doubled column count, so getColumnsCount matches the filter length
            // here.
            for (int i = 0; i < DT.getRowsCount(); i++) {
                for (int j = 0; j < DT.getColumnsCount(); j++) if (filter[j]) DT.setData(i,j, new Double(noise));
            }
            DT.setColumnsHeaders(headers, indexes, filter);
            DT.setTableHeader(rowSubheader, columnRowIndex,"SE");
        }
        else {
            // Example: with a noise of 0.1, SE cells of 0.0, -2 and 0.3 become 0.1, 0.1 and 0.3.
            boolean[] filter = getFilterColumns(_SE);
            double[][] data = DT.getDataAsDoubleAsMatrix(null,filter);
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[0].length; j++) {
                    if (data[i][j] <= 0.0) data[i][j] = noise;
                }
            }
            DT.setDataAsDoubleAsMatrix(data, null, filter);
        }
    }

    public void setCycling(boolean isCycling) {
        this.isCycling = isCycling;
    }

    /**
     * Marks the columns whose index parity equals columnLabel (_ME or _SE), for use with the
     * DataTable filter methods.
     */
    private boolean[] getFilterColumns(int columnLabel) {
        int columnsStep = 2;
        boolean[] filter = new boolean[DT.getColumnsCount()];
        for (int j = 0; j < DT.getColumnsCount(); j++) filter[j] = (j % columnsStep == columnLabel);
        return filter;
    }

    /**
     * Stores the ShrinkDataTable result of dt with no filters; neither generateSE nor a grid
     * rebuild runs here.
     */
    public void setDataTable(DataTable dt) {
        DT = dt.ShrinkDataTable(null, null);
    }

    public DataTable getDataTable() {
        return DT;
    }

    /**
     * Value-only table with the SE columns filtered out; makeUpPlotTable and MergeSimilar take
     * titles, time indexes and values from it.
     */
    public DataTable getMETable() {
        return DT.ShrinkDataTable(null,getFilterColumns(_ME));
    }

    /**
     * Matrix and vector views of the value or SE columns; the setters below write back through the
     * same parity filter, so the data passed in must match the current row and column counts.
     */
    public double[][] getMEasMatrix() {
        return DT.getDataAsDoubleAsMatrix(null,getFilterColumns(_ME));
    }

    public double[][] getSEasMatrix() {
        return DT.getDataAsDoubleAsMatrix(null,getFilterColumns(_SE));
    }

    public double[] getMEasVector() {
        return DT.getDataAsDoubleAsVector(null,getFilterColumns(_ME));
    }

    public double[] getSEasVector() {
        return DT.getDataAsDoubleAsVector(null,getFilterColumns(_SE));
    }

    public void setMEasMatrix(double[][] data) {
        DT.setDataAsDoubleAsMatrix(data, null, getFilterColumns(_ME));
    }

    public void setSEasMatrix(double[][] data) {
        DT.setDataAsDoubleAsMatrix(data, null, getFilterColumns(_SE));
    }

    public void setMEasVector(double[] data) {
        DT.setDataAsDoubleAsVector(data, null, getFilterColumns(_ME));
    }

    public void setSEasVector(double[] data) {
        DT.setDataAsDoubleAsVector(data, null, getFilterColumns(_SE));
    }

    /**
     * Converts a data row to grid coordinates by skipping the two header rows. A negative argument
     * stores the value but leaves the grid selection unchanged: -1 sets SelectedRow to 1 and -2
     * sets it to 0.
     */
    public void setSelectedRow(int rowInTable) {
        SelectedRow = rowInTable+2;
        if (SelectedRow > 1)
            this.jTableValue.setRowSelectionInterval(SelectedRow,SelectedRow);
    }

    /**
     * Reverses the offset above; while a header row is selected, this returns -1 or -2.
     */
    public int getSelectedRow() {
        return (SelectedRow - 2);
    }

    /**
     * Swaps the centre component to the chosen view and shows only the controls that view uses:
     * the SE toggle for the table, and the column spinner and any log controls for the plots.
     * updateUI is called on the data panel after the swap.
     */
    void jComboBoxShowUpPanel_actionPerformed() {
        jPanelData.removeAll();
        _ShowUpPanel = jComboBoxShowUpPanel.getSelectedIndex();
        if (_ShowUpPanel == _ShowUpPanelTable) {
            jPanelData.add(jScrollPaneValue, BorderLayout.CENTER);
            jSpinnerPlotColumnCount.setVisible(false);
            jToggleButtonSE.setVisible(true);
            if (_isWithLogY) jPanelLinLogY.setVisible(false);
            if (_isWithLogX) jPanelLinLogX.setVisible(false);
            if (_isWithLogX || _isWithLogY) jPanelLogBase.setVisible(false);
        }
        else if (_ShowUpPanel == _ShowUpPanelPlot) {
            jPanelData.add(jPanelPlot, BorderLayout.CENTER);
            jSpinnerPlotColumnCount.setVisible(true);
            jToggleButtonSE.setVisible(false);
            if (_isWithLogY) jPanelLinLogY.setVisible(true);
            if (_isWithLogX) jPanelLinLogX.setVisible(true);
            if (_isWithLogX || _isWithLogY) jPanelLogBase.setVisible(true);
        }
        jPanelData.updateUI();
    }

    /**
     * Rebuilds the grid with or without the SE columns and restores the selection by grid row,
     * which stays valid because only the column count changes. Errors from the rebuild are
     * ignored.
     */
    void jToggleButtonSE_actionPerformed() {
        _SEShowUp = jToggleButtonSE.isSelected();
        int selectedRow = jTableValue.getSelectedRow();
        try {
            makeUpDataTable();
        } catch (Exception e) {}
        if (selectedRow >= 0) jTableValue.setRowSelectionInterval(selectedRow, selectedRow);
    }

    /**
     * Paints header rows 0–1 and header columns 0–1 light grey and bold, and value cells white, or
     * black when selected; value cells go through CellColor in data coordinates. Example: with SE
     * shown, grid cell (5, 6) is value column (6-2)/2 = 2 of data row 3, while grid cell (5, 7) is
     * an SE cell and keeps the default colour.
     */
    class DataRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Color color = null;
            int columnsStep = (_SEShowUp)?2:1;
            if (isSelected) {
                color = Color.black;
                if (row > 1 && column > 1 && (column - 2)%columnsStep == 0) color = CellColor(row-2,(column-2)/columnsStep,color);
            }
            else {
                color = Color.white;
                if (row > 1 && column > 1 && (column - 2)%columnsStep == 0) color = CellColor(row-2,(column-2)/columnsStep,color);
                if (row <= 1 || column <= 1) color = Color.lightGray;
            }
            component.setBackground(color);
            if (row <= 1 || column <= 1) component.setFont(new Font("",Font.BOLD,11));
            return component;
        }
    }

    /**
     * The plot model returns a ready JPanel for every cell, so this renderer just hands it back; a
     * value that is not a panel would fail the cast.
     */
    class PlotRenderer extends JPanel implements TableCellRenderer {

        public PlotRenderer() {}

        public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return (JPanel)value;
        }
    }

    /**
     * Builds the grid model on the Swing event thread, waiting for it when called from another
     * thread, then repaints; rebuilding the grid also rebuilds the plot grid.
     */
    private void makeUpDataTable() throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    makeUpDataTable1();
                }
            });
        }
        else makeUpDataTable1();
        this.repaint();
    }

    private void makeUpDataTable1() {

        // While cycling, both grids get empty models and the method returns, so no charts are
        // built.
        if (isCycling) {
            jTableValue.setModel(new AbstractTableModel() {

                public int getColumnCount() {
                    return 0;
                }

                public int getRowCount() {
                    return 0;
                }

                public Object getValueAt(int row, int column) {
                    return "";
                }
            });

            jTablePlot.setModel(new AbstractTableModel() {

                public int getRowCount() {
                    return 0;
                }

                public int getColumnCount() {
                    return 0;
                }

                public Object getValueAt(int rowIndex, int columnIndex) {
                    return new JPanel();
                }
            });
            return;
        }

        int rowHeader = 0;
        int rowSubheader = 1;
        int RowsCount = 0;
        int columnZeroName = 0;
        int columnRowIndex = 1;
        int ColumnsCount = 0;

        int columnsStep = 2;  // 1 - linear data, 2 - data in/with SE

        // Row Filter
        boolean[] FilterRows = new boolean[DT.getRowsCount()];
        // Every row currently passes; getRealRowIndex still maps grid rows through this filter.
        for (int i = 0; i < DT.getRowsCount(); i++) FilterRows[i] = true;

        // Column Filter
        boolean[] FilterColumns = new boolean[DT.getColumnsCount()];
        // With SE shown every column is kept; otherwise only the even, value columns are.
        for (int j = 0; j < DT.getColumnsCount(); j++) FilterColumns[j] = (_SEShowUp)?true:(j % columnsStep == _ME);

        for (int i = 0; i < DT.getRowsCount(); i++)  if (FilterRows[i]) RowsCount++;
        // Two extra rows and two extra columns hold the headers. Example: 100 data rows and 8
        // columns with SE hidden give a grid of 102 rows by 4 + 2 = 6 columns.
        RowsCount+=2;
        for (int j = 0; j < DT.getColumnsCount(); j++) if (FilterColumns[j]) ColumnsCount++;
        ColumnsCount+=2;

        final int RowCount = RowsCount, ColCount = ColumnsCount;
        jTableValue.setModel(new AbstractTableModel() {

            public int getRowCount() {
                return RowCount;
            }

            public int getColumnCount() {
                return ColCount;
            }

            // Maps a grid cell to DT. The top-left 2x2 block is the table header, row 0 holds
            // column names, row 1 holds each column's CellValue, column 0 holds row names, column
            // 1 holds row indexes, and the rest is data reached through the filters. Example with
            // SE hidden: grid cell (4, 3) is data row 2 in the second value column, which is DT
            // column 2.
            public Object getValueAt(int rowIndex, int columnIndex) {
                Object value = new String("");
                // Before the data is ready, every cell is blank.
                if (!isDataReady) return value;
                int x = (rowIndex > rowSubheader)?getRealRowIndex(rowIndex-rowSubheader-1,FilterRows):rowIndex;
                int y = (columnIndex > columnRowIndex)?getRealColumnIndex(columnIndex-columnRowIndex-1,FilterColumns):columnIndex;
                if (rowIndex < rowSubheader+1 && columnIndex < columnRowIndex+1) {
                    value = DT.getTableHeader(rowIndex,columnIndex);
                }
                else if (rowIndex == rowHeader && columnIndex > columnRowIndex) {
                    value = DT.getColumnName(y);
                }
                else if (rowIndex == rowSubheader && columnIndex > columnRowIndex) {
                    value = CellValue(rowIndex,y);
                }
                else if (columnIndex == columnZeroName && rowIndex > rowSubheader) {
                        value = DT.getRowName(x);
                }
                else if (columnIndex == columnRowIndex && rowIndex > rowSubheader) {
                    value = new Double(DT.getRowIndex(x));
                }
                else if (rowIndex > rowSubheader && columnIndex > columnRowIndex) {
                    value = DT.getData(x,y);
                }
                return value;
            }
        });

        // Caps the plot column spinner at the row count, lowering its value first if it is larger;
        // either change can fire the spinner listener and rebuild the plots before the explicit
        // rebuild below.
        int n = new Integer(DT.getRowsCount());
        int m = ((Integer)snmPlotColumnCount.getValue()).intValue();
        snmPlotColumnCount.setValue((m > n)?n:m);
        snmPlotColumnCount.setMaximum(n);
        // A fresh chart array sized to the rows; the plot grid is then rebuilt against it.
        chartPanels=new ChartPanel[DT.getRowsCount()];
        makeUpPlotTable();
    }

    /**
     * Returns the DT row of the rowIndex-th row that passes the filter; k advances only on passing
     * rows, so the loop stops on the match. Example: a filter of true, false, true with rowIndex 1
     * gives 2. If there is no such row, the row count is returned.
     */
    private int getRealRowIndex(int rowIndex, boolean[] filterForRows) {
        int i = 0; int k = 0;
        while (i < DT.getRowsCount() && (!filterForRows[i] || k++ != rowIndex)) i++;
        return i;
    }

    /**
     * Same walk as getRealRowIndex, over the columns. Example: with SE hidden and rowIndex 2, the
     * third passing column is DT column 4.
     */
    private int getRealColumnIndex(int columnIndex, boolean[] filterForColumns) {
        int j = 0; int k = 0;
        while (j < DT.getColumnsCount() && (!filterForColumns[j] || k++ != columnIndex)) j++;
        return j;
    }

    /**
     * Rebuilds the plot grid: row titles, time values and a row-major flat vector of values are
     * taken once from the value-only table, and each cell builds its chart from them when
     * rendered. Cells are numbered row by row, so cell (r, c) shows data row r * columns + c.
     */
    private void makeUpPlotTable() {
        final int Nodes = DT.getRowsCount();
        // With no rows, the previous plot model is left in place.
        if (Nodes == 0) return;
        final String[] Titles = getMETable().getRowsNames(null);
        final double[] Time = getMETable().getColumnsIndexes(null);
        final double[] Noisy = getMETable().getDataAsDoubleAsVector(null,null);
        // Column count and row height are read straight from the controls, so a spinner change is
        // picked up here.
        _PlotColumnCount = ((Integer)snmPlotColumnCount.getValue()).intValue();
        _PlotRowHeight = jSliderPlotRowHeight.getValue();
        jTablePlot.setRowHeight(_PlotRowHeight);
        jTablePlot.setModel(new AbstractTableModel() {

            public int getRowCount() {
                // Ceiling division. Example: 10 rows in 3 columns need 3 full grid rows plus 1 for
                // the remainder, 4 in all, and the last two cells stay empty.
                return Nodes/_PlotColumnCount + ((Nodes%_PlotColumnCount>0)?1:0);
            }

            public int getColumnCount() {
                return _PlotColumnCount;
            }

            // Builds a new chart on every render call and stores it in chartPanels; cells past the
            // last data row stay empty panels.
            public Object getValueAt(int rowIndex, int columnIndex) {
                final int Node = rowIndex*_PlotColumnCount+columnIndex;
                final JPanel jPanel = new JPanel(new BorderLayout());
                if (!isDataReady) return jPanel;
                try {
                    // The chart is built on the event thread, waiting when called from another
                    // thread; any failure leaves the panel empty.
                    if (!SwingUtilities.isEventDispatchThread()) {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                if (Node < Nodes) {
                                    chartPanels[Node] = Kinetics(Node, Titles, Time, Noisy);
                                    if (chartPanels[Node] != null) jPanel.add(chartPanels[Node],BorderLayout.CENTER);

                                }
                            }
                        });
                    }
                    else {
                        if (Node < Nodes) {
                            chartPanels[Node] = Kinetics(Node, Titles, Time, Noisy);
                            if (chartPanels[Node] != null) jPanel.add(chartPanels[Node],BorderLayout.CENTER);

                        }
                    }
                }
                catch (Exception e) {}
                // Frames the selected row's chart; the selection is stored in grid coordinates,
                // hence the minus two.
                if (Node == SelectedRow -2) jPanel.setBorder(BorderFactory.createEtchedBorder(Color.lightGray, Color.darkGray));
                return jPanel;
            }
        });
        // The click handler is added only on the first rebuild; it reads _PlotColumnCount at click
        // time, so later column changes still map correctly.
        if (plotMouseAdapter == null) jTablePlot.addMouseListener(plotMouseAdapter = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                // Converts the clicked grid cell back to a data row, then adds 2 to get the
                // value-table view row. Example: cell (1, 2) with 3 columns is data row 5, view
                // row 7. A spare cell past the last row selects nothing.
                int Row = jTablePlot.rowAtPoint(p)*_PlotColumnCount+jTablePlot.columnAtPoint(p)+2;
                if (Row >= jTableValue.getRowCount()) return;
                SelectedRow = Row;
                // Setting the grid selection also fires the list listener, which stores the same
                // row and calls RowSelected.
                jTableValue.setRowSelectionInterval(SelectedRow, SelectedRow);
                repaint();
            }

            public void mousePressed(MouseEvent e) {}
            public void mouseReleased(MouseEvent e) {}
        });
    }

    /**
     * Builds one row's chart; that row's values start at Time.length * Node in the flat vector.
     * Each of the four branches, picked by the linear flags, adds only points whose inputs are not
     * NaN, takes logs as ln(v) / ln(base), and skips values at or below zero on a log axis.
     * Example: base 10, time 100 and value 1000 on log-log axes give the point (2, 3).
     */
    protected ChartPanel Kinetics(int Node, String[] Titles, double[] Time, double[] Noisy) {
        double logBase = Math.log(_LogBase);
        XYSeriesCollection PrimaryDataset = new XYSeriesCollection();
        XYSeries PrimarySeries = new XYSeries("Kinetics");
        int startNode = Time.length*Node;
        if (_LinearX && _LinearY) for (int j = 0; j < Time.length; j++) {
            if (!Double.isNaN(Time[j]) && !Double.isNaN(Noisy[startNode + j])) PrimarySeries.add(Time[j],Noisy[startNode + j]);
        }
        if (_LinearX && !_LinearY) for (int j = 0; j < Time.length; j++) {
            if (!Double.isNaN(Time[j]) && !Double.isNaN(Noisy[startNode + j]) && Noisy[startNode + j] > 0.0) {
                PrimarySeries.add(Time[j],Math.log(Noisy[startNode + j])/logBase);
            }
        }
        if (!_LinearX && _LinearY) for (int j = 0; j < Time.length; j++) {
            if (!Double.isNaN(Time[j]) && Time[j] > 0.0 && !Double.isNaN(Noisy[startNode + j])) {
                PrimarySeries.add(Math.log(Time[j])/logBase,Noisy[startNode + j]);
            }
        }
        if (!_LinearX && !_LinearY) for (int j = 0; j < Time.length; j++) {
            if (!Double.isNaN(Time[j]) && Time[j] > 0.0 &&
                !Double.isNaN(Noisy[startNode + j]) && Noisy[startNode + j] > 0.0) {
                PrimarySeries.add(Math.log(Time[j])/logBase,Math.log(Noisy[startNode + j])/logBase);
            }
        }
        // Subclasses may add more series through setPrimaryPlot before the chart is built from
        // this dataset.
        PrimaryDataset.addSeries(PrimarySeries);
        setPrimaryPlot(PrimaryDataset, Node, _LinearX, _LinearY, _LogBase);

        // The three booleans ask for no legend, tooltips and no URLs.
        JFreeChart chart = ChartFactory.createXYLineChart(Titles[Node],"Time","Kinetics",
                PrimaryDataset,PlotOrientation.VERTICAL,false,true,false
          );
        chart.getTitle().setFont(new Font(null,Font.BOLD,11));

        // A second range axis on the right is added only when the subclass fills the secondary
        // dataset; series 0 is drawn black and series 1 grey, matching the zero line and values
        // that the public setSecondaryPlot helper adds in that order.
        XYSeriesCollection SecondaryDataset = new XYSeriesCollection();
        NumberAxis xyAxis = new NumberAxis();
        setSecondaryPlot(SecondaryDataset,xyAxis,Node, _LinearX, _LinearY, _LogBase);
        if (SecondaryDataset.getSeriesCount() > 0) {
            XYPlot xyPlot = chart.getXYPlot();
            xyPlot.setRangeAxis(1,xyAxis);
            xyPlot.setRangeAxisLocation(1, AxisLocation.TOP_OR_RIGHT);
            xyPlot.setDataset(1,SecondaryDataset);
            xyPlot.mapDatasetToRangeAxis(1,new Integer(1));
            xyPlot.setRenderer(1,new StandardXYItemRenderer());
            xyPlot.getRenderer(1).setSeriesPaint(0,Color.black);
            xyPlot.getRenderer(1).setSeriesPaint(1,Color.gray);
        }
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPopupMenu(null);
        return chartPanel;
    }

    /**
     * Hook for subclasses to add series to the primary dataset before the chart is created; it
     * does nothing here.
     */
    protected void setPrimaryPlot(XYSeriesCollection primaryDataset, int Node, boolean _Linear_X, boolean _Linear_Y, double _LogBase_) {}

    /**
     * Hook for subclasses to fill a second dataset and its axis; when it is left empty, no second
     * axis appears.
     */
    protected void setSecondaryPlot(XYSeriesCollection secondaryDataset, NumberAxis xyAxis, int Node, boolean _Linear_X, boolean _Linear_Y, double _LogBase_) {}

    /**
     * Helper for subclasses: plots Length values against Length factors on a right-hand axis,
     * together with a zero series at the same x positions. The axis range pads the min-to-max span
     * by half of it on each side; example: values from 2 to 6 span 4, so the range is 0 to 8.
     * Points with NaN inputs, or with non-positive factors on a log x axis, are skipped.
     */
    public void setSecondaryPlot(XYSeriesCollection SecondaryDataset,NumberAxis xyAxis,int Node,
            double[] Factors, int startFactor,boolean _Linear_X, double _LogBase_, double[] Values, int startValue, int Length, String Title) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        double logBase = Math.log(_LogBase_);
        for (int j = 0; j < Length; j++) if (Values[startValue+j] > max) max = Values[startValue+j];
        for (int j = 0; j < Length; j++) if (Values[startValue+j] < min) min = Values[startValue+j];
        double lowerBound = min - (max - min)/2;
        double upperBound = max + (max - min)/2;
        // Equal min and max leave no span: at zero the range becomes -1 to 1, otherwise the upper
        // bound moves 5 percent toward or past zero. Example: 5 gives 5 to 5.25, and -5 gives -5
        // to about -4.76.
        if (lowerBound >= upperBound) {
            if(lowerBound == 0.0) {
                lowerBound = -1;
                upperBound = 1;
            }
            else upperBound = (lowerBound < 0)?lowerBound/1.05:lowerBound*1.05;
        }
        xyAxis.setRange(lowerBound,upperBound);
        xyAxis.setLabel(Title);
        XYSeries zeroSeries = new XYSeries("Zero");
        XYSeries valuesSeries = new XYSeries(Title);
        if (_Linear_X) {
            for (int j = 0; j < Length; j++) if (!Double.isNaN(Factors[startFactor+j]) && !Double.isNaN(Values[startValue+j])) {
                zeroSeries.add(Factors[startFactor+j], 0.0);
                valuesSeries.add(Factors[startFactor+j], Values[startValue+j]);
            }
        }
        if (!_Linear_X) {
            for (int j = 0; j < Length; j++) if (!Double.isNaN(Factors[startFactor+j]) && Factors[startFactor+j] > 0.0 && !Double.isNaN(Values[startValue+j])) {
                zeroSeries.add(Math.log(Factors[startFactor+j])/logBase, 0.0);
                valuesSeries.add(Math.log(Factors[startFactor+j])/logBase, Values[startValue+j]);
            }
        }
        SecondaryDataset.addSeries(zeroSeries);
        SecondaryDataset.addSeries(valuesSeries);
    }

    /**
     * Each axis handler acts only when its button's state differs from the stored flag, then
     * rebuilds the plots; the Lin and Log handlers of one axis both update the same flag.
     */
    private void jRadioButtonLinX_actionPerformed(ActionEvent e) {
        if (_LinearX != jRadioButtonLinX.isSelected()) {
            _LinearX = jRadioButtonLinX.isSelected();
            makeUpPlotTable();
        }
    }

    /**
     * Rebuilds the plots only on a real change of base, which also skips the event fired when
     * setInFields sets the same value.
     */
    private void setLogBase() {
        if (_LogBase != ((Double)snmLogBase.getValue()).doubleValue()) {
            _LogBase = ((Double)snmLogBase.getValue()).doubleValue();
            makeUpPlotTable();
        }
    }

    private void jRadioButtonLogX_actionPerformed(ActionEvent e) {
        if (!_LinearX != jRadioButtonLogX.isSelected()) {
            _LinearX = !jRadioButtonLogX.isSelected();
            makeUpPlotTable();
        }
    }

    private void jRadioButtonLinY_actionPerformed(ActionEvent e) {
        if (_LinearY != jRadioButtonLinY.isSelected()) {
            _LinearY = jRadioButtonLinY.isSelected();
            makeUpPlotTable();
        }
    }

    private void jRadioButtonLogY_actionPerformed(ActionEvent e) {
        if (!_LinearY != jRadioButtonLogY.isSelected()) {
            _LinearY = !jRadioButtonLogY.isSelected();
            makeUpPlotTable();
        }
    }

    /**
     * Forwards grid selection changes: it ignores in-progress drags and empty selections, stores
     * the grid row, repaints so the plot border follows, and passes the data row to subclasses
     * through RowSelected.
     */
    class DataTableAffy_ListSelectionListener implements javax.swing.event.ListSelectionListener {
        DataTableAffy adaptee;

        DataTableAffy_ListSelectionListener(DataTableAffy adaptee) {
            this.adaptee = adaptee;
        }

        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) return;
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            if (!lsm.isSelectionEmpty()) {
                SelectedRow = lsm.getMinSelectionIndex();
                adaptee.repaint();
                // Selecting a header row passes -2 or -1 here.
                RowSelected(getSelectedRow());
            }
        }
    }

    /**
     * Lets the user pick files with the given suffix through Universal.selectFileNames; the filter
     * accepts anything that is not a directory.
     */
    public String[] getBatchFileNames(JFrame frame, String suffix) {
        return Universal.selectFileNames(frame, suffix, null, new FileFilter() {
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        });
    }

    /**
     * Empty hooks: RowSelected receives the data row, while RowsDeleted and RowsMerged receive a
     * keep mask after the table has shrunk.
     */
    protected void RowSelected(int SelectedRow) {}

    protected void RowsDeleted(boolean[] keepRow) {}

    protected void RowsMerged(boolean[] keepRow) {}

    /**
     * Fills grid row 1 under each column name; by default it shows the column's numeric index, and
     * columnIndex is a DT column.
     */
    public Object CellValue(int rowIndex, int columnIndex) {
        return new Double(DT.getColumnIndex(columnIndex));
    }

    /**
     * By default keeps the renderer's colour; subclasses return another colour to tint value
     * cells.
     */
    public Color CellColor(int rowIndex, int columnIndex, Color defaultColor) {
        return defaultColor;
    }

    public String CellColour(int rowIndex, int columnIndex) {
        return null;
    }

    /**
     * Runs the pre-processing steps and rebuilds the grid; rebuild errors are ignored.
     */
    private void jButtonPreProcessTable_actionPerformed(ActionEvent e) {
        PreProcess();
        try {
            makeUpDataTable();
        } catch (Exception e1) {}
    }

    /**
     * Order matters: the log transform runs before centering and scaling, flat-row removal sees
     * the polished values, and the correlation merge comes last. A threshold of zero or less skips
     * its step.
     */
    private void PreProcess() {
        if ( ((Boolean)LocalOpt.Options[LocalOpt.i_Log2Transform][LocalOpt.i_OptValue]).booleanValue() ) Log2Transform();
        Polish();
        double DeleteConst = ((Double)LocalOpt.Options[LocalOpt.i_DeleteConst][LocalOpt.i_OptValue]).doubleValue();
        if (DeleteConst > 0.0) DeleteConst(DeleteConst);

        double MergeSimilar = ((Double)LocalOpt.Options[LocalOpt.i_MergeSimilar][LocalOpt.i_OptValue]).doubleValue();
        if (MergeSimilar > 0.0) MergeSimilar(MergeSimilar);

    }

    /**
     * Converts the values to log2 and rescales each SE by 1 / (value * ln 2), the slope of log2 at
     * that value. Example: a value of 8 with SE 0.8 becomes 3 with SE 0.8 / (8 * 0.693) ≈ 0.144.
     * Values at or below zero turn both cells into NaN.
     */
    private void Log2Transform() {
        double[][] ME = this.getMEasMatrix();
        double[][] SE = this.getSEasMatrix();
        final double log2 = Math.log(2.0);

        for (int i = 0; i < ME.length; i++) for (int j = 0; j < ME[0].length; j++) {
                if (ME[i][j] > 0.0) {
                    SE[i][j] = (Double.isNaN(SE[i][j]))?Double.NaN:(SE[i][j])/(ME[i][j]*log2);
                    ME[i][j] = Math.log(ME[i][j])/log2;
                }
                else {
                    SE[i][j] = ME[i][j] = Double.NaN;
                }
            }
        this.setMEasMatrix(ME);
        this.setSEasMatrix(SE);
    }

    /**
     * Runs MaxPolishIters passes, and in each pass the enabled steps run in this order: subtract
     * column means, divide columns by the square root of sumSquare / (count - 1), subtract row
     * means, then divide rows the same way. NaN cells are left out of sums and counts and stay as
     * they are, and the SE matrix is read and written back unchanged.
     */
    private void Polish() {
        boolean CenterColumns = ((Boolean)LocalOpt.Options[LocalOpt.i_CenterColumns][LocalOpt.i_OptValue]).booleanValue();
        boolean NormalizeColumns = ((Boolean)LocalOpt.Options[LocalOpt.i_NormalizeColumns][LocalOpt.i_OptValue]).booleanValue();
        boolean CenterRows = ((Boolean)LocalOpt.Options[LocalOpt.i_CenterRows][LocalOpt.i_OptValue]).booleanValue();
        boolean NormalizeRows = ((Boolean)LocalOpt.Options[LocalOpt.i_NormalizeRows][LocalOpt.i_OptValue]).booleanValue();
        int MaxPolishIters = ((Integer)LocalOpt.Options[LocalOpt.i_MaxPolishIters][LocalOpt.i_OptValue]).intValue();
        double[][] ME = this.getMEasMatrix();
        double[][] SE = this.getSEasMatrix();
        int rows = ME.length;
        int columns = ME[0].length;
        int counter = 0;
        int count = 0;
        double sum = 0.0;
        double mean = 0.0;
        double sumSquare = 0.0;
        double variance = 0.0;
        double standardDeviation = 0.0;
        // With zero iterations, the matrix is written back as it was read.
        while (counter++ < MaxPolishIters) {
            if (CenterColumns) {
                for (int j = 0; j < columns; j++) {
                    sum = 0.0;
                    count = 0;
                    for (int i = 0; i < rows; i++) {
                        if (!Double.isNaN(ME[i][j])) {
                            sum += ME[i][j];
                            count++;
                        }
                    }
                    mean = sum/count;
                    for (int i = 0; i < rows; i++) if (!Double.isNaN(ME[i][j])) ME[i][j] -= mean;
                }
            }
            if (NormalizeColumns) {
                for (int j = 0; j < columns; j++) {
                    sumSquare = 0.0;
                    count = 0;
                    for (int i = 0; i < rows; i++) {
                        if (!Double.isNaN(ME[i][j])) {
                            sumSquare += ME[i][j]*ME[i][j];
                            count++;
                        }
                    }
                    // The divisor uses the sum of squares about zero, which equals the standard
                    // deviation only when the column was centered first. Example: the column 1, 2,
                    // 3 is centered to -1, 0, 1, and its sum of squares 2 divided by count - 1 = 2
                    // gives a divisor of 1.
                    variance = sumSquare/(count-1);
                    standardDeviation = Math.sqrt(variance);
                    for (int i = 0; i < rows; i++) if (!Double.isNaN(ME[i][j])) ME[i][j] /= standardDeviation;
                }
            }
            if (CenterRows) {
                for (int i = 0; i < rows; i++) {
                    sum = 0.0;
                    count = 0;
                    for (int j = 0; j < columns; j++) {
                        if (!Double.isNaN(ME[i][j])) {
                            sum += ME[i][j];
                            count++;
                        }
                    }
                    mean = sum/count;
                    for (int j = 0; j < columns; j++) if (!Double.isNaN(ME[i][j])) ME[i][j] -= mean;
                }
            }
            if (NormalizeRows) {
                for (int i = 0; i < rows; i++) {
                    sumSquare = 0.0;
                    count = 0;
                    for (int j = 0; j < columns; j++) {
                        if (!Double.isNaN(ME[i][j])) {
                            sumSquare += ME[i][j]*ME[i][j];
                            count++;
                        }
                    }
                    // Rows are scaled the same way as the columns above, by the root of their sum
                    // of squares over count - 1.
                    variance = sumSquare/(count-1);
                    standardDeviation = Math.sqrt(variance);
                    for (int j = 0; j < columns; j++) if (!Double.isNaN(ME[i][j])) ME[i][j] /= standardDeviation;
                }
            }
        }
        this.setMEasMatrix(ME);
        this.setSEasMatrix(SE);
    }

    /**
     * Removes each row whose values span less than rowRange, then reports the keep mask. Example:
     * the row 1.0, 1.2, 1.1 spans 0.2 and is dropped for a range of 0.5. NaN cells fail both
     * comparisons, so they never set the max or the min.
     */
    private void DeleteConst(double rowRange) {
        double[][] ME = this.getMEasMatrix();
        int rows =ME.length;
        int columns = ME[0].length;
        boolean[] keepRow = new boolean[rows];
        Arrays.fill(keepRow, true);
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        double val = 0.0;
        for (int i = 0; i < rows; i++) {
            max = -Double.MAX_VALUE;
            for (int j = 0; j < columns; j++) {
                val = ME[i][j];
                if (val > max) max = val;
            }
            min = Double.MAX_VALUE;
            for (int j = 0; j < columns; j++) {
                val = ME[i][j];
                if (val < min) min = val;
            }
            if (max - min < rowRange) keepRow[i] = false;
        }
        DT = DT.ShrinkDataTable(keepRow,null);
        RowsDeleted(keepRow);
    }

    /**
     * Repeatedly finds the pair of rows with the smallest distance that DistancePearson computes
     * over the value table, and while that distance is below distanceMax, averages the second
     * row's values into the first, drops the second and reports the merge. The distance matrix is
     * rebuilt after every merge, so each step sees the new averaged row.
     */
    private void MergeSimilar(double distanceMax) {

        int[] pair = null;
        // 2.0 is the starting bound, so only pairs below it can be chosen.
        double DistanceMin = 2.0;
        DistancePearson oDist = new DistancePearson();

        while (true) {
            DistanceMin = 2.0;
            int rows = DT.getRowsCount();
            boolean[] keepRow = new boolean[rows];
            Arrays.fill(keepRow, true);
            oDist.setData(getMETable().getDataAsDoubleAsMatrixTranspose(null,null));
            double[][] distance = oDist.MakeDistanceMatrix(null);
            pair = new int[] {0,0};
            for (int i = 0; i < rows; i++) for (int j = i+1; j < rows; j++) {
                    if (distance[i][j] < DistanceMin) {
                        DistanceMin = distance[i][j];
                        pair[0] = i;
                        pair[1] = j;
                    }
                }
            if (DistanceMin < distanceMax) {
                double[][] ME = getMETable().getDataAsDoubleAsMatrix(null,null);
                // Only the value columns are averaged; the kept row's SE cells stay as they were.
                for (int k = 0; k < ME[0].length; k++) ME[pair[0]][k] = (ME[pair[0]][k]+ME[pair[1]][k])/2.0;
                this.setMEasMatrix(ME);
                keepRow[pair[1]] = false;
                DT = DT.ShrinkDataTable(keepRow,null);
                keepRow[pair[0]] = false;
                RowsMerged(keepRow);
            }
            else break;
        }
    }
}
