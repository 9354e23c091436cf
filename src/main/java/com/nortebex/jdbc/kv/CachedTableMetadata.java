/*
 * Loads, caches and expires per-table key-value routing metadata that is shared through a
 * TableMetadataCache. RawTableMetadata runs catalog queries on one pooled connection, turns each
 * reported projection into a ProjectionMetadata with its buddies, segments and columns, and
 * records the table's column names and SQL types. The outer class is a thin handle: every lookup
 * goes through get, which puts a RawTableMetadata into the shared cache map, loads it once under
 * that entry's lock, and replaces it once it is older than the connection's metadata cache
 * lifetime. A failed load removes its cache entry, so the next lookup starts a new load.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;
import com.nortebex.util.TypeUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//this class is a wrapper around shared projection metadata in tmc.
//It abstracts away pool-specific naming of tables and the shared metadata cache,
//as well as dealing with expiration of metadata.

class CachedTableMetadata implements TableMetadata
{

  static class RawTableMetadata implements TableMetadata
  {
    /**
     * Each match is one projection line: group 1 is the qualified projection name, 2 the segmented
     * flag, 3 the segmentation columns, 4 the K value, 5 the buddy list and 6 the node; lines not
     * marked safe and up to date do not match and are skipped.
     */
    private static final Pattern projPattern = Pattern.compile("([\\w\\-_\\.]+) \\[Segmented: (\\w+)\\] \\[Seg Cols: ([\\w_\\-\",\\. ]*)\\] \\[K: ([\\d+])\\] \\[([\\w_\\- ,\\.]+)\\] \\[Safe: Yes\\] \\[UptoDate: Yes\\] \\[Node: ([\\w\\-_\\.]*)]");
    final RoutableConnectionPool pool;
    final String schema;
    final String table;
    /**
     * Zero means "not loaded yet"; loadMetadata sets the load time only after every step has
     * succeeded, so a failed load leaves it at zero.
     */
    AtomicLong createTime;
    ReentrantLock initLock;
    volatile SQLException loadEx;
    final Map<String, ProjectionMetadata> projections;
    final Set<String> tableColNames;
    final Map<String, Integer> columnTypes;


    /**
     * Builds empty holders only; nothing is queried until initialize runs.
     */
    public RawTableMetadata(RoutableConnectionPool pool, String schema,
        String table)
    {
      this.pool = pool;
      this.schema = schema;
      this.table = table;
      projections = new HashMap<String, ProjectionMetadata>();
      tableColNames = new HashSet<String>();
      columnTypes = new HashMap<String, Integer>();
      createTime = new AtomicLong(0);
      initLock = new ReentrantLock();
    }

    /**
     * Double-checked: the unlocked read skips the lock once loaded, and the re-read under initLock
     * keeps two threads sharing one cache entry from both running the catalog queries.
     */
    void initialize(SQLWarningChainer warnings) throws SQLException
    {
      //only have to initialize once
      if(createTime.get() == 0)
      {
        initLock.lock();
        try
        {
          if(createTime.get() == 0)
          {
            loadMetadata(warnings);
          }
          else if(loadEx != null)
            throw loadEx;
        }
        finally
        {
          initLock.unlock();
        }
      }
    }

    /**
     * Names are stored lower-cased by loadMetadata, so callers must pass lower-case names for a
     * match.
     */
    public boolean containsColumn(String columnName) throws SQLException
    {
      return tableColNames.contains(columnName);
    }

    public boolean isValuesTypeCompatible(String columnName, Object value) throws SQLException
    {
     // Unboxes the stored Integer, so a column that containsColumn would reject throws
     // NullPointerException here.
     int columnType = columnTypes.get(columnName);

     //these column types never accept a value
     //binary columns take byte[] values, which RoutableQuery writes with hex_to_binary
     if(columnType == Types.OTHER || columnType == Types.NUMERIC || columnType == Types.DECIMAL)
       return false;

     // A null value fits every column type not rejected just above.
     if(value == null)
       return true;

     switch(columnType)
     {
     case Types.LONGNVARCHAR:
     case Types.NCHAR:
     case Types.NVARCHAR:
     case Types.CHAR:
     case Types.VARCHAR:
     case Types.LONGVARCHAR:
        return value instanceof String;
     case Types.NUMERIC:
     case Types.DECIMAL:
     case Types.TINYINT:
     case Types.SMALLINT:
     case Types.INTEGER:
     case Types.BIGINT:
     case Types.FLOAT:
     case Types.DOUBLE:
     case Types.REAL:
       return value instanceof Number;
     case Types.BOOLEAN:
     case Types.BIT:
       return value instanceof Boolean;
     case Types.TIMESTAMP:
     case Types.DATE:
     case Types.TIME:
        return value instanceof Date || value instanceof Calendar;
     case Types.BINARY:
     case Types.VARBINARY:
     case Types.LONGVARBINARY:
       return value instanceof byte[];
     default:
       return false;
     }
    }


    /**
     * Same precondition as isValuesTypeCompatible: an unknown column unboxes null and throws
     * NullPointerException.
     */
    public int getColumnType(String columnName) throws SQLException
    {
      return columnTypes.get(columnName);
    }

    /**
     * Keeps only projections that cover the query's predicate and output columns, then sorts by
     * ProjectionRanking order, which puts the highest rank first; ranks 0, 2 and 1 come back as 2,
     * 1, 0.
     */
    public List<ProjectionMetadata.ProjectionRanking> getProjectionsFor(Set<String> colNames,
        List<OutputColumn> outputColumns) throws SQLException
    {
      List<ProjectionMetadata.ProjectionRanking> retVal = new ArrayList<ProjectionMetadata.ProjectionRanking>(projections.size());
      for(ProjectionMetadata proj: projections.values())
      {
        if(proj.canServiceQuery(colNames, outputColumns))
        {
          int rank = proj.calculateRank(colNames);
          retVal.add(new ProjectionMetadata.ProjectionRanking(rank, proj));
        }
      }

      Collections.sort(retVal);

      return retVal;
    }

    void loadMetadata(SQLWarningChainer warnings) throws SQLException
    {

      if(pool.log.isEnabled())
        pool.log.logDebug("Getting metadata for table " + schema + "." + table);
      // Cleared because a retry after a transient failure calls this method again on the same
      // object.
      projections.clear();
      tableColNames.clear();
      columnTypes.clear();

      RoutableConnection metaConn = pool.getAnyConnection();
      Statement stmt = null;
      try
      {
        Connection conn = metaConn.conn;

        //get definition of relevant projections
        stmt = conn.createStatement();
        // Single quotes are doubled inside the SQL literal, so a table named O'X becomes
        // quote_ident('O''X'); with an empty schema only the table name is passed.
        String tfilter = "quote_ident('"+table.replace("'", "''")+"')";
        if(!schema.equals(""))
          tfilter = "quote_ident('"+schema.replace("'", "''")+"') || '.' || " + tfilter;

        ResultSet rs = stmt.executeQuery("select get_kv_projection_metadata("+tfilter+")");
        if(!rs.next())
        {
          throw KVErrors.NoCompatibleProjections.makeException(schema + "." + table);
        }
        String proj_defs = rs.getString(1);
        // Both "no row" and a blank result mean the table has no projection usable for key-value
        // lookups.
        if(proj_defs == null || proj_defs.trim().equals(""))
        {
          throw KVErrors.NoCompatibleProjections.makeException(schema + "." + table);
        }
        rs.close();

        //for all projections needed, parse out segmentation columns and bounds

        Map<String, String> segmentCols = new HashMap<String, String>();
        Matcher match = projPattern.matcher(proj_defs);

        while(match.find())
        {
          String projName = match.group(1);
          boolean segmented = "Yes".equals(match.group(2));

          // Keeps only the part after the first dot of the qualified projection name as the
          // projection's own name.
          ProjectionMetadata pmeta = new ProjectionMetadata(schema, table, projName.split("\\.")[1], segmented);
          // With K of 0 the buddies array stays unset; otherwise group 5 is split on comma-space
          // into buddy names.
          if(!"0".equals(match.group(4)))
          {
            pmeta.buddies = match.group(5).split(", ");
          }

          if(segmented)
          {
            String scols = match.group(3);
            segmentCols.put(pmeta.name, scols);

            // The result is three newline-separated lines: nodes, upper bounds and lower bounds,
            // each pipe-delimited, where position i across the three lines describes one segment.
            ResultSet segRS = stmt.executeQuery("select get_projection_segments('"+projName+"');");
            segRS.next();
            // A blank segment list skips the put below, so that projection is not registered at
            // all.
            if("".equals(segRS.getString(1).trim()))
              continue;
            String[] segData = segRS.getString(1).split("\n");
            segRS.close();

            String[] nodes = segData[0].split("\\|");
            String[] highs = segData[1].split("\\|");
            String[] lows = segData[2].split("\\|");

            for(int i = 0; i < nodes.length; i++)
            {
              long low = Long.parseLong(lows[i]);
              long high = Long.parseLong(highs[i]);

              pmeta.addSegment(nodes[i], low, high);
            }
          }
          else
          {
            // An unsegmented projection gets one segment covering every hash value, on the node
            // named in the metadata line.
            pmeta.addSegment(match.group(6), 0, Long.MAX_VALUE);
          }
          projections.put(pmeta.name, pmeta);
        }

        //go through projection columns, fill out buckets

        StringBuilder projColQueryBuilder = new StringBuilder();
        // Reads every column of the registered projections together with its table position, sort
        // position and type OID, ordered by projection and table position.
        projColQueryBuilder.append("select lower(pc.projection_name) as projection_name, pc.projection_column_name, tc.column_name, tc.ordinal_position, pc.sort_position, tc.data_type_id from v_catalog.projection_columns pc join v_catalog.columns tc on tc.table_id = pc.table_id and tc.column_id = pc.table_column_id where lower(pc.projection_name) in (");

        if(!projections.isEmpty())
        {
          int n = 0;
          for(String pname: projections.keySet())
          {
            projColQueryBuilder.append("'");
            projColQueryBuilder.append(pname);
            projColQueryBuilder.append("'");
            // Writes a comma after every name but the last; names are the lower-cased keys, which
            // the query compares with lower(pc.projection_name).
            if(n < projections.size() - 1)
              projColQueryBuilder.append(",");
            n++;
          }
          projColQueryBuilder.append(") order by projection_name, tc.ordinal_position");
        }
        else
        {
          // Reached when every matched projection was skipped for having no segments.
          throw KVErrors.NoCompatibleProjections.makeException(schema + "." + table);
        }
        rs = stmt.executeQuery(projColQueryBuilder.toString());
        String cprojName = null;
        ProjectionMetadata cproj;

        // Map keys are lower-case, so this is true only when the table name as given equals one of
        // the registered projection names.
        boolean projectionAsTable = projections.containsKey(table); //we're more strict on projection name aliases (projection table targets) if we're pretending a projection is a table

        while(rs.next())
        {
          cprojName = rs.getString("projection_name");
          if(projections.containsKey(cprojName))
          {
            cproj = projections.get(cprojName);

            String columnName = rs.getString("column_name").toLowerCase();

            //If we are pretending that a projection is a table, we need to match
            //query column names with projection column names, and not underlying table names
            String alias = rs.getString("projection_column_name").toLowerCase();

            int ordTable = rs.getInt("ordinal_position");
            // Sort positions are made 1-based; a NULL sort position becomes Integer.MAX_VALUE,
            // which ProjectionColumnMetadata reads as "not a sort column".
            int ordSort = rs.getInt("sort_position") + 1;
            if(rs.wasNull())
              ordSort = Integer.MAX_VALUE;

            // Integer.MAX_VALUE likewise marks a column outside the segmentation key.
            int ordSeg = Integer.MAX_VALUE;

            String segcols = segmentCols.get(cproj.name);
            if(segcols != null)
            {
              // The segmentation position is the 1-based index in the comma-space list; for "a, b"
              // column b gets 2.
              String[] ar = segcols.split(", ");
              for(int i = 0; i < ar.length; i++)
              {
                if(ar[i].equals(columnName))
                {
                  ordSeg = i + 1;
                  break;
                }
              }
            }

            String colNameInTable = columnName;
            String colNameInProj = alias;


            // Names recorded for containsColumn and the type lookups follow the same choice as
            // projectionAsTable.
            String columnNameToStore = projectionAsTable? colNameInProj: colNameInTable;
            tableColNames.add(columnNameToStore);
            //unsupported types are recorded as OTHER
            int dataTypeId = rs.getInt("data_type_id");
            try
            {
              int sqlTyp = TypeUtils.getSQLTypeFromOID(dataTypeId, -1);

              columnTypes.put(columnNameToStore, sqlTyp);
            }
            catch(IllegalArgumentException ex)
            {
              // A column typed OTHER is rejected for every value by isValuesTypeCompatible.
              columnTypes.put(columnNameToStore, Types.OTHER);
            }


            // Every row adds to its projection, so projections that share columns each get their
            // own copy.
            cproj.addColumn(colNameInTable, colNameInProj, ordTable, ordSeg, ordSort);
          }
        }

        // Freezes each projection and builds its ordered segmentation and sort lists; no columns
        // or segments can be added afterwards.
        for(ProjectionMetadata proj: projections.values())
        {
          proj.markComplete();
          if(pool.log.isEnabled())
            pool.log.logDebug("Metadata for projection " + schema + "." + proj.name + " updated");
        }
        // Ends the transaction the catalog queries ran in before the connection goes back to the
        // pool.
        conn.rollback();
        // Set last so only a fully loaded object is seen as initialized.
        createTime.set(System.currentTimeMillis());
      }
      catch(SQLException ex)
      {
        pool.log.logError("Exception when loading metadata from node " + metaConn.node, ex);
        // Non-transient errors are rethrown without retry, and the finally block still returns the
        // connection.
        if(ex instanceof SQLNonTransientException)
          throw ex;
        else
        {
          pool.log.logInfo("Retrying metadata query on healthy connection");
          warnings.add(KVErrors.ConnectionFailedMetadataRetried.makeWarning(metaConn.node));
          // The failed connection is destroyed and nulled so the finally block does not return it;
          // the recursive call fetches another connection and restarts the whole load.
          pool.destroyConnection(metaConn);
          metaConn = null;
          loadMetadata(warnings);
        }
      }
      finally
      {
        // The statement is closed before its connection goes back to the pool
        if(stmt != null)
          stmt.close();
        if(metaConn != null)
          pool.returnConnection(metaConn);
      }
    }
  }

  /**
   * Cache key from tmc.makeKey, fixed for this handle's lifetime.
   */
  String key;
  String schema;
  String table;
  /**
   * Every reload started by this handle chains its warnings here.
   */
  SQLWarningChainer warnings;
  TableMetadataCache tmc;

  /**
   * Loads or joins the cached metadata at once, so a table with no usable projection fails at
   * construction.
   */
  public CachedTableMetadata(TableMetadataCache tmc, String schema, String table, SQLWarningChainer warnings)
    throws SQLException
  {
    this.key = tmc.makeKey(schema, table);
    this.tmc = tmc;
    this.schema = schema;
    this.table = table;
    this.warnings = warnings;
    get(key, schema, table); //initializes metadata
  }

  /**
   * Returns a loaded entry for key, loading it on first use and replacing it once it is older than
   * the connection's metadata cache lifetime.
   */
  private RawTableMetadata get(String key, String schema, String table) throws SQLException
  {
    RawTableMetadata meta = new RawTableMetadata(tmc.pool, schema, table);
    // Only one RawTableMetadata wins the slot; a losing fresh object is dropped and the existing
    // entry is used.
    RawTableMetadata prev = tmc.cache.putIfAbsent(key, meta);

    //metadata is loaded inside the try block so that if we fail,
    //we still try to remove the cache entry

    try
    {
      if(prev == null)
      {
        meta.initialize(warnings);
        return meta; //if our new entry was added, we don't need to do further atomic operations
      }
      // May block on the entry's lock while another thread is still loading it.
      prev.initialize(warnings);
      //check whether the previous cache entry is expired
      VConnection rconn = tmc.pool.parentConn.getConnection();
      // The lifetime is in seconds: 300 gives 300000 ms, so an entry loaded 301000 ms ago is
      // replaced; with 0 any entry older than 0 ms is replaced.
      long refreshMillis = rconn.getMetadataCacheLifetime() * 1000L;

      if(System.currentTimeMillis() - prev.createTime.get() > refreshMillis)
      {
        // Two-argument remove takes the entry out only while it still maps to prev, so a newer
        // entry put by another thread is kept and the recursive call reuses it.
        tmc.cache.remove(key, prev);
        return get(key, schema, table);
      }
      return prev;
    }
    catch(SQLException ex)
    {
      // Drops whichever entry this call was loading, so the next lookup begins a new load instead
      // of reusing a failed one.
      tmc.cache.remove(key, prev == null? meta :prev);
      throw ex;
    }
  }

  /**
   * Each lookup below goes through get, so any call may trigger a reload of expired metadata.
   */
  public boolean containsColumn(String columnName) throws SQLException
  {
    return get(key, schema, table).containsColumn(columnName);
  }

  public boolean isValuesTypeCompatible(String columnName, Object value) throws SQLException
  {
   return get(key, schema, table).isValuesTypeCompatible(columnName, value);
  }

  public int getColumnType(String columnName) throws SQLException
  {
    return get(key, schema, table).getColumnType(columnName);
  }

  public List<ProjectionMetadata.ProjectionRanking> getProjectionsFor(Set<String> colNames,
      List<OutputColumn> outputColumns) throws SQLException
  {
    return get(key, schema, table).getProjectionsFor(colNames, outputColumns);
  }
}
