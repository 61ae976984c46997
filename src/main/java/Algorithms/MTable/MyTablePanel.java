/*
 * Wraps a MyTable in a scroll pane with a row of "+" and "-" buttons below it that grow or shrink
 * the table through the table's own row methods. Each button first commits any cell edit in
 * progress and only then calls the table, so the value being typed is kept before the row count
 * changes. setControlEnabled switches both buttons together.
 */
package Algorithms.MTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A MyTable in a scroll pane with buttons that add and remove a row.
 */
public class MyTablePanel extends JPanel {

  private MyTable table;
  private JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
  private JButton jButtonAdd = new JButton("+");
  private JButton jButtonRemove = new JButton("-");

  public MyTablePanel(MyTable table) {
    this.table = table;
    jbInit();
  }

  private void jbInit() {
    setLayout(new BorderLayout());
    add(new JScrollPane(table), BorderLayout.CENTER);
    add(jPanelButtons, BorderLayout.SOUTH);
    jButtonAdd.setToolTipText("Add Row");
    jButtonAdd.setMargin(new Insets(0, 6, 0, 6));
    jButtonAdd.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopEditing();
        table.IncrRowsManual();
      }
    });
    jButtonRemove.setToolTipText("Remove Row");
    jButtonRemove.setMargin(new Insets(0, 6, 0, 6));
    jButtonRemove.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopEditing();
        table.DecrRowsManual();
      }
    });
    jPanelButtons.add(jButtonAdd);
    jPanelButtons.add(jButtonRemove);
  }

  /**
   * isEditing is checked first because JTable hands out a cell editor only while a cell is being
   * edited.
   */
  private void stopEditing() {
    if (table.isEditing()) table.getCellEditor().stopCellEditing();
  }

  public void setControlEnabled(boolean flag) {
    jButtonAdd.setEnabled(flag);
    jButtonRemove.setEnabled(flag);
  }
}
