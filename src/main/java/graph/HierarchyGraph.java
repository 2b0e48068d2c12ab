/*
 * Stores a tree of named nodes as a JGraphT directed graph with parent-to-child edges and lays it
 * out for drawing. reArrangeGraph counts leaves per subtree. layoutGraph then places each level
 * 0.15 further right, gives every child a vertical band sized by its leaf count, and records a
 * two-point ConnectionEdge per parent-child link. The point, label and leaf arrays are each built
 * by iterating vertexSet, so on an unchanged graph they line up index by index.
 */
package graph;

import java.util.ArrayList;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DefaultDirectedGraph;

public class HierarchyGraph
{

	/**
	 * Edge ids come from this counter, which all instances share, so ids are unique across graphs.
	 */
	private static Integer edgeCount = 0;
	
	/**
	 * 
	 *	This class represents the nodes of the hierarchical graph.
	 *	It stores the label for the node and at the end of the layout, it holds the position information.
	 */
	public class HNode
	{
		public String name  = "";
		public float[] position = {0,0};
		public int numLeaves;
		
		public HNode(String name)
		{
			this.name = name;
		}
	}
	
	/**
	 * Graph representing the compound graph hierarchy.
	 * 
	 */
	private DirectedGraph<HNode, Integer> g;
	
	private HNode root;
	
	private ArrayList<ConnectionEdge> connections = new ArrayList<ConnectionEdge>();
	
	public HierarchyGraph()
	{
		g = new DefaultDirectedGraph<HNode, Integer>(Integer.class);
	}
	
	public HNode addRoot(String root)
	{
		// Cuts the name at its last dot when a dot occurs past index 0, so "ui.Button.java"
		// becomes "ui.Button"; a name starting with a dot is kept whole.
		if(root.indexOf(".") > 0)
		{
			root = root.substring(0, root.lastIndexOf("."));
		}
		this.root = new HNode(root);
		g.addVertex(this.root);
		
		return this.root;
	}
	
	public HNode addNode(HNode parent, String node)
	{
		if(node.indexOf(".") > 0)
		{
			node = node.substring(0, node.lastIndexOf("."));
		}
		
		// HNode does not override equals, so repeated names become distinct vertices, and findNode
		// returns only the first of them.
		HNode out = new HNode(node);
		g.addVertex(out);
		
		g.addEdge(parent, out, edgeCount);
		edgeCount++;
		
		return out;
	}
	
	public void layoutGraph(float[] pos)
	{		
		root.position = pos.clone();
		
		positionNodeReArrange(root, new float[]{0.0f, 1.0f});
	}
	
	private void positionNode(HNode parentNode, float[] verticalRange)
	{
		ArrayList<Integer> outEdges = new ArrayList<Integer>(g.outgoingEdgesOf(parentNode));
		
		float rightOffset = 0.15f;
		
		int numChilds = outEdges.size();
		
		float range = verticalRange[1] - verticalRange[0];
		// Every child gets an equal band regardless of subtree size; for a leaf the loop never
		// runs, so this quotient is never read.
		float offs = range / numChilds;
		
		float vertPosUpper = parentNode.position[1] - range / 2.0f;
		
		for(int i = 0; i < numChilds; i++)
		{
			HNode child = g.getEdgeTarget(outEdges.get(i));
			
			float vertPos = vertPosUpper + offs / 2.0f + i * offs;
			
			child.position = new float[]{parentNode.position[0] + rightOffset,
										vertPos};
			
			ConnectionEdge c = new ConnectionEdge();
			c.path = new float[]{parentNode.position[0], parentNode.position[1],
								 child.position[0], child.position[1]};
			
			this.connections.add(c);
			
			positionNode(child, new float[]{vertPosUpper + i * offs,
											vertPosUpper + (i + 1) * offs});
		}
	}
	
	private void positionNodeReArrange(HNode parentNode, float[] verticalRange)
	{
		ArrayList<Integer> outEdges = new ArrayList<Integer>(g.outgoingEdgesOf(parentNode));
		
		float rightOffset = 0.15f;
		
		int numChilds = outEdges.size();
		
		float range = verticalRange[1] - verticalRange[0];
		// This is the band height per leaf, and numLeaves must already be filled by
		// reArrangeGraph. Example: a root at y 0.5 with range 1 and children A (2 leaves) and B (1
		// leaf) gives offs 1/3, so A sits at 1/3 in band [0, 2/3] and B at 5/6 in band [2/3, 1].
		float offs = range / parentNode.numLeaves;
		
		float prevLeavesPos = 0;
		
		// Top of the band, taking the parent as centred in it; this holds because each child is
		// placed at the centre of its own band.
		float vertPosUpper = parentNode.position[1] - range / 2.0f;
		
		for(int i = 0; i < numChilds; i++)
		{
			HNode child = g.getEdgeTarget(outEdges.get(i));
			
			float vertPos = vertPosUpper + prevLeavesPos + offs * child.numLeaves / 2.0f;
			
			child.position = new float[]{parentNode.position[0] + rightOffset,
										vertPos};
			
			ConnectionEdge c = new ConnectionEdge();
			c.path = new float[]{parentNode.position[0], parentNode.position[1],
								 child.position[0], child.position[1]};
			
			// This list is only appended to, so each layout run adds another set of edges.
			this.connections.add(c);
			
			positionNodeReArrange(child, new float[]{vertPosUpper + prevLeavesPos,
											vertPosUpper + prevLeavesPos + offs * child.numLeaves});
			
			prevLeavesPos += offs * child.numLeaves;
		}
	}
	
	public void reArrangeGraph()
	{
		getNumLeaves(root);
	}
	
	private int getNumLeaves(HNode parentNode)
	{
		int numLeaves = 0;
		
		ArrayList<Integer> outEdges = new ArrayList<Integer>(g.outgoingEdgesOf(parentNode));
		
		for(int i = 0; i < outEdges.size(); i++)
		{
			HNode child = g.getEdgeTarget(outEdges.get(i));
			numLeaves += getNumLeaves(child);
		}
		
		// A node without children counts as one leaf; otherwise it holds the sum over its
		// children.
		if(outEdges.size() == 0)
		{
			parentNode.numLeaves = 1;
			return 1;
		}
		else
		{
			parentNode.numLeaves = numLeaves;
			return numLeaves;
		}
		
	}
	
	public float[] getPoints()
	{
		ArrayList<HNode> nodes = new ArrayList<HNode>(g.vertexSet());
		
		float[] out = new float[2 * nodes.size()];
		
		for(int i = 0; i < nodes.size(); i++)
		{
			out[2*i] = nodes.get(i).position[0];
			out[2*i + 1] = nodes.get(i).position[1];
		}
		
		return out;
	}
	
	public String[] getPointLabels()
	{
		ArrayList<HNode> nodes = new ArrayList<HNode>(g.vertexSet());
		
		String [] out = new String[nodes.size()];
		
		for(int i = 0; i < out.length; i++)
		{
			out[i] = nodes.get(i).name;
		}
		
		return out;
	}
	
	public boolean[] getIsLeaf()
	{
		ArrayList<HNode> nodes = new ArrayList<HNode>(g.vertexSet());
		
		boolean [] out = new boolean[nodes.size()];
		
		for(int i = 0; i < out.length; i++)
		{
			// Also true for an inner node whose subtree holds exactly one leaf.
			out[i] = nodes.get(i).numLeaves == 1;
		}
		
		return out;
	}
	
	public HNode findNode(String name)
	{
		ArrayList<HNode> nodes = new ArrayList<HNode>(g.vertexSet());
		
		// Linear scan by exact name; returns null when nothing matches.
		for(int i = 0; i < nodes.size(); i++)
		{
			if(nodes.get(i).name.equals(name))
			{
				return nodes.get(i);
			}
		}
		
		return null;
	}
	
	public ArrayList<ConnectionEdge> getEdges()
	{
		return connections;
	}
}
