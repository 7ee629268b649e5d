package org.welrano.rcp;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts Equinox with the host's bundles inside the test JVM, once per JVM, for the tests that
 * need the platform.
 * <ul>
 * <li><b>Which tests:</b> a test class that calls {@link #start()} carries
 * {@code @Tag("platform")}. Surefire runs those in a JVM of their own (pom.xml, execution
 * platform-test), apart from the plain SWT tests, since SWT allows one display a JVM.</li>
 * <li><b>Bundles:</b> every jar of target/host/plugins (laid out by the Maven build at
 * process-test-classes, src/host/layout.sh) but org.eclipse.osgi, which is on the test class path
 * and is the framework itself; target/classes as the bundle org.welrano.rcp, the test bundle
 * org.welrano.rcp.testbundle; and org.welrano.ui, the console that Log looks up (src/test/console
 * and the test class org.welrano.ui.console.Console). Start levels as in the README's config.ini;
 * eclipse.ignoreApp, so no workbench runs. Configuration, instance and install areas are fresh
 * folders in target/. The property logserver names a free port (Log's log server),
 * testbundle.profile.0 a profile of the test bundle's switch testbundle.profile.</li>
 * <li><b>The test bundle:</b> src/test/bundle (META-INF/MANIFEST.MF, plugin.xml) plus the compiled
 * test classes of the package org.welrano.rcp.testbundle, copied together into a folder that is
 * installed as a bundle. To contribute to an extension point for a test, add a class to that
 * package and an element to src/test/bundle/plugin.xml, and import the packages it uses in the
 * manifest there.</li>
 * <li><b>Class spaces:</b> the tests run in the application class loader; the bundles load their
 * own classes, so a class name seen from a test is not the class of the same name inside the
 * framework (org.welrano.rcp.Log of a test is not the bundle's). Reach code inside the framework
 * by {@link #invoke} (or {@link #bundle}{@code .loadClass} and reflection) and pass java.* values
 * across. SWT is the exception: org.eclipse.swt.* is boot-delegated to the application class
 * loader (osgi.parentClassloader=app), so the JVM has one SWT and the tests and the bundles share
 * {@link Display} and the widgets.</li>
 * <li><b>Display:</b> the bundle org.welrano.rcp is started on the thread "platform-display":
 * Activator.start runs EarlyStartup, which creates the display there; that thread then runs the
 * SWT event loop. Run UI code with {@code display().syncExec(...)}.</li>
 * </ul>
 */
public final class PlatformTestSupport {

	/** Symbolic name of the bundle under test (Activator.ID, not read here: that would load it in the test's class loader). */
	public static final String RCP_BUNDLE = "org.welrano.rcp";

	/** Symbolic name of the test bundle. */
	public static final String TEST_BUNDLE = "org.welrano.rcp.testbundle";

	private static BundleContext context;
	private static Display display;

	private PlatformTestSupport() {
	}

	/**
	 * Starts the framework and the bundle org.welrano.rcp, the first time only.
	 *
	 * @return the system bundle's context
	 */
	public static synchronized BundleContext start() throws Exception {
		// context is set only after the display exists, so later calls return it without starting
		// the framework a second time.
		if (context != null) {
			return context;
		}
		// The test classes folder is target/test-classes; its parent is target.
		final Path testClasses = Paths.get(PlatformTestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		final Path target = testClasses.getParent();
		// A fresh folder in every JVM, so the configuration, instance and install areas carry no
		// state from earlier runs.
		final Path work = Files.createTempDirectory(target, "platform");
		final StringBuilder bundles = new StringBuilder();
		try (Stream<Path> jars = Files.list(target.resolve("host/plugins"))) {
			// Sorted, so osgi.bundles lists the jars in the same order on every run.
			jars.sorted().forEach(jar -> {
				final String name = jar.getFileName().toString();
				// The pattern needs a digit after the hyphen, so only the framework jar itself is
				// skipped and jars such as org.eclipse.osgi.services-... stay.
				if (name.matches("org\\.eclipse\\.osgi-[0-9].*")) {
					return;
				}
				bundles.append("reference:file:").append(jar);
				if (name.matches("(org\\.eclipse\\.equinox\\.common|org\\.apache\\.felix\\.scr|org\\.eclipse\\.equinox\\.event)-[0-9].*")) {
					// Start level 2 and started; core.runtime below is started at the default
					// level 4.
					bundles.append("@2:start");
				} else if (name.matches("org\\.eclipse\\.core\\.runtime-[0-9].*")) {
					bundles.append("@start");
				}
				bundles.append(',');
			});
		}
		bundles.append("reference:file:").append(target.resolve("classes")).append("/,");
		bundles.append("reference:file:").append(testBundle(target.getParent(), testClasses, work.resolve("testbundle"))).append('/');
		final Path console = work.resolve("console");
		copy(target.getParent().resolve("src/test/console"), console);
		copy(testClasses.resolve("org/welrano/ui/console"), console.resolve("org/welrano/ui/console"));
		bundles.append(",reference:file:").append(console).append('/');

		final Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("eclipse.ignoreApp", "true");
		// No application runs (eclipse.ignoreApp), so the framework must stay up after startup
		// returns.
		properties.put("osgi.noShutdown", "true");
		properties.put("osgi.configuration.area", work.resolve("configuration").toString());
		properties.put("osgi.instance.area", work.resolve("instance").toString());
		properties.put("osgi.install.area", work.resolve("install").toString());
		// SWT resolves from the application class loader, so tests and bundles share one Display
		// class.
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "org.eclipse.swt,org.eclipse.swt.*");
		// The socket is closed before the port is used; Log's server binds it later.
		try (ServerSocket free = new ServerSocket(0)) {
			properties.put("logserver", Integer.toString(free.getLocalPort()));
		}
		// Read by ExtensionsPlatformTest as the profile "Fast", entry 1 of the switch's profile
		// list.
		properties.put("testbundle.profile.0", "Fast:min_vbo_size=5");
		EclipseStarter.setInitialProperties(properties);
		final BundleContext started = EclipseStarter.startup(new String[0], null);

		final Bundle rcp = find(started, RCP_BUNDLE);
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch ready = new CountDownLatch(1);
		// The display belongs to the thread that creates it, and that thread must run the event
		// loop; the test threads cannot do both.
		final Thread thread = new Thread(() -> {
			try {
				rcp.start(Bundle.START_TRANSIENT);
				// Display.getCurrent returns null if starting the bundle created no display on
				// this thread.
				display = Display.getCurrent();
			} catch (Throwable e) {
				failure[0] = e;
			}
			// Counted down before the loop, and also on failure, so start() returns in either
			// case.
			ready.countDown();
			// Runs until the display is disposed; the thread is a daemon, so it does not keep the
			// JVM alive.
			while (display != null && !display.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}, "platform-display");
		thread.setDaemon(true);
		thread.start();
		// failure and display are written before countDown; await makes those writes visible here.
		ready.await();
		if (failure[0] != null) {
			throw new IllegalStateException("org.welrano.rcp did not start", failure[0]);
		}
		if (display == null) {
			throw new IllegalStateException("org.welrano.rcp started without creating a display");
		}
		context = started;
		return context;
	}

	/**
	 * @return the display, on the thread "platform-display"
	 */
	public static Display display() throws Exception {
		start();
		return display;
	}

	/**
	 * @return the installed bundle of that symbolic name
	 */
	public static Bundle bundle(String symbolicName) throws Exception {
		return find(start(), symbolicName);
	}

	/**
	 * Calls a public static method of a class of a bundle: the first of that name whose
	 * parameters take the arguments.
	 *
	 * @return what the method returns
	 */
	public static Object invoke(String symbolicName, String className, String methodName, Object... args) throws Exception {
		// getMethods returns methods in no fixed order, so with several overloads that take the
		// arguments, either one may be called.
		for (Method method : bundle(symbolicName).loadClass(className).getMethods()) {
			if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// wrap turns int into Integer, so that boxed arguments match primitive parameters.
			// Null fits any parameter but a primitive one.
			final Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Bundle find(BundleContext context, String symbolicName) {
		for (Bundle bundle : context.getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException("no bundle " + symbolicName);
	}

	/**
	 * Copies src/test/bundle and the test classes of the package org.welrano.rcp.testbundle into
	 * a bundle folder.
	 */
	private static Path testBundle(Path basedir, Path testClasses, Path folder) throws IOException {
		final String pkg = TEST_BUNDLE.replace('.', File.separatorChar);
		copy(basedir.resolve("src/test/bundle"), folder);
		copy(testClasses.resolve(pkg), folder.resolve(pkg));
		return folder;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// For from itself the relative path is empty and resolves to "to", so the folders
				// are created before their files.
				final Path copy = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					// REPLACE_EXISTING lets the console classes be copied into a folder that
					// already holds src/test/console.
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
