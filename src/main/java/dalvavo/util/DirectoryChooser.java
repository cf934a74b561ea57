/*
 * Opens a directory picker suited to the host system and returns the chosen directory, or null
 * when nothing is chosen. `choose` branches on platform flags computed once when the class loads.
 * macOS gets an AWT FileDialog run on the event thread, Windows gets a JFileChooser with
 * shell-folder properties, and other systems try zenity or kdialog before a plain Swing chooser.
 * Every path picks its starting folder through `getInitialDirectory`, and an exception that
 * escapes the platform path ends in `showFallbackDialog`.
 */
package dalvavo.util;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OS-optimized directory chooser utility. On macOS, it shows an AWT FileDialog
 * in directory mode; on Windows, a JFileChooser with shell folder support.
 * On Linux, it detects the desktop environment and uses zenity or kdialog when
 * available. Otherwise it falls back to a JVM-managed JFileChooser.
 */
public class DirectoryChooser {

	private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryChooser.class);

	/**
	 * Evaluated once at class initialization from `os.name` and environment variables, so changes
	 * to them at run time are not seen. `isWindowsVistaOrNewer` reads `IS_WINDOWS`, which is
	 * assigned above.
	 */
	private static final boolean IS_WINDOWS = isWindows();
	private static final boolean IS_MACOS = isMacOS();
	private static final boolean IS_GNOME = isGnomeLinux();
	private static final boolean IS_KDE = isKdeLinux();

	private DirectoryChooser() {
		// Utility class - no instantiation
	}

	public static File choose(Component parent, String title, String initialPath) {
		return choose(parent, title, initialPath, null);
	}

	public static File choose(Component parent, String title, String initialPath,
			String configInitialPath) {
		// The logged duration includes the time the user spends browsing, not only dialog setup.
		long startTime = System.currentTimeMillis();

		try {
			File result = null;
			if (IS_MACOS) {
				result = showMacDirectoryDialog(parent, title, initialPath, configInitialPath);
			} else if (IS_WINDOWS) {
				result = showWindowsDirectoryDialog(parent, title, initialPath, configInitialPath);
			} else {
				result = showLinuxDirectoryDialog(parent, title, initialPath, configInitialPath);
			}

			long duration = System.currentTimeMillis() - startTime;
			LOGGER.info("Directory selection completed in {}ms", duration);

			return result;
		} catch (Exception e) {
			LOGGER.error("Error showing directory dialog", e);
			// Reached only for exceptions that propagate out of the platform method; most of them
			// already catch internally and return null or fall back themselves.
			return showFallbackDialog(parent, title, initialPath, configInitialPath);
		}
	}

	private static File showWindowsDirectoryDialog(Component parent,
			String title, String initialPath, String configInitialPath) {
		try {
			return showWindowsJFileChooser(parent, title, initialPath, configInitialPath);
		} catch (Exception e) {
			LOGGER.warn("Windows optimized dialog failed, falling back to standard", e);
			return showStandardDirectoryDialog(parent, title, initialPath, configInitialPath);
		}
	}

	private static File showWindowsJFileChooser(Component parent, String title,
			String initialPath, String configInitialPath) {
		JFileChooser chooser = new JFileChooser();

		try {
			// The client property affects only this chooser, but the `UIManager.put` calls change
			// JVM-wide Swing defaults for every later chooser.
			chooser.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
			UIManager.put("FileChooser.useSystemExtensionHiding", Boolean.TRUE);
			UIManager.put("FileChooser.readOnly", Boolean.TRUE);

			if (isWindowsVistaOrNewer()) {
				chooser.putClientProperty("FileChooser.useSystemSettings", Boolean.TRUE);
			}

		} catch (Exception e) {
			LOGGER.debug("Windows-specific optimizations not available", e);
		}

		return showOptimizedJFileChooser(chooser, parent, title, initialPath, configInitialPath);
	}

	private static File showMacDirectoryDialog(Component parent, String title,
			String initialPath, String configInitialPath) {
		// The atomic references carry the result and any exception out of the lambda, which cannot
		// assign local variables.
		AtomicReference<File> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();

		// `invokeAndWait` cannot be called from the event dispatch thread itself, so on that
		// thread the dialog runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			runMacDialog(parent, title, initialPath, configInitialPath, result, error);
		} else {
			try {
				SwingUtilities.invokeAndWait(
					() -> runMacDialog(parent, title, initialPath, configInitialPath, result, error)
				);
			} catch (Exception e) {
				LOGGER.warn("Failed to run macOS dialog on EDT", e);
				return showFallbackDialog(parent, title, initialPath, configInitialPath);
			}
		}

		if (error.get() != null) {
			LOGGER.warn("Mac directory dialog failed", error.get());
			return showFallbackDialog(parent, title, initialPath, configInitialPath);
		}

		return result.get();
	}

	private static void runMacDialog(Component parent, String title, String initialPath,
			String configInitialPath, AtomicReference<File> result, AtomicReference<Exception> error) {
		try {
			Frame parentFrame = getParentFrame(parent);

			FileDialog dialog = new FileDialog(parentFrame, title, FileDialog.LOAD);

			File initialDir = getInitialDirectory(initialPath, configInitialPath);
			if (initialDir != null) {
				dialog.setDirectory(initialDir.getAbsolutePath());
			}

			// The property puts the macOS FileDialog into folder mode. It is restored in `finally`
			// to its earlier value, or cleared, so later FileDialogs in the JVM open in file mode
			// again.
			String originalProperty = System.getProperty("apple.awt.fileDialogForDirectories");
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			try {
				// Blocks until the modal dialog closes, which is why the property must stay set
				// for the whole call.
				dialog.setVisible(true);
			} finally {
				if (originalProperty != null) {
					System.setProperty("apple.awt.fileDialogForDirectories", originalProperty);
				} else {
					System.clearProperty("apple.awt.fileDialogForDirectories");
				}
			}

			if (dialog.getFile() != null) {
				// In folder mode the chosen folder's name comes back as the "file" and its parent
				// as the directory, so joining them gives the selected folder.
				result.set(new File(dialog.getDirectory(), dialog.getFile()));
			}
		} catch (Exception e) {
			error.set(e);
		}
	}

	private static File showLinuxDirectoryDialog(Component parent, String title,
			String initialPath, String configInitialPath) {
		// A null from zenity or kdialog means cancel, interrupt or a missing tool. All of these
		// continue to the Swing chooser, so a cancelled native dialog is followed by a second one.
		if (IS_GNOME) {
			File result = showGtkDialog(parent, title, initialPath, configInitialPath);
			if (result != null) {
				return result;
			}
		} else if (IS_KDE) {
			File result = showKdeDialog(parent, title, initialPath, configInitialPath);
			if (result != null) {
				return result;
			}
		}

		return showStandardDirectoryDialog(parent, title, initialPath, configInitialPath);
	}

	private static File showGtkDialog(Component parent, String title,
			String initialPath, String configInitialPath) {
		try {
			// The title goes in as one `--title=...` argument, while kdialog below takes the flag
			// and value as two. The starting folder is set as the process working directory, not
			// passed as an argument.
			ProcessBuilder pb = new ProcessBuilder("zenity", "--file-selection", "--directory");

			if (title != null && !title.trim().isEmpty()) {
				pb.command().add("--title=" + title);
			}

			if (initialPath != null && !initialPath.trim().isEmpty()) {
				File initialDir = getInitialDirectory(initialPath, null);
				if (initialDir != null) {
					pb.directory(initialDir);
				}
			}

			Process process = pb.start();

			if (!waitForProcess(process)) {
				LOGGER.warn("zenity dialog interrupted");
				return null;
			}

			// A non-zero exit is treated as no selection, whether the user cancelled or the tool
			// failed.
			if (process.exitValue() != 0) {
				return null;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Only the first line of standard output is read; it holds the chosen path.
			String path = reader.readLine();

			if (path == null || path.trim().isEmpty()) {
				return null;
			}

			return new File(path.trim());

		} catch (Exception e) {
			LOGGER.debug("zenity dialog not available or failed", e);
			return null;
		}
	}

	private static File showKdeDialog(Component parent, String title,
			String initialPath, String configInitialPath) {
		try {
			ProcessBuilder pb = new ProcessBuilder("kdialog", "--getexistingdirectory");

			if (title != null && !title.trim().isEmpty()) {
				pb.command().add("--title");
				pb.command().add(title);
			}

			if (initialPath != null && !initialPath.trim().isEmpty()) {
				File initialDir = getInitialDirectory(initialPath, null);
				if (initialDir != null) {
					// kdialog takes the starting folder as a positional argument after
					// `--getexistingdirectory`.
					pb.command().add(initialDir.getAbsolutePath());
				}
			}

			Process process = pb.start();

			if (!waitForProcess(process)) {
				LOGGER.warn("kdialog interrupted");
				return null;
			}

			if (process.exitValue() != 0) {
				return null;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String path = reader.readLine();

			if (path == null || path.trim().isEmpty()) {
				return null;
			}

			return new File(path.trim());

		} catch (Exception e) {
			LOGGER.debug("kdialog not available or failed", e);
			return null;
		}
	}

	/**
	 * Waits until the dialog process exits, for as long as the user browses. On interrupt the
	 * process is destroyed, and the interrupt flag is restored for callers.
	 */
	private static boolean waitForProcess(Process process) {
		try {
			// No timeout: this blocks the calling thread as long as the external dialog stays
			// open.
			process.waitFor();
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			process.destroy();
			return false;
		}
	}

	private static File showStandardDirectoryDialog(Component parent, String title,
			String initialPath, String configInitialPath) {
		JFileChooser chooser = new JFileChooser();

		// Cross-platform optimizations
		try {
			chooser.setControlButtonsAreShown(true);
			// This is a global `UIManager` setting that lingers after this call. The file-hiding
			// flag is set again in `showOptimizedJFileChooser`.
			UIManager.put("FileChooser.readOnly", Boolean.TRUE);
			chooser.setFileHidingEnabled(true);
		} catch (Exception e) {
			LOGGER.debug("Cross-platform optimizations not available", e);
		}

		return showOptimizedJFileChooser(chooser, parent, title, initialPath, configInitialPath);
	}

	/**
	 * Shared by the Windows and standard paths: it applies the common directory-only,
	 * single-selection setup, then shows the modal dialog. Cancel, close or error all yield null.
	 */
	private static File showOptimizedJFileChooser(JFileChooser chooser, Component parent,
			String title, String initialPath, String configInitialPath) {
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileHidingEnabled(true);

		File initialDir = getInitialDirectory(initialPath, configInitialPath);
		if (initialDir != null) {
			chooser.setCurrentDirectory(initialDir);
		}

		try {
			int result = chooser.showOpenDialog(parent);
			if (result != JFileChooser.APPROVE_OPTION) {
				return null;
			}

			return chooser.getSelectedFile();
		} catch (Exception e) {
			LOGGER.warn("JFileChooser failed", e);
			return null;
		}
	}

	private static File showFallbackDialog(Component parent, String title,
			String initialPath, String configInitialPath) {
		LOGGER.info("Using fallback directory dialog");

		JFileChooser chooser = new JFileChooser();
		// A null title becomes "Select Directory". Otherwise " (Fallback)" is appended, e.g. "Open
		// project" becomes "Open project (Fallback)".
		chooser.setDialogTitle(title != null ? title + " (Fallback)" : "Select Directory");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);

		File initialDir = getInitialDirectory(initialPath, configInitialPath);
		if (initialDir != null) {
			chooser.setCurrentDirectory(initialDir);
		}

		try {
			int result = chooser.showOpenDialog(parent);
			return (result == JFileChooser.APPROVE_OPTION) ? chooser.getSelectedFile() : null;
		} catch (Exception e) {
			LOGGER.error("Fallback dialog also failed", e);
			return null;
		}
	}

	/**
	 * Priority runs from `initialPath`, if it exists, to `configInitialPath`, if it is an existing
	 * directory, to the `user.home` folder. An existing file yields its parent, e.g. "/tmp/a.txt"
	 * gives "/tmp". A relative file name such as "a.txt" has no parent, so the result can then be
	 * null, which every caller checks.
	 */
	private static File getInitialDirectory(String initialPath, String configInitialPath) {
		if (initialPath != null && !initialPath.trim().isEmpty()) {
			File currentDir = new File(initialPath.trim());
			if (currentDir.exists()) {
				return currentDir.isDirectory() ? currentDir : currentDir.getParentFile();
			}
		}

		// Unlike `initialPath`, this value is not trimmed, and it must be a directory rather than
		// any existing path.
		if (configInitialPath != null && !configInitialPath.isBlank()) {
			File configDir = new File(configInitialPath);
			if (configDir.exists() && configDir.isDirectory()) {
				return configDir;
			}
		}

		return new File(System.getProperty("user.home"));
	}

	/**
	 * Extracts the parent Frame from a Component for AWT dialogs.
	 */
	private static Frame getParentFrame(Component parent) {
		// Returns null when `parent` is null or its top-level window is not a Frame, such as a
		// Dialog, so the FileDialog then opens without an owner.
		if (parent instanceof Frame frame) {
			return frame;
		} else if (parent != null) {
			Window window = SwingUtilities.getWindowAncestor(parent);
			return (window instanceof Frame frame) ? frame : null;
		}
		return null;
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().contains("windows");
	}

	private static boolean isMacOS() {
		String osName = System.getProperty("os.name", "").toLowerCase();
		// Matches "Mac OS X" and similar values through the lowercase substring "mac".
		return osName.contains("mac") || osName.contains("darwin");
	}

	private static boolean isGnomeLinux() {
		String desktop = System.getenv("XDG_CURRENT_DESKTOP");
		return desktop != null &&
			(desktop.toLowerCase().contains("gnome"));
	}

	private static boolean isKdeLinux() {
		String desktop = System.getenv("XDG_CURRENT_DESKTOP");
		if (desktop != null && desktop.toLowerCase().contains("kde")) {
			return true;
		}

		// The mere presence of this variable counts as KDE, whatever its value.
		String session = System.getenv("KDE_FULL_SESSION");
		return session != null;
	}

	private static boolean isWindowsVistaOrNewer() {
		if (!IS_WINDOWS) {
			return false;
		}

		try {
			String osVersion = System.getProperty("os.version");
			// "6.1" gives major 6, so true, and "10.0" gives 10, so true. "5.1" gives 5, so false,
			// and a one-part value such as "10" returns false early. A missing property throws on
			// `split` and is caught below as false.
			String[] versions = osVersion.split("\\.");
			if (versions.length < 2) {
				return false;
			}

			int major = Integer.parseInt(versions[0]);
			return major >= 6;
		} catch (Exception e) {
			LOGGER.debug("Could not determine Windows version", e);
			return false;
		}
	}
}
