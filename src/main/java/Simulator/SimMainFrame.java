/*
 * Builds the window around a Simulator_2 panel, with the toolbar on top, the simulator in the
 * centre and the simulator's status label at the bottom. The menu items and toolbar buttons for
 * Run, Stop and Send share three handlers. setControlEnabled enables them from the running,
 * stoppable and isReadyToSend flags, then passes control to the simulator. The frame size and the
 * simulator's own settings go through the defaults map, the live window and a binary stream,
 * always frame first and simulator second.
 */
package Simulator;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Universal;

import Model.BaseModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * The simulator window: File, Run and Help menus, a toolbar and a status bar around a simulator.
 * Closing it hides it.
 */
public class SimMainFrame extends MainFrame {

  /**
   * Set from outside; it only takes effect on the controls when setControlEnabled runs next.
   */
  public boolean isReadyToSend = false;

  /**
   * Given in the constructor; every handler dereferences it.
   */
  private Simulator_2 Simulator = null;

  private String s_FrameWidth = "Frame Width";
  private int _FrameWidth = 1000;
  private String s_FrameHeight = "Frame Height";
  /**
   * Default window size of 1000 by 700 until defaults or saved data replace it.
   */
  private int _FrameHeight = 700;

  /**
   * Icons load through BaseModel.class, so they are found relative to the Model package; Send uses
   * RunStep.png.
   */
  private ImageIcon EmptyIcon = new ImageIcon(BaseModel.class.getResource("Empty.png"));
  private ImageIcon RunIcon = new ImageIcon(BaseModel.class.getResource("Run.png"));
  private ImageIcon StopIcon = new ImageIcon(BaseModel.class.getResource("Stop.png"));
  private ImageIcon SendIcon = new ImageIcon(BaseModel.class.getResource("RunStep.png"));

  private JMenuBar jMenuBar1 = new JMenuBar();
  private JMenu jMenuFile = new JMenu("File");
  private JMenu jMenuRun = new JMenu("Run");
  private JMenu jMenuHelp = new JMenu("Help");
  private JMenuItem jMenuItemClose = new JMenuItem();
  private JMenuItem jMenuItemRun = new JMenuItem();
  private JMenuItem jMenuItemStop = new JMenuItem();
  private JMenuItem jMenuItemSend = new JMenuItem();
  private JMenuItem jMenuItemAbout = new JMenuItem();
  private JButton jButtonRun = new JButton();
  private JButton jButtonStop = new JButton();
  private JButton jButtonSend = new JButton();
  private JToolBar jToolBar1 = new JToolBar();
  private JPanel jStatusBar = new JPanel();

  public String getClassName() {
    return getClass().getName();
  }

  public SimMainFrame(Simulator_2 Simulator) {
    this.Simulator = Simulator;
    // The back reference is set before jbInit, so it is in place while the window is built.
    Simulator.SF = this;
    try {
      jbInit();
    }
    catch (Exception e) {
    }
  }

  private void jbInit() throws Exception {
    // Closing only hides the window, so the simulator and its state remain and it can be shown
    // again.
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    // getAboutBox must return an about box with an icon here, or building stops at this point.
    setTitle(Simulator.getAboutBox().getAppTitle());
    setIconImage(Simulator.getAboutBox().getAppIcon().getImage());
    // Uses the size fields as they are at construction; later defaults reach the window only
    // through setInFields.
    setSize(_FrameWidth, _FrameHeight);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(jToolBar1, BorderLayout.NORTH);
    getContentPane().add(Simulator, BorderLayout.CENTER);
    getContentPane().add(jStatusBar, BorderLayout.SOUTH);
    jStatusBar.setLayout(new BorderLayout());
    jStatusBar.setBorder(BorderFactory.createEtchedBorder());
    jStatusBar.add(Simulator.jLabelStatusBar, BorderLayout.CENTER);

    jMenuItemClose.setText("Close");
    jMenuItemClose.setIcon(EmptyIcon);
    jMenuItemClose.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Hides the window, the same as closing it.
        setVisible(false);
      }
    });
    jMenuItemRun.setText("Run");
    jMenuItemRun.setIcon(RunIcon);
    // F5 is bound only to the menu item; the toolbar button calls the same handler.
    jMenuItemRun.setAccelerator(KeyStroke.getKeyStroke("F5"));
    jMenuItemRun.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Run_actionPerformed();
      }
    });
    jMenuItemStop.setText("Stop");
    jMenuItemStop.setIcon(StopIcon);
    jMenuItemStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Stop_actionPerformed();
      }
    });
    jMenuItemSend.setText("Send");
    jMenuItemSend.setIcon(SendIcon);
    jMenuItemSend.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Send_actionPerformed();
      }
    });
    jMenuItemAbout.setText("About");
    jMenuItemAbout.setIcon(EmptyIcon);
    jMenuItemAbout.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Simulator.getAboutBox().Run(AboutBox._FrameAbout);
      }
    });
    jButtonRun.setIcon(RunIcon);
    jButtonRun.setToolTipText("Run");
    jButtonRun.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Run_actionPerformed();
      }
    });
    jButtonStop.setIcon(StopIcon);
    jButtonStop.setToolTipText("Stop");
    jButtonStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Stop_actionPerformed();
      }
    });
    jButtonSend.setIcon(SendIcon);
    jButtonSend.setToolTipText("Send");
    jButtonSend.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Send_actionPerformed();
      }
    });

    // The simulator's own File entries come first, then a separator and Close last.
    Simulator.FillInMenuFile(jMenuFile);
    jMenuFile.addSeparator();
    jMenuFile.add(jMenuItemClose);
    jMenuRun.add(jMenuItemRun);
    jMenuRun.add(jMenuItemStop);
    jMenuRun.addSeparator();
    jMenuRun.add(jMenuItemSend);
    jMenuHelp.add(jMenuItemAbout);
    jMenuBar1.add(jMenuFile);
    jMenuBar1.add(jMenuRun);
    jMenuBar1.add(jMenuHelp);
    setJMenuBar(jMenuBar1);
    jToolBar1.add(jButtonRun);
    jToolBar1.add(jButtonStop);
    jToolBar1.addSeparator();
    jToolBar1.add(jButtonSend);
  }

  private void Run_actionPerformed() {
    try {
      // setUpFields runs before RunSimulate; an exception from either gives the same dialog
      // without its detail.
      Simulator.setUpFields();
      Simulator.RunSimulate();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(null, "Simulation can not be started.\n", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void Stop_actionPerformed() {
    try {
      // Failures while stopping are ignored without a message.
      Simulator.StopSimulate();
    }
    catch (Exception e) {
    }
  }

  private void Send_actionPerformed() {
    try {
      // The exception's detail is dropped; only a generic error dialog appears.
      Simulator.FromSimulator();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(null, "The data can not be sent.\n", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void setRunning(boolean run) {
    // The controls are recomputed right after MainFrame's own setRunning.
    super.setRunning(run);
    setControlEnabled();
  }

  public void setControl() {
    setControlEnabled();
  }

  public void setControlEnabled() {
    // For example, running with isStoppable false disables Run, Stop, Send and Close; idle with
    // isReadyToSend false enables Run and Close only, and About stays enabled throughout.
    jMenuItemRun.setEnabled(!isRunning);
    jButtonRun.setEnabled(!isRunning);
    jMenuItemStop.setEnabled(isRunning && isStoppable);
    jButtonStop.setEnabled(isRunning && isStoppable);
    jMenuItemSend.setEnabled(isReadyToSend && !isRunning);
    jButtonSend.setEnabled(isReadyToSend && !isRunning);
    jMenuItemClose.setEnabled(!isRunning);
    // The simulator updates its own controls after the frame's.
    Simulator.setControlEnabled();
  }

  public void SetDefaultMap(String prefix, TreeMap<String, String> map) throws Exception {
    // Keys combine the prefix, this class name and "Frame Width" or "Frame Height"; the simulator
    // then reads its defaults with the same prefix.
    _FrameWidth = Universal.MapValue(map, prefix, getClassName(), s_FrameWidth, _FrameWidth);
    _FrameHeight = Universal.MapValue(map, prefix, getClassName(), s_FrameHeight, _FrameHeight);
    Simulator.SetDefaultMap(prefix, map);
  }

  public void setInFields() throws Exception {
    setSize(_FrameWidth, _FrameHeight);
    Simulator.setInFields();
  }

  public void setUpFields() throws Exception {
    // Captures the current window size; call before writeBinData so a resize is saved.
    _FrameWidth = getWidth();
    _FrameHeight = getHeight();
    Simulator.setUpFields();
  }

  public void writeBinData(ObjectOutputStream out) throws Exception {
    // Order is width, height, then the simulator's data, and readBinData reads it back in that
    // order, so both must change together.
    out.writeObject(new Integer(_FrameWidth));
    out.writeObject(new Integer(_FrameHeight));
    Simulator.writeBinData(out);
  }

  public void readBinData(ObjectInputStream in) throws Exception {
    _FrameWidth = ((Integer) in.readObject()).intValue();
    _FrameHeight = ((Integer) in.readObject()).intValue();
    Simulator.readBinData(in);
  }

  public void destroyFrame() {
    // Removes the toolbar, simulator and status bar from the content pane; the frame itself is not
    // disposed.
    getContentPane().removeAll();
  }
}
