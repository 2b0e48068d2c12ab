/*
 * Facade over one hierarchy tree and one list of connection edges routed through it. Build the
 * tree, call layoutHierarchyGraph, then add connection edges: each edge copies node positions when
 * it is added, so edges added before layout carry the default {0,0}.
 */
package graph;

import java.util.ArrayList;

public class CompoundGraph
{
	private HierarchyGraph hierarchy = new HierarchyGraph();
	
	private ConnectionList connections = new ConnectionList();
	
	public HierarchyGraph.HNode addHierarchyRoot(String root)
	{
		return hierarchy.addRoot(root);
	}
	
	public HierarchyGraph.HNode addHierarchyNode(HierarchyGraph.HNode root, String node)
	{
		return hierarchy.addNode(root, node);
	}
	
	public void layoutHierarchyGraph()
	{
		// Leaf counts must exist before layout, because layout divides each band by them; the root
		// is placed at x 0, y 0.5.
		hierarchy.reArrangeGraph();
		hierarchy.layoutGraph(new float[] {0.0f, 0.5f});
	}
	
	public float[] getHierarchyPoints()
	{
		return hierarchy.getPoints();
	}
	
	public String[] getHierarchyPointLabels()
	{
		return hierarchy.getPointLabels();
	}
	
	public boolean[] getHierarchyIsLeaf()
	{
		return hierarchy.getIsLeaf();
	}
	
	public void addConnectionEdge(String methodName, String[] nodesCaller, String[] nodesCallee)
	{
		connections.addConnectionEdge(methodName, nodesCaller, nodesCallee, hierarchy);
	}
	
	public ArrayList<ConnectionEdge> getEdges()
	{
		return connections.getEdges();
	}
	
	public ArrayList<ConnectionEdge> getHierarchyEdges()
	{
		return hierarchy.getEdges();
	}
}
