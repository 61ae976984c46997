package Model;

import Model.NETI.NETI_NETI;

import java.awt.BorderLayout;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

/**
 * Holds the model of an experiment, made from the first name of s_ModelTypes. Only "NETI" is
 * part of this program; for any other name getBaseModel() is null.
 */
public class PIModel extends PIPanelMenu {

  public static String[] s_ModelTypes = {"NETI"};

  private BaseModel jPanelModel = null;

  public PIModel() {
    super(s_ModelTypes, 0);
    setLayout(new BorderLayout());
    if (s_ModelTypes[0].equals("NETI")) {
      jPanelModel = new NETI_NETI();
      add(jPanelModel, BorderLayout.CENTER);
    }
  }

  public BaseModel getBaseModel() {
    return jPanelModel;
  }

  public void SetDefaultMap(String prefix, TreeMap<String, String> map) throws Exception {
    jPanelModel.SetDefaultMap(prefix, map);
  }

  public void setInFields() throws Exception {
    jPanelModel.setInFields();
  }

  public void setUpFields() throws Exception {
    jPanelModel.setUpFields();
  }

  public void writeBinData(ObjectOutputStream out) throws Exception {
    jPanelModel.writeBinData(out);
  }

  public void readBinData(ObjectInputStream in) throws Exception {
    jPanelModel.readBinData(in);
  }

  public void destroyFrame() {
    jPanelModel.destroyFrame();
    removeAll();
  }
}
