/*
 * Manages the experiment windows of one run of the program from a batch window that lists them and
 * can load many data files at once. Frames and FramePaths are parallel lists, each kept at the
 * same index as the frame's _FrameIndex, and CurrentFrame points into them. Every add, removal or
 * switch ends in UpdateMenuWindow, which rebuilds the list and each window's Window menu. Defaults
 * are read from a properties file at start, copied into each new window, and written back from the
 * current window's map when the program exits.
 */
package Main;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;

import Data.DataTableAffy;

import Model.PIModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Keeps the experiment windows: opens, removes and lists them, loads several data files at once
 * (one new experiment each) and keeps the defaults file.
 */
public class AppBatchFrame extends MainFrame {

  /**
   * Relative name, so the file is looked up in the working directory.
   */
  public static String DefaultsGroupFileName = "defaults";

  public AboutBox AB = null;

  private Vector<AppMainFrame> Frames = new Vector<AppMainFrame>();
  private Vector<String> FramePaths = new Vector<String>();
  private int CurrentFrame = -1;
  private int FrameCounter = 0;
  /**
   * Filled only by readDefaults; new windows get copies, so changes made in one window do not
   * reach it.
   */
  private TreeMap<String, String> DefaultsMap = new TreeMap<String, String>();

  private JList jListExperiments = new JList();
  private JButton jButtonLoadBatch = new JButton();

  public AppBatchFrame() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Defaults must be loaded before the first window is added, since addFrame copies them.
    readDefaults();
    AppMainFrame frame = new AppMainFrame(this);
    if (frame.getBaseModel() == null) {
      JOptionPane.showMessageDialog(null, "The model " + PIModel.s_ModelTypes[0] + " is not part of this program.",
                                    "Error", JOptionPane.ERROR_MESSAGE);
      System.exit(0);
    }
    AB = frame.getBaseModel().getAboutBox();
    // The about box serves as a splash while the first window is built and is hidden once that
    // window is shown.
    AB.Run(AboutBox._FrameLoading);
    setTitle(AB.getAppTitle() + " - Batch");
    setIconImage(AB.getAppIcon().getImage());
    addFrame(frame, null);
    AB.setVisible(false);
  }

  private void jbInit() throws Exception {
    setSize(400, 300);
    getContentPane().setLayout(new BorderLayout());
    jListExperiments.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jListExperiments.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int i = jListExperiments.getSelectedIndex();
        if (i > -1) VisibleChange(i, true);
      }
    });
    getContentPane().add(new JScrollPane(jListExperiments), BorderLayout.CENTER);
    jButtonLoadBatch.setText("Load Data Files ...");
    jButtonLoadBatch.setBorder(BorderFactory.createEtchedBorder());
    jButtonLoadBatch.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        LoadBatch_actionPerformed();
      }
    });
    getContentPane().add(jButtonLoadBatch, BorderLayout.SOUTH);
  }

  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    // super runs first so the close operation has taken effect and isVisible reports the new state
    // to the Batch check boxes.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) updateBatchButton();
  }

  private void readDefaults() {
    // A missing or unreadable file leaves the map as it was, which is empty at start.
    try {
      Properties p = new Properties();
      FileInputStream in = new FileInputStream(DefaultsGroupFileName);
      p.load(in);
      in.close();
      for (String key : p.stringPropertyNames()) DefaultsMap.put(key, p.getProperty(key));
    }
    catch (Exception e) {}
  }

  private void writeDefaults(TreeMap<String, String> map) {
    try {
      Properties p = new Properties();
      p.putAll(map);
      FileOutputStream out = new FileOutputStream(DefaultsGroupFileName);
      p.store(out, AB.getAppTitle());
      out.close();
    }
    catch (Exception e) {}
  }

  private AppMainFrame addFrame(AppMainFrame frame, String path) {
    Frames.add(frame);
    FramePaths.add(path);
    frame._FrameIndex = Frames.size() - 1;
    frame.setFrameName(frame._FrameIndex);
    // A copy, so settings changed in one window stay out of the shared defaults and out of the
    // other windows.
    frame.SetMap(new TreeMap<String, String>(DefaultsMap));
    frame.setVisible(true);
    frame.setControl();
    CurrentFrame = frame._FrameIndex;
    UpdateMenuWindow();
    return frame;
  }

  /**
   * A new experiment window; with a file, the experiment is loaded from it, and a file that can not
   * be loaded closes the window again.
   */
  public AppMainFrame CreateNewVisibleMicroAppFrame(String file) {
    AppMainFrame frame = addFrame(new AppMainFrame(this), file);
    if (file != null) {
      String message = frame.ImportExperiment(false);
      frame.setControl();
      if (message != null) {
        JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
        // The window stays when it is the only one, so the last window is not removed.
        if (Frames.size() > 1) removeFrame(frame._FrameIndex);
      }
    }
    return frame;
  }

  /**
   * Closes the current experiment; the last one is closed through the exit.
   */
  public void RemoveMicroAppFrame() {
    if (Frames.size() < 2) ExitMicroAppFrame();
    else removeFrame(CurrentFrame);
  }

  private void removeFrame(int index) {
    AppMainFrame frame = Frames.remove(index);
    FramePaths.remove(index);
    frame.setVisible(false);
    AppMainFrame.destroyFrame(frame);
    // Renumbering keeps each _FrameIndex equal to its position after the shift.
    for (int i = 0; i < Frames.size(); i++) Frames.get(i)._FrameIndex = i;
    // The window that moved into the gap becomes current, or else the new last one: removing index
    // 2 of three leaves two windows and selects index 1.
    VisibleChange(Math.min(index, Frames.size() - 1), true);
  }

  /**
   * Asks each experiment what to save; Cancel keeps the program running. Then saves, writes the
   * defaults from the current experiment and ends.
   */
  public void ExitMicroAppFrame() {
    for (int i = 0; i < Frames.size(); i++) {
      VisibleChange(i, true);
      // Any answer but OK stops the exit before anything is saved.
      if (Frames.get(i).SaveOnExit_actionPerformed() != JOptionPane.OK_OPTION) return;
    }
    String message = null;
    for (AppMainFrame frame : Frames) {
      String m = frame.DoSaveOnExit();
      if (m != null) message = (message == null) ? m : message + m;
    }
    if (message != null) JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
    // Defaults come from the current window's map only.
    writeDefaults(Frames.get(CurrentFrame).GetMap(null));
    System.exit(0);
  }

  public String getFrameAbsPath(int i) {
    String path = FramePaths.get(i);
    if (path == null) {
      // Unnamed experiments get "Experiment1", "Experiment2" and so on in the working directory;
      // the counter moves only when a name is made, and the name is kept for later calls.
      path = new File("Experiment" + String.valueOf(++FrameCounter)).getAbsolutePath();
      FramePaths.set(i, path);
    }
    return path;
  }

  /**
   * Makes experiment i the current one; with toFront its window is shown in front.
   */
  public void VisibleChange(int i, boolean toFront) {
    // Out-of-range indexes change nothing.
    if (i < 0 || i >= Frames.size()) return;
    CurrentFrame = i;
    if (toFront) {
      Frames.get(i).setVisible(true);
      Frames.get(i).toFront();
    }
    UpdateMenuWindow();
  }

  /**
   * The Window menu of every experiment and the batch list name all experiments, the current one
   * marked.
   */
  public void UpdateMenuWindow() {
    String[] names = new String[Frames.size()];
    for (int i = 0; i < Frames.size(); i++) names[i] = Frames.get(i).getFrameName();
    jListExperiments.setListData(names);
    if (CurrentFrame > -1) jListExperiments.setSelectedIndex(CurrentFrame);
    for (AppMainFrame frame : Frames) {
      frame.jMenuWindow.removeAll();
      for (int i = 0; i < Frames.size(); i++) {
        // Each item keeps the index it was built with; the menus are rebuilt after every change,
        // so these indexes stay current.
        final int index = i;
        JMenuItem item = new JMenuItem(names[i], (i == CurrentFrame) ? frame.SelectedIcon : frame.EmptyIcon);
        item.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            VisibleChange(index, true);
          }
        });
        frame.jMenuWindow.add(item);
      }
    }
  }

  public void updateBatchButton() {
    // Each window's Batch check box mirrors whether this window is shown.
    for (AppMainFrame frame : Frames) frame.jCheckBoxMenuItemBatch.setSelected(isVisible());
  }

  public void TitleChange() {
    for (AppMainFrame frame : Frames) frame.setTitle(AB.getAppTitle() + " - " + frame.getFrameName());
    UpdateMenuWindow();
  }

  public void setControl() {
    setControlEnabled();
  }

  public void setControlEnabled() {
    jButtonLoadBatch.setEnabled(!isRunning);
    jListExperiments.setEnabled(!isRunning);
  }

  /**
   * One new experiment for each chosen data file, named after it.
   */
  private void LoadBatch_actionPerformed() {
    // Files are chosen through the current window's data, which must be a DataTableAffy.
    DataTableAffy data = (DataTableAffy) Frames.get(CurrentFrame).getBaseData();
    String[] files = data.getBatchFileNames(this, null);
    if (files == null) return;
    for (int i = 0; i < files.length; i++) {
      AppMainFrame frame = CreateNewVisibleMicroAppFrame(null);
      // The path is set after creation so the window is named after its file and loading reads
      // that name without asking.
      FramePaths.set(frame._FrameIndex, files[i]);
      frame.setFrameName(frame._FrameIndex);
      frame.getBaseData().setFileName(files[i]);
      frame.getBaseData().LoadData_actionPerformed(false);
    }
    UpdateMenuWindow();
  }
}
