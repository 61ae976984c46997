package Algorithms.Panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Option page: a table of {name, Double value} rows whose values are edited in place. An edited
 * value is written back into Options[row][1]; text that does not parse leaves the old value.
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
        try {
          Options[row][1] = Double.valueOf(String.valueOf(aValue).trim());
        } catch (NumberFormatException e) {}
        fireTableCellUpdated(row, col);
      }
    });
    setLayout(new BorderLayout());
    add(new JScrollPane(jTable), BorderLayout.CENTER);
  }
}
