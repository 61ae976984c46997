/*
 * Base panel for an experiment's data: it remembers the data file name, offers Load Data and Save
 * Data menu items and tracks whether data is open. The name starts from the defaults map in
 * SetDefaultMap. Loading closes the old data, hands the chosen file to importData and asks the
 * MainFrame above it to refresh its controls, while saving hands the name to exportData. Imports
 * set isDataLoaded, and only openData turns that into isDataReady, which enables Save Data.
 * Subclasses override the import, export and menu hooks; the bodies here keep just the name and
 * the flags.
 */
package Data;

import Algorithms.MainFrame;
import Algorithms.Universal;

import Model.BaseModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The data of an experiment: its file, its load and save menu items, and whether it is open.
 */
public abstract class BaseData extends JPanel {

  /**
   * Empty means the file chooser opens with no file preselected.
   */
  protected String _FileName = "";
  private String s_FileName = "FileName";

  /**
   * Save Data is enabled only while this is true and no job runs.
   */
  public boolean isDataReady = false;
  /**
   * Set by an import and by an experiment that was saved with open data; openData opens nothing
   * without it.
   */
  private boolean isDataLoaded = false;

  private ImageIcon EmptyIcon = new ImageIcon(BaseModel.class.getResource("Empty.png"));
  private JMenuItem jMenuItemLoadData = new JMenuItem();
  private JMenuItem jMenuItemSaveData = new JMenuItem();

  public String getClassName() {
    return getClass().getName();
  }

  public BaseData() {
    jMenuItemLoadData.setText("Load Data ...");
    jMenuItemLoadData.setIcon(EmptyIcon);
    jMenuItemLoadData.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        LoadData_actionPerformed(true);
      }
    });
    jMenuItemSaveData.setText("Save Data ...");
    jMenuItemSaveData.setIcon(EmptyIcon);
    jMenuItemSaveData.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SaveData_actionPerformed();
      }
    });
  }

  /**
   * The name is read under prefix + class name + ".FileName"; when the map lacks that key, the
   * current name is stored there instead.
   */
  public void SetDefaultMap(String prefix, TreeMap<String, String> map) throws Exception {
    _FileName = Universal.MapValue(map, prefix, getClassName(), s_FileName, _FileName);
  }

  public void setInFields() throws Exception {}

  public void setUpFields() throws Exception {}

  public void setControlEnabled() {
    // The panel must sit inside a MainFrame, or this cast fails.
    boolean isRunning = ((MainFrame) getTopLevelAncestor()).getRunning();
    jMenuItemLoadData.setEnabled(!isRunning);
    jMenuItemSaveData.setEnabled(!isRunning && isDataReady);
  }

  public void openData() {
    if (isDataLoaded) isDataReady = true;
  }

  public void closeData() {
    isDataReady = false;
    isDataLoaded = false;
  }

  /**
   * Own fields only; subclasses write their data after them.
   */
  public void exportData(ObjectOutputStream out) throws Exception {
    // importData(ObjectInputStream) reads these two objects back in the same order, with the flag
    // landing in isDataLoaded, so both methods must change together.
    out.writeObject(_FileName);
    out.writeObject(new Boolean(isDataReady));
  }

  public void importData(ObjectInputStream in) throws Exception {
    _FileName = (String) in.readObject();
    isDataLoaded = ((Boolean) in.readObject()).booleanValue();
  }

  public void importData(String fileName, boolean noDataFile) throws Exception {
    _FileName = fileName;
    isDataLoaded = true;
  }

  public void exportData(String fileName, boolean noDataFile) throws Exception {
    _FileName = fileName;
  }

  public void importData(Object data) throws Exception {
    isDataLoaded = true;
  }

  /**
   * Delegating lets a subclass's exportData override serve the binary format too.
   */
  public void writeBinData(ObjectOutputStream out) throws Exception {
    exportData(out);
  }

  public void readBinData(ObjectInputStream in) throws Exception {
    importData(in);
  }

  public void setFileName(String fileName) {
    _FileName = fileName;
  }

  /**
   * With ask, a file chooser starting at the remembered name; the choice is remembered. Returns
   * null when cancelled.
   */
  public String getLoadFileName(boolean ask) {
    // Without ask, the remembered name is returned as it is, even when empty.
    if (!ask) return _FileName;
    String name = Universal.selectFileName(this, _FileName, null, JFileChooser.OPEN_DIALOG, true, true);
    if (name != null) _FileName = name;
    return name;
  }

  public void LoadData_actionPerformed(boolean ask) {
    String name = getLoadFileName(ask);
    if (name == null) return;
    // Closing first clears both flags, so a failed import leaves no data open.
    closeData();
    try {
      importData(name, false);
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(null, " Data File " + name + " can not be loaded.\n", "Error", JOptionPane.ERROR_MESSAGE);
    }
    ((MainFrame) getTopLevelAncestor()).setControl();
  }

  private void SaveData_actionPerformed() {
    String name = Universal.selectFileName(this, _FileName, null, JFileChooser.SAVE_DIALOG, true, true);
    if (name == null) return;
    try {
      exportData(name, false);
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(null, " Data File " + name + " can not be saved.\n", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void FillInMenuLoad(JMenu menu) {
    menu.add(jMenuItemLoadData);
  }

  public void FillInMenuSave(JMenu menu) {
    // The separator goes in only when the menu already has items above Save Data.
    if (menu.getItemCount() > 0) menu.addSeparator();
    menu.add(jMenuItemSaveData);
  }

  public void FillInMenuFile(JMenu menu) {}

  public void FillInMenuRun(JMenu menu) {}

  public void FillInMenuOptions(JMenu menu) {}

  public void FillInBatchMenuOptions(JMenu menu) {}

  public void FillInMenuHelp(JMenu menu) {}

  public void FillInToolBar(JToolBar toolBar) {}

  public void FillInBatchToolBar(JToolBar toolBar) {}

  public void FillInStatusBar(JPanel statusBar) {}

  public void FillInSaveOnExit(ArrayList<Component> panels) {}

  public String DoSaveOnExit() {
    return null;
  }

  public void destroyFrame() {
    removeAll();
  }
}
