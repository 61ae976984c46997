/*
 * Swing panel that edits user-specified links between named nodes, one table row per link with a
 * From node, a To node and a Boolean Link flag. Cell edits, added or removed rows, the popup's
 * bulk actions, loading true links and randomizing all end by asking the owning NETI_NETI to
 * rebuild its network graph. setNames supplies the node names for the From/To combo lists, and
 * getLinks maps rows back to node indices for getExcludedLinks and CountTrueUserLinks. The two
 * checkboxes and the random-link count pass through SetDefaultMap, setInFields, setUpFields and
 * the binary stream methods.
 */
package Model.NETI.Processor;

import Algorithms.MTable.MyTable;
import Algorithms.MTable.MyTablePanel;
import Algorithms.Universal;

import Model.NETI.NETI_NETI;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class UserLinks extends JPanel{
	
	private NETI_NETI Neti = null;
	private String[] NodesList = null;
	
	/**
	 * Row 0 of the table array holds the column headers, so data rows start at index 1, which is
	 * why every loop below reads O[i + 1] for i below O.length - 1.
	 */
	private Object[][] DefUserLinks = 
	{
		{"From","To","Link"},
		{"", "", new Boolean(false)}
    };
	private MyTable userLinksTable = new MyTable(DefUserLinks, 0, -1, null)
	{
		// Any cell edit rebuilds the graph so it follows the table right away.
		protected void setValueAtTableArray(Object value, int row, int col){
			Neti.makeUpNetworkGraph();
		}
		
		/**
		 * On Incr Row
		 */
		public void IncrRowsManual()
		{
			// The superclass resizes the table first, so the graph rebuild sees the new row count.
			super.IncrRowsManual();
			Neti.makeUpNetworkGraph();
		}
		/**
		 * On Decr Row
		 */
		public void DecrRowsManual()
		{
			super.DecrRowsManual();
			Neti.makeUpNetworkGraph();
		}

	};
	private MyTablePanel userLinksTablePanel = new MyTablePanel(userLinksTable);
	private String s_jCheckBoxInInference = "jCheckBoxInInference";
    private boolean _jCheckBoxInInference = false;
	private String s_jCheckBoxInAutoModel = "jCheckBoxInAutoModel";
    private boolean _jCheckBoxInAutoModel = false;
    private static String s_NumberRandomLinks = "NumberRandomLinks";
    private int _NumberRandomLinks = 2;
	private BorderLayout borderLayoutMain = new BorderLayout();
    private JPanel jPanelControl = new JPanel();
    private GridLayout gridLayoutControl = new GridLayout();
    private JCheckBox jCheckBoxInInference = new JCheckBox();
    private JCheckBox jCheckBoxInAutoModel = new JCheckBox();
    private JButton jButtonRandomize = new JButton();
    /**
     * Minimum 0, no maximum, step 1; it starts at the field's value of 2.
     */
    private SpinnerNumberModel snmNumberRandomLinks = new SpinnerNumberModel(new Integer(_NumberRandomLinks), new Integer(0), null, new Integer(1));
    private JSpinner jSpinnerNumberRandomLinks = new JSpinner(snmNumberRandomLinks);
	
	public String getClassName(){
  		return this.getClass().getName();
  	}	

	/**
	 * Constructor
	 */
	public UserLinks(NETI_NETI Neti) {
		this.Neti = Neti;
		try {
			jbInit();
		} catch(Exception ex) {
		}
	}
	/**
	 * Init GUI
	 */
	private void jbInit() throws Exception {

		this.setLayout(borderLayoutMain);
		this.add(userLinksTablePanel,  BorderLayout.CENTER);
		this.add(jPanelControl,  BorderLayout.SOUTH);
		jPanelControl.setLayout(gridLayoutControl);
		// A single grid row places the two checkboxes, the button and the spinner side by side.
		gridLayoutControl.setRows(1);
		jPanelControl.add(jCheckBoxInInference);
		jPanelControl.add(jCheckBoxInAutoModel);
		jPanelControl.add(jButtonRandomize);
		jPanelControl.add(jSpinnerNumberRandomLinks);
		jCheckBoxInInference.setText("Inference");
		jCheckBoxInAutoModel.setText("Auto Model");
		jButtonRandomize.setText("Randomize");
		jButtonRandomize.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				generateRandomLinks();
			}
		});
		createPopupForTable();
	}
	/**
	 * createPopupForTable
	 */
	private void createPopupForTable(){
		// Built once and shared by both mouse handlers below.
		final JPopupMenu jPopupMenu = new JPopupMenu();
		JMenuItem item = new JMenuItem("All Used");
		item.addActionListener
		(new ActionListener(){
			/**
			 *  Marks all links as used
			 */
			public void actionPerformed(ActionEvent event){
				Object[][] O = userLinksTable.getTableArray();
				// Walks every data row and skips the header row at index 0.
				for (int i = 0; i < O.length - 1; i++){
					O[i + 1][2] = new Boolean(true);
				}	
				userLinksTable.repaint();
				Neti.makeUpNetworkGraph();
			}
		});
		jPopupMenu.add(item);
		item = new JMenuItem("All Idle");
		item.addActionListener
		(new ActionListener(){
			/**
			 *  Marks all links as idle
			 */
			public void actionPerformed(ActionEvent event){
				Object[][] O = userLinksTable.getTableArray();
				for (int i = 0; i < O.length - 1; i++){
					O[i + 1][2] = new Boolean(false);
				}	
				userLinksTable.repaint();
				Neti.makeUpNetworkGraph();
			}
		});
		jPopupMenu.add(item);

		userLinksTable.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				maybeShowPopup(e);
			}
			public void mouseReleased(MouseEvent e){
				maybeShowPopup(e);
			}
			private void maybeShowPopup(MouseEvent e){
				// Checked on both press and release, because the platform decides which of the two
				// events is the popup trigger.
				if (e.isPopupTrigger()){
					int j = userLinksTable.rowAtPoint(new Point(e.getX(), e.getY()));
					// The menu opens only over an actual row (rowAtPoint gives -1 elsewhere),
					// shifted 7 pixels right of the cursor.
					if (j > -1) jPopupMenu.show(e.getComponent(), e.getX() + 7, e.getY());
				}
			}	
		});			
	}
	/**
	 * Set Default Data
	 */
	public void SetDefaultMap(String idTag, TreeMap<String,String> MySet)throws Exception{
		// Only the stored fields change here; setInFields must follow to push them into the
		// controls.
		userLinksTable.SetDefaultMap(idTag, MySet);
	    _jCheckBoxInInference = Universal.MapValue(MySet, idTag, getClassName(), s_jCheckBoxInInference, _jCheckBoxInInference);
	    _jCheckBoxInAutoModel = Universal.MapValue(MySet, idTag, getClassName(), s_jCheckBoxInAutoModel, _jCheckBoxInAutoModel);
	    _NumberRandomLinks = Universal.MapValue(MySet, idTag, getClassName(), s_NumberRandomLinks, _NumberRandomLinks);
	}

	public void setInFields() throws Exception{
		userLinksTable.setInFields();
	    jCheckBoxInInference.setSelected(_jCheckBoxInInference);
	    jCheckBoxInAutoModel.setSelected(_jCheckBoxInAutoModel);
	    jSpinnerNumberRandomLinks.setValue(new Integer(_NumberRandomLinks));
	}
	public void setUpFields() throws Exception{
		userLinksTable.setUpFields();
	    // Copies the control states back into the fields; call it before writeBinData so the
	    // stream carries what the user set.
	    _jCheckBoxInInference = jCheckBoxInInference.isSelected();
	    _jCheckBoxInAutoModel = jCheckBoxInAutoModel.isSelected();
	    _NumberRandomLinks = ((Integer)(snmNumberRandomLinks.getValue())).intValue();
	}
	/**
	 * Write Bin Data
	 */
	public void writeBinData(ObjectOutputStream os)throws Exception{
		userLinksTable.writeBinData(os);
    	// The stream order of table data, Boolean, Boolean and Integer must match readBinData
    	// exactly, or the casts there fail.
    	os.writeObject(new Boolean(_jCheckBoxInInference));
    	os.writeObject(new Boolean(_jCheckBoxInAutoModel));
    	os.writeObject(new Integer(_NumberRandomLinks));
	}
	/**
	 * Read Bin Data
	 */
	public void readBinData(ObjectInputStream is)throws Exception{
		userLinksTable.readBinData(is);
    	_jCheckBoxInInference = ((Boolean)(is.readObject())).booleanValue();
    	_jCheckBoxInAutoModel = ((Boolean)(is.readObject())).booleanValue();
    	_NumberRandomLinks = ((Integer)(is.readObject())).intValue();
	}
	/**
	 * Set Control Enabled
	 */
	public void setControlEnabled(boolean b){
		// The table is editable only when b is false, the network reports ReadyToInit and node
		// names have been set with setNames.
		userLinksTable.setControlEnabled(!b && Neti.ReadyToInit && (NodesList != null));
	    jCheckBoxInInference.setEnabled(!b);
	    jCheckBoxInAutoModel.setEnabled(!b);
	    // Randomizing needs a visible simulator and a network that came from it, the same
	    // condition generateRandomLinks checks.
	    jButtonRandomize.setEnabled(!b && Neti.isSimulatorVisible() && Neti.isFromSimulator);
	    jSpinnerNumberRandomLinks.setEnabled(!b && Neti.isSimulatorVisible() && Neti.isFromSimulator);
	}
	/**
	 * nullData
	 */
	public void nullData(){
		userLinksTable.nullData();
	}
	/**
	 * destroyFrame
	 */
	public void destroyFrame(){
	}
	/**
	 * is In Inference
	 */
	public boolean isInInference(){
		return jCheckBoxInInference.isSelected();
	}
	/**
	 * is In Auto Model
	 */
	public boolean isInAutoModel(){
		return jCheckBoxInAutoModel.isSelected();
	}
	/**
	 * set Cycling
	 */
	public void setCycling(boolean b){
		userLinksTable.setCycling(b);
	}
	/**
	 * set Names
	 */
	public void setNames(String[] s){
		NodesList = s;
		// One entry per column: From and To get the node names as combo choices, and the Link
		// column gets null.
		String[][] R = new String[3][];
		R[0] = s;
		R[1] = s;
		R[2] = null;
		userLinksTable.setComboBoxList(R);
	}
	/**
	 * set True User Links
	 */
	public void setTrueUserLinks(Vector<Object[]> trueUserLinks){
		// Each entry holds Integer indices into NodesList. For example, names {A, B, C} and the
		// single link (0, 2) give one row "A", "C", false. setNames must have run first.
		userLinksTable.setRowsCount(trueUserLinks.size());
		Object[][] O = userLinksTable.getTableArray();
		int i = 0;
		for (Object[] aTrueUserLink:trueUserLinks){
			O[i + 1][0] = NodesList[((Integer)(aTrueUserLink[0])).intValue()];
			O[i + 1][1] = NodesList[((Integer)(aTrueUserLink[1])).intValue()];
			O[i + 1][2] = new Boolean(false);
			i++;
		}
		userLinksTable.repaint();
		Neti.makeUpNetworkGraph();
	}
	/**
	 * get Excluded Links
	 */
	public Vector<Object[]> getExcludedLinks(){
		// Only rows whose flag is set are kept, each as From index, To index and a weight of 1.0.
		Vector<Object[]> UserLinks = getLinks();
		Vector<Object[]> ExcludedLinks = new Vector<Object[]>();
		for (Object[] aUserLink:UserLinks){
			if (((Boolean)(aUserLink[2])).booleanValue()){
				ExcludedLinks.add(new Object[]{aUserLink[0], aUserLink[1], new Double(1.0)});
			}
		}
		return ExcludedLinks;
	}
	/**
	 * count True User Links
	 */
	public int CountTrueUserLinks(Vector<Object[]> TrueUserLinks){
		int Count = 0;
		Vector<Object[]> UserLinks = getLinks();
		for (Object[] aUserLink:UserLinks){
			// A flagged row counts once for each true link with the same From and To indices, so
			// duplicate true links are counted again.
			if (((Boolean)(aUserLink[2])) == true){
				for (Object[] aTrueUserLink:TrueUserLinks){
					if (((Integer)(aUserLink[0])).intValue() == ((Integer)(aTrueUserLink[0])).intValue() &&
					    ((Integer)(aUserLink[1])).intValue() == ((Integer)(aTrueUserLink[1])).intValue()){
						Count++;
					}
				}
			}
		}
		return Count;
	}
	/**
	 * get Links
	 */
	@SuppressWarnings("unchecked")
	private Vector<Object[]> getLinks(){
		Vector<Object[]> UserLinks = new Vector<Object[]>();
		Object[][] O = userLinksTable.getTableArray();
		// Names are matched by a linear search that takes the first equal entry; a row whose From
		// or To is not in NodesList, such as the default empty row, is left out. NodesList and
		// every cell must be non-null here.
		for (int i = 0; i < O.length - 1; i++){
			String From = (String)O[i+1][0];
			String To = (String)O[i+1][1];
			int FromIdx = -1;
			for (int j = 0; j < NodesList.length; j++){
				if (From.equals(NodesList[j])){
					FromIdx = j;
					break;
				}
			}
			int ToIdx = -1;
			for (int k = 0; k < NodesList.length; k++){
				if (To.equals(NodesList[k])){
					ToIdx = k;
					break;
				}
			}
			if (FromIdx > -1 && ToIdx > -1) UserLinks.add(new Object[]{new Integer(FromIdx), new Integer(ToIdx), (Boolean)(O[i+1][2])});
		}
		return UserLinks;
	}
	public void generateRandomLinks(){
		// Does nothing until names are set and the network comes from the simulator.
		if (NodesList != null && Neti.isFromSimulator){
			Random rc = Neti.getRC();
			// Reads the spinner directly, so the count follows the control even when setUpFields
			// has not run.
			_NumberRandomLinks = ((Integer)(snmNumberRandomLinks.getValue())).intValue();
			Object[][] O = userLinksTable.getTableArray();
			// All flags are cleared first, so the result holds only the newly picked rows.
			for (int i = 0; i < O.length - 1; i++){
				O[i+1][2] = new Boolean(false);
			}
			int i = 0;
			// Draws random rows and flags only those not yet flagged, until min(count, rows)
			// distinct rows are set. With 5 rows and a count of 2, exactly 2 rows end up flagged;
			// with a count of 8, all 5 are. The target never exceeds the row count, so the loop
			// always ends, and with zero rows it is skipped, so nextInt(0) is never called.
			while(i < Math.min(_NumberRandomLinks, O.length - 1)){
				int idx = rc.nextInt(O.length - 1);
				if (!(Boolean)(O[idx+1][2])){
					O[idx+1][2] = new Boolean(true);
					i++;
				}
			}
			userLinksTable.repaint();
			Neti.makeUpNetworkGraph();
		}
	}		
}
