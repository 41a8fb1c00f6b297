/*
 * Finds a least-cost path over a graph read through a NativeCursor. Its records are grouped by
 * sourceId, and each one names in targetWayIdx the record index where its target vertex's outgoing
 * ways begin. findRoute resets the state, converts external ids, locates the first record of each
 * end vertex and runs Dijkstra rounds in traverse with GrayList as the open set. Costs come from
 * the Strategy, and a failed round may be retried when the strategy's fallback returns true.
 * blackList serves both as the settled set and as the back-pointer table that makePath walks.
 */
package de.cm.osm.routing.sp;

import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.Utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class Routing
{

  private NativeCursor ncGraph;
  private GrayList grayList;
  /**
   * Indexed by the record index that stands for a vertex. It holds -1 while unsettled,
   * Integer.MAX_VALUE for the search root, and otherwise the record index of the way that reached
   * it.
   */
  private int[] blackList;
  private int blackListCounter;
  /**
   * One 4-byte int per partition, read from the graph header in the constructor. extern2InternID
   * and intern2ExternID translate with them.
   */
  private int[] pidOffsets = new int[16];
  private Strategy strategy;

  public Routing(NativeCursor ncGraph, Strategy strategy) throws Exception
  {
    if (null == strategy)
      throw new Exception("Strategy must not be null");
    
    this.ncGraph = ncGraph;
    this.strategy = strategy;
    grayList = new GrayList();

    int recordCount = this.ncGraph.getRecordCount();

    // The blacklist needs 4 bytes per record. For example, 10,000,000 records need 40,000,000
    // bytes, so at least about 53.3 million must be available.
    if (recordCount * 4 > 0.75 * Utils.getMemoryAvailable())
    {
      System.gc();
      throw new Exception("Not enough memory or too many processes.\nPlease try again later.");
    }
    
    blackList = new int[recordCount];
    Arrays.fill(blackList, -1);
    blackListCounter = 0;
    
    // read partition offsets from the header
    byte[] rawData = this.ncGraph.readHeader();
    for (int i = 0; i < 16; i++)
    {
      pidOffsets[i] = Bits.getInt(rawData, i * 4);
    }
  }

  public RoutingResult findRoute(int sourceId, int targetId, boolean calcCost, Properties routeOptions) throws Exception
  {
    long calcTime = System.currentTimeMillis();
    // Resets all per-search state so one Routing can run several searches.
    Arrays.fill(blackList, -1);
    blackListCounter = 0;

    grayList.clear();
    strategy.clear();
    RoutingResult result = new RoutingResult();
    result.source = sourceId;
    result.target = targetId;
    result.strategy = strategy.getClass().getSimpleName();
    
    int sourceVertexId = extern2InternID(sourceId);
    int targetVertexId = extern2InternID(targetId);
    
    int sourceIdx = find1stWayIdx(sourceVertexId);
    if (sourceIdx < 0)
      throw new Exception("SourceVertexID " + sourceId + " not found");
    
    int targetIdx = find1stWayIdx(targetVertexId);
    if (targetIdx < 0)
      throw new Exception("TargetVertexID " + targetId + " not found");

    // used in observer
    int zoneSrc = ((NativeWayRecord) ncGraph.read(sourceIdx)).zeroOne;
    int zoneTrg = ((NativeWayRecord) ncGraph.read(targetIdx)).zeroOne;
    
    int fallbackCnt = 0;
    
    // The gray list needs no reset between rounds, because a failed traverse only returns once it
    // is empty. The blacklist does need one, or a retry would treat earlier vertices as settled.
    while (true)
    {
      strategy.observe(zoneSrc, zoneTrg, calcCost, routeOptions);

      int back = traverse(sourceIdx, targetIdx, sourceVertexId);

      if (back > -1)
      {
        result.found = true;
        result.path = makePath(back);
        strategy.learn(null);
        break;
      }

      if (!strategy.fallback())
        break;
      
      fallbackCnt++;
      
      Arrays.fill(blackList, -1);
      blackListCounter = 0;
    }
    
    // Integer division truncates, so 1999 ms is reported as 1 second.
    calcTime = System.currentTimeMillis() - calcTime;
    
    result.calcTimeSec = (int)(calcTime / 1000);
    // Counts the last round only, since a fallback resets the counter.
    result.countVisitedNodes = blackListCounter;
    result.countMaxExpandedNodes = grayList.getMaxExpansion();
    result.countFallbacks = fallbackCnt;

    return result;
  }

  /**
   * Returns targetIdx once the target is popped from the gray list, or -1 when the list runs
   * empty. It only stops on a pop, not on an insert, so the cost of the target is final there, as
   * negative costs are never queued.
   */
  private int traverse(int fromIdx, int targetIdx, int fromSourceId) throws Exception
  {
    NativeWayRecord currWay = (NativeWayRecord) ncGraph.read(fromIdx);
    blackList[fromIdx] = Integer.MAX_VALUE; // Max => dijkstra root
    blackListCounter++;
    // Seeds the heap with every way leaving the source; fromIdx advances with every record read,
    // so each holder's wayId is its record index.
    while (!ncGraph.isEof() && currWay.sourceId == fromSourceId)
    {
      int maxSpeedKmh = currWay.kmh & 255;
      float cost = strategy.followWithCost(currWay.km, maxSpeedKmh, currWay.zeroOne, true);
      if (cost >= 0)
      {
        grayList.insertOrUpdate(fromIdx, currWay.targetWayIdx, cost, currWay.ruleBits);
      }
      currWay = (NativeWayRecord) ncGraph.read(++fromIdx);
    }

    GrayList.WayHolder bestWay = null;
    while (!grayList.isEmpty())
    {
      bestWay = grayList.remove();
      // Holders for ways with targetWayIdx -1 lead nowhere. They are popped but neither recorded
      // nor expanded.
      if (bestWay.targetId != -1)
      {
        blackList[bestWay.targetId] = bestWay.wayId; // cycle detect
        blackListCounter++;
      }
      if (bestWay.targetId == targetIdx)
        return targetIdx;

      int targetSourceId = bestWay.targetId;
      if (targetSourceId < 0)
        continue;
      
      // targetSourceId starts at the first outgoing record of the settled vertex and rises with
      // each sequential read(). It always equals the index of currWay, which is stored as the new
      // holder's back pointer.
      currWay = (NativeWayRecord) ncGraph.read(targetSourceId);
      int sourceId = currWay.sourceId;
      int turnRestrictBit = 0;
      while (!ncGraph.isEof() && currWay.sourceId == sourceId)
      {
        // Ways into settled vertices are skipped, so a settled vertex is never queued again.
        if (currWay.targetWayIdx != -1 && blackList[currWay.targetWayIdx] == -1)
        {
          boolean turnRestr = true;
          // Bit i of the arriving way's ruleBits forbids a turn onto the i-th outgoing way. For
          // example, ruleBits 4 and the third way (bit 2) give 4 & 4 != 0, so turnAllowed is
          // false.
          if (bestWay.ruleBits != 0)
            turnRestr = (1 << turnRestrictBit & bestWay.ruleBits) == 0;

          // costs for target
          int maxSpeedKmh = currWay.kmh & 255;
          float cost = strategy.followWithCost(currWay.km, maxSpeedKmh, currWay.zeroOne, turnRestr);
          if (cost >= 0)
          {
            cost += bestWay.cost;
            grayList.insertOrUpdate(targetSourceId, currWay.targetWayIdx, cost, currWay.ruleBits);
          }
        }
        currWay = (NativeWayRecord) ncGraph.read();
        targetSourceId++;

        turnRestrictBit++;
      }
    }
    
    return -1;
  }

  // binary search ...
  protected int find1stWayIdx(int sourceId)
  {
    if (sourceId < 1)
    {
      System.out.println("ERROR VertexId " + sourceId + " not found!");
      return -1;
    }
    try
    {
      NativeWayRecord currWay;

      int low = 0;
      int high = ncGraph.getRecordCount() - 1;
      int mid;
      for (;;)
      {
        if (low <= high)
          mid = (low + high) / 2;
        else
        {
          System.out.println("WARNING VertexId " + sourceId + " not found!");
          return -1;
        }
        currWay = (NativeWayRecord) ncGraph.read(mid);
        if (sourceId < currWay.sourceId)
        {
          high = mid - 1;
        }
        else if (sourceId > currWay.sourceId)
        {
          low = mid + 1;
        }
        else
        {
          if (mid == 0)
            return mid;
          while (mid > 0)
          {
            currWay = (NativeWayRecord) ncGraph.read(--mid);

            if (sourceId != currWay.sourceId)
              return mid + 1;
            if (mid == 0)
              return mid;
          }
        }
      }

    }
    catch (Exception e)
    {
      System.out.println("ERROR VertexId " + sourceId + " not found!");
    }
    return -1;
  }

  /**
   * Each step reads the way that reached backIdx, puts a copy at the front and moves to the first
   * record of that way's source vertex. The list comes out in source-to-target order and ends at
   * the root.
   */
  private List<NativeWayRecord> makePath(int backIdx) throws Exception
  {
    List<NativeWayRecord> path = new LinkedList<NativeWayRecord>();
    for (;;)
    {
      int way = blackList[backIdx];
      if (way == Integer.MAX_VALUE)
        break;
      NativeWayRecord relation = (NativeWayRecord) ncGraph.read(way);
      path.add(0, (NativeWayRecord) relation.copy());
      backIdx = find1stWayIdx(relation.sourceId);
    }
    return path;
  }

  /**
   * ORs the partition number into bits 28 to 31 of the internal id. It returns -1 when no pair of
   * consecutive offsets strictly encloses the id.
   */
  private int intern2ExternID(int internID)
  {
    int prev = pidOffsets[0];
    for (int pid = 0; pid < 16; pid++)
    {
      int next = pidOffsets[pid];
      if (internID > prev && internID < next)
      {
        return internID | (pid << 28);
      }
      prev = next;
    }
    return -1;
  }

  /**
   * The top four bits choose a partition and the low 28 bits are added to its offset. For example,
   * 0x20000005 gives pidOffsets[2] + 5.
   */
  private int extern2InternID(int externID)
  {
    int pid = (externID >> 28) & 15;
    int id = externID & 0xfffffff;
    return pidOffsets[pid] + id;
  }

}
