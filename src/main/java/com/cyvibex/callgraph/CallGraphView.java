/*
 * Embeds an AWT canvas in an Eclipse view through the SWT-AWT bridge and lays a row of Swing
 * controls under it. When the view is created, and on each refresh, the selected workspace
 * project's "src" folder is walked into the hierarchy part of a CompoundGraph and laid out. The
 * project's source package fragments are then walked down to types and methods, and a workspace
 * reference search adds one connection edge per caller of each method. Layout points, labels, leaf
 * flags and both edge sets go to the RenderThread. The Swing controls push display settings to
 * that thread, and it reports status back through the callback methods.
 */
package com.cyvibex.callgraph;

import graph.CompoundGraph;
import graph.HierarchyGraph;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

import renderer.RenderThread;

public class CallGraphView extends ViewPart implements ActionListener,ItemListener, CallBackInterface {
	private static final String FILEEXTENSION = "java";
	
	private Composite composite;	
	private Canvas canvas;
	private JLabel outputString = new JLabel("0 active edges");
	private JComboBox<String> projectList;
	private JComboBox<String> sizeList;
	private JComboBox<String> splineList;
	private JProgressBar progressBar;
	private JCheckBox contextCheckBox;
	
	/**
	 * Replaced by a fresh graph on every processProject call, so a refresh never mixes edges from
	 * two builds.
	 */
	private CompoundGraph cGraph;
	
	private RenderThread renderer;
	// indicate changes during runtime
	private boolean drawMixed = false;
	
	/**
	 * Must run before init, because processProject ends by calling renderer.setGraph and would hit
	 * a null renderer otherwise.
	 */
	private void initGL(){		
		renderer = new RenderThread(canvas,500,250,this);
		renderer.start();
	}

	public void createPartControl(Composite parent) {		
		// Setup the SWT-AWT bridge
		composite = new Composite(parent, SWT.EMBEDDED);
		// The composite must be created with SWT.EMBEDDED for new_Frame to host AWT content in it.
		Frame frame = SWT_AWT.new_Frame(composite); 
				
		// Now a regular frame
		frame.setLayout(new BorderLayout());

		// The canvas has to exist before initGL, which hands it to the renderer; init(0) then runs
		// before the progress bar is built.
		canvas = new Canvas();
		canvas.setFocusable(true);

		frame.add(canvas, BorderLayout.CENTER);
				
		/* UI */	
		JPanel container = new JPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));
		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		container.add(leftPanel); 
		JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		container.add(rightPanel); 
		
		/* opengl rendering */
		initGL();
		/* get projects */
		
		String[] projects = init(0);
		
		// Index 0 matches init(0), so the selected entry is the project that was just built; an
		// empty workspace leaves the list empty.
		projectList  = new JComboBox<String>(projects);
		// Index 0 matches init(0), so the selected entry is the project that was just built. An
		// empty workspace leaves the list empty.
		if(projects.length > 0)
			projectList.setSelectedIndex(0);
		leftPanel.add(projectList);
		
		JButton refreshButton = new JButton("Refresh");
		refreshButton.addActionListener(this);
		refreshButton.setActionCommand("refresh");
		leftPanel.add(refreshButton);
		
		leftPanel.add(outputString);
		
		
		leftPanel.add(Box.createHorizontalStrut(40));
		
		leftPanel.add(new JLabel("Text size: "));
		
		sizeList  = new JComboBox<String>(new String[]{"tiny","small","medium","large","mixed"});
		sizeList.addActionListener(this);
		// The listener is attached before the command is set, so the event from this selection
		// does not carry "setText" and the size is not pushed to the renderer at startup.
		sizeList.setSelectedIndex(1);
		sizeList.setActionCommand("setText");
		leftPanel.add(sizeList);
		
		leftPanel.add(new JLabel("Spline thickness: "));
		
		splineList = new JComboBox<String>(new String[]{"thin","medium","thick"});
		// Index 1 is selected before the listener is attached, so no event reaches the renderer
		// here.
		splineList.setSelectedIndex(1);
		splineList.addActionListener(this);
		splineList.setActionCommand("setSpline");
		leftPanel.add(splineList);
		
		contextCheckBox = new JCheckBox("Context");
		contextCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
		contextCheckBox.setSelected(false);
		contextCheckBox.addItemListener(this);
		leftPanel.add(contextCheckBox);
        
        progressBar = new JProgressBar(0,100);
        // Shows a full bar until a rebuild resets its maximum and value.
        progressBar.setValue(100);
        progressBar.setStringPainted(true);
        
        rightPanel.add(progressBar);
		
		/* Show the whole panel in the frame */
		frame.add(container, BorderLayout.SOUTH);
}

	/**
	 * Builds the graph only when the index is in range, but returns every project's name either
	 * way. An empty combo box gives index -1, which builds nothing. Refresh ignores the returned
	 * names, so the project list keeps its first entries.
	 */
	private String[] init(int project){
		IWorkspaceRoot myWorkspaceRoot = ResourcesPlugin.getWorkspace()
				.getRoot();
		IProject[] projects = myWorkspaceRoot.getProjects();
		
		if(projects.length > project && project >= 0)
			processProject(projects[project]);
		
		String[] out = new String[projects.length];
		for (int i = 0; i < projects.length; i++)
			out[i] = projects[i].getName();
		return out;
	}

	/**
	 * Opens a closed project first, then builds the hierarchy and connection graphs in that order
	 * and hands both to the renderer.
	 */
	private String processProject(IProject project) {

		if (!project.isOpen()) {
			try {
				project.open(null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		cGraph = new CompoundGraph();
		
		System.out.println("--------------------------");
		System.out.println("Generating Hierarchy Graph");
		System.out.println("--------------------------");
		
		// The hierarchy root is named "src", which matches the first element of every path built
		// in getPackages.
		IFolder srcFolder = project.getFolder("src");
		HierarchyGraph.HNode root = cGraph.addHierarchyRoot(srcFolder.getName());
		// build hierarchy graph
		addNodesToGraph(srcFolder, root);
		cGraph.layoutHierarchyGraph();
		// These arrays are taken before any connection edge is added, so they reflect only the
		// folder and file layout.
		float[] points = cGraph.getHierarchyPoints();
		String[] labels = cGraph.getHierarchyPointLabels();
		boolean[] isLeaf = cGraph.getHierarchyIsLeaf();
		
		
		System.out.println("");
		System.out.println("---------------------------");
		System.out.println("Generating Connection Graph");
		System.out.println("---------------------------");
		
		IJavaProject jProject = JavaCore.create(project);
		
		IPackageFragment[] packages = new IPackageFragment[0];
		try {
			packages = jProject.getPackageFragments();
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		// The first pass only counts source fragments so the progress bar's maximum is known
		// before the second pass advances it.
		int count = 0;
		for (int i = 0; i < packages.length; i++) {
			try {
				if (packages[i].getKind() == IPackageFragmentRoot.K_SOURCE)
					count++;
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
		}
		
		// The first build runs from createPartControl before the bar is created, so the bar is
		// null then.
		if (progressBar != null)
			progressBar.setMaximum(count);
		count = 0;
		for (int i = 0; i < packages.length; i++) {
			try {
				if (packages[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
					getPackages(packages[i]);
					count++;
				}
				if (progressBar != null) {
					progressBar.setValue(count);
					// Paints the bar at once, since this loop holds the thread that would
					// otherwise repaint it.
					Graphics graphics = progressBar.getGraphics();
					progressBar.update(graphics);
					graphics.dispose();
				}
			} catch (JavaModelException e) {
				e.printStackTrace();
			}		
	
		}				
		renderer.setGraph(points, labels, isLeaf, cGraph.getEdges(), cGraph.getHierarchyEdges());
		return project.getName();
	}

	/**
	 * Turns the package name into a root-first path. For example, "a.b" gives [src, a, b]. The
	 * default package splits to [""], and that element is dropped, leaving [src].
	 */
	private void getPackages(IPackageFragment packageFragment) {
		ArrayList<String> path = new ArrayList<String>();
		path.add("src");
		String directory = packageFragment.getElementName();
		String[] directories = directory.split("[\\.]");
		Collections.addAll(path, directories);
		// Stepping i back after a removal keeps the element that shifted into slot i from being
		// skipped.
		for (int i = 0; i < path.size(); i++)
			if (path.get(i).equals("")) {
				path.remove(i);
				i--;
			}
		ICompilationUnit[] units;
		try {
			units = packageFragment.getCompilationUnits();
			// Each unit gets its own copy, because getClasses appends to and trims the list it
			// receives.
			for (int i = 0; i < units.length; i++)
				getClasses(units[i], new ArrayList<String>(path));
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends each type's name, passes a copy down, then removes it, so every type in the unit,
	 * nested ones included, sits one level under the package path.
	 */
	private void getClasses(ICompilationUnit unit, ArrayList<String> path) {
		try {
			IType[] types = unit.getAllTypes();
			for (IType type : types) {
				path.add(type.getElementName());
				getMethods(type, new ArrayList<String>(path));
				path.remove(path.size() - 1);
			}
		} catch (JavaModelException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * This is used for IDE search for called methods
	 *
	 */
	private class SearchImplementation extends SearchRequestor {
		/**
		 * Collects one leaf-first path per method that references the searched method.
		 */
		private void addResult(ArrayList<String> result) {
			results.add(result);
		}

		/**
		 * Returns null until endReporting has run, and getMethods waits on that.
		 */
		public Integer getResultsSize() {
			if (!isFinished)
				return null;
			return results.size();
		}

		public String[] getResult(int index) {
			return results.get(index).toArray(
					new String[results.get(index).size()]);
		}

		@Override
		public void beginReporting() {
			super.beginReporting();
			// Clears earlier results so a requestor reports only its latest search.
			results = new ArrayList<ArrayList<String>>();
			isFinished = false;
		}

		@Override
		public void endReporting() {
			super.endReporting();
			isFinished = true;
		}

		/**
		 * Starts at the calling method's type's parent and walks up to the top of the Java model,
		 * skipping empty names. Each name is split on dots, a trailing "java" is dropped and the
		 * pieces are added in reverse. For a caller in Foo.java, package a.b, root src, project P,
		 * this yields [Foo, b, a, src, P].
		 */
		public void acceptSearchMatch(SearchMatch match) throws CoreException {
			if (match.getElement() instanceof IMethod) {
				IMethod caller = (IMethod) match.getElement();
				IJavaElement ele;
				String parent = "";
				ArrayList<String> newResult = new ArrayList<String>();
				ele = caller.getParent().getParent();
				while (ele != null) {
					if (!(ele.getElementName().equals(""))) {
						parent = ele.getElementName() + "/" + parent;
						String name = ele.getElementName();
						String[] subStrings = name.split("\\.");
						if (subStrings[subStrings.length - 1].equals("java"))
							subStrings = Arrays.copyOf(subStrings,
									subStrings.length - 1);
						for (int i = subStrings.length - 1; i >= 0; i--) {
							newResult.add(subStrings[i]);
						}
					}
					ele = ele.getParent();
				}
				// remove ".java"
				parent = parent.substring(0, parent.length() - 6);
				addResult(newResult);
			}
		}

		private boolean isFinished;
		private ArrayList<ArrayList<String>> results;
	}

	/**
	 * This method searches for references to each method of the given type
	 */
	@SuppressWarnings("unused")
	private void getMethods(IType type, ArrayList<String> path) {
		// Runs a workspace-wide reference search for each method of the type and records one edge
		// per referencing method found.
		IMethod[] methods;
		try {
			methods = type.getMethods();
			for (IMethod method : methods) {
				SearchPattern pattern = SearchPattern.createPattern(method,
						IJavaSearchConstants.REFERENCES);
				IJavaSearchScope scope = SearchEngine.createWorkspaceScope();
				SearchImplementation requestor = new SearchImplementation();
				SearchEngine searchEngine = new SearchEngine();
				searchEngine.search(pattern,
						new SearchParticipant[] { SearchEngine
								.getDefaultSearchParticipant() }, scope,
						requestor, null);
				// Loops until the requestor reports it has finished, so size is never null below.
				Integer size;
				while ((size = requestor.getResultsSize()) == null);

				// Each edge joins the callee's method name, the caller's leaf-first path and the
				// callee's root-first path.
				for (int resultIndex = 0; resultIndex < size; resultIndex++) {
					cGraph.addConnectionEdge(method.getElementName(),
							requestor.getResult(resultIndex),
							path.toArray(new String[path.size()]));

				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recursively mirrors the folder tree. Folders become nodes and are descended into, ".java"
	 * files become leaf nodes, and other files are ignored. If members() fails, the folder is
	 * treated as empty.
	 */
	private void addNodesToGraph(IFolder rootFolder, HierarchyGraph.HNode parent) {
		IResource[] files = new IResource[0];
		try {
			files = rootFolder.members();
		} catch (CoreException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].getType() == IResource.FILE
					&& FILEEXTENSION.equals(files[i].getFileExtension()))
				cGraph.addHierarchyNode(parent, files[i].getName());
			if (files[i].getType() == IResource.FOLDER) {
				HierarchyGraph.HNode nParent = cGraph.addHierarchyNode(parent,
						files[i].getName());
				addNodesToGraph((IFolder) files[i], nParent);
			}
		}
	}

	public void setFocus() {
	}

	/**
	 * Waits for the renderer to destroy its display, which must happen while the canvas still
	 * exists.
	 */
	public void dispose() {
		// The renderer is stopped and joined before super.dispose, so its display is torn down
		// while the canvas still exists.
		renderer.terminate();
		try {
			renderer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.dispose();
	}

	/**
	 * "refresh" rebuilds the selected project. Text sizes map from tiny to large as 0.085, 0.12,
	 * 0.15 and 0.2. "mixed" only sets the flag and leaves the size as it was, and choosing any
	 * fixed size clears it.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("refresh")){
			init(projectList.getSelectedIndex());
		}else if(e.getActionCommand().equals("setText")){
			int index = sizeList.getSelectedIndex();
			drawMixed = false;
			switch(index){
				case 0:
					renderer.setTextSize(0.085f); break;
				case 1:
					renderer.setTextSize(0.12f); break;
				case 2:
					renderer.setTextSize(0.15f); break;
				case 3:
					renderer.setTextSize(0.2f); break;
				case 4:
					drawMixed = true;	break;
			}
			renderer.setDrawMixed(drawMixed);
		}else if(e.getActionCommand().equals("setSpline")){
			// Thin, medium and thick map to 1.25, 1.75 and 2.25.
			int index = splineList.getSelectedIndex();
			switch(index){
			case 0:
				renderer.setSplineThickness(1.25f); break;
			case 1:
				renderer.setSplineThickness(1.75f); break;
			case 2:
				renderer.setSplineThickness(2.25f); break;
			}
		}	
		
	}
	
	/**
	 * Called by the renderer, which was given this view as its callback.
	 */
	public void setActiveEdgeCount(int count) {
		outputString.setText(count+" active edges");
	}
	
	public void setActiveText(String str) {
		outputString.setText(str);
	}
	
	/**
	 * The maximum is set before the value.
	 */
	public void setStatus(int i, int max) {
		progressBar.setMaximum(max);
		progressBar.setValue(i);
	}

	/**
	 * Only the context checkbox is registered with this listener, and its state goes straight to
	 * the renderer.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getItemSelectable();
		
		if(source == contextCheckBox)
			renderer.setSplineContext(contextCheckBox.isSelected());
	}
	
}
