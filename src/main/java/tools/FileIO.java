package tools;

import java.io.InputStream;
import java.io.InputStreamReader;

public class FileIO {

	/**
	 * Opens the named resource as the plug-in's class loader sees it, where Slick's ResourceLoader
	 * finds the icons too. Null means there is no such resource.
	 */
	public static InputStreamReader resolveAbsolutePathFR(String path) {
		InputStream in = FileIO.class.getClassLoader().getResourceAsStream(path);
		if (in == null)
			return null;
		return new InputStreamReader(in);
	}
}
