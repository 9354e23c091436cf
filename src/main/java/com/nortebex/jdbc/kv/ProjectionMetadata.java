/*
 * Describes one projection for key-value routing: its columns with their table, segmentation and
 * sort positions, and the hash ranges each node owns. Loaders call addSegment and addColumn, then
 * markComplete, which freezes the object and builds the sorted segmentation and sort lists and the
 * table-to-projection name map. Afterwards getNodeFor maps a hash value to a node, and
 * canServiceQuery and calculateRank let callers pick and order projections for a query.
 */
package com.nortebex.jdbc.kv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//Metadata of a projection: its columns with ordinal numbers and its segments.
class ProjectionMetadata
{
  String schema;
  String table;
  String name;

  boolean isSegmented;
  private List<ProjectionColumnMetadata> segColumns;
  private List<ProjectionColumnMetadata> sortColumns;
  private List<ProjectionColumnMetadata> allColumns;

  private Map<String, String> tableColToProjCol;

  private boolean complete;

  List<SegmentMetadata> segments;

  String[] buddies;

  /**
   * Names are lower-cased so lookups by lower-case names match.
   */
  ProjectionMetadata(String schema, String table, String name, boolean isSegmented)
  {
    this.schema = schema.toLowerCase();
    this.table = table.toLowerCase();
    this.name = name.toLowerCase();
    this.isSegmented = isSegmented;
    segments = new ArrayList<SegmentMetadata>();
    allColumns = new ArrayList<ProjectionColumnMetadata>();
  }

  void addSegment(String node, long low, long high)
  {
    if(complete)
      throw new IllegalStateException("Projection is complete. Cannot add new segments.");
    segments.add(new SegmentMetadata(node, low, high));
  }

  void addColumn(String nameInTable, String nameInProj, int ordInTable, int ordInSeg, int ordInSort)
  {
    if(complete)
      throw new IllegalStateException("Projection is complete. Cannot add new columns.");
    allColumns.add(new ProjectionColumnMetadata(nameInTable, nameInProj, ordInTable, ordInSeg, ordInSort));
  }

  /**
   * Must run before canServiceQuery, calculateRank or any getter, since the derived lists and map
   * stay null until then.
   */
  void markComplete()
  {
    complete = true;

    segColumns = new ArrayList<ProjectionColumnMetadata>();
    for(ProjectionColumnMetadata pcm: allColumns)
    {
      if(pcm.inSegKey)
      {
        segColumns.add(pcm);
      }
    }
    Collections.sort(segColumns, ProjColBySegOrder.sort);

    sortColumns = new ArrayList<ProjectionColumnMetadata>();
    for(ProjectionColumnMetadata pcm: allColumns)
    {
      if(pcm.inSort)
      {
        sortColumns.add(pcm);
      }
    }
    Collections.sort(sortColumns, ProjColBySortOrder.sort);

    // Segments are ordered by upper bound, as the binary search in getNodeFor needs.
    Collections.sort(segments);

    tableColToProjCol = new HashMap<String, String>();
    for(ProjectionColumnMetadata pcm: allColumns)
    {
      // If two entries share a table column name, the later one wins.
      tableColToProjCol.put(pcm.nameInTable, pcm.nameInProj);
    }
  }

  //returns the node that is the recipient of data with segmentation hash value of hashValue
  String getNodeFor(long hashValue)
  {
    // One segment owns every hash value, so no search is done.
    if(segments.size() == 1)
    {
      return segments.get(0).node;
    }

    //binary search
    int searchIdx = Collections.binarySearch(segments,
        new SegmentMetadata("", 0, 0xFFFFFFFFl & hashValue));
    // A miss yields the insertion point, the first segment whose upper bound is above the hash;
    // with bounds 100, 200 and 300, hash 150 picks the second segment and an exact 200 also picks
    // the second.
    if(searchIdx < 0)
      searchIdx = -(searchIdx + 1);
    // A hash above every upper bound wraps to the first segment.
    if(searchIdx == segments.size())
      searchIdx = 0;

    return segments.get(searchIdx).node;
  }

  //returns the matching projection column name, if any, for a given table column name
  String getProjColName(String tableColName)
  {
    if(!complete)
    {
      throw new IllegalStateException("Projection not marked complete; table column to projection column mapping not computed.");
    }
    return tableColToProjCol.get(tableColName);
  }

  boolean canServiceQuery(Set<String> predicateColumnNames, List<OutputColumn> outputColumns)
  {
    //for a projection to service a query, every segmentation column has to be a predicate column
    //and every column needed by the query has to be in the projection
    Set<String> projColSet = new HashSet<String>(predicateColumnNames);

    for(ProjectionColumnMetadata c: segColumns)
    {
      if(!predicateColumnNames.contains(c.nameInTable))
        return false;
      projColSet.remove(c.nameInTable); //segmentation columns are already known to be in the projection
    }

    //maybe an output expression includes column names not in the predicates, so include them
    //as columns needed by the query
    for(OutputColumn outCol: outputColumns)
    {
      // Expression outputs are not checked against the projection's columns.
      if(!outCol.isExpr)
      {
        projColSet.add(outCol.colOrExpr);
      }
    }

    for(String colName: projColSet)
    {
      if(!this.tableColToProjCol.containsKey(colName))
        return false;
    }

    return true;
  }

  public int calculateRank(Set<String> predicateColumnNames)
  {
    //rank is the number of leading sort columns covered by the predicates
    int rank = 0;
    // Counts the leading sort columns covered by predicates: with sort order a, b, c and
    // predicates {a, c} the rank is 1, because b breaks the run.
    for(ProjectionColumnMetadata projCol: this.sortColumns)
    {
      if(predicateColumnNames.contains(projCol.nameInTable))
        rank++;
      else
        break;
    }
    return rank;
  }

  public List<ProjectionColumnMetadata> getSegmentationColumns()
  {
    if(!complete)
      throw new IllegalStateException("Projection not marked complete; segmentation columns not computed.");
    return segColumns;
  }

  public List<ProjectionColumnMetadata> getSortColumns()
  {
    if(!complete)
      throw new IllegalStateException("Projection not marked complete; sort columns not computed.");
    return sortColumns;
  }

  public List<ProjectionColumnMetadata> getColumns()
  {
    if(!complete)
      throw new IllegalStateException("Projection not marked complete; columns not computed.");
    return allColumns;
  }

  @Override
  public String toString()
  {
    StringBuilder bldr = new StringBuilder();
    bldr.append(schema);
    bldr.append(".");
    bldr.append(name);
    bldr.append(" (");
    bldr.append(table);
    bldr.append(") (");
    for(ProjectionColumnMetadata pcm: allColumns)
    {
      bldr.append(pcm.toString());
      bldr.append(" ");
    }
    bldr.append(")");
    return bldr.toString();
  }

  /**
   * Holds one column's names and 1-based positions; Integer.MAX_VALUE for a segmentation or sort
   * position means the column takes no part in that key.
   */
  static class ProjectionColumnMetadata
  {
    String nameInProj;
    String nameInTable;
    boolean inSegKey;
    boolean inSort;

    int ordinalInTable;
    int ordinalInSeg;
    int ordinalInSort;

    ProjectionColumnMetadata(String nameInTable, String nameInProj, int ordinalInTable, int ordinalInSeg, int ordinalInSort)
    {
      this.nameInTable = nameInTable.toLowerCase();
      this.nameInProj = nameInProj.toLowerCase();
      this.inSegKey = ordinalInSeg != Integer.MAX_VALUE;
      this.ordinalInTable = ordinalInTable;
      this.ordinalInSeg = ordinalInSeg;
      this.ordinalInSort = ordinalInSort;
      this.inSort = ordinalInSort != Integer.MAX_VALUE;
    }

    @Override
    public String toString()
    {
      StringBuilder bldr = new StringBuilder();
      bldr.append("[");
      bldr.append(nameInProj);
      if(!nameInProj.equals(nameInTable))
      {
        bldr.append("(");
        bldr.append(nameInTable);
        bldr.append(")");
      }
      bldr.append(" col #" + ordinalInTable);
      if(inSegKey)
      {
        bldr.append(" seg #" + ordinalInSeg);
      }
      if(inSort)
      {
        bldr.append(" sort #" + ordinalInSort);
      }
      bldr.append("]");
      return bldr.toString();
    }

  }

  /**
   * Compares rather than subtracts, so Integer.MAX_VALUE positions sort last without overflow.
   */
  static class ProjColBySortOrder implements Comparator<ProjectionColumnMetadata>
  {
    static ProjColBySortOrder sort = new ProjColBySortOrder();
    public int compare(ProjectionColumnMetadata a, ProjectionColumnMetadata b)
    {
      return a.ordinalInSort < b.ordinalInSort? -1 : (a.ordinalInSort > b.ordinalInSort? 1: 0);
    }
  }

  static class ProjColBySegOrder implements Comparator<ProjectionColumnMetadata>
  {
    static ProjColBySegOrder sort = new ProjColBySegOrder();
    public int compare(ProjectionColumnMetadata a, ProjectionColumnMetadata b)
    {
      return a.ordinalInSeg < b.ordinalInSeg? -1 : (a.ordinalInSeg > b.ordinalInSeg? 1: 0);
    }
  }

  static class SegmentMetadata implements Comparable<SegmentMetadata>
  {
    String node;
    long low;
    long high;

    public SegmentMetadata(String node, long low, long high)
    {
      this.node = node;
      this.high = high;
      this.low = low;
    }

    /**
     * Only the upper bound is compared, which is all the lookup in getNodeFor relies on.
     */
    public int compareTo(SegmentMetadata o)
    {
      return high < o.high? -1: (high > o.high? 1: 0);
    }
  }


  // Can be used for ordering projections in query executions.
  static class ProjectionRanking implements Comparable<ProjectionRanking>
  {
    int rank;
    ProjectionMetadata proj;

    public ProjectionRanking(int rank, ProjectionMetadata proj)
    {
      this.rank = rank;
      this.proj = proj;
    }

    @Override
    public int compareTo(ProjectionRanking o)
    {
      // Reversed comparison: a higher rank sorts earlier.
      return rank < o.rank? 1 : (rank > o.rank? -1: 0);
    }

    @Override
    public String toString()
    {
      return proj.toString() + " Rank: " + String.valueOf(rank);
    }
  }
}
