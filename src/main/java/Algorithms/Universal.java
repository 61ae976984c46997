package Algorithms;

import java.awt.Component;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Static helpers shared by the panels: the defaults map, number output and file choosers.
 */
public class Universal {

  private Universal() {}

  /**
   * Keys are the prefix, the class name and the setting name joined together.
   */
  private static String MapKey(String prefix, String className, String name) {
    return prefix + className + "." + name;
  }

  /**
   * Returns the stored value when the map holds the key; otherwise stores value and returns it.
   */
  public static String MapValue(TreeMap<String, String> map, String prefix, String className, String name, String value) {
    String key = MapKey(prefix, className, name);
    if (map.containsKey(key)) return map.get(key);
    map.put(key, value);
    return value;
  }

  public static int MapValue(TreeMap<String, String> map, String prefix, String className, String name, int value) {
    return Integer.parseInt(MapValue(map, prefix, className, name, String.valueOf(value)));
  }

  public static double MapValue(TreeMap<String, String> map, String prefix, String className, String name, double value) {
    return Double.parseDouble(MapValue(map, prefix, className, name, String.valueOf(value)));
  }

  public static boolean MapValue(TreeMap<String, String> map, String prefix, String className, String name, boolean value) {
    return Boolean.valueOf(MapValue(map, prefix, className, name, String.valueOf(value))).booleanValue();
  }

  /**
   * v rounded half up to the given number of decimals, as text that Double.valueOf reads back.
   */
  public static String outDouble(double v, int digits) {
    if (Double.isNaN(v) || Double.isInfinite(v)) return String.valueOf(v);
    return BigDecimal.valueOf(v).setScale(digits, RoundingMode.HALF_UP).toPlainString();
  }

  /**
   * mode is JFileChooser.OPEN_DIALOG or SAVE_DIALOG. Returns the absolute path, or null when
   * cancelled.
   */
  public static String selectFileName(Component parent, String name, FileFilter filter, int mode, boolean isAcceptAll, boolean isFilesOnly) {
    JFileChooser chooser = new JFileChooser();
    if (name != null && name.length() > 0) chooser.setSelectedFile(new File(name).getAbsoluteFile());
    if (filter != null) chooser.setFileFilter(filter);
    chooser.setAcceptAllFileFilterUsed(isAcceptAll);
    chooser.setFileSelectionMode(isFilesOnly ? JFileChooser.FILES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
    int answer = (mode == JFileChooser.SAVE_DIALOG) ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
    if (answer != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) return null;
    return chooser.getSelectedFile().getAbsolutePath();
  }

  /**
   * Several files at once; null when cancelled.
   */
  public static String[] selectFileNames(Component parent, String suffix, String directory, final java.io.FileFilter filter) {
    JFileChooser chooser = new JFileChooser(directory);
    chooser.setMultiSelectionEnabled(true);
    chooser.setFileFilter(new FileFilter() {
      public boolean accept(File f) { return f.isDirectory() || filter == null || filter.accept(f); }
      public String getDescription() { return (suffix == null) ? "" : suffix; }
    });
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
    File[] files = chooser.getSelectedFiles();
    if (files.length == 0 && chooser.getSelectedFile() != null) files = new File[] {chooser.getSelectedFile()};
    String[] names = new String[files.length];
    for (int i = 0; i < files.length; i++) names[i] = files[i].getAbsolutePath();
    return names;
  }

  public static String getExtension(File f) {
    return getExtension(f.getName());
  }

  /**
   * Lower-case text after the last dot of the file name, "" when there is none.
   */
  public static String getExtension(String name) {
    String file = new File(name).getName();
    int i = file.lastIndexOf('.');
    return (i > 0 && i < file.length() - 1) ? file.substring(i + 1).toLowerCase() : "";
  }

  /**
   * Inserts addition before the extension and forces the extension to suffix:
   * ("a/run.txt", "_1", ".bin") gives "a/run_1.bin".
   */
  public static String addSuffixToFileName(String name, String addition, String suffix) {
    String file = new File(name).getName();
    int i = file.lastIndexOf('.');
    String base = (i > 0) ? name.substring(0, name.length() - (file.length() - i)) : name;
    return base + addition + suffix;
  }
}
