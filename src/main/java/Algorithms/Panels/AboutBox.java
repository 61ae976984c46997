package Algorithms.Panels;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The application's about window. Run(_FrameAbout) shows it as a modal dialog with an OK button;
 * Run(_FrameLoading) shows the same content as an undecorated splash that stays until the caller
 * hides or disposes it.
 */
public abstract class AboutBox extends JDialog {

  public static int _FrameAbout = 0, _FrameLoading = 1;
  protected int FrameType = _FrameAbout;

  protected abstract String getAboutTitle();
  protected abstract String getProduct();
  protected abstract String getVersion();
  protected abstract String getCopyright();
  protected abstract String getCopyright1();
  protected abstract String getAuthor();
  protected abstract String getContact();
  protected abstract String getHomePage();
  protected abstract String getLicense();

  public abstract String getAppTitle();
  public abstract ImageIcon getAppIcon();
  public String getHomeUrl() { return ""; }

  public void Run(int FrameType) {
    this.FrameType = FrameType;
    // Decoration and modality can only change while the window is not displayable.
    dispose();
    getContentPane().removeAll();
    jbInit();
    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }

  private void jbInit() {
    boolean about = FrameType == _FrameAbout;
    setTitle(getAboutTitle());
    setModal(about);
    setUndecorated(!about);
    setResizable(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    JPanel jPanelText = new JPanel(new GridLayout(0, 1));
    String[] texts = {getProduct(), getVersion(), getCopyright(), getCopyright1(),
                      getAuthor(), getContact(), getHomePage(), getLicense()};
    for (int i = 0; i < texts.length; i++) jPanelText.add(new JLabel(texts[i]));

    JPanel jPanelMain = new JPanel(new BorderLayout(10, 10));
    // The splash has no title bar, so it carries the title on its border.
    jPanelMain.setBorder(about ? BorderFactory.createEmptyBorder(10, 10, 10, 10)
      : BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(getAboutTitle()),
                                           BorderFactory.createEmptyBorder(10, 10, 10, 10)));
    jPanelMain.add(new JLabel(getAppIcon()), BorderLayout.WEST);
    jPanelMain.add(jPanelText, BorderLayout.CENTER);
    if (about) {
      JButton jButtonOK = new JButton("OK");
      jButtonOK.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      });
      JPanel jPanelButtons = new JPanel();
      jPanelButtons.add(jButtonOK);
      jPanelMain.add(jPanelButtons, BorderLayout.SOUTH);
      getRootPane().setDefaultButton(jButtonOK);
    }
    getContentPane().add(jPanelMain);
  }
}
