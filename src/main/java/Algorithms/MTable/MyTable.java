/*
 * Editable Swing table whose data lives in a 2-D Object array: row 0 holds the column headers and
 * rows 1 to _Rows hold the cell values. A template array supplies headers in its row 0 and default
 * cell values in row 1; the type of each default also picks that column's editor. When the
 * template has five rows, rows 2 to 4 give the spinner minimum, maximum and step. Changes to the
 * row count, template or combo lists go through makeUpTableArray, which rebuilds the array with
 * createTable, installs a fresh model over it and re-attaches the column editors. The row count
 * stays between rowMin and rowMax, and values can be loaded from a settings map or saved to and
 * restored from object streams.
 */
package Algorithms.MTable;

import Algorithms.Universal;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TreeMap;

import javax.swing.AbstractCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class MyTable extends JTable
{
  /**
   * Applied to every rendered cell component in prepareRenderer, so cells grey out together with
   * the table.
   */
  private boolean isEnabled = true;
  /**
   * When true, makeUpTableArray installs an empty model with no rows or columns instead of the
   * data model.
   */
  private boolean isCycling = false;
  /**
   * Key under which the row count is looked up in the settings map.
   */
  private String s_Rows = "Rows";
  /**
   * Current number of data rows; the array always has _Rows+1 rows because of the header row.
   */
  private int _Rows = 0;
  private int rowMin = 0;
  /**
   * -1 means the row count has no upper limit.
   */
  private int rowMax = -1;
  private String[][] comboBoxList = null;
  private Object[][] DefTableArray = null;
  private Object[][] TableArray    = null;



  public String getClassName()
  {
    return this.getClass().getName();
  }



  public MyTable(Object[][] A, int rowMin, int rowMax)
  {
    // Passing null for the combo lists means no String column gets a combo-box editor.
    this(A, rowMin, rowMax, null);
  }



  public MyTable(Object[][] A, int rowMin, int rowMax, String[][] comboBoxList)
  {
    super();
    DefTableArray = A;
    this.rowMin = rowMin;
    this._Rows  = rowMin;
    this.rowMax = rowMax;
    this.comboBoxList = comboBoxList;
    // TableArray is still null here, so the first build fills rowMin rows with template defaults.
    makeUpTableArray();
  }



  public void SetDefaultMap(String sect, TreeMap<String, String> MapData)
    throws Exception
  {
    // The row count is read first so that createTable resizes the array before cell values are
    // read, keeping existing rows and filling new ones with defaults.
    this._Rows = Universal.MapValue(MapData, sect, getClassName(), s_Rows, this._Rows);

    createTable();

    for (int j = 1; j < TableArray.length; j++)
    {
      for (int k = 0; k < DefTableArray[1].length; k++)
      {
        // Each cell key is the header plus the 1-based row number, e.g. header "Gain" in row 2
        // becomes "Gain2"; the current cell value is passed as the fallback.
        String param = (String)DefTableArray[0][k]+String.valueOf(j);

        // The type of the template default decides which typed lookup is used; a column whose
        // default has any other type keeps its current values.
        if (DefTableArray[1][k] instanceof Boolean)
        {
        TableArray[j][k] = new Boolean(Universal.MapValue(MapData, sect, getClassName(), param,
                         ((Boolean)TableArray[j][k]).booleanValue()));
        }

        if (DefTableArray[1][k] instanceof Integer)
        {
        TableArray[j][k] = new Integer(Universal.MapValue(MapData, sect, getClassName(), param,
                         ((Integer)TableArray[j][k]).intValue()));
        }

        if (DefTableArray[1][k] instanceof Double)
        {
        TableArray[j][k] = new Double(Universal.MapValue(MapData, sect, getClassName(), param,
                         ((Double)TableArray[j][k]).doubleValue()));
        }

        if (DefTableArray[1][k] instanceof String)
        {
        TableArray[j][k] = Universal.MapValue(MapData, sect, getClassName(), param,
                         (String)TableArray[j][k]);
        }

      }
    }

  }



  /**
   * Rebuilds the array and model at the current row count; values in rows that still fit are kept.
   */
  public void setInFields()
    throws Exception
  {
    makeUpTableArray();
  }



  public void setUpFields()
    throws Exception
  {
  }



  /**
   * Writes four objects in a fixed order that readBinData reads back in the same order; the
   * template and combo lists are not written.
   */
  public void writeBinData(ObjectOutputStream out)
    throws Exception
  {
    out.writeObject(this.TableArray);
    out.writeObject(new Integer(this._Rows));
    out.writeObject(new Integer(this.rowMin));
    out.writeObject(new Integer(this.rowMax));
  }



  /**
   * Each read casts to the type written by writeBinData, so a stream in any other layout fails
   * with a ClassCastException; no model event is fired here.
   */
  public void readBinData(ObjectInputStream in)
    throws Exception
  {
    this.TableArray = (Object[][])in.readObject();
    this._Rows = ((Integer)in.readObject()).intValue();
    this.rowMin = ((Integer)in.readObject()).intValue();
    this.rowMax = ((Integer)in.readObject()).intValue();
  }



  /**
   * The flag is stored for prepareRenderer and also disables the JTable itself, so both the cells
   * and editing are affected; repaint shows the change at once.
   */
  public void setControlEnabled(boolean s)
  {
    this.isEnabled = s;
    this.setEnabled(s);
    this.repaint();
  }



  /**
   * With TableArray null and _Rows 0, createTable leaves only the header row, and without combo
   * lists no String column gets a combo editor.
   */
  public void nullData()
  {
    TableArray = null;
    comboBoxList = null;
    this._Rows = 0;
    makeUpTableArray();
  }



  /**
   * Takes effect only at the next rebuild through makeUpTableArray.
   */
  public void setCycling(boolean isCycling)
  {
    this.isCycling = isCycling;
  }



  /**
   * Old values are dropped, so the rebuild restarts from the new template with only the header
   * row.
   */
  public void setDefTable(Object[][] defTable)
  {
    TableArray = null;
    this.DefTableArray = defTable;
    this._Rows = 0;
    makeUpTableArray();
  }



  /**
   * Rejects a minimum above a set maximum, or one below zero. Otherwise it raises the row count to
   * the new minimum if needed and rebuilds; e.g. rowMin 3 on a 1-row table adds 2 rows of
   * defaults.
   */
  public boolean setRowMin(int rowMin)
  {
    if (this.rowMax > -1 && rowMin > this.rowMax)
      return false;

    if (rowMin < 0)
      return false;

    this.rowMin = rowMin;

    if (rowMin > this._Rows)
      this._Rows = rowMin;

    makeUpTableArray();
    return true;
  }



  /**
   * -1 removes the upper bound. A maximum below the current count trims the table, dropping the
   * last rows and their values.
   */
  public boolean setRowMax(int rowMax)
  {
    if (rowMax > -1 && rowMax < this.rowMin)
      return false;

    this.rowMax = rowMax;

    if (rowMax > -1 && rowMax < this._Rows)
      this._Rows = rowMax;

    makeUpTableArray();
    return true;
  }



  public void setComboBoxList(String[][] comboBoxList)
  {
    this.comboBoxList = comboBoxList;
    makeUpTableArray();
  }



  public String[][] getComboBoxList()
  {
    return this.comboBoxList;
  }



  /**
   * Returns the live array, so writes to it bypass the model and fire no table events.
   */
  public Object[][] getTableArray()
  {
    return this.TableArray;
  }



  /**
   * Called by the model after each cell edit with the 0-based data row; it does nothing here so
   * subclasses can react.
   */
  protected void setValueAtTableArray(Object aValue, int rowIndex, int columnIndex)
  {
  }



  /**
   * Copies as many existing rows as fit into the new array and fills the rest with template
   * defaults, sharing the default objects rather than copying them. E.g. with 3 old rows and _Rows
   * 5, rows 1 to 3 are copied and rows 4 and 5 get defaults; with _Rows 2, row 3 is dropped.
   */
  private void createTable()
  {
    Object[][] TA = new Object[_Rows+1][DefTableArray[0].length];

    for (int j = 0; j < DefTableArray[0].length; j++)
    {
      TA[0][j] = DefTableArray[0][j];
    }


    if (TableArray == null)
    {
      for (int j = 0; j < _Rows; j++)
      {
        for (int k = 0; k < DefTableArray[1].length; k++)
        {
          TA[j+1][k] = DefTableArray[1][k];
        }
      }
    }
    else
    {
      int Rows = Math.min(_Rows, TableArray.length-1);

      for (int j = 0; j < Rows; j++)
      {
        for (int k = 0; k < DefTableArray[1].length; k++)
        {
          TA[j+1][k] = TableArray[j+1][k];
        }
      }

      for (int j = TableArray.length-1; j < _Rows; j++)
      {
        for (int k = 0; k < DefTableArray[0].length; k++)
        {
          TA[j+1][k] = DefTableArray[1][k];
        }
      }
    }


    TableArray  = TA;
    _Rows = TableArray.length - 1;

  }



  /**
   * Every rebuild creates a new model and new editors, so editors set earlier on the column model
   * are replaced each time.
   */
  private void makeUpTableArray()
  {
    createTable();

    if (isCycling)
    {
      // The empty model hides all data while cycling, and no editors are attached.
      setModel(new javax.swing.table.AbstractTableModel()
        {
          public int getColumnCount(){return 0;}
          public int getRowCount()   {return 0;}
          public Object getValueAt(int row, int col) {return "";}
        }
      );

      return;
    }

    setModel(new javax.swing.table.AbstractTableModel()
      {
        public int    getColumnCount() {return (TableArray == null) ? 0 : TableArray[0].length;}
        public int    getRowCount()    {return (TableArray == null) ? 0 : TableArray.length-1;}
        public String getColumnName(int col) {return (TableArray == null) ? "" : String.valueOf(TableArray[0][col]);}
        // A view row r maps to array row r+1, skipping the header row.
        public Object getValueAt(int row, int col) {return (TableArray == null) ? "" : TableArray[row+1][col];}
        // The column class comes from the first data row's value, so Boolean columns get JTable's
        // check-box renderer and editor.
        public Class  getColumnClass(int col) {return getValueAt(0,col).getClass();}
        public boolean isCellEditable(int row, int col) {return true;}
        public void setValueAt(Object aValue, int row, int col)
        {
          if (TableArray != null)
          {
          // Writes straight into the array, then calls the subclass hook, then notifies listeners
          // so the cell repaints.
          TableArray[row+1][col] = aValue;
          setValueAtTableArray(aValue, row, col);
          fireTableCellUpdated(row, col);
          }
        }

      }
    );

    // Editors are attached only when there is at least one data row.
    if (TableArray.length > 1)
    {
      for (int j = 0; j < TableArray[0].length; j++)
      {
        if (DefTableArray[1][j] instanceof Integer)
        {
          JSpinner jSpinner = null;
          SpinnerNumberModel model = null;

          // A five-row template gives the value, minimum, maximum and step from rows 1 to 4;
          // otherwise the spinner starts at the default with minimum 0, no maximum and step 1.
          if (DefTableArray.length == 5)
          model = new SpinnerNumberModel((Integer)DefTableArray[1][j],
                                         (Integer)DefTableArray[2][j],
                                         (Integer)DefTableArray[3][j],
                                         (Integer)DefTableArray[4][j]
                                        );
          else
          model = new SpinnerNumberModel(((Integer)DefTableArray[1][j]).intValue(),
                                         new Integer(0),
                                         null,
                                         new Integer(1)
                                        );

          getColumnModel().getColumn(j).setCellEditor(new JSpinnerEditor(model));
        }
        else
        if (DefTableArray[1][j] instanceof Double)
        {
          JSpinner jSpinner = null;
          SpinnerNumberModel model = null;

          // Same rule as for Integer columns, using Double bounds.
          if (DefTableArray.length == 5)
          model = new SpinnerNumberModel((Double)DefTableArray[1][j],
                                         (Double)DefTableArray[2][j],
                                         (Double)DefTableArray[3][j],
                                         (Double)DefTableArray[4][j]
                                        );
          else
          model = new SpinnerNumberModel(((Double)DefTableArray[1][j]).doubleValue(),
                                         new Double(0),
                                         null,
                                         new Double(1)
                                        );

          getColumnModel().getColumn(j).setCellEditor(new JSpinnerEditor(model));
        }
        else
        if (DefTableArray[1][j] instanceof String)
        {
          // A String column gets a combo box only when a list exists at its column index;
          // otherwise JTable's default text editor stays.
          if (comboBoxList != null && comboBoxList[j] != null)
            getColumnModel().getColumn(j).setCellEditor(new JComboBoxEditor(comboBoxList[j]));
        }

      }
    }

  }



  /**
   * Adds a row only if rowMax allows it, then rebuilds; IncrRows alone changes only the count, so
   * callers that batch changes must rebuild themselves.
   */
  public void IncrRowsManual()
  {
    if (IncrRows())
      makeUpTableArray();
  }



  /**
   * E.g. with rowMax 4 and 4 rows this returns false, while rowMax -1 never blocks.
   */
  public boolean IncrRows()
  {
    if (rowMax > -1 && this._Rows+1 > rowMax)
      return false;

    this._Rows++;
    return true;
  }



  public void DecrRowsManual()
  {
    if (DecrRows())
      makeUpTableArray();
  }



  /**
   * Never lets the count go below rowMin.
   */
  public boolean DecrRows()
  {
    if (this._Rows-1 < rowMin)
      return false;

    this._Rows--;
    return true;
  }



  /**
   * Shrinks the count to rowMin, grows it one row at a time up to the request (capped by rowMax),
   * then rebuilds once on the event dispatch thread. Rows that survive keep their values because
   * the array is rebuilt only at the end. E.g. with rowMin 1, rowMax 5 and a request of 8 the
   * table gets 5 rows; a request below rowMin gives rowMin rows.
   */
  public void setRowsCount(final int newRowsCount)
  {
    try
    {
    if (!SwingUtilities.isEventDispatchThread())
    {
      SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
            while ( DecrRows() ){}

            for (int k = _Rows; k < newRowsCount; k++)
            {
              IncrRows();
            }

            makeUpTableArray();
          }
        }
      );
    }
    else
    {
      while ( DecrRows() ){}

      for (int k = _Rows; k < newRowsCount; k++)
      {
        IncrRows();
      }

      makeUpTableArray();
    }
    }
    catch(InvocationTargetException ex){}
    catch(InterruptedException ex){}
  }



  /**
   * The component is reused for every cell, so the flag is set on each call.
   */
  public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
  {
    Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
    c.setEnabled(isEnabled);
    return c;
  }



  /**
   * The combo box shows the value read from TableArray, not the value argument JTable passes in.
   */
  class JComboBoxEditor extends AbstractCellEditor
    implements javax.swing.table.TableCellEditor, ActionListener
  {
    private javax.swing.JComboBox jComboBox = null;



    public JComboBoxEditor(String[] boxItem)
    {
    jComboBox = new javax.swing.JComboBox(boxItem);
    }



    public void actionPerformed(ActionEvent e)
    {
    }



    public Object getCellEditorValue()
    {
    return jComboBox.getSelectedItem();
    }



    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int colIndex)
    {
    // rowIndex is a view row, so it maps to array row rowIndex+1.
    jComboBox.setSelectedItem(TableArray[rowIndex+1][colIndex]);
    return jComboBox;
    }



  }



  /**
   * Spinner cell editor over one shared JSpinner whose number model is built per column in
   * makeUpTableArray.
   */
  class JSpinnerEditor extends AbstractCellEditor
    implements javax.swing.table.TableCellEditor, ActionListener
  {
    private JSpinner jSpinner = null;



    public JSpinnerEditor(SpinnerNumberModel model)
    {
    jSpinner = new JSpinner(model);
    }



    public void actionPerformed(ActionEvent e)
    {
    }



    public Object getCellEditorValue()
    {
    return jSpinner.getValue();
    }



    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int colIndex)
    {
    // A value that is not a Number makes the spinner model throw IllegalArgumentException.
    jSpinner.setValue(TableArray[rowIndex+1][colIndex]);
    return jSpinner;
    }



  }



}
