/*
 * Provides a Swing panel that edits one link's model settings and also supplies the numbers a
 * fitter needs for that link. Three tables (kernel, background, times) and controls for auto
 * terms, kernel order, link scheme and self-regulation are held in fields. setInFields and
 * setUpFields copy them to and from the widgets, and they are saved through a key map or an object
 * stream. The numeric methods read the time grid, signals and experiment boundaries from the
 * shared baseFS: getParameters lays out and maps a parameter block, Convol and Background build
 * series, and getTheory sums weighted series into predictions. prepareData must run before
 * recNumberTrials and defineRates, which read the cached times table and scaled times.
 */
package Model.NETI.Processor;

import Algorithms.MTable.MyTable;
import Algorithms.MTable.MyTablePanel;
import Algorithms.Universal;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class BaseLink extends JPanel  {
  /**
   * Shared source of the concatenated time grid (Time), signals (Noisy), experiment start offsets
   * (MarkersI, one more entry than experiments) and per-experiment perturbed node ids.
   */
  private BaseFS baseFS = null;

  private String s_AutoTerms = "AutoTerms";
  private boolean _AutoTerms = false;

  private String s_SelfRegulation = "SelfRegulation";
  private boolean _SelfRegulation = false;

  /**
   * Values match the item order of jComboBoxKernelOrder, because the selected index is stored
   * straight into _KernelOrder.
   */
  private int _1_Order = 0;
  private int _2_Order = 1;
  private String s_KernelOrder = "KernelOrder";
  private int _KernelOrder = _1_Order;

  /**
   * Model chosen from the kernel table's popup; it is not part of the map or stream data, so it
   * changes only through SelectDefModel.
   */
  private int _DefModelExp = 0;
  private int _DefModelInv = 1;
  private int _DefModelPoly = 2;
  private int _DefModelDiff = 3;
  private String s_DefModel = "DefModel";
  private int _DefModel = _DefModelExp;

  /**
   * Values match the item order of LinkSchemes, since _LinkScheme is the combo box's selected
   * index.
   */
  private int _LinkSchemeLocalNodes = 0;
  private int _LinkSchemeLocalInitials = 1;
  private int _LinkSchemeLocalKernels = 2;
  private int _Knockout = 3;
  private String s_LinkScheme = "LinkScheme";
  private int _LinkScheme = _LinkSchemeLocalNodes;


  /**
   * Column indices into the kernel and background tables; row 0 of every table array is the header
   * and data rows start at 1.
   */
  protected int _LMExp = 0;
  protected int _LMInv = 1;
  protected int _LMPoly = 2;

  private Object [][] DefKernelTableArray = {
    {"Exponent","Inverse","Polynom"},
    {new Double(1.0),new Double(0.0),new Double(0.0)}};
  /**
   * Returned by getKernelTable instead of the user's table while the Differential model is
   * selected; the background array below is used the same way.
   */
  private Object [][] DifKernelTableArray = {
    {"Exponent","Inverse","Polynom"},
    {new Double(0.0),new Double(0.0),new Double(1.0)}};
  protected MyTable kernelTable = new MyTable(DefKernelTableArray,0,-1);

  private Object [][] DefBackTableArray = {
    {"Exponent","Inverse","Polynom"},
    {new Double(0.0),new Double(0.0),new Double(0.0)}};
  private Object [][] DifBackTableArray = {
    {"Exponent","Inverse","Polynom"},
    {new Double(0.0),new Double(0.0),new Double(1.0)}};
  private MyTable backTable = new MyTable(DefBackTableArray,1,-1);

  protected int _TTExp = 0;
  protected int _TTInv = 1;
  /**
   * Default times table: one data row with fractions per rate column; prepareData multiplies each
   * fraction by the last time, so 0.5 with a last time of 10 gives 5.
   */
  private Object [][] DefTimesTableArray = {
    {"Exponent","Inverse"},
    {new Double(0.5),new Double(0.5)}};
  protected MyTable timesTable = new MyTable(DefTimesTableArray,0,-1);

  private Object [][] timesTableArray = null;
  /**
   * Indexed [times column][data row]; null until prepareData runs and again after nullData.
   */
  private double [][] ChTimes = null;



  private BorderLayout borderLayoutMain = new BorderLayout();
  private JPanel jPanelTables = new JPanel();
  private BorderLayout borderLayoutTables = new BorderLayout();
  private JTabbedPane jTabbedPaneTables = new JTabbedPane();
  private JPanel jPanelKernelTablePanel = new JPanel();
  private BorderLayout borderLayoutKernelTablePanel = new BorderLayout();
  private JPanel jPanelBackTablePanel = new JPanel();
  private BorderLayout borderLayoutBackTablePanel = new BorderLayout();
  private JPanel jPanelTimesTablePanel = new JPanel();
  private BorderLayout borderLayoutTimesTablePanel = new BorderLayout();
  private MyTablePanel kernelTablePanel = new MyTablePanel(kernelTable);
  private MyTablePanel backTablePanel = new MyTablePanel(backTable);
  private MyTablePanel timesTablePanel = new MyTablePanel(timesTable);
  private JPanel jPanelControlKernel = new JPanel();
  private GridLayout gridlayoutControlKernel = new GridLayout();
  private JCheckBox jCheckBoxAutoTerms = new JCheckBox();
  private JPanel jPanelKernelOrder = new JPanel();
  private GridLayout gridLayoutKernelOrder = new GridLayout();
  private JLabel jLabelKernelOrder = new JLabel();
  private String [] strKernelOrder = {"1-Order","2-Order"};
  private JComboBox jComboBoxKernelOrder = new JComboBox(strKernelOrder);
  private JPanel jPanelControlModel = new JPanel();
  private GridLayout gridlayoutControlModel = new GridLayout();
  private String [] LinkSchemes = {"Local Nodes","Local Initials","Local Kernels","Knockout"};
  private JComboBox jComboBoxLinkSchemes = new JComboBox(LinkSchemes);
  private JCheckBox jCheckBoxSelfRegulation = new JCheckBox();

  public String getClassName() {
    return getClass().getName();
  }

  /**
   * Exceptions from jbInit are caught here and not rethrown, so construction itself does not
   * throw.
   */
  public BaseLink(BaseFS baseFS) {
    this.baseFS = baseFS;
    try {
      jbInit();
    }
    catch (Exception e) {
    }
  }
  private void jbInit() throws Exception {
    this.setLayout(borderLayoutMain);
    this.add(jPanelTables, BorderLayout.CENTER);
    this.add(jPanelControlModel, BorderLayout.SOUTH);

    jPanelTables.setLayout(borderLayoutTables);
    jPanelTables.add(jTabbedPaneTables, BorderLayout.CENTER);
    jTabbedPaneTables.add(jPanelKernelTablePanel,"Kernel");
    jTabbedPaneTables.add(jPanelBackTablePanel,"Background");
    jTabbedPaneTables.add(jPanelTimesTablePanel,"Times");

    jPanelKernelTablePanel.setLayout(borderLayoutKernelTablePanel);
    jPanelKernelTablePanel.add(kernelTablePanel, BorderLayout.CENTER);
    jPanelKernelTablePanel.add(jPanelControlKernel, BorderLayout.SOUTH);
    jPanelBackTablePanel.setLayout(borderLayoutBackTablePanel);
    jPanelBackTablePanel.add(backTablePanel, BorderLayout.CENTER);
    jPanelTimesTablePanel.setLayout(borderLayoutTimesTablePanel);
    jPanelTimesTablePanel.add(timesTablePanel, BorderLayout.CENTER);

    jPanelControlKernel.setLayout(gridlayoutControlKernel);

    jPanelControlKernel.add(jCheckBoxAutoTerms);
    jCheckBoxAutoTerms.setText("Auto Terms");

    jPanelControlKernel.add(jPanelKernelOrder);
    jPanelKernelOrder.setLayout(gridLayoutKernelOrder);
    jLabelKernelOrder.setHorizontalAlignment(SwingConstants.LEADING);
    jLabelKernelOrder.setText("Order");
    jPanelKernelOrder.add(jLabelKernelOrder);
    jPanelKernelOrder.add(jComboBoxKernelOrder);

    jPanelControlModel.setLayout(gridlayoutControlModel);
    jPanelControlModel.add(jComboBoxLinkSchemes);
    jPanelControlModel.add(jCheckBoxSelfRegulation);
    jCheckBoxSelfRegulation.setText("Self Regulation ");
    jCheckBoxSelfRegulation.setHorizontalAlignment(SwingConstants.RIGHT);
    jCheckBoxSelfRegulation.setHorizontalTextPosition(SwingConstants.LEADING);

    createPopupForTable();
  }

  /**
   * Both press and release are checked because Swing's popup trigger fires on different events on
   * different platforms.
   */
  private void createPopupForTable() {
    final JPopupMenu jPopupMenu = new JPopupMenu();

    JMenuItem Exponent = new JMenuItem("Exponent");
    Exponent.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SelectDefModel(_DefModelExp);
      }
    });
    jPopupMenu.add(Exponent);

    JMenuItem Inverse = new JMenuItem("Inverse");
    Inverse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SelectDefModel(_DefModelInv);
      }
    });
    jPopupMenu.add(Inverse);

    JMenuItem Polynom = new JMenuItem("Polynom");
    Polynom.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SelectDefModel(_DefModelPoly);
      }
    });
    jPopupMenu.add(Polynom);

    JMenuItem Differential = new JMenuItem("Differential");
    Differential.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SelectDefModel(_DefModelDiff);
      }
    });
    jPopupMenu.add(Differential);

    kernelTable.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        maybeShowPopup(me);
      }
      public void mouseReleased(MouseEvent me) {
        maybeShowPopup(me);
      }
      private void maybeShowPopup(MouseEvent me) {
        if (me.isPopupTrigger())
          jPopupMenu.show(me.getComponent(), me.getX(), me.getY());
      }
    });
  }

  /**
   * For every non-differential model the data rows are zeroed and one column is set: Exp and Inv
   * put 1 in their column, Poly puts the row number, so three rows give 0, 1, 2. Differential
   * leaves the table alone, since getKernelTable then ignores it.
   */
  private void SelectDefModel(int index){
    _DefModel = index;
    if (!isDifferential()){
      // mas[0] is the header row, so data row ii is written as mas[ii+1], and mas[0].length gives
      // the column count.
      Object [][] mas = kernelTable.getTableArray();
      for (int ii=0;ii<mas.length-1;ii++)
        for (int jj=0;jj<mas[0].length;jj++)
          mas[ii+1][jj] = new Double(0.0);
      if (index==_DefModelExp)
        for (int ii=0;ii<mas.length-1;ii++)
          mas[ii+1][_LMExp] = new Double(1.0);
      if (index==_DefModelInv)
      for (int ii=0;ii<mas.length-1;ii++)
        mas[ii+1][_LMInv] = new Double(1.0);
      if (index==_DefModelPoly)
      for (int ii=0;ii<mas.length-1;ii++)
        mas[ii+1][_LMPoly] = new Double(ii);
      kernelTable.repaint();
    }
    // Re-evaluates which controls are editable, because switching to or from Differential changes
    // that.
    setControlEnabled(true);
  }

  /**
   * Keys combine the caller's prefix, the class name and a field tag, so different panels sharing
   * one map do not collide; the current field values are passed along with each key.
   */
  public void SetDefaultMap(String name,TreeMap<String, String> treeMap) throws Exception {
    kernelTable.SetDefaultMap(name + getClassName() + "kernelTable",treeMap);
    backTable.SetDefaultMap(name + getClassName() + "BackTable",treeMap);
    timesTable.SetDefaultMap(name + getClassName() + "TimesTable",treeMap);
    _AutoTerms = Universal.MapValue(treeMap,name,getClassName(),s_AutoTerms,_AutoTerms);
    _KernelOrder = Universal.MapValue(treeMap,name,getClassName(),s_KernelOrder,_KernelOrder);
    _LinkScheme = Universal.MapValue(treeMap,name,getClassName(),s_LinkScheme,_LinkScheme);
    _SelfRegulation = Universal.MapValue(treeMap,name,getClassName(),s_SelfRegulation,_SelfRegulation);
  }

  /**
   * setSelectedIndex throws IllegalArgumentException if a loaded order or scheme index is outside
   * the combo box range.
   */
  public void setInFields() throws Exception{
    kernelTable.setInFields();
    backTable.setInFields();
    timesTable.setInFields();
    jCheckBoxAutoTerms.setSelected(_AutoTerms);
    jComboBoxKernelOrder.setSelectedIndex(_KernelOrder);
    jComboBoxLinkSchemes.setSelectedIndex(_LinkScheme);
    jCheckBoxSelfRegulation.setSelected(_SelfRegulation);
  }

  public void setUpFields() throws Exception{
    kernelTable.setUpFields();
    backTable.setUpFields();
    timesTable.setUpFields();
    _AutoTerms = jCheckBoxAutoTerms.isSelected();
    _KernelOrder = jComboBoxKernelOrder.getSelectedIndex();
    _LinkScheme = jComboBoxLinkSchemes.getSelectedIndex();
    _SelfRegulation = jCheckBoxSelfRegulation.isSelected();
  }

  /**
   * The write order (three tables, then Boolean, Integer, Integer, Boolean) must match readBinData
   * exactly; changing one requires the same change in the other.
   */
  public void writeBinData(ObjectOutputStream oos) throws Exception {
    kernelTable.writeBinData(oos);
    backTable.writeBinData(oos);
    timesTable.writeBinData(oos);
    oos.writeObject(new Boolean(_AutoTerms));
    oos.writeObject(new Integer(_KernelOrder));
    oos.writeObject(new Integer(_LinkScheme));
    oos.writeObject(new Boolean(_SelfRegulation));
  }

  public void readBinData(ObjectInputStream ois) throws Exception {
    kernelTable.readBinData(ois);
    backTable.readBinData(ois);
    timesTable.readBinData(ois);
    _AutoTerms = ((Boolean)ois.readObject()).booleanValue();
    _KernelOrder = ((Integer)ois.readObject()).intValue();
    _LinkScheme = ((Integer)ois.readObject()).intValue();
    _SelfRegulation = ((Boolean)ois.readObject()).booleanValue();
  }

  /**
   * Tables and Auto Terms stay disabled in Differential mode even when flag is true; order, scheme
   * and self-regulation follow flag alone.
   */
  public void setControlEnabled(boolean flag){
    boolean F = !isDifferential();
    kernelTable.setControlEnabled(flag&&F);
    kernelTablePanel.setControlEnabled(flag&&F);
    backTable.setControlEnabled(flag&&F);
    backTablePanel.setControlEnabled(flag&&F);
    timesTable.setControlEnabled(flag&&F);
    timesTablePanel.setControlEnabled(flag&&F);
    jCheckBoxAutoTerms.setEnabled(flag&&F);
    jComboBoxKernelOrder.setEnabled(flag);
    jComboBoxLinkSchemes.setEnabled(flag);
    jCheckBoxSelfRegulation.setEnabled(flag);
  }

  public void destroyFrame() {
    kernelTable.nullData();
    backTable.nullData();
    timesTable.nullData();
  }

  /**
   * Counts data rows with a nonzero exponent weight and, separately, with a nonzero inverse
   * weight, in both background and kernel tables; each count may not exceed the number of
   * times-table rows. Example: one times row but two kernel rows using exponents gives 2 > 1, so
   * false. Polynomial weights are not counted.
   */
  public boolean isModelCorrect(){
    if (isDifferential()) return true;
    Object [][] mas = getKernelTable();
    Object [][] mas2 = getBackTable();
    Object [][] mas3 = getTimeTable();
    boolean flag = true;
    int num = mas3.length-1;
    int count = 0;
    int count2 = 0;
    for (int ii=0;ii<mas2.length-1;ii++){
      if (((Double)mas2[ii+1][_LMExp]).doubleValue()!=0) count++;
      if (((Double)mas2[ii+1][_LMInv]).doubleValue()!=0) count2++;
    }
    if (count>num||count2>num) flag = false;
    count = 0;
    int count3 = 0;
    for (int ii=0;ii<mas.length-1;ii++){
      if (((Double)mas[ii+1][_LMExp]).doubleValue()!=0) count++;
      if (((Double)mas[ii+1][_LMInv]).doubleValue()!=0) count3++;
    }
    if (count>num||count3>num) flag = false;
    return flag;
  }

  /**
   * Requires baseFS.Time to be filled; every fraction is scaled by the last entry of Time.
   */
  public void prepareData(){
    timesTableArray = getTimeTable();
    ChTimes = new double[timesTableArray[0].length][timesTableArray.length-1];
    for (int jj=0;jj<timesTableArray[0].length;jj++)
      for (int ii=0;ii<timesTableArray.length-1;ii++)
        ChTimes[jj][ii] = ((Double)timesTableArray[ii+1][jj]).doubleValue()*baseFS.Time[baseFS.TimeSteps-1];
  }

  /**
   * Only the scaled times are dropped; defineRates needs prepareData again before it can run.
   */
  public void nullData(){
    ChTimes = null;
  }

  public Object [][] getKernelTable(){
    return isDifferential()?DifKernelTableArray:kernelTable.getTableArray();
  }
  public Object [][] getBackTable(){
    return isDifferential()?DifBackTableArray:backTable.getTableArray();
  }
  public Object [][] getTimeTable(){
    // In Differential mode the built-in default times array is returned, not the user's times
    // table.
    return isDifferential()?DefTimesTableArray:timesTable.getTableArray();
  }
  public boolean isDifferential(){
    return _DefModel==_DefModelDiff;
  }
  public boolean isAutoTerms(){
    return isDifferential()?false:_AutoTerms;
  }
  public boolean isSecondOrder(){
    return _KernelOrder==_2_Order;
  }
  public boolean isSelfRegulation(){
    return _SelfRegulation;
  }

  /**
   * Walks the same layout as getNumberParameters: all link blocks, experiment by experiment, then
   * all fuzzy blocks. Only link values add to strength[0]; fuzzy values are skipped. Returns the
   * offset after this block.
   */
  public int setLinks(double [] links,int ind,int numLinks,int numFuzzy,boolean Fuzzy,double [] strength){
    // strength[0] is overwritten, not accumulated. Example: 2 experiments, 3 links, second order:
    // 12 absolute values are summed, and ind advances by 12 plus numFuzzy*2 when Fuzzy is set.
    strength[0] = 0;
    for (int ii=0;ii<baseFS.NumberExperiments;ii++){
      for (int jj=0;jj<numLinks;jj++)
        strength[0]+=Math.abs(links[ind++]);
      if (isSecondOrder())
      for (int jj=0;jj<numLinks;jj++)
        strength[0]+=Math.abs(links[ind++]);
    }
    if (Fuzzy)
      ind+=numFuzzy*baseFS.NumberExperiments;
    return ind;
  }

  /**
   * Per experiment: links, again as many for second order, plus fuzzy terms. Example: 3 links,
   * second order, 2 fuzzy, 4 experiments gives (3+3+2)*4 = 32.
   */
  public int getNumberParameters(int numLinks,int numFuzzy,boolean Fuzzy){
    int num = numLinks;
    if (isSecondOrder()) num+=numLinks;
    if (Fuzzy) num += numFuzzy;
    return num*baseFS.NumberExperiments;
  }

  /**
   * The block [ind, ind+num) starts at 0, has no bounds and has its knocked markers cleared. The
   * link scheme then decides sharing, and Knockout also marks slots. Returns the first index after
   * the block.
   */
  public int getParameters(double [] Answer,double [] Initial,double [] Min,double [] Max,double [] knocked,int ind,int numLinks,int numFuzzy,boolean Fuzzy,int nodeFrom,int nodeTo){
    int num = getNumberParameters(numLinks,numFuzzy,Fuzzy);
    Arrays.fill(Initial,ind,ind+num,0.);
    Arrays.fill(Min,ind,ind+num,-Double.MAX_VALUE);
    Arrays.fill(Max,ind,ind+num,Double.MAX_VALUE);
    Arrays.fill(knocked,ind,ind+num,0);

    // Answer receives, for each slot, the absolute index of the parameter that fills it. Local
    // Nodes gives fresh parameters to experiments perturbing nodeFrom; Local Initials shares the
    // link parameters across all experiments; Local Kernels shares the fuzzy ones; Knockout also
    // treats nodeTo as local. Any other scheme leaves Answer untouched but still advances ind.
    if (_LinkScheme==_LinkSchemeLocalNodes){
      globalAll(Answer,ind,numLinks,numFuzzy,Fuzzy,nodeFrom,-1,false,false);
    }else
    if (_LinkScheme==_LinkSchemeLocalInitials){
      globalAll(Answer,ind,numLinks,numFuzzy,Fuzzy,nodeFrom,-1,true,false);
    }else
    if (_LinkScheme==_LinkSchemeLocalKernels){
      globalAll(Answer,ind,numLinks,numFuzzy,Fuzzy,nodeFrom,-1,false,true);
    }else
    if (_LinkScheme==_Knockout){
      globalAll(Answer,ind,numLinks,numFuzzy,Fuzzy,nodeFrom,nodeTo,false,false);
      LocalKnockout(knocked,ind,numLinks,nodeFrom,nodeTo);
    }
    ind += num;
    return ind;
  }

  /**
   * Slots (ind1) run over the full block in experiment order, while parameter indices (ind) are
   * packed, so shared slots reuse indices and the block may use fewer distinct parameters than
   * slots.
   */
  private void globalAll(double [] Answer,int ind,int numLinks,int numFuzzy,boolean Fuzzy,int nodeFrom,int nodeTo,boolean InitialGlob,boolean FuzzyGlob){
    int ind0 = ind;
    int ind1 = ind;
    int ind01 = ind;
    int num = numLinks*(isSecondOrder()?2:1);
    // Every experiment maps to the same num parameters starting at ind0, and nodeFrom is ignored.
    if (InitialGlob){
      for (int jj=0;jj<baseFS.NumberExperiments;jj++){
        ind = ind0;
        for (int ii=0;ii<numLinks;ii++)
          Answer[ind1++] = ind++;
        if (isSecondOrder())
        for (int ii=0;ii<numLinks;ii++)
          Answer[ind1++] = ind++;
      }
    }else{
      // Unperturbed experiments all reuse the indices from ind0. The second pass below then gives
      // each experiment that matches nodeFrom or nodeTo fresh indices, continuing from where the
      // shared ones end.
      for (int jj=0;jj<baseFS.NumberExperiments;jj++){
        // Example: ind 10, 2 links, first order, perturbed nodes {5,7,5}, nodeFrom 7. Pass one
        // maps slots 10-11 and 14-15 to 10-11; pass two maps slots 12-13 to 12-13. If every
        // experiment matches, ind stays at ind0 and pass two starts there.
        if (baseFS.LocalPerturbNodes[jj]==nodeFrom || baseFS.LocalPerturbNodes[jj]==nodeTo)
          ind1+=num;
        else{
          ind = ind0;
          for (int ii=0;ii<numLinks;ii++)
            Answer[ind1++] = ind++;
          if (isSecondOrder())
          for (int ii=0;ii<numLinks;ii++)
            Answer[ind1++] = ind++;
        }
      }
      ind1 = ind01;
      for (int jj=0;jj<baseFS.NumberExperiments;jj++){
        if (baseFS.LocalPerturbNodes[jj]==nodeFrom || baseFS.LocalPerturbNodes[jj]==nodeTo){
          for (int ii=0;ii<numLinks;ii++)
            Answer[ind1++] = ind++;
          if (isSecondOrder())
          for (int ii=0;ii<numLinks;ii++)
            Answer[ind1++] = ind++;
        }else
          ind1+=num;
      }
    }
    // Fuzzy slots follow all link slots, and their parameter indices continue after the last link
    // index used.
    if (Fuzzy){
      if (FuzzyGlob){
        ind0 = ind;
        for (int jj=0;jj<baseFS.NumberExperiments;jj++){
          ind = ind0;
          for (int ii=0;ii<numFuzzy;ii++)
            Answer[ind1++] = ind++;
        }
      }else{
        ind0 = ind;
        ind01 = ind1;
        for (int jj=0;jj<baseFS.NumberExperiments;jj++){
          if (baseFS.LocalPerturbNodes[jj]==nodeFrom || baseFS.LocalPerturbNodes[jj]==nodeTo)
            ind1+=numFuzzy;
          else{
            ind = ind0;
            for (int ii=0;ii<numFuzzy;ii++)
              Answer[ind1++] = ind++;
          }
        }
        ind1 = ind01;
        for (int jj=0;jj<baseFS.NumberExperiments;jj++){
          if (baseFS.LocalPerturbNodes[jj]==nodeFrom || baseFS.LocalPerturbNodes[jj]==nodeTo){
            for (int ii=0;ii<numFuzzy;ii++)
              Answer[ind1++] = ind++;
          }else
            ind1+=numFuzzy;
        }
      }
    }
  }

  /**
   * Marks with -1 only the link slots of experiments perturbing either node; fuzzy slots keep the
   * 0 set by getParameters.
   */
  private void LocalKnockout(double [] knocked,int ind,int numLinks,int nodeFrom,int nodeTo){
    int num = numLinks*(isSecondOrder()?2:1);
    for (int jj=0;jj<baseFS.NumberExperiments;jj++){
      if (baseFS.LocalPerturbNodes[jj]==nodeFrom || baseFS.LocalPerturbNodes[jj]==nodeTo){
        for (int ii=0;ii<numLinks;ii++)
          knocked[ind++] = -1;
        if (isSecondOrder())
        for (int ii=0;ii<numLinks;ii++)
          knocked[ind++] = -1;
      }else
        ind+=num;
    }
  }

  /**
   * Adds to Answer instead of assigning, so the caller must initialise it. Kernel arrays hold one
   * series per term, each TimeSteps long, so term kk of sample jj sits at num0 + jj +
   * kk*TimeSteps. Xex is read in the getNumberParameters layout: per experiment the links, the
   * second-order links, then per experiment the fuzzy terms.
   */
  public int getTheory(double [] Answer,double [] Xex,int ind,double [] ResKernelEX,double [] ResKernelInEX,int numLinks,double [] RexKernelEx,int numFuzzy,boolean Fuzzy){
    int num = baseFS.NumberExperiments;
    int num0;
    int num1;
    int num3;

    if (numLinks>0){
      for (int ii=0;ii<num;ii++){
        // MarkersI[ii] is the experiment's first sample in the concatenated series and
        // MarkersI[ii+1] is one past its last.
        num0 = baseFS.MarkersI[ii];
        num1 = baseFS.MarkersI[ii+1]-num0;
        for (int jj=0;jj<num1;jj++){
          double YY = 0;
          num3 = jj;
          for (int kk=0;kk<numLinks;kk++){
            YY += Xex[ind+kk]*ResKernelEX[num0+num3];
            num3 += baseFS.TimeSteps;
          }
          Answer[num0+jj] += YY;
        }
        ind+=numLinks;
        if (isSecondOrder()){
          for (int jj=0;jj<num1;jj++){
            double YY = 0;
            num3 = jj;
            for (int kk=0;kk<numLinks;kk++){
              YY += Xex[ind+kk]*ResKernelInEX[num0+num3];
              num3 += baseFS.TimeSteps;
            }
            Answer[num0+jj] += YY;
          }
          ind+=numLinks;
        }
      }
    }
    if (Fuzzy){
      for (int ii=0;ii<num;ii++){
        num0 = baseFS.MarkersI[ii];
        num1 = baseFS.MarkersI[ii+1]-num0;
        for (int jj=0;jj<num1;jj++){
          double YY = 0;
          num3 = jj;
          for (int kk=0;kk<numFuzzy;kk++){
            YY += Xex[ind+kk]*RexKernelEx[num0+num3];
            num3 += baseFS.TimeSteps;
          }
          Answer[num0+jj] += YY;
        }
        ind+=numFuzzy;
        // Still inside the fuzzy branch, Differential adds the first kernel series divided by each
        // time step, starting from the second sample.
        if (isDifferential()){
          for (int jj=1;jj<num1;jj++)
            Answer[num0+jj] += ResKernelEX[num0+jj]/(baseFS.Time[num0+jj]-baseFS.Time[num0+jj-1]);
        }
      }
    }
    return ind;
  }


  /**
   * For each experiment and each of NonLin terms, sample ii receives the trapezoid integral, from
   * the first sample to ii, of the kernel of the time lag times signal Num1 (times signal Num2
   * when Num2 is not -1). The kernel multiplies a power, a stretched exponential and an inverse
   * factor, each used only when its weight is nonzero.
   */
  public void Convol(double [] vKernel,int Num1,int Num2,int NonLin,double [] dPolyWeights,double [] dExpWeights,double [] dExpRates,double [] dInvWeights, double [] dInvRates){
    double [] integrand = new double[baseFS.TimeSteps];

    for (int nn=0;nn<baseFS.NumberExperiments;nn++){
      int num = baseFS.MarkersI[nn];
      int num2 = baseFS.MarkersI[nn+1]-num;
      // A single-sample experiment has nothing to integrate, so each term block takes the raw Num1
      // value.
      if (num2==1){
        int num4 = 0;
        for (int kk=0;kk<NonLin;kk++){
          vKernel[num+num4] = baseFS.Noisy[Num1][num];
          num4 += baseFS.TimeSteps;
        }
      }else{
        int num4 = 0;
        for (int kk=0;kk<NonLin;kk++){
          for (int ii=1;ii<num2;ii++){
            // integrand is reused for every ii; only entries 0..ii are written here and read
            // below. With all weights zero the kernel is 1.
            for (int jj=ii;jj>=0;jj--){
              double dT = baseFS.Time[num+ii]-baseFS.Time[num+jj];
              double dKer = 1.;
              if (dPolyWeights[kk]!=0){
                dKer *= Math.pow(dT,dPolyWeights[kk]);
              }
              if (dExpWeights[kk]!=0){
                dKer *= Math.exp(-Math.pow(dT*dExpRates[kk],dExpWeights[kk]));
              }
              if (dInvWeights[kk]!=0){
                dKer *= 1./(1+Math.pow(dT*dInvRates[kk],dInvWeights[kk]));
              }
              integrand[jj] = dKer * baseFS.Noisy[Num1][num+jj] * (Num2>-1 ? baseFS.Noisy[Num2][num+jj]:1.);
            }
            // trapezoidal integration of the kernel-weighted signal
            double Sum = 0;
            // Example: times 0,1,3 with a constant signal 2 give 4*0.5 = 2 at ii=1 and (4*2 +
            // 4*1)*0.5 = 6 at ii=2, the exact integral.
            for (int jj=ii;jj>=1;jj--)
              Sum+=(integrand[jj]+integrand[jj-1])*(baseFS.Time[num+jj]-baseFS.Time[num+jj-1]);
            vKernel[num+num4+ii] = Sum*0.5;
          }
          num4 += baseFS.TimeSteps;
        }
      }
    }
  }

  /**
   * One block only: the first sample of each experiment is 0 and later samples hold the step
   * length times the previous sample of Num1, times Num2 when given. Example: step 2 and value 3
   * with Num2 -1 give 6.
   */
  public void ConvolDifferential(double [] vKernel,int Num1,int Num2){
    for (int nn=0;nn<baseFS.NumberExperiments;nn++){
      int num = baseFS.MarkersI[nn];
      int num2 = baseFS.MarkersI[nn+1]-num;
      vKernel[num + 0] = 0;
      for (int ii=1;ii<num2;ii++){
        double fromValue = baseFS.Noisy[Num1][num+ii-1];
        double toValue = Num2>-1 ? baseFS.Noisy[Num2][num+ii-1]:1.;
        vKernel[num+ii] = (baseFS.Time[num+ii]-baseFS.Time[num+ii-1]) * fromValue * toValue;
      }
    }
  }

  /**
   * Lag dT is measured from the experiment's start time MarkersT[nn]; each of NonLin terms is
   * written TimeSteps further on. With all weights zero the value is 1; exponent weight 1, rate
   * 0.5 and dT 2 give exp(-1).
   */
  public void Background(double [] vBack,int NonLin,double [] dPolyWeights,double [] dExpWeights,double [] dExpRates,double [] dInvWeights, double [] dInvRates){
    for (int nn=0;nn<baseFS.NumberExperiments;nn++){
      int num = baseFS.MarkersI[nn];
      int num2 = baseFS.MarkersI[nn+1]-num;
      for (int ii=0;ii<num2;ii++){
        int num4 = ii;
        for (int jj=0;jj<NonLin;jj++){
          double dT = baseFS.Time[num+ii]-baseFS.MarkersT[nn];
          vBack[num+num4] = 1;
          if (dPolyWeights[jj]!=0)
            vBack[num+num4] *= Math.pow(dT,dPolyWeights[jj]);
          if (dExpWeights[jj]!=0)
            vBack[num+num4] *= Math.exp(-Math.pow(dT*dExpRates[jj],dExpWeights[jj]));
          if (dInvWeights[jj]!=0)
            vBack[num+num4] *= 1./(1+Math.pow(dT*dInvRates[jj],dInvWeights[jj]));
          num4 += baseFS.TimeSteps;
        }
      }
    }
  }

  /**
   * The whole array is cleared, then only each experiment's first sample is set to 1.
   */
  public void BackgroundDifferential(double [] vBack){
    Arrays.fill(vBack,0.);
    for (int nn=0;nn<baseFS.NumberExperiments;nn++)
      vBack[baseFS.MarkersI[nn] + 0] = 1;
  }

  /**
   * Collects every strictly increasing choice of maxIndex times-table data rows, each copied so
   * the shared ints buffer can be reused. Example: 3 rows, maxIndex 2 gives {0,1}, {0,2}, {1,2};
   * maxIndex 0 gives one empty array. Requires prepareData, since it reads timesTableArray.
   */
  public void recNumberTrials(Vector Answer,int [] ints,int Index,int MinIndex,int maxIndex){
    if (Index == maxIndex){
      int [] ints2 = new int[maxIndex];
      System.arraycopy(ints,0,ints2,0,maxIndex);
      Answer.add(ints2);
    }
    else{
      for (int ii = MinIndex; ii < timesTableArray.length-1; ii++) {
        ints[Index] = ii;
        recNumberTrials(Answer,ints,Index + 1, ii+1,maxIndex);
      }
    }
  }

  /**
   * Terms with a zero marker keep their rate; each nonzero marker consumes the next row of
   * combination ind. Column jj is a times column (0 exponent, 1 inverse), and a scaled time of 5
   * gives a rate of 0.2.
   */
  public void defineRates(int jj,Vector NumberTrials,int ind,double [] RatesOfTheExperiment,double [] dMarkers,int numTerms){
    int [] ints = (int[])NumberTrials.get(ind);
    int num = 0;
    for (int ii=0;ii<numTerms;ii++)
      if (dMarkers[ii]!=0)
        RatesOfTheExperiment[ii] = 1./ChTimes[jj][ints[num++]];

  }

}
