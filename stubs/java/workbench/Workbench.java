package workbench;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.cyvibex.callgraph.CallGraphView;

/**
 * A stand-in for the Eclipse workbench, which no registry serves as a runnable program. It starts
 * the real Eclipse runtime (Equinox, resources, JDT) in this process on a fresh workspace, adds one
 * Java project per folder given, and shows CallGraphView in an SWT shell as a workbench window
 * would, until the shell is closed.
 */
public class Workbench {
	private static final String PLUGIN = "com.cyvibex.callgraph";

	public static void main(String[] args) throws Exception {
		Bundle plugin = start(Files.createTempDirectory("workspace").toFile());
		plugin.loadClass(Workbench.class.getName()).getMethod("open", String[].class).invoke(null, (Object) args);
		EclipseStarter.shutdown();
	}

	/**
	 * Starts Equinox with every bundle on the class path, Declarative Services first, and gives the
	 * plug-in's bundle: classes that use Eclipse must be loaded through it.
	 */
	public static Bundle start(File workspace) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.instance.area", workspace.toURI().toString());
		properties.put("osgi.configuration.area", new File(workspace, ".configuration").toURI().toString());
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		List<Bundle> bundles = new ArrayList<Bundle>();
		Bundle plugin = null;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			Manifest manifest = null;
			if (file.isDirectory() && new File(file, "META-INF/MANIFEST.MF").isFile()) {
				try (InputStream in = Files.newInputStream(new File(file, "META-INF/MANIFEST.MF").toPath())) {
					manifest = new Manifest(in);
				}
			} else if (file.isFile()) {
				try (JarFile jar = new JarFile(file)) {
					manifest = jar.getManifest();
				}
			}
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			if (name == null || name.startsWith("org.eclipse.osgi;") || name.equals("org.eclipse.osgi"))
				continue;
			Bundle bundle = context.installBundle("reference:" + file.toURI());
			if (name.startsWith(PLUGIN))
				plugin = bundle;
			if (name.startsWith("org.apache.felix.scr"))
				bundles.add(0, bundle);
			else if (bundle.getHeaders().get("Fragment-Host") == null)
				bundles.add(bundle);
		}
		for (Bundle bundle : bundles)
			bundle.start(Bundle.START_ACTIVATION_POLICY);
		return plugin;
	}

	/**
	 * Runs inside the framework: adds the projects, then shows the view until its shell is closed.
	 */
	public static void open(String[] folders) throws Exception {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (String folder : folders) {
			File dir = new File(folder).getAbsoluteFile();
			IProject project = root.getProject(dir.getName());
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			// The sources stay where they are: the project links to them.
			IFolder src = project.getFolder("src");
			src.createLink(new Path(new File(dir, "src").getPath()), IResource.NONE, null);
			// The running JDK is the project's system library, and its version the compliance level.
			IJavaProject javaProject = JavaCore.create(project);
			Map<String, String> options = javaProject.getOptions(false);
			JavaCore.setComplianceOptions(String.valueOf(Runtime.version().feature()), options);
			javaProject.setOptions(options);
			javaProject.setRawClasspath(new IClasspathEntry[] {
					JavaCore.newSourceEntry(src.getFullPath()),
					JavaCore.newLibraryEntry(new Path(System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null) },
					null);
		}

		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Call Graph");
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 800);
		CallGraphView view = new CallGraphView();
		view.createPartControl(shell);
		// As in a workbench window, the part is disposed before the widgets inside the shell.
		shell.addListener(SWT.Dispose, event -> view.dispose());
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
}
