/*
 * Lays out a model as a horizontal split with the analysis panel on the left and the data panel on
 * the right, and keeps the divider position in _SplitPane. That value moves between the defaults
 * map, the live divider and a binary stream. setUpFields must run before writeBinData so the
 * current divider is saved, and readBinData before setInFields so it is applied. Subclasses supply
 * the about box, data, global settings and the analysis save. The base class adds only the Save
 * Analysis item and enables it from the result and running state; the other FillIn hooks are
 * empty.
 */
package Model;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Universal;

import Data.BaseData;

import java.awt.BorderLayout;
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
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

/**
 * A model of an experiment: its analysis panel beside its data panel, and the menus both add to
 * the experiment window.
 */
public abstract class BaseModel extends JPanel {

  protected JPanel jPanelAnalys = new JPanel();
  protected JPanel jPanelData = new JPanel();
  /**
   * Only false is set here; setControlEnabled uses it with the window's running state to enable
   * Save Analysis.
   */
  protected boolean ReadyToPaintRes = false;

  private String s_SplitPane = "SplitPane";
  /**
   * Divider position in pixels, 420 until defaults or saved data replace it.
   */
  private int _SplitPane = 420;

  /**
   * Loaded relative to the Model package, giving the menu item a blank icon.
   */
  private ImageIcon EmptyIcon = new ImageIcon(BaseModel.class.getResource("Empty.png"));
  private JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPanelAnalys, jPanelData);
  private JMenuItem jMenuItemSaveAnalysis = new JMenuItem();
  /**
   * Last chosen file name, offered as the default in the next save dialog; it starts empty.
   */
  private String _AnalysisName = "";

  public abstract AboutBox getAboutBox();
  public abstract BaseData getBaseData();
  public abstract BaseGlobal getBaseGlobal();
  /**
   * Any exception thrown here becomes the error dialog in SaveAnalysis_actionPerformed.
   */
  protected abstract void SaveAnalysis(String Path) throws Exception;

  public String getClassName() {
    return getClass().getName();
  }

  public BaseModel() {
    setLayout(new BorderLayout());
    add(jSplitPane, BorderLayout.CENTER);
    jPanelAnalys.setLayout(new BorderLayout());
    jPanelData.setLayout(new BorderLayout());
    jSplitPane.setDividerLocation(_SplitPane);
    jMenuItemSaveAnalysis.setText("Save Analysis ...");
    jMenuItemSaveAnalysis.setIcon(EmptyIcon);
    jMenuItemSaveAnalysis.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SaveAnalysis_actionPerformed();
      }
    });
  }

  /**
   * The key is built from the prefix, the runtime class name and "SplitPane", so each concrete
   * model has its own entry; only the field changes, and setInFields moves the divider.
   */
  public void SetDefaultMap(String prefix, TreeMap<String, String> map) throws Exception {
    _SplitPane = Universal.MapValue(map, prefix, getClassName(), s_SplitPane, _SplitPane);
  }

  public void setInFields() throws Exception {
    jSplitPane.setDividerLocation(_SplitPane);
  }

  public void setUpFields() throws Exception {
    _SplitPane = jSplitPane.getDividerLocation();
  }

  public void writeBinData(ObjectOutputStream out) throws Exception {
    // Exactly one Integer is written; readBinData must read the same.
    out.writeObject(new Integer(_SplitPane));
  }

  public void readBinData(ObjectInputStream in) throws Exception {
    _SplitPane = ((Integer) in.readObject()).intValue();
  }

  private void SaveAnalysis_actionPerformed() {
    String name = Universal.selectFileName(this, _AnalysisName, null, JFileChooser.SAVE_DIALOG, true, true);
    // A null name leaves everything unchanged, including the remembered name.
    if (name == null) return;
    // Stored before saving, so a failed save still offers this name next time.
    _AnalysisName = name;
    try {
      SaveAnalysis(name);
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(null, " Analysis " + name + " can not be saved.\n", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void FillInSaveOnExit(ArrayList<Component> panels) {}

  public String DoSaveOnExit() {
    return null;
  }

  public void FillInMenuFile(JMenu menu) {}

  public void FillInMenuSave(JMenu menu) {
    menu.add(jMenuItemSaveAnalysis);
  }

  public void FillInMenuLoad(JMenu menu) {}

  public void FillInMenuRun(JMenu menu) {}

  public void FillInMenuOptions(JMenu menu) {}

  public void FillInBatchMenuOptions(JMenu menu) {}

  public void FillInMenuHelp(JMenu menu) {}

  public void FillInToolBar(JToolBar toolBar) {}

  public void FillInBatchToolBar(JToolBar toolBar) {}

  public void FillInStatusBar(JPanel statusBar) {}

  public void setControlEnabled() {
    // The model must sit inside a MainFrame here, or the cast or the call fails.
    boolean isRunning = ((MainFrame) getTopLevelAncestor()).getRunning();
    jMenuItemSaveAnalysis.setEnabled(ReadyToPaintRes && !isRunning);
  }

  /**
   * New data has no results yet.
   */
  public void openData() {
    ReadyToPaintRes = false;
  }

  public void closeData() {
    ReadyToPaintRes = false;
  }

  public void destroyFrame() {
    // Takes out the split pane, so the panel shows nothing afterwards.
    removeAll();
  }
}
