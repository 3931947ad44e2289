/*
 * Stores a directed graph as a map from each node to the list of nodes it points to, and produces
 * a topological order with a depth-first search. Nodes must be added with addNode before addEdge
 * links them. sort visits every key, and visit places each node after everything it points to,
 * failing on a cycle. Edge lists come from a small pool and return to it on clear.
 */
package util.graph;

import androidx.collection.SimpleArrayMap;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class DependencyGraph<T> {

    public final Pools.Pool<ArrayList<T>> listPool;

    public final SimpleArrayMap<T, ArrayList<T>> edges;

    /**
     * Reused by every sort call and returned directly, so a later sort rewrites a list a caller
     * may still hold.
     */
    public final ArrayList<T> sortedNodes;

    /**
     * Holds only the nodes on the current recursion path; visit removes each node again once its
     * edges are done.
     */
    public final HashSet<T> visitedNodes;

    public DependencyGraph() {
        this.listPool = new Pools.SimplePool<>(10);
        this.edges = new SimpleArrayMap<>();
        this.sortedNodes = new ArrayList<>();
        this.visitedNodes = new HashSet<>();
    }

    /**
     * A node's edge list stays null until its first edge. Adding the same edge twice stores it
     * twice, but sort still lists the target once because visit returns early for nodes already
     * sorted.
     */
    public void addEdge(T node, T edge) {
        if (!edges.containsKey(node) || !edges.containsKey(edge)) {
            throw new IllegalArgumentException(
                    "All nodes must be present in the graph before being added as an edge");
        }

        ArrayList<T> dependants = edges.get(node);
        if (dependants == null) {
            dependants = obtainList();
            edges.put(node, dependants);
        }
        dependants.add(edge);
    }

    public void addNode(T node) {
        if (!edges.containsKey(node)) {
            edges.put(node, null);
        }
    }

    public void clear() {
        for (int index = 0, count = edges.size(); index < count; index++) {
            ArrayList<T> dependants = edges.valueAt(index);
            if (dependants != null) {
                recycleList(dependants);
            }
        }
        edges.clear();
    }

    // Depth-first visit; a node met again while still on the current path means a cycle.
    public final void visit(T node, ArrayList<T> sortedNodes, HashSet<T> visitedNodes) {
        // Example: with an edge from A to B, visiting A recurses into B, adds B, then adds A,
        // giving [B, A].
        if (sortedNodes.contains(node)) {
            return;
        }

        if (visitedNodes.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }

        visitedNodes.add(node);

        final ArrayList<T> edges = this.edges.get(node);
        if (edges != null) {
            for (int index = 0, count = edges.size(); index < count; index++) {
                visit(edges.get(index), sortedNodes, visitedNodes);
            }
        }

        visitedNodes.remove(node);
        sortedNodes.add(node);
    }

    public final ArrayList<T> obtainList() {
        ArrayList<T> list = listPool.acquire();
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Returns null, not an empty list, when no node has an edge to the given node.
     */
    public List<T> getIncoming(T node) {
        ArrayList<T> result = null;
        for (int index = 0, count = edges.size(); index < count; index++) {
            ArrayList<T> edges = this.edges.valueAt(index);
            if (edges != null && edges.contains(node)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(this.edges.keyAt(index));
            }
        }
        return result;
    }

    public ArrayList<T> sort() {
        sortedNodes.clear();
        visitedNodes.clear();

        for (int index = 0, count = edges.size(); index < count; index++) {
            visit(edges.keyAt(index), sortedNodes, visitedNodes);
        }

        return sortedNodes;
    }

    public boolean isDependency(T node) {
        for (int index = 0, count = edges.size(); index < count; index++) {
            ArrayList<T> values = edges.valueAt(index);
            if (values != null && values.contains(node)) {
                return true;
            }
        }
        return false;
    }

    public final void recycleList(ArrayList<T> list) {
        list.clear();
        listPool.release(list);
    }

    public boolean contains(T node) {
        return edges.containsKey(node);
    }

    public List getEdges(T node) {
        return edges.get(node);
    }
}
