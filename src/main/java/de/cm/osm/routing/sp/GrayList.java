/*
 * A priority queue of routing candidates, used as the open set of a shortest-path search. It is a
 * 1-based binary min-heap on cost, with a map from targetId to its holder so an already queued
 * target can be found and given a lower cost in place. Each holder records its own heap slot in
 * pqPos, and swap keeps that field and the list in step. maxPqSize keeps the largest size the heap
 * has reached since the last clear.
 */
package de.cm.osm.routing.sp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrayList
{

	private List<WayHolder> pq;
	private Map<Integer, WayHolder> map = new HashMap<Integer, WayHolder>(10000);
	private int pqSize;
	private int maxPqSize;

	public GrayList()
	{
		pq = new ArrayList<WayHolder>(10000);
		// Slot 0 holds null so that the root is at index 1, the parent of i is i >> 1 and its
		// children are 2i and 2i + 1.
		pq.add(null);
	}

	public void clear()
	{
		map.clear();
		pq.clear();
		pqSize = maxPqSize = 0;
		pq.add(null);
	}

	/**
	 * A queued target is only changed when the new cost is lower; a higher or equal cost keeps the
	 * old wayId, cost and ruleBits.
	 */
	public void insertOrUpdate(int wayId, int targetId, float cost, byte ruleBits)
	{
		WayHolder wh = map.get(targetId);
		if (null == wh)
		{
			wh = new WayHolder(wayId, targetId, cost, ++pqSize, ruleBits);
			pq.add(pqSize, wh);
			map.put(targetId, wh);
			if (pqSize > maxPqSize)
				maxPqSize = pqSize;
		}
		else if (wh.cost > cost)
		{
			wh.wayId = wayId;
			wh.cost = cost;
			wh.ruleBits = ruleBits;
		}
		// This runs on every call, even when nothing changed. A new holder starts in the last slot
		// and a cheaper one can only move toward the root.
		upheap(wh.pqPos);
	}

	public WayHolder remove()
	{
		// Callers must check isEmpty first. Swapping the root with the last slot and removing that
		// slot keeps the heap compact before downheap restores the order.
		WayHolder lowest = pq.get(1);
		swap(1, pqSize);
		pq.remove(pqSize--);
		map.remove(lowest.targetId);
		downheap(1);
		return lowest;
	}

	public boolean isEmpty()
	{
		return pqSize <= 0;
	}

	private void swap(int posA, int posB)
	{
		WayHolder a = pq.get(posA);
		WayHolder b = pq.get(posB);
		a.pqPos = posB;
		b.pqPos = posA;
		pq.set(posA, b);
		pq.set(posB, a);
	}

	private void upheap(int pos)
	{
		while (pos != 1)
		{
			int parent = pos >> 1;
			WayHolder elem = pq.get(pos);
			WayHolder up = pq.get(parent);
			if (up.hasMorePrioThan(elem))
				break;
			swap(pos, parent);
			pos = parent;
		}
	}

	private void downheap(int pos)
	{
		int next = pos << 1;
		while (next <= pqSize)
		{
			WayHolder elem = pq.get(pos);
			WayHolder a = pq.get(next);
			if (next + 1 <= pqSize)
			{
				WayHolder b = pq.get(next + 1);
				if (b.hasMorePrioThan(a))
				{
					a = b;
					next++;
				}
			}
			if (elem.hasMorePrioThan(a))
				break;
			swap(pos, next);
			pos = next;
			next = pos << 1;
		}
	}

	public int getMaxExpansion()
	{
		return maxPqSize;
	}

	public class WayHolder
	{
		public int wayId; // back
		public float cost; // priority
		public int pqPos;
		public int targetId; // for cycle detection
		public byte ruleBits;

		public WayHolder(int wayId, int targetId, float cost, int pqPos, byte ruleBits)
		{
			this.wayId = wayId;
			this.targetId = targetId;
			this.cost = cost;
			this.pqPos = pqPos;
			this.ruleBits = ruleBits;
		}

		public boolean hasMorePrioThan(WayHolder other)
		{
			return this.cost < other.cost;
		}

		@Override
		public String toString()
		{
			return "W" + wayId + " -> T" + targetId + " $" + cost + " Q[" + pqPos + "]";
		}
	}
}
