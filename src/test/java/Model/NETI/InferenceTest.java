package Model.NETI;

import static org.junit.Assert.*;

import Algorithms.MTable.MyTablePanel;

import Main.AppMainFrame;
import Main.Gui;

import java.io.File;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JTextArea;

import org.junit.Test;

public class InferenceTest {

  static String links(Vector<Object[]> links) {
    TreeSet<String> s = new TreeSet<String>();
    for (Object[] l : links) s.add(l[0] + "->" + l[1]);
    return s.toString();
  }

  @Test
  public void runFindsTheTrueLinks() throws Exception {
    AppMainFrame frame = Gui.start();
    NETI_NETI neti = (NETI_NETI) frame.getBaseModel();
    File data = Gui.networkData(new File("."), 0.02, 1);
    Gui.press(frame, "Load Data ...");
    Gui.choose(data.getAbsolutePath());
    List<MyTablePanel> tables = Gui.all(frame, MyTablePanel.class);
    Gui.press(tables.get(0), "Add Row");
    Gui.press(tables.get(2), "Add Row");
    Gui.press(frame, "Init");
    Gui.idle(frame);
    Gui.press(frame, "Run");
    Gui.idle(frame);
    String log = Gui.all(frame, JTextArea.class).get(0).getText();
    assertEquals("[0->1, 1->2, 4->3]", links(neti.getInferredRates()));
  }
}
