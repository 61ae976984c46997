package Algorithms.Panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Option page: a table of {name, value} rows whose values are edited in place. An edited value is
 * written back into Options[row][1] with the type of the old value; text that does not parse
 * leaves the old value.
 */
public class OptionsPanelTable extends JPanel {

  private Object[][] Options;
  private JTable jTable;

  public OptionsPanelTable(Object[][] Options, String PageName) {
    this.Options = Options;
    setName(PageName);
    jbInit();
  }

  private void jbInit() {
    jTable = new JTable(new AbstractTableModel() {
      public int getColumnCount() { return 2; }
      public int getRowCount() { return Options.length; }
      public String getColumnName(int col) { return col == 0 ? "Option" : "Value"; }
      public Object getValueAt(int row, int col) { return Options[row][col]; }
      public boolean isCellEditable(int row, int col) { return col == 1; }
      public void setValueAt(Object aValue, int row, int col) {
        Object old = Options[row][1];
        String s = String.valueOf(aValue).trim();
        try {
          if (old instanceof Double) Options[row][1] = Double.valueOf(s);
          else if (old instanceof Integer) Options[row][1] = Integer.valueOf(s);
          else if (old instanceof Boolean) Options[row][1] = Boolean.valueOf(s);
          else Options[row][1] = String.valueOf(aValue);
        } catch (NumberFormatException e) {}
        fireTableCellUpdated(row, col);
      }
    }) {
      // Boolean values are shown and edited as check boxes; the others as text.
      public TableCellRenderer getCellRenderer(int row, int col) {
        if (col == 1 && Options[row][1] instanceof Boolean) return getDefaultRenderer(Boolean.class);
        return super.getCellRenderer(row, col);
      }
      public TableCellEditor getCellEditor(int row, int col) {
        if (col == 1 && Options[row][1] instanceof Boolean) return getDefaultEditor(Boolean.class);
        return super.getCellEditor(row, col);
      }
    };
    setLayout(new BorderLayout());
    add(new JScrollPane(jTable), BorderLayout.CENTER);
  }
}
