/*
 * Launcher that takes an application type from the first argument and a mode from the second.
 * "Start" asks SystemCppInterface for a memory size and starts a new JVM in "Run" mode with that
 * heap. "Run" reads the stored version and day count, may show this modal dialog, and opens the
 * main frame for the chosen type. Each dialog button stores its choice in the static UserVersion
 * and hides the dialog. main sets TrialInfo and Password before building the dialog and reads
 * UserVersion and Password right after the constructor returns.
 */
package Main;

import Model.PIModel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.jfree.ui.RefineryUtilities;

public class AppStart extends JDialog
{

  public static boolean isDemo = false;

  private static String[] AppTypes = {"MAIA275", "NETI12", "LOTO11", "MEM11"};
  /**
   * Index into AppTypes set by main; -1 means no match, and in Run mode it also marks an exit
   * choice so that no frame opens.
   */
  private static int _AppType = -1;
  private static int _AppTypeMAIA = 0;
  private static int _AppTypeNETI = 1;
  private static int _AppTypeLOTO = 2;
  private static int _AppTypeMEM = 3;

  /**
   * Dialog choice: 1 demo, 2 trial, 3 full with password, -1 exit or window closed.
   */
  private static int UserVersion = 0;
  private static String Password = null;

  /**
   * When not null, a second option row is shown with this text and a Trial button.
   */
  private static String TrialInfo = null;


  private BorderLayout borderLayout = new BorderLayout();
  private JPanel panelOptions  = new JPanel();
  private GridLayout gridLayoutOptions = new GridLayout(1, 1);

  private JPanel panelPassword = new JPanel();
  private BorderLayout borderLayoutPassword = new BorderLayout();
  private JPanel panelPasswordInfo = new JPanel();
  private JPanel panelPasswordControl = new JPanel();

  private JTextField jTextFieldPasssword = new JTextField("");
  private JButton jButtonPasssword = new JButton();

  private JPanel panelTrial = new JPanel();
  private BorderLayout borderLayoutTrial = new BorderLayout();
  private JPanel panelTrialInfo = new JPanel();
  private JPanel panelTrialControl = new JPanel();

  private JLabel jLabelTrialInfo = new JLabel();
  private JButton jButtonTrial = new JButton();

  private JPanel panelControl = new JPanel();
  private JButton jButtonDemo = new JButton();
  private JButton jButtonExit = new JButton();



  /**
   * The dialog is modal, so construction returns only after a button hides it or the window is
   * closed.
   */
  public AppStart()
  {
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    try
    {
    jbInit();
    }
    catch(Exception e)
    {
    e.printStackTrace();
    }

  }



  private void jbInit()
    throws Exception
  {
    setModal(true);
    setResizable(false);
    // _AppType must already be set by main, because the index -1 would throw here.
    setTitle(AppTypes[_AppType]);
    getContentPane().setLayout(borderLayout);

    getContentPane().add(panelOptions, BorderLayout.CENTER);
    getContentPane().add(panelControl, BorderLayout.SOUTH);

    // One grid row for the password panel, two when the trial panel is added.
    gridLayoutOptions.setRows((TrialInfo == null) ? 1 : 2);
    panelOptions.setLayout(gridLayoutOptions);

    jTextFieldPasssword.setText(Password);
    jTextFieldPasssword.setPreferredSize(new Dimension(160, 20));

    panelPassword.setLayout(borderLayoutPassword);
    panelPassword.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Password"));
    panelPassword.add(panelPasswordInfo, BorderLayout.CENTER);
    panelPasswordInfo.add(jTextFieldPasssword);
    panelPassword.add(panelPasswordControl, BorderLayout.EAST);
    panelPasswordControl.add(jButtonPasssword);
    jButtonPasssword.setText("Full");

    jButtonPasssword.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The typed text is copied to the static Password so main can check it after the modal
          // dialog returns.
          UserVersion = 3;
          Password = jTextFieldPasssword.getText();
          setVisible(false);
        }
      }
    );

    panelOptions.add(panelPassword);



    if (TrialInfo != null)
    {
    jLabelTrialInfo.setText(TrialInfo);

    panelTrial.setLayout(borderLayoutTrial);
    panelTrial.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Trial"));
    panelTrial.add(panelTrialInfo, BorderLayout.CENTER);
    panelTrialInfo.add(jLabelTrialInfo);
    panelTrial.add(panelTrialControl, BorderLayout.EAST);
    panelTrialControl.add(jButtonTrial);
    jButtonTrial.setText("Trial");

    jButtonTrial.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          UserVersion = 2;
          setVisible(false);
        }
      }
    );

    panelOptions.add(panelTrial);
    }



    panelControl.add(jButtonDemo);
    panelControl.add(jButtonExit);
    jButtonDemo.setText("Demo");

    jButtonDemo.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          UserVersion = 1;
          setVisible(false);
        }
      }
    );

    jButtonExit.setText("Exit");

    jButtonExit.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          UserVersion = -1;
          setVisible(false);
        }
      }
    );


    // Reset before showing so that closing the window without a button counts as exit;
    // setVisible(true) blocks here until the dialog is hidden.
    UserVersion = -1;
    pack();
    RefineryUtilities.centerFrameOnScreen(this);
    setVisible(true);
  }



  /**
   * A null message is reported as out of memory, e.g. an OutOfMemoryError with no message shows
   * the prefix plus "Out of Memory Error!".
   */
  public static void FatalError(Throwable e, String prefix)
  {
    String msg = e.getMessage();
    JOptionPane.showMessageDialog(null, prefix+((msg == null) ? "Out of Memory Error!" : msg), "Error", JOptionPane.ERROR_MESSAGE);
  }



  public static void main(String[] args)
  {
    // Both the type and the mode are needed; otherwise main returns without output.
    if (args.length < 2)
    {
      return;
    }

    _AppType = -1;

    // Exact, case-sensitive match against the known type names.
    for (int j = 0; j < AppTypes.length; j++)
    {
      if (args[0].equals(AppTypes[j]))
      {
      _AppType = j;
      }
    }

    if (_AppType == -1)
    {
      return;
    }

    if (args[1].equals("Setup"))
    {
      // nothing to do for setup
    }

    else
    if (args[1].equals("Start"))
    {
      // A positive result is used in megabytes for both the initial and the maximum heap, e.g. 512
      // gives -Xmx512m -Xms512m; the new process runs DataAnalys.jar with the same type in Run
      // mode and is not waited for.
      int ram = new SystemCppInterface().GetJavaMemory(AppTypes[_AppType].getBytes());

      if (ram > 0)
      {
        String str = String.valueOf(ram);
        String cmd = "javaw -Xmx"+str+"m -Xms"+str+"m -jar DataAnalys.jar "+AppTypes[_AppType]+" Run";
        try
        {
        Runtime.getRuntime().exec(cmd);
        }
        catch(IOException e)
        {
        FatalError(e, "The application can not be started.\n");
        }
      }
      else
      {
      JOptionPane.showMessageDialog(null,
                                    "The application has not been properly installed.\n",
                                    "Warning",
                                    JOptionPane.WARNING_MESSAGE
                                   );
      }

    }

    else
    if (args[1].equals("Run"))
    {
      try 
      {
        // A failure here only keeps Swing's default look and feel.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }


      String appname = AppTypes[_AppType];

      new SystemCppInterface().Touch(appname.getBytes());

      // Stored version 1 means demo, 2 trial and 3 full; any other value runs demo with a warning.
      int UserVersionDLL = new SystemCppInterface().GetVersion(appname.getBytes());
      int days = new SystemCppInterface().GetDays(appname.getBytes());

      if (UserVersionDLL == 1)
      {
        isDemo = true;
      }
      else
      if (UserVersionDLL == 2)
      {
        // The trial offer disappears after 60 days; e.g. 45 days gives "16 days is left".
        TrialInfo = (days > 60) ? null :
                    appname+": "+String.valueOf(61-days)+" days is left.";
        Password = "";
        new AppStart();

        // Demo and trial choices both go on; exit or a closed dialog sets _AppType to -1, so the
        // frame selection below ends the JVM.
        if (UserVersion == 1)         isDemo = true;
        else
        if (UserVersion == 2)         isDemo = false;
        else
        if (UserVersion == 3)
        {
          // A result of 0 means the password is accepted, which stores version 3 and records
          // today's date.
          int answer = new SystemCppInterface().CheckPassword(appname.getBytes(), Password.getBytes());

          if (answer == 0)
          {
          new SystemCppInterface().SetVersion(appname.getBytes(), 3);
          new SystemCppInterface().SetThisDay(appname.getBytes());
          JOptionPane.showMessageDialog(null,
                                        "Do not forget your password!\n"+
                                        "You will be asked to renew it each 60 days.",
                                        "Info",
                                        JOptionPane.INFORMATION_MESSAGE
                                       );


          }
          else
          {
          JOptionPane.showMessageDialog(null,
                                        "Incorrect password!\n"+appname+" will be running in Demo mode.",
                                        "Warning",
                                        JOptionPane.WARNING_MESSAGE
                                       );
          isDemo = true;
          }
        }
        else
        {
          _AppType = -1;
        }

      }
      else
      if (UserVersionDLL == 3)
      {
        // A full version within 60 days starts directly. After that the password must be entered
        // again, with no trial option because TrialInfo is null.
        if (days > 60)
        {
          TrialInfo = null;
          Password = "";
          new AppStart();

          if (UserVersion == 1)
          {
            isDemo = true;
          }
          else
          if (UserVersion == 2)
          {
            isDemo = false;
          }
          else
          if (UserVersion == 3)
          {
            int answer = new SystemCppInterface().CheckPassword(appname.getBytes(), Password.getBytes());

            if (answer == 0)
            {
            // Only the date is refreshed, since the stored version is already 3.
            new SystemCppInterface().SetThisDay(appname.getBytes());
            JOptionPane.showMessageDialog(null,
                                          "Do not forget your password!\n"+
                                          "You will be asked to renew it each 60 days.",
                                          "Info",
                                          JOptionPane.INFORMATION_MESSAGE
                                         );


            }
            else
            {
            JOptionPane.showMessageDialog(null,
                                          "Incorrect password!\n"+appname+" will be running in Demo mode.",
                                          "Warning",
                                          JOptionPane.WARNING_MESSAGE
                                         );
            isDemo = true;
            }
          }
          else
          {
            _AppType = -1;
          }

        }
        else
        {
          isDemo = false;
        }

      }
      else
      if (UserVersionDLL < 1 || UserVersionDLL > 3)
      {
      // Any unknown stored version falls back to demo mode instead of stopping.
      isDemo = true;
      JOptionPane.showMessageDialog(null,
                                    "The application can not be properly initiated." + "\n" + AppTypes[_AppType] + " will be running in Demo mode.",
                                    "Warning",
                                    JOptionPane.WARNING_MESSAGE
                                   );
      }


      // Each type sets one model type name and its defaults file before opening the main frame.
      if (_AppType == _AppTypeMAIA)
      {
        PIModel.s_ModelTypes = new String[1];
        PIModel.s_ModelTypes[0] = "MAIA";
        AppBatchFrame.DefaultsGroupFileName = "defaults.MAIA";
        new AppBatchFrame();
      }
      else
      if (_AppType == _AppTypeNETI)
      {
        PIModel.s_ModelTypes = new String[1];
        PIModel.s_ModelTypes[0] = "NETI";
        AppBatchFrame.DefaultsGroupFileName = "defaults.NETI";
        new AppBatchFrame();
      }
      else
      if (_AppType == _AppTypeLOTO)
      {
        PIModel.s_ModelTypes = new String[1];
        PIModel.s_ModelTypes[0] = "LOTO";
        AppBatchFrame.DefaultsGroupFileName = "defaults.LOTO";
        new AppBatchFrame();
      }
      else
      if (_AppType == _AppTypeMEM)
      {
        PIModel.s_ModelTypes = new String[1];
        PIModel.s_ModelTypes[0] = "MEM";
        AppBatchFrame.DefaultsGroupFileName = "defaults.MEM";
        new AppBatchFrame();
      }
      else
      {
        System.exit(0);
      }

    }

  }



}
