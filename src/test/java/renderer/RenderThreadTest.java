package renderer;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.cyvibex.callgraph.CallBackInterface;

import graph.CompoundGraph;
import graph.HierarchyGraph;

/**
 * Runs the renderer on a canvas in a plain AWT frame with the graph src/{a/{A,B}, b/{C}} and the
 * calls A to C, B to C and A to B, and watches it through its callback and the screen. The pan and
 * zoom test runs last, since nothing sets the view back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RenderThreadTest {
	private static Frame frame;
	private static Canvas canvas;
	private static RenderThread renderer;
	private static Robot robot;
	private static CompoundGraph graph;
	private static volatile int activeEdges = -1;

	/** One renderer and display serve every test, as they serve one view. */
	@BeforeClass
	public static void start() throws Exception {
		robot = new Robot();
		frame = new Frame();
		canvas = new Canvas();
		frame.add(canvas);
		frame.setBounds(0, 0, 800, 600);
		// As in the view, the renderer exists before the canvas is laid out, so it hears the size.
		renderer = new RenderThread(canvas, 500, 250, new CallBackInterface() {
			public void setActiveEdgeCount(int count) {
				activeEdges = count;
			}

			public void setActiveText(String str) {
			}

			public void setStatus(int i, int max) {
			}
		});
		frame.setVisible(true);
		renderer.start();

		graph = new CompoundGraph();
		HierarchyGraph.HNode root = graph.addHierarchyRoot("src");
		HierarchyGraph.HNode a = graph.addHierarchyNode(root, "a");
		graph.addHierarchyNode(a, "A.java");
		graph.addHierarchyNode(a, "B.java");
		graph.addHierarchyNode(graph.addHierarchyNode(root, "b"), "C.java");
		graph.layoutHierarchyGraph();
		graph.addConnectionEdge("c", new String[] {"A", "a", "src", "p"}, new String[] {"src", "b", "C"});
		graph.addConnectionEdge("c", new String[] {"B", "a", "src", "p"}, new String[] {"src", "b", "C"});
		graph.addConnectionEdge("b", new String[] {"A", "a", "src", "p"}, new String[] {"src", "a", "B"});
	}

	/** A fresh graph clears the selection, thickness and context; the text size is set back. */
	@Before
	public void setGraph() throws Exception {
		activeEdges = -1;
		renderer.setTextSize(0.12f);
		renderer.setDrawMixed(false);
		renderer.setGraph(graph.getHierarchyPoints(), graph.getHierarchyPointLabels(), graph.getHierarchyIsLeaf(),
				graph.getEdges(), graph.getHierarchyEdges());
		for (int i = 0; i < 300 && activeEdges != 3; i++)
			Thread.sleep(100);
		assertEquals(3, activeEdges);
		settle();
	}

	@AfterClass
	public static void stop() throws Exception {
		renderer.terminate();
		renderer.join(10000);
		frame.dispose();
	}

	private static void settle() throws InterruptedException {
		robot.waitForIdle();
		Thread.sleep(600);
	}

	private BufferedImage capture() throws InterruptedException {
		settle();
		return robot.createScreenCapture(new Rectangle(canvas.getLocationOnScreen(), canvas.getSize()));
	}

	/** Pixels of label ink (dark), of edge colour (red or green well above blue) or of cyan. */
	private static final int INK = 0, COLOUR = 1, CYAN = 2;

	private static boolean is(int kind, int rgb) {
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		return kind == INK ? r < 100 && g < 100 && b < 100
				: kind == CYAN ? g - r > 40 && b - r > 40
				: Math.max(r, g) - b > 12;
	}

	private int count(BufferedImage image, int kind) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (is(kind, image.getRGB(x, y)))
					n++;
		return n;
	}

	/** The label's place on the screen, as the renderer lays it out before any pan or zoom. */
	private Point labelOnScreen(String label) {
		int i = Arrays.asList(graph.getHierarchyPointLabels()).indexOf(label);
		float x = graph.getHierarchyPoints()[2 * i] * 1.5f - 0.9f + 0.03f;
		float y = graph.getHierarchyPoints()[2 * i + 1] * -2f + 1.05f;
		Point corner = canvas.getLocationOnScreen();
		return new Point(corner.x + (int) ((x + 1) / 2 * canvas.getWidth()), corner.y + (int) ((1 - y) / 2 * canvas.getHeight()));
	}

	/** Moves there first, then holds the button for the given time: the renderer reads the mouse once a frame. */
	private void press(Point at, int millis, int dragX) throws InterruptedException {
		robot.mouseMove(at.x, at.y);
		settle();
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int step = 1; step <= 10; step++) {
			Thread.sleep(millis / 10);
			if (dragX != 0)
				robot.mouseMove(at.x + dragX * step / 10, at.y);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
	}

	@Test
	public void textSizeChangesLabels() throws Exception {
		renderer.setTextSize(0.085f);
		int tiny = count(capture(), INK);
		renderer.setTextSize(0.15f);
		int medium = count(capture(), INK);
		renderer.setTextSize(0.2f);
		int large = count(capture(), INK);
		renderer.setDrawMixed(true);
		int mixed = count(capture(), INK);

		assertTrue(tiny + " < " + medium, tiny < medium);
		assertTrue(medium + " < " + large, medium < large);
		// Mixed draws inner nodes large and leaves tiny, whatever the size set.
		renderer.setTextSize(0.085f);
		assertEquals(mixed, count(capture(), INK));
		assertTrue(tiny + " < " + mixed + " < " + large, tiny < mixed && mixed < large);
	}

	@Test
	public void splineThicknessChangesEdges() throws Exception {
		renderer.setSplineThickness(1.25f);
		int thin = count(capture(), COLOUR);
		renderer.setSplineThickness(2.25f);
		int thick = count(capture(), COLOUR);

		assertTrue(thin + " < " + thick, thin > 0 && thin < thick);
	}

	@Test
	public void clickSelectsLabelAndItsEdges() throws Exception {
		int allEdges = count(capture(), COLOUR);
		assertEquals(0, count(capture(), CYAN));

		press(labelOnScreen("C"), 120, 0);
		assertEquals(2, activeEdges);
		assertTrue(count(capture(), CYAN) > 0);
		assertTrue(count(capture(), COLOUR) < allEdges);

		press(labelOnScreen("C"), 120, 0);
		assertEquals(3, activeEdges);
		assertEquals(0, count(capture(), CYAN));

		press(new Point(canvas.getLocationOnScreen().x + 700, canvas.getLocationOnScreen().y + 500), 120, 0);
		assertEquals(3, activeEdges);
		assertEquals(0, count(capture(), CYAN));
	}

	@Test
	public void contextDrawsOtherEdgesFaintly() throws Exception {
		press(labelOnScreen("A"), 120, 0);
		assertEquals(2, activeEdges);
		BufferedImage without = capture();

		renderer.setSplineContext(true);
		BufferedImage with = capture();
		assertEquals(2, activeEdges);
		int changed = 0;
		for (int x = 0; x < with.getWidth(); x++)
			for (int y = 0; y < with.getHeight(); y++)
				if (with.getRGB(x, y) != without.getRGB(x, y))
					changed++;
		assertTrue(changed > 0);
	}

	@Test
	public void wheelZoomsAndLongPressPans() throws Exception {
		BufferedImage before = capture();
		press(new Point(canvas.getLocationOnScreen().x + 600, canvas.getLocationOnScreen().y + 300), 600, 100);
		BufferedImage panned = capture();
		assertEquals(3, activeEdges);
		assertTrue(inkBounds(panned).x > inkBounds(before).x + 20);

		robot.mouseWheel(1);
		int zoomedOut = inkBounds(capture()).height;
		robot.mouseWheel(-1);
		robot.mouseWheel(-1);
		int zoomedIn = inkBounds(capture()).height;
		assertTrue(zoomedOut + " != " + zoomedIn, Math.abs(zoomedOut - zoomedIn) > 20);
	}

	private Rectangle inkBounds(BufferedImage image) {
		Rectangle bounds = null;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				if (is(INK, image.getRGB(x, y))) {
					if (bounds == null)
						bounds = new Rectangle(x, y, 1, 1);
					else
						bounds.add(x, y);
				}
			}
		return bounds;
	}
}
