/*
 * Modal dialog with no owner whose centre holds one option page. setDefaultButtons adds an OK
 * button that commits any table cell still being edited on the page and then disposes the dialog.
 * Callers add the page and the buttons before showing it.
 */
package Algorithms.Panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Modal dialog that shows an option page.
 */
public class OptionsDialog extends JDialog {

  private JPanel jPanelPages = new JPanel(new BorderLayout());

  public OptionsDialog() {
    super((Frame) null, true);
    jbInit();
  }

  private void jbInit() {
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(jPanelPages, BorderLayout.CENTER);
  }

  /**
   * BorderLayout keeps one component per region, so a later page takes the centre over from an
   * earlier one.
   */
  public void addOptionPanel(JPanel panel) {
    jPanelPages.add(panel, BorderLayout.CENTER);
  }

  public void setDefaultButtons() {
    JButton jButtonOK = new JButton("OK");
    jButtonOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopEditing(jPanelPages);
        dispose();
      }
    });
    JPanel jPanelButtons = new JPanel();
    jPanelButtons.add(jButtonOK);
    getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
  }

  /**
   * Commits the value being typed in any table of the page.
   */
  private void stopEditing(Container c) {
    // Every Swing component is a Container, so the walk reaches each descendant, tables nested in
    // scroll panes included.
    for (Component comp : c.getComponents()) {
      if (comp instanceof JTable && ((JTable) comp).isEditing())
        ((JTable) comp).getCellEditor().stopCellEditing();
      if (comp instanceof Container) stopEditing((Container) comp);
    }
  }
}
