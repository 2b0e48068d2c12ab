package workbench;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;

/**
 * Opens the view as the start does, on the real Eclipse runtime, and drives its Swing controls.
 * One framework serves the whole class, so the empty workspace comes first and the projects that
 * the second test adds stay for the third.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkbenchTest {
	private static Bundle plugin;
	private static File tiny;
	private Thread ui;
	private List<Component> controls;

	@BeforeClass
	public static void startEclipse() throws Exception {
		File dir = Files.createTempDirectory("callgraph").toFile();
		plugin = Workbench.start(new File(dir, "workspace"));
		tiny = new File(dir, "tiny");
		new File(tiny, "src/a").mkdirs();
		new File(tiny, "src/b").mkdirs();
		Files.writeString(new File(tiny, "src/a/A.java").toPath(), "package a;\nclass A {\n\tvoid f() {\n\t\tb.B.g();\n\t\tb.B.g();\n\t}\n}\n");
		Files.writeString(new File(tiny, "src/b/B.java").toPath(), "package b;\nclass A {\n}\npublic class B {\n\tpublic static void g() {\n\t}\n}\n");
	}

	/** Runs the start's open on its own thread and waits for the view's controls. */
	private void open(String... folders) throws Exception {
		ui = new Thread(() -> {
			try {
				plugin.loadClass(Workbench.class.getName()).getMethod("open", String[].class).invoke(null, (Object) folders);
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		});
		ui.start();
		// The controls are complete once the progress bar, added last, is there.
		for (int i = 0; i < 600 && (controls == null || !controls.stream().anyMatch(JProgressBar.class::isInstance)); i++) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames())
				if (frame.isShowing())
					controls = components(frame, new ArrayList<Component>());
		}
	}

	private static List<Component> components(Container container, List<Component> into) {
		for (Component component : container.getComponents()) {
			into.add(component);
			if (component instanceof Container && !(component instanceof JComboBox))
				components((Container) component, into);
		}
		return into;
	}

	private <T> T control(Class<T> type, int index) {
		return controls.stream().filter(type::isInstance).map(type::cast).skip(index).findFirst().get();
	}

	/** Waits until the renderer reports the count; the label shows what it last drew. */
	private void assertActiveEdges(String expected) throws InterruptedException {
		JLabel label = control(JLabel.class, 0);
		for (int i = 0; i < 600 && !label.getText().equals(expected); i++)
			Thread.sleep(100);
		assertEquals(expected, label.getText());
	}

	private static Thread renderer() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && thread.getClass().getName().equals("renderer.RenderThread"))
				return thread;
		return null;
	}

	/** The sorted tree labels that the view handed to its renderer. */
	private static List<String> treeLabels() throws Exception {
		Thread renderer = renderer();
		Field labels = renderer.getClass().getDeclaredField("labels");
		labels.setAccessible(true);
		String[] sorted = ((String[]) labels.get(renderer)).clone();
		Arrays.sort(sorted);
		return Arrays.asList(sorted);
	}

	/** The tree nodes that each edge handed to the renderer runs through. */
	private static List<List<String>> edgeNodes() throws Exception {
		Thread renderer = renderer();
		Field connections = renderer.getClass().getDeclaredField("connections");
		connections.setAccessible(true);
		List<List<String>> nodes = new ArrayList<List<String>>();
		for (Object edge : (List<?>) connections.get(renderer))
			nodes.add(Arrays.asList((String[]) edge.getClass().getField("nodes").get(edge)));
		return nodes;
	}

	private static List<String> projects(JComboBox<?> list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getItemCount(); i++)
			names.add((String) list.getItemAt(i));
		return names;
	}

	/** Closes the shell as its window's close button would; the start then ends with its renderer. */
	private void close() throws Exception {
		Class<?> display = plugin.loadClass("org.eclipse.swt.widgets.Display");
		Object current = display.getMethod("findDisplay", Thread.class).invoke(null, ui);
		display.getMethod("asyncExec", Runnable.class).invoke(current, (Runnable) () -> {
			try {
				Object shell = ((Object[]) display.getMethod("getShells").invoke(current))[0];
				shell.getClass().getMethod("close").invoke(shell);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		ui.join(30000);
		assertFalse(ui.isAlive());
		for (int i = 0; i < 100 && renderer() != null; i++)
			Thread.sleep(100);
		assertNull(renderer());
	}

	@Test
	public void aEmptyWorkspaceOpensWithoutGraph() throws Exception {
		open();

		assertEquals(0, control(JComboBox.class, 0).getItemCount());
		assertActiveEdges("0 active edges");
		assertEquals(0, treeLabels().size());
		// A click on the canvas before any graph is set leaves the renderer running.
		Class<?> display = plugin.loadClass("org.lwjgl.opengl.Display");
		for (int i = 0; i < 100 && !(Boolean) display.getMethod("isCreated").invoke(null); i++)
			Thread.sleep(100);
		Point corner = control(Canvas.class, 0).getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(corner.x + 300, corner.y + 200);
		Thread.sleep(500);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(100);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(1000);
		assertNotNull(renderer());
		// With no project chosen, Refresh builds nothing.
		SwingUtilities.invokeAndWait(() -> control(JButton.class, 0).doClick());
		assertActiveEdges("0 active edges");
		close();
	}

	@Test
	public void bOpeningBuildsFirstProject() throws Exception {
		open(new File("src/test/resources/sample").getPath(), tiny.getPath());

		JComboBox<?> projectList = control(JComboBox.class, 0);
		assertEquals(Arrays.asList("sample", "tiny"), projects(projectList));
		assertEquals("sample", projectList.getSelectedItem());
		// notes.txt is no node; each of the sample's seven method references is one edge.
		assertEquals(Arrays.asList("Cart", "Item", "Prices", "Shop", "model", "shop", "src", "util"), treeLabels());
		assertActiveEdges("7 active edges");
		close();
	}

	@Test
	public void cRefreshBuildsChosenProject() throws Exception {
		// A closed project that is no Java project and has no src folder, listed after the others.
		Object workspace = plugin.loadClass("org.eclipse.core.resources.ResourcesPlugin").getMethod("getWorkspace").invoke(null);
		Object root = plugin.loadClass("org.eclipse.core.resources.IWorkspace").getMethod("getRoot").invoke(workspace);
		Object web = plugin.loadClass("org.eclipse.core.resources.IWorkspaceRoot").getMethod("getProject", String.class).invoke(root, "web");
		plugin.loadClass("org.eclipse.core.resources.IProject").getMethod("create", plugin.loadClass("org.eclipse.core.runtime.IProgressMonitor")).invoke(web, (Object) null);
		open();
		assertActiveEdges("7 active edges");

		SwingUtilities.invokeAndWait(() -> {
			control(JComboBox.class, 0).setSelectedItem("tiny");
			control(JButton.class, 0).doClick();
		});
		assertActiveEdges("2 active edges");
		assertEquals(Arrays.asList("A", "B", "a", "b", "src"), treeLabels());
		// B.java declares a type A before B; B's calls still run up the tree and down to B.
		assertEquals(Collections.nCopies(2, Arrays.asList("A", "a", "src", "b", "B")), edgeNodes());

		SwingUtilities.invokeAndWait(() -> {
			control(JComboBox.class, 0).setSelectedItem("web");
			control(JButton.class, 0).doClick();
		});
		assertActiveEdges("0 active edges");
		assertEquals(Arrays.asList("src"), treeLabels());
		close();
	}
}
