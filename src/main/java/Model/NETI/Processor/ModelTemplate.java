/*
 * Panel with an editable table of candidate kernel models, each row naming a model kind, its term
 * values, its time values and whether it is used. startAprioryTrials parses the used rows into
 * parallel arrays and returns how many there are. setAprioryTrial then copies one of them into a
 * BaseLink's kernel and times tables. MyTable saves, restores and binds the table's content to
 * settings.
 */
package Model.NETI.Processor;

import Algorithms.MTable.MyTable;
import Algorithms.MTable.MyTablePanel;

import java.awt.BorderLayout;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ModelTemplate extends JPanel {

  /**
   * Parallel arrays indexed by trial number; Models holds 0 for Exponent, 1 for Inverse and 2 for
   * Polynom.
   */
  private int[] Models = null;
  private Vector[] Terms = null;
  private Vector[] Times= null;

  /**
   * Choices for the Model column; the other three columns have no choice list.
   */
  private String[][] SModels = {{"Exponent","Inverse","Polynom"},null,null,null};
  private int _LModel=0,_LTerms=1,_LTimes=2,_LUsed=3;
  /**
   * Header row plus one default row: a Polynom model with the single term value 1, marked used.
   */
  private Object[][] ModelListTableArray = {{"Model","Terms","Times","Used"},{"Polynom","1","0.05 0.1 0.9",new Boolean(true)}};
  private MyTable ModelListTable = new MyTable(ModelListTableArray,0,-1,SModels);

  private BorderLayout borderLayoutMain = new BorderLayout();
  private JPanel jPanelModelListTablePanel = new JPanel();
  private BorderLayout borderLayoutModelListTablePanel = new BorderLayout();
  private MyTablePanel ModelListTablePanel = new MyTablePanel(ModelListTable);

  public String getClassName() { return getClass().getName(); }

  public ModelTemplate() {
    try { jbInit(); } catch(Exception ex) { }
  }

  private void jbInit() throws Exception {
    this.setLayout(borderLayoutMain);
    this.add(jPanelModelListTablePanel,BorderLayout.CENTER);
    jPanelModelListTablePanel.setLayout(borderLayoutModelListTablePanel);
    jPanelModelListTablePanel.add(ModelListTablePanel,BorderLayout.CENTER);
  }

  public void SetDefaultMap(String PrefixName,TreeMap<String,String> TMap) throws Exception {
    // Keys include the runtime class name, so a subclass stores its table under a different key
    // than this class.
    ModelListTable.SetDefaultMap(PrefixName+getClassName()+"ModelListTable",TMap);
  }

  public void setInFields() throws Exception { ModelListTable.setInFields(); }
  public void setUpFields() throws Exception { ModelListTable.setUpFields(); }

  public void writeBinData(ObjectOutputStream ostr) throws Exception { ModelListTable.writeBinData(ostr); }
  public void readBinData(ObjectInputStream istr) throws Exception { ModelListTable.readBinData(istr); }

  public void setControlEnabled(boolean flag) { ModelListTable.setControlEnabled(flag); ModelListTablePanel.setControlEnabled(flag); }

  /**
   * Clears only the parsed trials; the table itself is released by destroyFrame.
   */
  public void nullData() {
    Models = null;

    if(Terms != null) {
      for(int i=0;i<Terms.length;i++)
	if(Terms[i] != null) {
	  Terms[i].clear();
	  Terms[i] = null;
	}
      Terms = null;
    }

    if(Times != null) {
      for(int i=0;i<Times.length;i++)
	if(Times[i] != null) {
	  Times[i].clear();
	  Times[i] = null;
	}
      Times = null;
    }
  }

  public void destroyFrame() { ModelListTable.nullData(); }

  public int startAprioryTrials() {
    Object[][] TableArray = ModelListTable.getTableArray();

    // Sized for every data row, used or not; only the first n entries are filled.
    Models = new int[TableArray.length-1];
    Terms = new Vector[TableArray.length-1];
    Times = new Vector[TableArray.length-1];

    int error = 0,n=0;

    // Unused rows do not advance n, so trial numbers count used rows only.
    for(int i=0;i<TableArray.length-1;i++)
      if(((Boolean)TableArray[i+1][_LUsed]).booleanValue()) {
	// An unrecognised name leaves the new array's default 0, which is then treated like Exponent.
	if(((String)TableArray[i+1][_LModel]).equals("Exponent"))
	  Models[n] = 0;
	else if(((String)TableArray[i+1][_LModel]).equals("Inverse"))
	  Models[n] = 1;
	else if(((String)TableArray[i+1][_LModel]).equals("Polynom"))
	  Models[n] = 2;

	Terms[n] = new Vector();
	try {
	  StringTokenizer st = new StringTokenizer((String)TableArray[i+1][_LTerms]," ");
	  while(st.hasMoreTokens())
	    Terms[n].add(new Double(new Double(st.nextToken()).doubleValue()));
	} catch(NumberFormatException ex) { error = -1;n=i;break; }

	// Polynom rows read no times, so Times[n] stays null and setAprioryTrial leaves the times
	// table untouched.
	if(Models[n] == 2) { n++; continue; }

	Times[n] = new Vector();
	try {
	  StringTokenizer st1 = new StringTokenizer((String)TableArray[i+1][_LTimes]," ");
	  while(st1.hasMoreTokens())
	    Times[n].add(new Double(new Double(st1.nextToken()).doubleValue()));
	} catch(NumberFormatException ex) { error = -1;n=i;break; }

	// Each term needs a time: two terms with one time is an error, while extra times are accepted.
	if(Terms[n].size() > Times[n].size()) { error = -2;n=i;break; }

	n++;
      }

    if(error == -1) {
      JOptionPane.showMessageDialog(null,"Line "+String.valueOf(n)+": Number Format ?!","Error",JOptionPane.ERROR_MESSAGE);
      return(-1);
    } else if(error == -2) {
      JOptionPane.showMessageDialog(null,"Line "+String.valueOf(n)+": Times < Terms ?!","Error",JOptionPane.ERROR_MESSAGE);
      return(-1);
    }

    // Count of used rows parsed, which is the valid range for k in setAprioryTrial.
    return n;
  }

  /**
   * The model code doubles as the column index that receives the values in both tables.
   */
  public void setAprioryTrial(BaseLink bl,int k) {
    int LM = Models[k];

    // The kernel table gets one row per term, every cell set to 0.0, and then the terms are
    // written into column LM.
    bl.kernelTable.setRowsCount(Terms[k].size());
    Object[][] KernelTableArray = bl.getKernelTable();
    for(int i=0;i<KernelTableArray.length-1;i++)
      for(int j=0;j<KernelTableArray[0].length;j++)
	KernelTableArray[i+1][j] = new Double(0.0);
    for(int i=0;i<KernelTableArray.length-1;i++)
      KernelTableArray[i+1][LM] = Terms[k].get(i);
    bl.kernelTable.repaint();

    if(Times[k] != null) {
      bl.timesTable.setRowsCount(Times[k].size());
      // Time cells outside column LM keep the default 0.5.
      Object[][] TimesTableArray = bl.getTimeTable();
      for(int i=0;i<TimesTableArray.length-1;i++)
	for(int j=0;j<TimesTableArray[0].length;j++)
	  TimesTableArray[i+1][j] = new Double(0.5);
      for(int i=0;i<TimesTableArray.length-1;i++)
	TimesTableArray[i+1][LM] = Times[k].get(i);

      bl.timesTable.repaint();
    }
  }

}
