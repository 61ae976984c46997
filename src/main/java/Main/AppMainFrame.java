/*
 * Provides the Swing window for one experiment. It wraps a PIModel panel in menus, a toolbar and a
 * status bar. The frame bounds and the save-on-exit checkbox are stored in two ways: in a TreeMap
 * of settings, and in zipped object-stream .bin files. Creating, removing and exiting frames, and
 * the running state, go through the shared AppBatchFrame BF. setUpFields copies widget state into
 * fields before any write, and SetDefaultMap or readBinData fill fields that setInFields then
 * pushes back into the window.
 */
package Main;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Universal;

import Data.BaseData;

import Model.BaseModel;
import Model.PIModel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

// Extends <MainFrame>
// structure of Menu File & Exit
// JPanelModel
// Options Analysis
// Help JVMMemory & About
public class AppMainFrame extends MainFrame {

	/**
	 * Returns the runtime class name, which is part of every settings key passed to
	 * Universal.MapValue, so a subclass instance stores its values under its own class name.
	 */
	public String getClassName() {
		return getClass().getName();
	}

	/**
	 * Creates the map when null, then copies the live bounds and checkbox into the fields before
	 * passing each one through SetDefaultMap with an empty title. Any exception is swallowed, so
	 * the returned map may hold only the values handled before the failure.
	 */
	public TreeMap<String, String> GetMap(TreeMap<String, String> map){
		if(map == null){
			map = new TreeMap<String, String>();
		}
		try{
			setUpFields();
			SetDefaultMap("",map);
		}catch(Exception exp){}
		return map;
	}

	/**
	 * Reverse of GetMap: the map is read into the fields first and only then pushed into the
	 * window. Exceptions are swallowed and the same map is returned.
	 */
	public TreeMap SetMap(TreeMap<String, String> map){
		try{
			SetDefaultMap("",map);
			setInFields();
		}catch(Exception exp){}
		return map;
	}

	/**
	 * Path of this experiment's .bin file: the start point of both file choosers, the target of
	 * export and import, and part of the window title.
	 */
	private String _FrameName = "";
	/**
	 * Position of this frame inside BF; set by setFrameName and reported to BF on window
	 * activation.
	 */
	public int _FrameIndex = -1;       // Index of Frame

	/**
	 * Each s_ string is the map key for the int that follows; the ints are defaults (50, 50, 1200,
	 * 800) until a map or file overrides them.
	 */
	public String s_FrameX = "Frame X";
	public int _FrameX = 50;
	public String s_FrameY = "Frame Y";
	public int _FrameY = 50;
	public String s_FrameWidth = "Frame Width";
	public int _FrameWidth = 1200;
	public String s_FrameHeight = "Frame Height";
	public int _FrameHeight = 800;

	/**
	 * Key and value for the save-on-exit checkbox; the default of true means the experiment is
	 * written on exit unless the user clears it.
	 */
	public String s_isCheckBoxSelectExperimentFileNameOnExit = "isCheckBoxSelectExperimentFileNameOnExit";
	private boolean _isCheckBoxSelectExperimentFileNameOnExit = true;

	/**
	 * Each lookup is keyed by the map, AppTitle, the class name and the key string, with the
	 * current field value as the fallback. The model panel then reads from the same map with the
	 * same title.
	 */
	public void SetDefaultMap(
		String AppTitle,
		TreeMap<String, String> map) throws Exception
	{

		_FrameX     = Universal.MapValue(map,AppTitle, getClassName(),s_FrameX,_FrameX);
		_FrameY     = Universal.MapValue(map,AppTitle, getClassName(),s_FrameY,_FrameY);
		_FrameWidth  = Universal.MapValue(map,AppTitle, getClassName(),s_FrameWidth,_FrameWidth);
		_FrameHeight = Universal.MapValue(map,AppTitle, getClassName(),s_FrameHeight,_FrameHeight);

		_isCheckBoxSelectExperimentFileNameOnExit     = Universal.MapValue(map,AppTitle, getClassName(),s_isCheckBoxSelectExperimentFileNameOnExit,_isCheckBoxSelectExperimentFileNameOnExit);

		jPanelModel.SetDefaultMap(AppTitle,map);
	}

	public void setInFields() throws Exception {

		// Bounds are applied only while the window is hidden, so reloading settings into a shown
		// window does not move or resize it.
		if(!isVisible()){
			setBounds(_FrameX, _FrameY, _FrameWidth, _FrameHeight);
		}

		jCheckBoxSelectExperimentFileNameOnExit.setSelected(_isCheckBoxSelectExperimentFileNameOnExit);

		// The model must be updated before PanelToAppear, because the menus, toolbar and status
		// bar are rebuilt from what the model supplies; validate then re-lays out the frame.
		jPanelModel.setInFields();
		PanelToAppear();
		validate();
	}
	public void setUpFields() throws Exception {

		// Reads the real window bounds so a window the user moved or resized is what gets saved.
		Rectangle r = getBounds();

		_FrameX = r.x;
		_FrameY = r.y;
		_FrameWidth = r.width;
		_FrameHeight = r.height;

		_isCheckBoxSelectExperimentFileNameOnExit    = jCheckBoxSelectExperimentFileNameOnExit.isSelected();

		jPanelModel.setUpFields();
	}

	/**
	 * Stream order is title, four Integers, one Boolean, then the model data. readBinData reads
	 * the same order and types, so adding a value means changing both methods.
	 */
	public void writeBinData(ObjectOutputStream ous) throws Exception {

		ous.writeObject(BF.AB.getAppTitle());
		ous.writeObject(new Integer(_FrameX));
		ous.writeObject(new Integer(_FrameY));
		ous.writeObject(new Integer(_FrameWidth));
		ous.writeObject(new Integer(_FrameHeight));

		ous.writeObject(new Boolean(_isCheckBoxSelectExperimentFileNameOnExit));
		jPanelModel.writeBinData(ous);

	}
	public void readBinData(ObjectInputStream ois) throws Exception {

		// A file written under a different app title is rejected with a plain Exception, which
		// ImportExperiment turns into its load message.
		if(((String)ois.readObject()).compareTo(BF.AB.getAppTitle())!=0){
			throw new Exception();
		}

		_FrameX = ((Integer)ois.readObject()).intValue();
		_FrameY = ((Integer)ois.readObject()).intValue();
		_FrameWidth = ((Integer)ois.readObject()).intValue();
		_FrameHeight = ((Integer)ois.readObject()).intValue();

		_isCheckBoxSelectExperimentFileNameOnExit = ((Boolean)ois.readObject()).booleanValue();

		jPanelModel.readBinData(ois);

		BF.TitleChange();
	}

	ImageIcon EmptyIcon;
	ImageIcon SelectedIcon;

	ImageIcon imageNewExperiment;
	ImageIcon imageRemoveExperiment;

	/**
	 * Static, so all frames share one batch frame; every constructor call overwrites it with its
	 * argument.
	 */
	public static AppBatchFrame BF = null;
	/**
	 * The panel shown in the center. destroyFrame sets it to null, after which getModel,
	 * getBaseModel and getBaseData return null.
	 */
	private PIModel jPanelModel = new PIModel();

	public JCheckBoxMenuItem jCheckBoxMenuItemBatch = new JCheckBoxMenuItem();

	JMenuItem jMenuItemNewExperiment = new JMenuItem();
	JButton jButtonNewExperiment = new JButton();

	JMenuItem jMenuItemRemoveExperiment = new JMenuItem();
	JButton jButtonRemoveExperiment = new JButton();

	JMenuItem jMenuItemWriteExperiment = new JMenuItem();
	JMenuItem jMenuItemReadExperiment = new JMenuItem();

	JMenuItem jMenuItemHomeUrl = new JMenuItem();
	JMenuItem jMenuItemHelp = new JMenuItem();
	JMenuItem jMenuItemJVMMemory = new JMenuItem();

	JPanel contentPane;
	JMenuBar jMenuBar1 = new JMenuBar();
	BorderLayout borderLayout1 = new BorderLayout();
	GridLayout gridLayout9 = new GridLayout();
	BorderLayout borderLayout8 = new BorderLayout();
	JMenuItem jMenuItemExit = new JMenuItem();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout3 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();

	/**
	 * The button chooses the file name and the checkbox decides whether to save on exit;
	 * SaveOnExit_actionPerformed places both in its dialog.
	 */
	JButton jButtonSelectExperimentFileNameOnExit = new JButton();
	JCheckBox jCheckBoxSelectExperimentFileNameOnExit = new JCheckBox();

	/**
	 * Rebuilt on every PanelToAppear call and inserted at menu position 1.
	 */
	JMenu MenuAnalysis = null;

	JMenu jMenuWindow = new JMenu();

	JToolBar jToolBar1 = new JToolBar();
	JPanel jStatusBar = new JPanel();
	BorderLayout borderLayoutStatusBar = new BorderLayout();

	/**
	 * The superclass updates this frame, the batch frame mirrors the running flag, and both
	 * stoppable flags are forced to false, so a run started this way cannot be stopped. Both
	 * frames' controls are then refreshed.
	 */
	public void setRunning(boolean run){
		super.setRunning(run);
		
		BF.isRunning = run;
		isStoppable = BF.isStoppable = false;
		setControl();
	}
	/**
	 * The stoppable flags can only be true while running: run=false with SF=true still gives
	 * isStoppable=false.
	 */
	public void setRunning(
			boolean run,
			boolean SF,
			boolean BatchStoppable) {
		BF.isRunning = isRunning = run;
		isStoppable = SF && run;
		BF.isStoppable = BatchStoppable && run;
		setControl();
	}

	public void setControl(){
		setControlEnabled();
		BF.setControlEnabled();
	}
	/**
	 * While running, every action that creates, removes, loads, saves or exits is disabled; the
	 * model then updates its own controls.
	 */
	public void setControlEnabled(){

		jCheckBoxMenuItemBatch.setEnabled(!isRunning);
		jMenuItemNewExperiment.setEnabled(!isRunning);
		jButtonNewExperiment.setEnabled(!isRunning);
		jMenuItemRemoveExperiment.setEnabled(!isRunning);
		jButtonRemoveExperiment.setEnabled(!isRunning);

		jMenuItemWriteExperiment.setEnabled(!isRunning);
		jMenuItemReadExperiment.setEnabled(!isRunning);

		jMenuItemWriteExperiment.setEnabled(!isRunning);
		jMenuItemReadExperiment.setEnabled(!isRunning);

		jMenuItemExit.setEnabled(!isRunning);

		getBaseModel().setControlEnabled();
	}

	//Destroy the frame
	public static void destroyFrame(AppMainFrame frame){
		// Acts only on a hidden frame and leaves a visible one untouched. It tears down the model
		// panel before disposing of the window, then requests garbage collection.
		if(frame != null){
			if(!frame.isVisible()){
				frame.jPanelModel.destroyFrame();
				frame.jPanelModel = null;
				frame.dispose();
				frame = null;
				System.gc();
			}
		}
	}

	/**
	 * Exports inline when the checkbox is set, then appends the model's own message. Null means
	 * there is nothing to report; if the export fails and the model returns null, only the export
	 * message comes back.
	 */
	public String DoSaveOnExit(){
		String message = null;
		if(jCheckBoxSelectExperimentFileNameOnExit.isSelected()){
			message = ExportExperiment(true);
		}
		String modelMessage = jPanelModel.getBaseModel().DoSaveOnExit();
		if(modelMessage != null){
			if(message == null){
				message = modelMessage;
			}else{
				message = message + modelMessage;
			}
		}
		return message;
	}

	/**
	 * Error text from the latest export or import; reset to null at the start of each one.
	 */
	protected String BatchMessage = null;

	/**
	 * enableEvents lets processWindowEvent see window events. jbInit failures are only printed, so
	 * the frame still exists with whatever UI was built.
	 */
	public AppMainFrame(AppBatchFrame BF) {
		super();

		this.BF = BF;

		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void jbInit() throws Exception {

		// The window icon is set only when BF, its AB and the icon are all present.
		if(BF != null && BF.AB != null && BF.AB.getAppIcon() != null){
			setIconImage(BF.AB.getAppIcon().getImage());
		}

		// Icons are loaded as class resources located next to BaseModel and AppStart.
		EmptyIcon = new ImageIcon(BaseModel.class.getResource("Empty.png"));
		SelectedIcon = new ImageIcon(AppStart.class.getResource("Selected.png"));
		imageNewExperiment = new ImageIcon(AppStart.class.getResource("New.png"));
		imageRemoveExperiment = new ImageIcon(AppStart.class.getResource("Close.png"));

		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(550, 400));
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				this_windowActivated(e);
			}
		});
		jPanel1.setLayout(borderLayout2);
		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		jMenuWindow.setText("Window");
		jButtonSelectExperimentFileNameOnExit.setText("Experiment File ...");
		jButtonSelectExperimentFileNameOnExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonSelectExperimentFileNameOnExit_actionPerformed(e);
			}
		});
		jMenuItemWriteExperiment.setText("Save Experiment ...");
		jMenuItemWriteExperiment.setIcon(EmptyIcon);
		jMenuItemWriteExperiment.setAccelerator(KeyStroke.getKeyStroke("control W"));
		jMenuItemWriteExperiment.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemWriteExperiment_actionPerformed(e);
			}
		});
		jMenuItemReadExperiment.setText("Load Experiment ...");
		jMenuItemReadExperiment.setIcon(EmptyIcon);
		jMenuItemReadExperiment.setAccelerator(KeyStroke.getKeyStroke("control R"));
		jMenuItemReadExperiment.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemReadExperiment_actionPerformed(e);
			}
		});
		jCheckBoxMenuItemBatch.setText("Batch");
		jCheckBoxMenuItemBatch.setIcon(EmptyIcon);
		jCheckBoxMenuItemBatch.setAccelerator(KeyStroke.getKeyStroke("control B"));
		jCheckBoxMenuItemBatch.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jCheckBoxMenuItemBatch_actionPerformed(e);
			}
		});
		jCheckBoxMenuItemBatch.setVisible(true);
		// The model sits in the center of jPanel1, which fills the center of the content pane; the
		// toolbar goes north and the status bar south.
		contentPane.add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jPanelModel, BorderLayout.CENTER);
		gridLayout9.setColumns(2);
		gridLayout9.setRows(2);
		jMenuItemNewExperiment.setText("New Experiment");
		jMenuItemNewExperiment.setIcon(imageNewExperiment);
		jMenuItemNewExperiment.setAccelerator(KeyStroke.getKeyStroke("control N"));
		jMenuItemNewExperiment.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemNewExperiment_actionPerformed(e);
			}
		});
		jButtonNewExperiment.setToolTipText("New Experiment");
		jButtonNewExperiment.setIcon(imageNewExperiment);
		jButtonNewExperiment.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonNewExperiment_actionPerformed(e);
			}
		});
		jMenuItemRemoveExperiment.setText("Remove Experiment");
		jMenuItemRemoveExperiment.setIcon(EmptyIcon);
		jMenuItemRemoveExperiment.setAccelerator(KeyStroke.getKeyStroke("control E"));
		jMenuItemRemoveExperiment.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemRemoveExperiment_actionPerformed(e);
			}
		});
		jButtonRemoveExperiment.setToolTipText("Remove Experiment");
		jButtonRemoveExperiment.setIcon(imageRemoveExperiment);
		jButtonRemoveExperiment.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonRemoveExperiment_actionPerformed(e);
			}
		});
		jMenuItemExit.setText("Exit");
		jMenuItemExit.setIcon(EmptyIcon);
		jMenuItemExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemExit_actionPerformed(e);
			}
		});
		jMenuItemHomeUrl.setText("Home Page");
		jMenuItemHomeUrl.setIcon(EmptyIcon);
		jMenuItemHomeUrl.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemHomeUrl_actionPerformed(e);
			}
		});
		jMenuItemHelp.setText("About");
		jMenuItemHelp.setIcon(EmptyIcon);
		jMenuItemHelp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemHelp_actionPerformed(e);
			}
		});
		jMenuItemJVMMemory.setText("JVM Memory Pool");
		jMenuItemJVMMemory.setIcon(EmptyIcon);
		jMenuItemJVMMemory.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jMenuItemJVMMemory_actionPerformed(e);
			}
		});
		jStatusBar.setLayout(borderLayoutStatusBar);
		jStatusBar.setBorder(BorderFactory.createEtchedBorder());
		contentPane.add(jToolBar1, BorderLayout.NORTH);
		contentPane.add(jStatusBar, BorderLayout.SOUTH);
		this.setJMenuBar(jMenuBar1);
	}
	/**
	 * While running, close requests are dropped. Otherwise closing is handed to
	 * BF.ExitMicroAppFrame instead of the default handling; all other window events go to the
	 * superclass.
	 */
	protected void processWindowEvent(WindowEvent e) {
		if (isRunning) {
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				return;
			}
		}
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			BF.ExitMicroAppFrame();
		} else {
			super.processWindowEvent(e);
		}
	}
	void jCheckBoxMenuItemBatch_actionPerformed(ActionEvent e) {
		// Make batch frame visible or invisible
		BF.setVisible(jCheckBoxMenuItemBatch.isSelected());
		BF.updateBatchButton();
		BF.UpdateMenuWindow();
	}
	/**
	 * The first dialog row holds the file button and checkbox, and the model appends its own
	 * panels. The dialog has no owner, its Run result is returned, and the list is cleared
	 * afterwards.
	 */
	public int SaveOnExit_actionPerformed() {

		ArrayList panels = new ArrayList();

		JPanel p = new JPanel(new GridLayout(1, 2, 1, 1));

		jCheckBoxSelectExperimentFileNameOnExit.setHorizontalAlignment(JCheckBox.CENTER);

		p.add(jButtonSelectExperimentFileNameOnExit);
		p.add(jCheckBoxSelectExperimentFileNameOnExit);
		panels.add(p);

		jPanelModel.getBaseModel().FillInSaveOnExit(panels);

		SaveOnExit dlg = new SaveOnExit(null, panels);
		int response = dlg.Run();

		panels.clear();
		return response;
	}
	private void jMenuItemHomeUrl_actionPerformed(ActionEvent e) {
		try{
			// Launches the home URL through a cmd.exe start command; an IOException from launching
			// is ignored.
			Runtime.getRuntime().exec("cmd.exe /c start " + BF.AB.getHomeUrl());
		}catch(IOException ioe){}
	}
	private void jMenuItemHelp_actionPerformed(ActionEvent e) {
		BF.AB.Run(AboutBox._FrameAbout);
	}
	private void jMenuItemJVMMemory_actionPerformed(ActionEvent e) {
		JVMMemoryAbout_actionPerformed();
	}
	/**
	 * A new memory dialog is created on each call, run with the app title, and destroyed once Run
	 * returns.
	 */
	private void JVMMemoryAbout_actionPerformed() {
		JVMMemory JVMmem = new JVMMemory();
		JVMmem.Run(BF.AB.getAppTitle());
		JVMmem.destroyFrame();
	}

	/**
	 * Cancelling the chooser aborts the save. Otherwise the export runs on a background thread, so
	 * its message is not used here.
	 */
	void jMenuItemWriteExperiment_actionPerformed(ActionEvent e) {

		if(SelectExperimentFileName_actionPerformed() == null){
			return;
		}

		ExportExperiment(false);
	}
	void jButtonSelectExperimentFileNameOnExit_actionPerformed(ActionEvent e) {
		SelectExperimentFileName_actionPerformed();
	}
	/**
	 * Opens a save dialog starting at the current name. The name is stored only when a file was
	 * chosen, so cancelling keeps the previous one.
	 */
	private String SelectExperimentFileName_actionPerformed(){

		String FileName = Universal.selectFileName(this,_FrameName,new BinFileFilter(),JFileChooser.SAVE_DIALOG,true,true);
		if(FileName != null){
			_FrameName = FileName;
		}
		return FileName;
	}

	/**
	 * On exit the export runs on the caller's thread, so the returned message reflects its
	 * outcome. Otherwise a thread is started and BatchMessage is read at once, before that thread
	 * has generally finished.
	 */
	public String ExportExperiment(boolean WriteOnExit){
		BatchMessage = null;
		if(WriteOnExit){
			RunExportExperiment(true);
		}else{
			(new Thread(new ExportExperiment())).start();
		}
		return BatchMessage;
	}
	
	/**
	 * Snapshots the fields first so the file holds the current bounds and checkbox. For an
	 * interactive export, a wait cursor and setRunning(true) lock the controls during the write,
	 * and both are undone at the end.
	 */
	private void RunExportExperiment(boolean isExit) {

		try{
			setUpFields();
		}catch(Exception exp){}
		
		if(!isExit)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		if(!isExit)
			setRunning(true);
		try (FileOutputStream fileFOS = new FileOutputStream(new File(_FrameName))) {
			ZipOutputStream zipOS = new ZipOutputStream(fileFOS);

			// The zip has one entry, named after the file path, holding the object stream; closing
			// objOS and then zipOS completes the zip data before try-with-resources closes the
			// file.
			zipOS.putNextEntry(new ZipEntry(_FrameName));

			ObjectOutputStream objOS = new ObjectOutputStream(zipOS);

			writeBinData(objOS);

			objOS.close();
			zipOS.close();

		}catch(Exception exception) {
			BatchMessage = " * Experiment File " + _FrameName + " can not be saved.\n";
			if(!isExit){
				JOptionPane.showMessageDialog(null, BatchMessage, "Warning", JOptionPane.WARNING_MESSAGE);
			}
		}catch(Throwable error) {
			BatchMessage = " * Experiment File " + _FrameName + " can not be loaded.\n";
			if(isExit){
				throw(new OutOfMemoryError());
			}
			AppStart.FatalError(error,BatchMessage);
		}
		
		if(!isExit)
			setRunning(false);
		
		if(!isExit)
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Directories are always accepted so the user can navigate. Files pass only when
	 * Universal.getExtension returns exactly "bin", and a null extension is rejected.
	 */
	class BinFileFilter extends javax.swing.filechooser.FileFilter {
		public boolean accept(File f) {
			if(f.isDirectory()) {
				return true;
			}

			String extension = Universal.getExtension(f);
			if(extension != null) {
				return (extension.equals("bin"));
			}
			return false;
		}
		public String getDescription() {
			return "bin";
		}
	}

	/**
	 * Wraps RunExportExperiment(false) so the menu-driven save runs off the event thread.
	 */
	class ExportExperiment implements Runnable {
		public ExportExperiment() {}
		
		public void run(){
			RunExportExperiment(false);
		}
	}

	/**
	 * The chosen path is stored in _FrameName and handed to BF to open a new visible frame; any
	 * exception from that becomes a warning dialog.
	 */
	void jMenuItemReadExperiment_actionPerformed(ActionEvent e) {

		String FileName = Universal.selectFileName(null,_FrameName,new BinFileFilter(),JFileChooser.OPEN_DIALOG,true,true);
		if(FileName != null){
			try{
				BF.CreateNewVisibleMicroAppFrame(_FrameName = FileName);
			}catch(Exception exp){
				JOptionPane.showMessageDialog(null, " * Experiment File " + FileName + " can not be loaded.\n", "Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	/**
	 * Reads only the first zip entry, whatever its name, and hands the object stream to
	 * readBinData. Throwable handling matches the export.
	 */
	public String ImportExperiment(boolean isExit){
		BatchMessage = null;
		try (FileInputStream fileFIS = new FileInputStream(new File(_FrameName))) {
			ZipInputStream zipIS = new ZipInputStream(fileFIS);

			zipIS.getNextEntry();

			ObjectInputStream objIS = new ObjectInputStream(zipIS);

			readBinData(objIS);

			objIS.close();
			fileFIS.close();

		}catch(Exception exception) {
			BatchMessage = " * Experiment File " + _FrameName + " can not be loaded.\n";
		}catch(Throwable error) {
			BatchMessage = " * Experiment File " + _FrameName + " can not be loaded.\n";
			if(isExit){
				throw(new OutOfMemoryError());
			}
			AppStart.FatalError(error,BatchMessage);
		}
		// setInFields runs even after a failed read, so the window shows whatever the fields hold,
		// whether defaults or values read before the failure. A null return means success.
		try{
			setInFields();
		}catch(Exception exp){
			BatchMessage = " * Experiment File " + _FrameName + " can not be loaded.\n";
		}
		return BatchMessage;
	}

	public PIModel getModel() {
		return jPanelModel;
	}
	/**
	 * Each getter returns null if any link in the chain from the model panel down is null.
	 */
	public BaseModel getBaseModel() {
		return getModel()==null?null:getModel().getBaseModel();
	}
	public BaseData getBaseData(){
		return getBaseModel()==null?null:getBaseModel().getBaseData();
	}

	/**
	 * Rebuilds the whole menu bar on each call, in the order File, Run, Options, Window, Help. The
	 * model may add items to each menu, and Run and Options appear only if it adds something. The
	 * Load and Save submenus always hold their built-in item, so they are always added.
	 */
	public void PanelToAppear() {

		if (jPanelModel != null) {

			jMenuBar1.removeAll();

			JMenu MenuFile = new JMenu("File");
			MenuFile.add(jCheckBoxMenuItemBatch);
			MenuFile.addSeparator();
			MenuFile.add(jMenuItemNewExperiment);
			MenuFile.add(jMenuItemRemoveExperiment);
			MenuFile.addSeparator();

			JMenu MenuLoad = new JMenu("Load");
			MenuLoad.setIcon(EmptyIcon);
			MenuLoad.add(jMenuItemReadExperiment);
			getBaseModel().FillInMenuLoad(MenuLoad);
			if (MenuLoad.getItemCount() > 0) {
				MenuFile.add(MenuLoad);
			}

			JMenu MenuSave = new JMenu("Save");
			MenuSave.setIcon(EmptyIcon);
			MenuSave.add(jMenuItemWriteExperiment);
			getBaseModel().FillInMenuSave(MenuSave);
			if (MenuSave.getItemCount() > 0) {
				MenuFile.add(MenuSave);
			}
			getBaseModel().FillInMenuFile(MenuFile);

			MenuFile.addSeparator();
			MenuFile.add(jMenuItemExit);
			if (MenuFile.getItemCount() > 0) {
				jMenuBar1.add(MenuFile);
			}

			JMenu MenuRun = new JMenu("Run");
			getBaseModel().FillInMenuRun(MenuRun);
			if (MenuRun.getItemCount() > 0) {
				jMenuBar1.add(MenuRun);
			}

			JMenu MenuOptions = new JMenu("Options");
			getBaseModel().FillInMenuOptions(MenuOptions);
			if (MenuOptions.getItemCount() > 0) {
				jMenuBar1.add(MenuOptions);
			}

			jMenuBar1.add(jMenuWindow);

			JMenu MenuHelp = new JMenu("Help");
			MenuHelp.add(jMenuItemJVMMemory);
			MenuHelp.add(jMenuItemHelp);
			MenuHelp.add(jMenuItemHomeUrl);
			getBaseModel().FillInMenuHelp(MenuHelp);
			if (MenuHelp.getItemCount() > 0) {
				jMenuBar1.add(MenuHelp);
			}

			// The toolbar and status bar are cleared and refilled too, so model items are not
			// duplicated across calls.
			jToolBar1.removeAll();

			jToolBar1.add(jButtonNewExperiment, null);

			getBaseModel().FillInToolBar(jToolBar1);

			jStatusBar.removeAll();

			getBaseModel().FillInStatusBar(jStatusBar);
			
			// The previous analysis menu is removed. A new one is taken only when the model's
			// direct superclass name contains "PIPanelMenu", and it is placed at index 1, right
			// after File.
			if(MenuAnalysis != null){
				jMenuBar1.remove(MenuAnalysis);
			}
			
			MenuAnalysis = null;
			
			if(getModel().getClass().getSuperclass().getName().indexOf("PIPanelMenu") > -1){
				MenuAnalysis = getModel().getMenu(); 
			}
			if(MenuAnalysis != null){
				jMenuBar1.add(MenuAnalysis,1);
			}	
			MenuAnalysis.setVisible(false);
		}
	}

	/**
	 * Takes the path from BF for index i, adds the ".bin" suffix through
	 * Universal.addSuffixToFileName, and puts the result in the title after the app title.
	 */
	public void setFrameName(int i) {

		_FrameIndex = i;

		_FrameName = BF.getFrameAbsPath(_FrameIndex);
		_FrameName = Universal.addSuffixToFileName(_FrameName,"",".bin");

		if(BF != null)
			setTitle(BF.AB.getAppTitle()+ " - " + _FrameName);
	}
	public String getFrameName() {
		return _FrameName;
	}
	/**
	 * Reports this frame's index to BF each time the window is activated.
	 */
	void this_windowActivated(WindowEvent e) {
		if(BF != null)
			BF.VisibleChange(_FrameIndex,false);
	}
	/**
	 * The New toolbar button and the New menu item make the same call; null means the new frame
	 * starts without a file to load.
	 */
	void jButtonNewExperiment_actionPerformed(ActionEvent e) {
		BF.CreateNewVisibleMicroAppFrame(null);
	}
	void jMenuItemNewExperiment_actionPerformed(ActionEvent e) {
		BF.CreateNewVisibleMicroAppFrame(null);
	}
	/**
	 * The Remove button and menu item, and the Exit item below, leave the actual work to BF.
	 */
	void jButtonRemoveExperiment_actionPerformed(ActionEvent e) {
		BF.RemoveMicroAppFrame();
	}
	void jMenuItemRemoveExperiment_actionPerformed(ActionEvent e) {
		BF.RemoveMicroAppFrame();
	}
	void jMenuItemExit_actionPerformed(ActionEvent e) {
		BF.ExitMicroAppFrame();
	}
}
