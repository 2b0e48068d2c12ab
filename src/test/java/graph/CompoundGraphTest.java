/*
 * Checks CompoundGraph's tree layout and connection edges on one small source tree. Each test
 * rebuilds the tree through buildTree, then reads places, leaf flags and edges back by label, with
 * file labels given without their .java ending.
 */
package graph;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CompoundGraphTest
{
	private CompoundGraph graph = new CompoundGraph();

	/** src holds x (X.java) and y (Y1, Y2, Y3), laid out by leaf count. */
	private void buildTree()
	{
		HierarchyGraph.HNode root = graph.addHierarchyRoot("src");
		HierarchyGraph.HNode x = graph.addHierarchyNode(root, "x");
		graph.addHierarchyNode(x, "X.java");
		HierarchyGraph.HNode y = graph.addHierarchyNode(root, "y");
		graph.addHierarchyNode(y, "Y1.java");
		graph.addHierarchyNode(y, "Y2.java");
		graph.addHierarchyNode(y, "Y3.java");
		graph.layoutHierarchyGraph();
	}

	private float[] position(String label)
	{
		// Points hold x then y for each label in turn, so label i sits at 2i and 2i+1.
		int i = Arrays.asList(graph.getHierarchyPointLabels()).indexOf(label);
		float[] points = graph.getHierarchyPoints();
		return new float[] {points[2 * i], points[2 * i + 1]};
	}

	private boolean isLeaf(String label)
	{
		return graph.getHierarchyIsLeaf()[Arrays.asList(graph.getHierarchyPointLabels()).indexOf(label)];
	}

	@Test
	public void layoutGivesEachChildASliceByLeafCount()
	{
		buildTree();

		// Each level adds 0.15 to x; x holds 1 of 4 leaves and gets 0 to 0.25, centre 0.125, while
		// y gets 0.25 to 1, centre 0.625.
		assertArrayEquals(new float[] {0f, 0.5f}, position("src"), 1e-6f);
		assertArrayEquals(new float[] {0.15f, 0.125f}, position("x"), 1e-6f);
		assertArrayEquals(new float[] {0.15f, 0.625f}, position("y"), 1e-6f);
		assertArrayEquals(new float[] {0.3f, 0.125f}, position("X"), 1e-6f);
		assertArrayEquals(new float[] {0.3f, 0.375f}, position("Y1"), 1e-6f);
		assertArrayEquals(new float[] {0.3f, 0.875f}, position("Y3"), 1e-6f);
		// One tree edge per node below src.
		assertEquals(6, graph.getHierarchyEdges().size());
	}

	@Test
	public void leafFlagsMarkNodesWithOneLeaf()
	{
		buildTree();

		assertTrue(isLeaf("X"));
		// x counts as a leaf, since it holds exactly one leaf.
		assertTrue(isLeaf("x"));
		assertFalse(isLeaf("y"));
		assertFalse(isLeaf("src"));
	}

	@Test
	public void edgeRunsFromCallerUpToSharedNodeThenDownToCallee()
	{
		buildTree();

		graph.addConnectionEdge("f", new String[] {"X", "x", "src", "project"}, new String[] {"src", "y", "Y2"});

		ConnectionEdge edge = graph.getEdges().get(0);
		assertEquals("f", edge.name);
		// The caller chain runs upward and the callee chain downward; project is not in the tree
		// and is dropped, and the shared src appears once.
		assertArrayEquals(new String[] {"X", "x", "src", "y", "Y2"}, edge.nodes);
		assertArrayEquals(new float[] {0.3f, 0.125f, 0.15f, 0.125f, 0f, 0.5f, 0.15f, 0.625f, 0.3f, 0.625f},
				edge.path, 1e-6f);
	}

	@Test
	public void edgeTurnsAtDeepestSharedNodeAndSkipsNamesMissingFromTree()
	{
		buildTree();

		graph.addConnectionEdge("g", new String[] {"Inner", "Y1", "y", "src"}, new String[] {"src", "y", "Y3", "Nested"});

		// The turn is at y, the deepest shared node, so src is left out; Inner and Nested are
		// skipped.
		assertArrayEquals(new String[] {"Y1", "y", "Y3"}, graph.getEdges().get(0).nodes);
	}

	@Test(expected = NullPointerException.class)
	public void edgeWithoutSharedNodeIsRefused()
	{
		buildTree();

		// The two chains share no node, and the test expects a NullPointerException.
		graph.addConnectionEdge("h", new String[] {"X", "x"}, new String[] {"y", "Y1"});
	}
}
