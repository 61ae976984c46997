/*
 * Holds the default pre-processing options as rows of name and value, with named row indexes into
 * them.
 */
package Data;

/**
 * The pre-processing options of DataTableAffy: rows of {name, value}.
 */
public class OptionsDataTableAffy {

  /**
   * Column of Options that holds the value; the name is in column 0.
   */
  public int i_OptValue = 1;

  /**
   * Row indexes into Options, in the order the rows are listed.
   */
  public int i_DefaultNoise = 0;
  public int i_Log2Transform = 1;
  public int i_CenterColumns = 2;
  public int i_NormalizeColumns = 3;
  public int i_CenterRows = 4;
  public int i_NormalizeRows = 5;
  public int i_MaxPolishIters = 6;
  public int i_DeleteConst = 7;
  public int i_MergeSimilar = 8;

  public Object[][] Options = {
    {"Default Noise", new Double(0.1)},
    {"Log2 Transform", new Boolean(false)},
    {"Center Columns", new Boolean(false)},
    {"Normalize Columns", new Boolean(false)},
    {"Center Rows", new Boolean(false)},
    {"Normalize Rows", new Boolean(false)},
    {"Max Polish Iters", new Integer(1)},
    {"Delete Const", new Double(0.0)},
    {"Merge Similar", new Double(0.0)}};
}
