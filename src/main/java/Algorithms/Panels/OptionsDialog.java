package Algorithms.Panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * Modal dialog of option pages: one page is shown as it is, several as tabs named by the pages.
 */
public class OptionsDialog extends JDialog {

  private ArrayList<JPanel> pages = new ArrayList<JPanel>();
  private JPanel jPanelPages = new JPanel(new BorderLayout());

  public OptionsDialog() {
    super((Frame) null, true);
    jbInit();
  }

  private void jbInit() {
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(jPanelPages, BorderLayout.CENTER);
  }

  public void addOptionPanel(JPanel panel) {
    pages.add(panel);
    jPanelPages.removeAll();
    if (pages.size() == 1) {
      jPanelPages.add(panel, BorderLayout.CENTER);
    } else {
      JTabbedPane jTabbedPane = new JTabbedPane();
      for (JPanel page : pages) jTabbedPane.add(page, page.getName());
      jPanelPages.add(jTabbedPane, BorderLayout.CENTER);
    }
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
   * Commits the value being typed in any table of the pages.
   */
  private void stopEditing(Container c) {
    for (Component comp : c.getComponents()) {
      if (comp instanceof JTable && ((JTable) comp).isEditing())
        ((JTable) comp).getCellEditor().stopCellEditing();
      if (comp instanceof Container) stopEditing((Container) comp);
    }
  }
}
