/*
 * Holds a rectangular grid of cell objects, with a name and a numeric index for every row and
 * column, plus a two-by-two block of corner labels. Tables come from MakeDataTable or from one of
 * the importData methods. Those read either Java-serialized arrays or a tab-separated text layout,
 * and exportData writes each format back in the same order. Most readers and writers take optional
 * boolean filters: null keeps every row or column, and the kept entries map in order onto packed
 * arrays. Tables derived by shrinking, extending, transposing or permuting hold references to the
 * same cell objects as their source.
 */
package Algorithms;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * A table made with new DataTable() has zero size and null arrays until an importData call fills
 * it, and the name and index list getters then return null.
 */
public class DataTable
{
    /**
     * Kept equal to the length of the row label arrays and of Data; every loop is bounded by these
     * counts rather than by the array lengths.
     */
    private int RowsCount = 0;
    private int ColumnsCount = 0;
    private String[] RowsNames = null;
    private String[] ColumnsNames = null;
    /**
     * Numeric row labels, separate from positions: the defaults equal the position, but import or
     * setRowsHeaders can store any double.
     */
    private double[] RowsIndex = null;
    private double[] ColumnsIndex = null;
    private Object[][] Data = null;
    /**
     * Corner labels: in the text layout, row 0 comes before the column names and row 1 comes
     * before the column indexes.
     */
    private Object[][] TableHeader = null;

    public String getClassName() {return getClass().getName();}

 //Create a table filled with zeros and default headers
    public static DataTable MakeDataTable(int RowsCount, int ColumnsCount)
    {
        DataTable Table = new DataTable();
        Table.RowsCount = RowsCount;
        Table.ColumnsCount = ColumnsCount;
        Table.RowsNames = new String[Table.RowsCount];
        Table.RowsIndex = new double[Table.RowsCount];
        Table.ColumnsNames = new String[Table.ColumnsCount];
        Table.ColumnsIndex = new double[Table.ColumnsCount];
        Table.Data = new Object[Table.RowsCount][Table.ColumnsCount];
        Table.TableHeader  = new Object[2][2];

        // Default labels follow the position, so row 2 is named Node_2 with index 2.0.
        for(int i=0 ; i<Table.RowsCount ; i++)
        {Table.RowsNames[i] = "Node_" + i; Table.RowsIndex[i] = i;}

        for(int j=0 ; j<Table.ColumnsCount ; j++)
        {Table.ColumnsNames[j] = "Col_" + j; Table.ColumnsIndex[j] = j;}

        // Each cell gets a Double zero, so every cell has a value whose toString parses as 0.0.
        for(int i=0 ; i<Table.RowsCount ; i++)
            for(int j=0 ; j<Table.ColumnsCount ; j++)
                {Table.Data[i][j] = new Double(0);}

        for(int i=0 ; i<2 ; i++)
            for(int j=0 ; j<2 ; j++)
        Table.TableHeader[i][j] = "Header";

        return Table;
    }

 //Data Manipulation
    public DataTable ShrinkDataTable(boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        // A first pass counts kept rows and columns to size the result; for example, RowsFilter
        // {true,false,true} on three rows gives 2 rows.
        int RowsCount = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) RowsCount++;
        int ColumnsCount = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++) if(ColumnsFilter == null || ColumnsFilter[j]) ColumnsCount++;
        DataTable Table = MakeDataTable(RowsCount, ColumnsCount);

        // The corners are copied over the "Header" defaults that MakeDataTable placed in the new
        // table.
        Table.TableHeader[0][0] = this.TableHeader[0][0];
        Table.TableHeader[0][1] = this.TableHeader[0][1];
        Table.TableHeader[1][0] = this.TableHeader[1][0];
        Table.TableHeader[1][1] = this.TableHeader[1][1];

        // Column labels are packed once, outside the row loop; jj is the next free position in the
        // new table.
        int jj = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++)
            if(ColumnsFilter == null || ColumnsFilter[j])
                {Table.ColumnsNames[jj] = this.ColumnsNames[j]; Table.ColumnsIndex[jj++] = this.ColumnsIndex[j];}

        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            // jj restarts for every kept row so that each row's kept cells are packed from
            // position 0.
            jj = 0;
            for(int j=0 ; j<this.ColumnsCount ; j++)
            {
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                // Only the reference is copied, so the new table shares cell objects with this
                // one.
                Table.Data[ii][jj] = this.Data[i][j];
                jj++;
            }
            Table.RowsNames[ii] = this.RowsNames[i];
            Table.RowsIndex[ii] = this.RowsIndex[i];
            ii++;
        }
        return Table;
    }

 //Data Manipulation
    public DataTable ExtendDataTable(boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        // The new size comes from the filter lengths, which may be larger than the current size; a
        // null filter keeps the current size.
        int RowsCount = (RowsFilter == null)? this.RowsCount : RowsFilter.length;
        int ColumnsCount = (ColumnsFilter == null)? this.ColumnsCount : ColumnsFilter.length;
        DataTable Table = MakeDataTable(RowsCount, ColumnsCount);

        Table.TableHeader[0][0] = this.TableHeader[0][0];
        Table.TableHeader[0][1] = this.TableHeader[0][1];
        Table.TableHeader[1][0] = this.TableHeader[1][0];
        Table.TableHeader[1][1] = this.TableHeader[1][1];

        int ii = 0;
        // Source rows are placed in order at the positions whose filter entry is true, and the
        // other positions keep their MakeDataTable defaults. For example, filter {true,false,true}
        // over two source rows puts row 0 at 0, a zero row at 1 and row 1 at 2.
        for(int i=0 ; i<Table.RowsCount ; i++)
        {
            // Once every source row has been placed, the remaining new rows keep their default
            // zero cells and labels.
            if(ii>=this.RowsCount) continue;
            if(RowsFilter != null && !RowsFilter[i]) continue;
            int jj = 0;
            for(int j=0 ; j<Table.ColumnsCount ; j++)
            {
                if(jj>=this.ColumnsCount) continue;
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                Table.Data[i][j] = this.Data[ii][jj];
                // Column labels are assigned inside the row loop, so they are filled only when at
                // least one row is copied.
                Table.ColumnsNames[j] = this.ColumnsNames[jj];
                Table.ColumnsIndex[j] = this.ColumnsIndex[jj];
                jj++;
            }
            Table.RowsNames[i] = this.RowsNames[ii];
            Table.RowsIndex[i] = this.RowsIndex[ii];
            ii++;
        }
        return Table;
    }

 //Get table parameters
    public int getRowsCount() {return RowsCount;}
//Get table parameters
    public int getColumnsCount() {return ColumnsCount;}
//Get table parameters
    public String getRowName(int i) {return RowsNames[i];}
//Get table parameters
    public String[] getRowsNames(boolean[] RowsFilter)
    {
        // Returns null when the table has never been filled; otherwise builds a packed copy of the
        // kept names.
        if(RowsNames == null) return null;
        int RowsCount = 0;
        // A counting pass sizes the packed array, and a second pass fills it in row order.
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) RowsCount++;
        String[] Rows = new String[RowsCount];
        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) Rows[ii++] = RowsNames[i];
        return Rows;
    }
//Get table parameters
    public double getRowIndex(int i) {return RowsIndex[i];}
//Get table parameters
    public double[] getRowsIndexes(boolean[] RowsFilter)
    {
        // Same two-pass packing as getRowsNames, applied to the numeric row labels.
        if(RowsIndex == null) return null;
        int RowsCount = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) RowsCount++;
        double[] Rows = new double[RowsCount];
        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) Rows[ii++] = RowsIndex[i];
        return Rows;
    }
//Get table parameters
    public String getColumnName(int j) {return ColumnsNames[j];}
//Get table parameters
    public String[] getColumnsNames(boolean[] ColumnsFilter)
    {
        // Same two-pass packing over the columns.
        if(ColumnsNames == null) return null;
        int ColumnsCount = 0;
        for(int i=0 ; i<this.ColumnsCount ; i++) if(ColumnsFilter == null || ColumnsFilter[i]) ColumnsCount++;
        String[] Columns = new String[ColumnsCount];
        int jj = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++) if(ColumnsFilter == null || ColumnsFilter[j]) Columns[jj++] = ColumnsNames[j];
        return Columns;
    }
//Get table parameters
    public double getColumnIndex(int j) {return ColumnsIndex[j];}
//Get table parameters
    public double[] getColumnsIndexes(boolean[] ColumnsFilter)
    {
        if(ColumnsIndex == null) return null;
        int ColumnsCount = 0;
        for(int i=0 ; i<this.ColumnsCount ; i++) if(ColumnsFilter == null || ColumnsFilter[i]) ColumnsCount++;
        double[] Columns = new double[ColumnsCount];
        int jj = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++) if(ColumnsFilter == null || ColumnsFilter[j]) Columns[jj++] = ColumnsIndex[j];
        return Columns;
    }
//Get table parameters
    public Object getData(int i, int j) {return Data[i][j];}
//Get table parameters
    public Object getTableHeader(int i, int j) {return TableHeader[i][j];}

//Get table parameters
    private double getDataValueAsDouble(int i, int j)
    {
        // NaN is the result whenever the cell text is not a number. For example, "abc" gives NaN
        // and "3.5" gives 3.5. The cell is parsed through toString, so both Double and String
        // cells work.
        double value = Double.NaN;
        try
        {
            value = Double.valueOf(Data[i][j].toString());
        }
        catch(NumberFormatException ex) {}
        return value;
    }

//Get table parameters
    public double[][] getDataAsDoubleAsMatrix(boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        int RowsCount = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) RowsCount++;
        int ColumnsCount = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++) if(ColumnsFilter == null || ColumnsFilter[j]) ColumnsCount++;
        // The result is packed: kept row ii and kept column jj land at Values[ii][jj], whatever
        // their original positions.
        double[][] Values = new double[RowsCount][ColumnsCount];

        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            int jj = 0;
            for(int j=0 ; j<this.ColumnsCount ; j++)
            {
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                Values[ii][jj++] = getDataValueAsDouble(i, j);
            }
            ii++;
        }
        return Values;
    }

//Get table parameters
    public String[][] getDataAsStringAsMatrix(boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        int RowsCount = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) RowsCount++;
        int ColumnsCount = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++) if(ColumnsFilter == null || ColumnsFilter[j]) ColumnsCount++;
        String[][] Values = new String[RowsCount][ColumnsCount];

        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            int jj = 0;
            for(int j=0 ; j<this.ColumnsCount ; j++)
            {
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                // The cells are returned as their toString text; numeric cells from MakeDataTable
                // appear as "0.0".
                Values[ii][jj++] = Data[i][j].toString();
            }
            ii++;
        }
        return Values;
    }

//Get table parameters
    public double[] getDataAsDoubleAsVector(boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        int RowsCount = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) RowsCount++;
        int ColumnsCount = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++) if(ColumnsFilter == null || ColumnsFilter[j]) ColumnsCount++;
        // The layout is row-major over the kept cells. For the 2x2 table [[a,b],[c,d]] with no
        // filters, the result is a,b,c,d.
        double[] Values = new double[RowsCount * ColumnsCount];

        int index = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            for(int j=0 ; j<this.ColumnsCount ; j++)
            {
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                Values[index++] = getDataValueAsDouble(i, j);
            }
        }
        return Values;
    }

//Get table parameters
    public double[][] getDataAsDoubleAsMatrixTranspose(boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        int RowsCount = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) RowsCount++;
        int ColumnsCount = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++) if(ColumnsFilter == null || ColumnsFilter[j]) ColumnsCount++;
        // Dimensions are swapped, so kept column jj becomes row jj of the result.
        double[][] Values = new double[ColumnsCount][RowsCount];

        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            int jj = 0;
            for(int j=0 ; j<this.ColumnsCount ; j++)
            {
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                Values[jj++][ii] = getDataValueAsDouble(i, j);
            }
            ii++;
        }
        return Values;
    }

//Get table parameters
    public double[] getDataAsDoubleAsVectorTranspose(boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        int RowsCount = 0;
        for(int i=0 ; i<this.RowsCount ; i++) if(RowsFilter == null || RowsFilter[i]) RowsCount++;
        int ColumnsCount = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++) if(ColumnsFilter == null || ColumnsFilter[j]) ColumnsCount++;
        // The layout is column-major. For the 2x2 table [[a,b],[c,d]] the result is a,c,b,d,
        // because the outer loop walks the columns.
        double[] Values = new double[ColumnsCount * RowsCount];

        int index = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++)
        {
            if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
            for(int i=0 ; i<this.RowsCount ; i++)
            {
                if(RowsFilter != null && !RowsFilter[i]) continue;
                Values[index++] = getDataValueAsDouble(i, j);
            }
        }
        return Values;
    }

//Set table parameters
    public void setTableHeader(int i, int j ,Object value) {TableHeader[i][j] = value;}
//Set table parameters
    public void setData(int i, int j, Object value) { Data[i][j] = value;}

    /**
     * The ii-th entry of each supplied array goes to the ii-th kept row. A null names or index
     * array leaves that label unchanged, and each non-null array needs at least as many entries as
     * there are kept rows.
     */
    public void setRowsHeaders (String[] RowsNames, double[] RowsIndex, boolean[] RowsFilter)
    {
        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            if(RowsNames != null) this.RowsNames[i] = RowsNames[ii];
            if(RowsIndex != null) this.RowsIndex[i] = RowsIndex[ii];
            ii++;
        }
    }

    /**
     * Mirrors setRowsHeaders for columns: packed input, and a null array leaves that label
     * untouched.
     */
    public void setColumnsHeaders (String[] ColumnsNames, double[] ColumnsIndex, boolean[] ColumnsFilter)
    {
        int jj = 0;
        for(int j=0 ; j<this.ColumnsCount ; j++)
        {
            if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
            if(ColumnsNames != null) this.ColumnsNames[j] = ColumnsNames[jj];
            if(ColumnsIndex != null) this.ColumnsIndex[j] = ColumnsIndex[jj];
            jj++;
        }
    }

//Set table parameters
    public void setDataAsDoubleAsMatrix(double[][] Values, boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        // Values uses the same packed layout that getDataAsDoubleAsMatrix returns, so reading with
        // a filter, editing and writing back with the same filter round-trips.
        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            int jj = 0;
            for(int j=0 ; j<this.ColumnsCount ; j++)
            {
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                // Every written cell is boxed into a new Double, replacing whatever object was
                // there.
                Data[i][j] = new Double(Values[ii][jj++]);
            }
            ii++;
        }
    }

//Set table parameters
    public void setDataAsDoubleAsVector(double[] Values, boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        // index runs in row-major order, the same layout getDataAsDoubleAsVector produces. Values
        // needs at least (kept rows x kept columns) entries.
        int index = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            for(int j=0 ; j<this.ColumnsCount ; j++)
            {
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                Data[i][j] = new Double(Values[index++]);
            }
        }
    }

//Set table parameters
    public void setDataAsString(String[][] Strings, boolean[] RowsFilter, boolean[] ColumnsFilter)
    {
        int ii = 0;
        for(int i=0 ; i<this.RowsCount ; i++)
        {
            if(RowsFilter != null && !RowsFilter[i]) continue;
            int jj = 0;
            for(int j=0 ; j<this.ColumnsCount ; j++)
            {
                if(ColumnsFilter != null && !ColumnsFilter[j]) continue;
                // The strings are stored as given; the numeric readers parse them later, and text
                // that does not parse reads back as NaN.
                Data[i][j] = Strings[ii][jj++];
            }
            ii++;
        }
    }

 //import Data
    public void importData(ObjectInputStream Input) throws Exception
    {
        // The six objects must be read in the exact order exportData writes them; any other order
        // fails the casts.
        String[] RowsNames = (String[]) Input.readObject();
        String[] ColumnsNames = (String[]) Input.readObject();
        double[] RowsIndex = (double[]) Input.readObject();
        double[] ColumnsIndex = (double[]) Input.readObject();
        Object[][] Data = (Object[][]) Input.readObject();
        Object[][] TableHeader = (Object[][]) Input.readObject();

        // When either index array is null, the fields stay unchanged, though all six objects have
        // already been consumed from the stream.
        if(RowsIndex == null || ColumnsIndex == null) return;

        // The sizes come from the index arrays; the name arrays and Data must have at least that
        // many entries.
        this.RowsCount = RowsIndex.length;
        this.ColumnsCount = ColumnsIndex.length;
        this.RowsNames = new String[this.RowsCount];
        this.ColumnsNames = new String[this.ColumnsCount];
        this.RowsIndex = new double[this.RowsCount];
        this.ColumnsIndex = new double[this.ColumnsCount];
        this.Data = new Object[this.RowsCount][this.ColumnsCount];
        this.TableHeader = new Object[2][2];
        System.arraycopy(RowsNames, 0, this.RowsNames, 0, this.RowsNames.length);
        System.arraycopy(ColumnsNames, 0, this.ColumnsNames, 0, this.ColumnsNames.length);
        System.arraycopy(RowsIndex, 0, this.RowsIndex, 0, this.RowsIndex.length);
        System.arraycopy(ColumnsIndex, 0, this.ColumnsIndex, 0, this.ColumnsIndex.length);
        // Data gets fresh row arrays, but the cell objects themselves are the deserialized ones.
        for(int i=0 ; i<this.Data.length ; i++)
            for(int j=0 ; j<this.Data[i].length ; j++)
                this.Data[i][j] = Data[i][j];
        for(int i=0 ; i<this.TableHeader.length ; i++)
            for(int j=0 ; j<this.TableHeader[i].length ; j++)
                this.TableHeader[i][j] = TableHeader[i][j];
    }

 //export Data
    public void exportData(ObjectOutputStream Output) throws Exception
    {
        // The write order defines the stream layout that importData(ObjectInputStream) expects.
        Output.writeObject(RowsNames);
        Output.writeObject(ColumnsNames);
        Output.writeObject(RowsIndex);
        Output.writeObject(ColumnsIndex);
        Output.writeObject(Data);
        Output.writeObject(TableHeader);
    }

 //import Data
    public void importData(String FileName) throws Exception
    {
        File InputFile = new File(FileName);

        // The file is read twice: the first pass only counts columns and lines so that the arrays
        // can be allocated, and the second pass parses.
        RowsCount = 0;
        BufferedReader Reader1 = new BufferedReader(new FileReader(InputFile));
        StringTokenizer st = new StringTokenizer(Reader1.readLine(),"\t");
        // The first two tokens are corner labels. For example, "A\tB\tc1\tc2\t" has 4 tokens,
        // which gives 2 columns. StringTokenizer skips empty fields, so a trailing tab or a
        // doubled tab adds no column.
        ColumnsCount = st.countTokens()-2;
        // Counts every line after the first, including the index line that is subtracted below.
        while(Reader1.ready())
        {
            Reader1.readLine();
            RowsCount++;
        }
        Reader1.close();
        // the second header line holds the column indexes, not data
        RowsCount--;

        RowsNames = new String[RowsCount];
        ColumnsNames = new String[ColumnsCount];
        RowsIndex = new double[RowsCount];
        ColumnsIndex = new double[ColumnsCount];
        Data = new Object[RowsCount][ColumnsCount];
        TableHeader = new Object[2][2];

        int i = 0;
        int j = 0;
        BufferedReader Reader2 = new BufferedReader(new FileReader(InputFile));
        try
        {
            // The first line holds two corner labels followed by one name per column.
            StringTokenizer line1 = new StringTokenizer(Reader2.readLine(),"\t");
// Read the first line
            TableHeader[i][j++] = line1.nextToken();
            TableHeader[i][j++] = line1.nextToken();

            for(j=0 ; j<ColumnsCount ; j++)
            {
                ColumnsNames[j] = line1.nextToken();
            }

// Read the second line
            i++;
            j = 0;
            // The second line holds two corner labels followed by one numeric index per column.
            StringTokenizer line2 = new StringTokenizer(Reader2.readLine(),"\t");
            TableHeader[i][j++] = line2.nextToken();
            TableHeader[i][j++] = line2.nextToken();

            for(j=0 ; j<ColumnsCount ; j++)
            {
                // A non-numeric index throws NumberFormatException, which propagates after the
                // finally block closes the reader.
                ColumnsIndex[j] = Double.valueOf(line2.nextToken());
            }

// Read the data
            for(i=0 ; i<RowsCount ; i++)
            {
                // Each data line is the row name, the numeric row index, and then one token per
                // column.
                StringTokenizer line3 = new StringTokenizer(Reader2.readLine(),"\t");
                RowsNames[i] = line3.nextToken();
                RowsIndex[i] = Double.valueOf(line3.nextToken());
                for(j=0 ; j<ColumnsCount ; j++)
                {
                    // Cells are kept as String objects; the double getters parse them on demand.
                    Data[i][j] = line3.nextToken();
                }
            }
        }
        finally
        {
            Reader2.close();
        }
    }

 //export Data
    public void exportData(String FileName) throws IOException
    {
        File OutputFile = new File(FileName);
        BufferedWriter Writer = null;
        String line;

        try
        {
 //Save Rows and Columns
            Writer = new BufferedWriter(new FileWriter(OutputFile));
            // Writes the same layout that importData(String) reads: corners and names, then
            // corners and indexes, then one line per row. Each field ends with a tab, which the
            // reader ignores.
            line = TableHeader[0][0] + "\t" + TableHeader[0][1] + "\t";
            Writer.write(line, 0, line.length());
            for(int j=0 ; j<ColumnsCount ; j++)
            {
                line = ColumnsNames[j] + "\t";
                Writer.write(line, 0, line.length());
            }
            line = "\n" + TableHeader[1][0] + "\t" + TableHeader[1][1] + "\t";
            Writer.write(line, 0, line.length());
            for(int j=0 ; j<ColumnsCount ; j++)
            {
                // Indexes are written as Java double text, so 2 becomes "2.0"; Double.valueOf
                // reads that text back.
                line = ColumnsIndex[j] + "\t";
                Writer.write(line, 0, line.length());
            }
            line = "\n";
            Writer.write(line, 0, line.length());
            for(int i=0 ; i<RowsCount ; i++)
            {
                line = RowsNames[i] + "\t" + RowsIndex[i] + "\t";
                Writer.write(line, 0, line.length());
                for(int j=0 ; j<ColumnsCount ; j++)
                {
                    // Cells are written through string concatenation, which uses their toString.
                    line = Data[i][j] + "\t";
                    Writer.write(line, 0, line.length());
                }
                line = "\n";
                Writer.write(line, 0, line.length());
            }
        }
        finally
        {
            // Closing in finally flushes the buffered text and releases the file even when a write
            // throws.
            if(Writer != null) Writer.close();
        }
    }

 //Transpose datatable
    public DataTable TransposeTable()
    {
        // Rows and columns swap sizes, and the off-diagonal corner labels swap places so that the
        // corner belonging to the names follows them.
        DataTable T = MakeDataTable(ColumnsCount, RowsCount);
        T.TableHeader[0][0] = this.TableHeader[0][0];
        T.TableHeader[0][1] = this.TableHeader[1][0];
        T.TableHeader[1][0] = this.TableHeader[0][1];
        T.TableHeader[1][1] = this.TableHeader[1][1];

        // The old column labels become the row labels, and the old row labels become the column
        // labels.
        System.arraycopy(ColumnsNames, 0, T.RowsNames, 0, ColumnsCount);
        System.arraycopy(ColumnsIndex, 0, T.RowsIndex, 0, ColumnsCount);
        System.arraycopy(RowsNames, 0, T.ColumnsNames, 0, RowsCount);
        System.arraycopy(RowsIndex, 0, T.ColumnsIndex, 0, RowsCount);

        for(int i=0 ; i<RowsCount ; i++)
            for(int j=0 ; j<ColumnsCount ; j++)
                T.Data[j][i] = this.Data[i][j];
        return T;
    }

 //Permute datatable
    public DataTable PermuteRows(Random RandomGenerator)
    {
        // Only cell rows are shuffled; all the labels are copied in their original order, so row
        // name i stays at position i.
        DataTable R = MakeDataTable(RowsCount, ColumnsCount);
        R.TableHeader[0][0] = this.TableHeader[0][0];
        R.TableHeader[0][1] = this.TableHeader[0][1];
        R.TableHeader[1][0] = this.TableHeader[1][0];
        R.TableHeader[1][1] = this.TableHeader[1][1];

        System.arraycopy(ColumnsNames, 0, R.ColumnsNames, 0, ColumnsCount);
        System.arraycopy(ColumnsIndex, 0, R.ColumnsIndex, 0, ColumnsCount);
        System.arraycopy(RowsNames, 0, R.RowsNames, 0, RowsCount);
        System.arraycopy(RowsIndex, 0, R.RowsIndex, 0, RowsCount);

        // Rejection sampling: draws are repeated until an unused source row appears, so each
        // source row is placed exactly once. Later picks need more draws as rows run out. An empty
        // table skips the loop entirely.
        boolean[] Used = new boolean[RowsCount];
        Arrays.fill(Used, false);
        for(int i=0 ; i<RowsCount ; i++)
        {
            int RandomRowIndex;
            do
            {
                RandomRowIndex = RandomGenerator.nextInt(RowsCount);
            } while(Used[RandomRowIndex]);
            Used[RandomRowIndex] = true;
            // Copies the cell references of the chosen source row into new row i.
            System.arraycopy(this.Data[RandomRowIndex], 0, R.Data[i], 0, ColumnsCount);
        }
        return R;
    }

}
