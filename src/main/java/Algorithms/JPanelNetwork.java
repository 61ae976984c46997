/*
 * A Swing panel that draws a weighted network of nodes either as a table of dots or as a circular
 * graph, above a control strip with a view selector and a weight threshold spinner. Callers hand
 * over node names and weight entries through setNetwork, and only entries whose weight is above
 * the spinner value are drawn. The inner NetworkPanel works out node positions again on every
 * paint and stores them in the shared CoorX/CoorY arrays. Mouse clicks then use those arrays to
 * pick the nearest node and call NodeSelected. The view and weight settings can be loaded from a
 * map, copied to or from the controls, and written or read as binary in a fixed order.
 */
package Algorithms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JPanelNetwork extends JPanel {

	/**
	 * When true, both painting and click handling return at once, so the panel shows only its
	 * background.
	 */
	private boolean isCycling;

	private int _TableView = 0;
	private int _GraphView = 1;
	private String[] NetworkViews = new String[]{"Table","Graph"};
	/**
	 * Index 0 means "Table" and 1 means "Graph", the same order as the combo box items, which lets
	 * setInFields select by index.
	 */
	private int _NetworkView = _TableView;
	private String s_NetworkView = "NetworkView";

	/**
	 * Only entries whose weight is strictly greater than this value are drawn; an entry equal to
	 * it is hidden.
	 */
	private double _WeightLevel  = 0.0;
	private String s_WeightLevel = "WeightLevel";

	private String[] NodeNames = null;
	/**
	 * Each element is {Integer start, Integer end, Double weight}, or has a fourth element, a
	 * Color; start and end are node positions in NodeNames.
	 */
	private Vector<Object[]> Weights = new Vector<Object[]>();

	/**
	 * Screen positions written by the last paint. In graph view there is one per node; in table
	 * view index 0 holds the header offset and index i+1 holds node i. Both are null before the
	 * first paint and after nullData.
	 */
	private int[] CoorX = null;
	private int[] CoorY = null;
	private int Nodes = 0;

	private int SelectedNode = -1;

	private BorderLayout borderLayout1 = new BorderLayout();
	private NetworkPanel jPanelNetworkPanel = new NetworkPanel();
	private JPanel jPanelControl = new JPanel();
	private GridLayout gridLayoutControl = new GridLayout();
	private JComboBox jComboBoxNetworkView = new JComboBox(NetworkViews);
	/**
	 * Starts at 0.5 with a minimum of 0.0, no maximum and a step of 0.1. Its value reaches
	 * _WeightLevel only through setInFields, setNetwork or a spinner change.
	 */
	private SpinnerNumberModel snmWeightLimit = new SpinnerNumberModel(new Double(0.5),new Double(0.0),null,new Double(0.1));
	private JSpinner jSpinnerWeightLimit = new JSpinner(snmWeightLimit);


	public JPanelNetwork() {
		try {
			jbInit();
		}
		catch(Exception ex) {
		}
	}
	private void jbInit() throws Exception {
		this.setBorder(null);
		this.setLayout(borderLayout1);
		this.add(jPanelNetworkPanel, BorderLayout.CENTER);
		this.add(jPanelControl, BorderLayout.NORTH);
		jPanelNetworkPanel.setBorder(BorderFactory.createEtchedBorder());
		jPanelControl.setLayout(gridLayoutControl);
		jPanelControl.setBorder(BorderFactory.createEtchedBorder());
		jPanelControl.add(jComboBoxNetworkView, null);
		jPanelControl.add(jSpinnerWeightLimit, null);

		// A spinner change copies the value into _WeightLevel and repaints; a combo change maps
		// the chosen label to a view index and repaints.
		this.snmWeightLimit.addChangeListener(new ChangeListener(){public void stateChanged(ChangeEvent e){setGeneLinks();}});
		this.jComboBoxNetworkView.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){setNetworkView();}});
	}
    public String getClassName(){ return this.getClass().getName(); }

	public void SetDefaultMap(String Section, TreeMap<String,String> MapInFile) throws Exception{
					_NetworkView		= Universal.MapValue(MapInFile, Section, this.getClassName(), s_NetworkView  , _NetworkView);
					_WeightLevel		= Universal.MapValue(MapInFile, Section, this.getClassName(), s_WeightLevel , _WeightLevel	);
	}
	public void setInFields() throws Exception {
					jComboBoxNetworkView.setSelectedIndex(_NetworkView);
					snmWeightLimit.setValue(new Double(_WeightLevel));
	}
	public void setUpFields() throws Exception{
					_NetworkView		= jComboBoxNetworkView.getSelectedIndex();
					_WeightLevel		= ((Double) snmWeightLimit.getValue()).doubleValue();
	}

	/**
	 * Writes the view and then the weight; readBinData must read them back in the same order and
	 * types. Reading does not update the controls, so setInFields does that step.
	 */
	public void writeBinData(ObjectOutputStream oos) throws Exception{
				oos.writeObject(new Integer(_NetworkView));
				oos.writeObject(new Double (_WeightLevel));
	}
	public void readBinData(ObjectInputStream ois) throws Exception {
				_NetworkView = ((Integer)ois.readObject()).intValue();
				_WeightLevel = ((Double) ois.readObject()).doubleValue();
	}

	public void setCycling(boolean isCyc) { isCycling = isCyc; }

	private void setGeneLinks(){
			_WeightLevel = ((Double) snmWeightLimit.getValue()).doubleValue();
			this.repaint();
	}
	private void setNetworkView() {
		if ( ((String)this.jComboBoxNetworkView.getSelectedItem()).equals("Table")) _NetworkView = _TableView; else
		if ( ((String)this.jComboBoxNetworkView.getSelectedItem()).equals("Graph")) _NetworkView = _GraphView; 
	 this.repaint();
	}

	public void nullData(){
		Weights.clear();
		CoorX = null;
		CoorY = null;
		Nodes = 0;
		NodeNames = null;
		this.repaint();	
	}
	/**
	 * The entries are copied into the panel's own vector rather than keeping W. The threshold is
	 * then taken from the spinner and the panel repaints. NN must not be null, because its length
	 * is read.
	 */
	public void setNetwork(String[] NN, Vector<Object[]> W){
		this.NodeNames = NN; 
		this.Nodes = NN.length;
		this.Weights.clear();
		this.Weights.addAll(W);
		this.setGeneLinks();
	}

	public void setSelectedNode(int SN) { 
			this.SelectedNode = SN; 
			this.repaint();
	}
	public int  getSelectedNode(   ) { 
		return this.SelectedNode; 
	}

	/**
	 * Called after a click sets SelectedNode. It is empty here, so a subclass can override it to
	 * react to the selection.
	 */
	protected void NodeSelected(){};

	class NetworkPanel extends JPanel	{

		public NetworkPanel(){
			try {
				jbInit();
			}
			catch (Exception ex) {
			}
		}
		private void jbInit() throws Exception {
			this.setBackground(Color.white);
			this.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) { jPanelNetwork_mouseClicked(e); } });
		}
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (isCycling) return;
			if (Nodes==0) return;
			Graphics2D g2 = (Graphics2D) g;
			Color c = g2.getColor();
			if 		( _NetworkView == _TableView) 		PaintNetworkTable(g2);
			else	if	( _NetworkView == _GraphView ) 		PaintNetworkGraph(g2);
			g2.setColor(c);
		}
		private void PaintNetworkGraph(Graphics2D g2){
			int minX=0,minY=0;
			// Nodes lie on a circle whose radius is 70% of half the smaller side. The integer
			// division comes first: a 401x300 panel gives 300/2=150, then 150*0.7=105.
			double radius = Math.min(getWidth(),getHeight())/2*0.7;
			double Xc = minX+(getWidth()/2);
			double Yc = minY+(getHeight()/2);
			CoorX = new int[Nodes]; CoorY = new int[Nodes];
			for (int i=0; i< Nodes; i++) {
					// Node i sits at angle 2πi/Nodes from the right-hand side. Screen y grows
					// downward, so 4 nodes land at the right, bottom, left and top.
					CoorX[i] = (int) (Xc + radius * Math.cos(i*Math.PI*2/Nodes));
					CoorY[i] = (int) (Yc + radius * Math.sin(i*Math.PI*2/Nodes));
					// draw node labels, shifted away from the centre
					g2.setColor(Color.black);
					String s = (NodeNames!=null) ?  NodeNames[i] : String.valueOf(i);
					int RX=CoorX[i],RY=CoorY[i]-5;
					// A label in the lower half moves 13 px down and one in the upper half moves 5
					// px up. A label left of the centre moves left by 8 px for each character
					// after the first, so it reaches away from the circle.
					if 	(		 CoorX[i]>=Xc	  &&  CoorY[i]>=Yc 	) { RX=CoorX[i];  	RY=CoorY[i]+13; }
					else if (CoorX[i]>=Xc	  &&  CoorY[i]< Yc		) { RX=CoorX[i];	RY=CoorY[i]-5;	}
					else if (CoorX[i]< Xc	  &&  CoorY[i]>=Yc		) { RX=CoorX[i]-(s.length()-1)*8;  RY=CoorY[i]+13; }
					else if (CoorX[i]< Xc	  &&  CoorY[i]< Yc		) { RX=CoorX[i]-(s.length()-1)*8;  RY=CoorY[i]-5;	}
					g2.drawString(s, RX,RY );
			}
			// draw weights
			Iterator it = Weights.iterator();
			while (it.hasNext()) {
					Object[] Os = (Object[]) it.next();
					int start = ((Integer) Os[0]).intValue();
					int end   = ((Integer) Os[1]).intValue();
					double w  = ((Double)  Os[2]).doubleValue();
					if (w>_WeightLevel) {
							if (Os.length==3) 	g2.setColor(Color.black);
							else if (Os.length==4) g2.setColor( (Color) Os[3]);
							// Each end of the line is pulled 2 px toward the centre on each axis,
							// and a filled dot marks the end node, so an edge reads from start to
							// end. An entry that links a node to itself is drawn as a small open
							// circle on that node.
							if (end!=start) {
								int endX = ( CoorX[end]>=Xc ) ? CoorX[end]-2 : CoorX[end]+2;
								int endY = ( CoorY[end]>=Yc ) ? CoorY[end]-2 : CoorY[end]+2;
								int startX = ( CoorX[start]>=Xc ) ? CoorX[start]-2 : CoorX[start]+2;
								int startY = ( CoorY[start]>=Yc ) ? CoorY[start]-2 : CoorY[start]+2;
								g2.drawLine(endX,endY,startX,startY);
								g2.fillOval(endX-2,endY-2,4,4);
							}
							else
								g2.drawOval(CoorX[end]-2,CoorY[end]-2,4,4);
					}
			}
			// draw selected node
			g2.setColor(Color.green);
			if (SelectedNode>=0 && SelectedNode< Nodes) g2.drawOval(CoorX[SelectedNode]-4,CoorY[SelectedNode]-4,8,8);
		}
		private void PaintNetworkTable(Graphics2D g2){
			int border=20;
			int minX=border,minY=border,maxX=getWidth()-border,maxY=getHeight()-border;
			// The grid step is maxX/(Nodes+1), cut to an int, counted from the border. For
			// example, a width of 240 with 3 nodes gives maxX 220 and a step of 55, so CoorX is
			// 20, 75, 130, 185.
			CoorX = new int[Nodes+1]; CoorX[0]=minX;
			double dx = 1.0*maxX/(Nodes+1);
			for (int i=1; i< Nodes+1; i++) CoorX[i] = CoorX[i-1]+(int) dx;
			CoorY = new int[Nodes+1]; CoorY[0]=minY;
			double dy = 1.0*maxY/(Nodes+1);
			for (int i=1; i< Nodes+1; i++) CoorY[i] = CoorY[i-1]+(int) dy;
			// draw labels
			for (int i=1; i< Nodes+1; i++) {
					String s = (NodeNames!=null) ?  NodeNames[i-1] : String.valueOf(i-1);
					g2.setColor(Color.black);
					// Each name is drawn twice: as a column header on the top row CoorY[0] and as
					// a row header on the left column CoorX[0].
					g2.fillOval(CoorX[i]-3,CoorY[0]-3,6,6);
					g2.drawString(s, CoorX[i ]+6, CoorY[0]+4   );
					g2.setColor(Color.black);
					g2.fillOval(CoorX[0]-3,CoorY[i]-3,6,6);
					g2.drawString(s, CoorX[0]-5, CoorY[i]-8  );
			}
			// draw selected node
			g2.setColor(Color.green);
			if (SelectedNode>=0 && SelectedNode< Nodes) {
				g2.drawOval(CoorX[SelectedNode+1]-4,CoorY[0]-4,8,8);
				g2.drawOval(CoorX[0]-4,CoorY[SelectedNode+1]-4,8,8);
			}
			// draw weights
			Iterator it = Weights.iterator();
			while (it.hasNext()) {
					Object[] Os = (Object[]) it.next();
					// The start index picks the column and the end index picks the row. Both are
					// shifted by one to skip the header slot.
					int x = ((Integer) Os[0]).intValue()+1;
					int y = ((Integer) Os[1]).intValue()+1;
					double w  = ((Double)  Os[2]).doubleValue();
					if (w>_WeightLevel) {
							if (Os.length==3) 	   g2.setColor(Color.gray);
							else if (Os.length==4) g2.setColor( (Color) Os[3]);
							 g2.fillOval(CoorX[x]-3,CoorY[y]-3,6,6);
					}
			}
		}
	    private void jPanelNetwork_mouseClicked(MouseEvent e) {
			if (isCycling) return;
			double minr = Double.MAX_VALUE;
			// A click that comes before any paint finds no positions and does nothing.
			if (CoorX!=null && CoorY!=null ){
					if 		( _NetworkView == _TableView) {
							// If the click is closer across to the left header column than down to
							// the top header row, the nearest row is chosen along y. Otherwise the
							// nearest column is chosen along x. Either way the result is the node
							// index.
							int[] C = (Math.abs(CoorX[0]-e.getX())<Math.abs(CoorY[0]-e.getY())) ? CoorY :CoorX;
							int N   = (Math.abs(CoorX[0]-e.getX())<Math.abs(CoorY[0]-e.getY())) ? e.getY():e.getX();
							SelectedNode = -1;
							for (int i=1; i<Nodes+1; i++) {
								double r = Math.abs(C[i]-N);
								if (r<minr) {
									minr = r;
									SelectedNode = i-1;
								}
							}
					}
					else	if	( _NetworkView == _GraphView ) {
							SelectedNode = -1;
							for (int i=0; i<Nodes; i++) {
									// Squared distance is enough to compare which node is nearest.
									// Because the test is a strict less-than, a tie keeps the
									// lower index.
									double r = (CoorX[i]-e.getX())*(CoorX[i]-e.getX()) + (CoorY[i]-e.getY())*(CoorY[i]-e.getY());
									if (r<minr) {
										minr = r;
										SelectedNode = i;
									}
							}
					}
					NodeSelected();
					repaint();
			}
	    }
	}
}
