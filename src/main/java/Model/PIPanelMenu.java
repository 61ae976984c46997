package Model;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * A panel with a menu of the model types, the selected one checked.
 */
public class PIPanelMenu extends JPanel {

  private JMenu jMenuModels = new JMenu("Model");

  public PIPanelMenu(String[] ModelTypes, int Selected) {
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < ModelTypes.length; i++) {
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(ModelTypes[i], i == Selected);
      group.add(item);
      jMenuModels.add(item);
    }
  }

  public JMenu getMenu() {
    return jMenuModels;
  }
}
