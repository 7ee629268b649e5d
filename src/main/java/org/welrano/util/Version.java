package org.welrano.util;

import java.awt.Toolkit;
import java.io.File;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.welrano.rcp.Activator;
import org.welrano.rcp.I18N;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * This class holds run-time version information and provides some services
 * related to this.
 */
public class Version
{
    /**
     * The version type, this differentiates development from release version.
     */
    private static Type type = Type.UNKNOWN;

    private static OS os;
    private static int osVersionMajor = -1;
    private static int osVersionMinor = -1;
    
    private static Architecture architecture;
    
    private static final EnumSet<RuntimeFlags> flags = EnumSet.noneOf(RuntimeFlags.class);
    
    /**
     * Any os.arch ending in "64" (e.g. "amd64", "aarch64") gives 64 and everything else gives 32.
     * This value is independent of getArchitecture().
     */
    private static final int WORD_SIZE = System.getProperty("os.arch").endsWith("64") ? 64 : 32;
    
    private static final String VERSION_TYPE = "version.type";
    
    private static final Map<String, String> key2version = new HashMap<>();
    
    private static int[] GTK_VERSION;
    
    /** Indices into the version array returned by {@link #getGtkVersion()}. */
    public static final int MAJOR = 0;
    public static final int MINOR = 1;
    public static final int MICRO = 2;
    
    /**
     * Represents a OS independent style to display UI.
     */
    @SuppressWarnings("unused")
    public enum VisualStyle
    {
        /** Windows XP Classic style or linux/mac user land */ 
        CLASSIC,
        /** Windows Vista/7 "Aero" style */
        AERO,
        UNKNOWN
    }
    
    /**
     * The version types an application may have.
     */
    @SuppressWarnings("unused")
    public enum Type
    {
        /**
         * Type was not determined, or could not be determined.
         */
        UNKNOWN,
        DEVELOPMENT,
        RELEASE,
        TEST
    }
    
    /**
     * The set of relevant OSes.
     */
    public enum OS
    {
        UNKNOWN("?", "", "", ""),
        LINUX("linux", "lib", ".so", "xdg-open"),
        WINDOWS("win32", "", ".dll", "explorer"),
        MACOSX("macosx", "lib", ".dylib", "open");
        
        private String shortString, sharedLibPrefix, sharedLibSuffix, fileBrowser;
        OS(String shortString, String sharedLibPrefix, String sharedLibSuffix, String fileBrowser)
        {
            this.shortString = shortString;
            this.sharedLibPrefix = sharedLibPrefix;
            this.sharedLibSuffix = sharedLibSuffix;
            this.fileBrowser = fileBrowser;
        }
        
        /**
         * Returns a shortcut of the enum value that is suitable for file searching operations.
         */
        public String shortString()
        {
            return shortString;
        }
        
        public String getSharedLibraryPrefix()
        {
            return sharedLibPrefix;
        }
        
        public String getSharedLibrarySuffix()
        {
            return sharedLibSuffix;
        }
        
        /**
         * Trivially gives the name of the usual file browser application.
         */
        public String getFileBrowser()
        {
            return fileBrowser;
        }
        
        /**
         * Composes a normed shared library name from the basename for the OS.
         * 
         * @param basename e.g. "foo"
         * @return        e.g. "libfoo.dylib"
         */
        public String composeSharedLibraryFileName(String basename)
        {
            // For example, "foo" becomes "libfoo.so" on LINUX, "foo.dll" on WINDOWS, and just
            // "foo" on UNKNOWN.
            return (sharedLibPrefix + basename + sharedLibSuffix);
        }
        
        private static OS[] valuesro;
        public static final OS[] valuesro()
        {
            // values() returns a fresh copy on each call. This caches one array and hands it to
            // every caller, so callers must not modify it.
            if (valuesro == null)
                valuesro = values();
            return valuesro;
        }
    }
    
    public enum Architecture
    {
        /**
         * An unrecognised architecture is assumed to have a 32-bit word size.
         */
        UNKNOWN(32),
        X86_64(64);
        
        int wordSize;
        Architecture(int wordSize)
        {
            this.wordSize = wordSize;
        }
    }
    
    public enum RuntimeFlags
    {
        SAFE_MODE,
        ADD_SWTBOT_KEYS;
    }
    
    /**
     * Checks if actual Java version matches an expected one. This method
     * will also give a message to the user if the Java Version is not matched.
     * On security restricted operation systems it will just be assumed that the
     * Java version matches.
     * 
     * @param shell A valid shell to open possible error dialog. MUST NOT be null
     * @param expMajorV Expected Major-Version
     * @param expMinorV Expected Minor-Version
     * @param expMicroV Expected Micro-Version
     * 
     * @return true if matched or no matching can be performed, false if version does not match. 
     */
    public static boolean checkJavaRuntimeVersion(Shell shell, int expMajorV, int expMinorV, int expMicroV)
    {
        // A SecurityException or NumberFormatException falls through to true, and no dialog is
        // shown.
        try
        {
            String JvmVer = System.getProperty("java.version");

            // Check compatibility
            if (!isCompatibleVersion(JvmVer, expMajorV, expMinorV, expMicroV))
            {
                String expVer = new StringBuilder()
                    .append(expMajorV)
                    .append('.')
                    .append(expMinorV)
                    .append('.')
                    .append(expMicroV).toString();

                // Give user an error message
                MessageDialog.openError(shell, I18N.JVM_CHECK.value(), I18N.INCOMPATIBLE_JVM_NREQUIRED_VERSION_reqVersion_CURRENT_System_getProperty_JAVA_VERSION.value(expVer, System.getProperty("java.version")));
                return false;
            }
        }
        catch (SecurityException e)
        {
            // Do nothing
        }
        catch (NumberFormatException e)
        {
            // If we cannot parse the version number then we SHOULD do nothing
        }

        return true;
    }

    /**
     * Checks if a JavaVersion is compatible to an other version.
     * @param jvmVerStr Application Version String, type must fit to a normed version format.
     * @return true if platform is compatible, false otherwise
     */
    private static boolean isCompatibleVersion(final String jvmVerStr, int expMajorV, int expMinorV, int expMicroV)
    {
        int major;
        int minor;
        int micro;

        // With no version no matching can be done: compatible.
        if (jvmVerStr == null)
            return true;

        // Space, dot and underscore all separate tokens, so "1.8.0_292" yields 1, 8, 0, 292.
        // Tokens after the micro part are ignored.
        StringTokenizer st = new StringTokenizer(jvmVerStr, " ._");

        try
        {
            // Missing parts count as compatible. An empty string returns true, and "17" returns
            // true at the minor check when the major matches.
            if (!st.hasMoreTokens())
                return true;
            major = Integer.parseInt(st.nextToken());

            // A higher major is accepted whatever its minor, so "17.0.2" satisfies an expected
            // 1.8.0.
            if (major != expMajorV)
            {
                if (major > expMajorV)
                    return true;
                else
                    return false;
            }

            if (!st.hasMoreTokens())
                return true;
            minor = Integer.parseInt(st.nextToken());

            if (minor != expMinorV)
            {
                if (minor > expMinorV)
                    return true;
                else
                    return false;
            }
            if (!st.hasMoreTokens())
                return true;
            micro = Integer.parseInt(st.nextToken());
            if (micro >= expMicroV)
                return true;
            else
                return false;
        }
        catch (SecurityException se)
        {
            // We assume that if the security manager prevents the class loading
            // from running something crashing at some place in future will be more
            // appropriate to the end user than to give him the false impression
            // that the actual platform on him he is running does not match.
            return true;
        }
        catch (NumberFormatException nfe)
        {
            // If we cannot parse the version number then we SHOULD do nothing
            return true;
        }
    }

    public static OS getOS()
    {
        // Detection is by case-insensitive prefix of os.name. The result is cached after the first
        // call.
        if (os == null)
            if (System.getProperty("os.name").toLowerCase().startsWith("linux"))
                os = OS.LINUX;
            else if (System.getProperty("os.name").toLowerCase().startsWith("win"))
                os = OS.WINDOWS;
            else if (System.getProperty("os.name").toLowerCase().startsWith("mac os x"))
                os = OS.MACOSX;
            else
                os = OS.UNKNOWN;
        
        return os;
    }

    public static int getOSMajor()
    {
        // -1 marks "not yet computed". A failed parse stores 0, so parsing happens at most once.
        // For example, "10.15.7" gives major 10.
        if (osVersionMajor == -1)
        {
            try
            {
                String[] osVersionParts = System.getProperty("os.version").split("[.,/;]");
                osVersionMajor = Integer.parseInt(osVersionParts[0].trim());
            }
            catch (Throwable crasherror)
            {
                osVersionMajor = 0;
            }
        }
        return osVersionMajor;
    }

    public static int getOSMinor()
    {
        if (osVersionMinor == -1)
        {
            try
            {
                String[] osVersionParts = System.getProperty("os.version").split("[.,/;]");
                // A single-segment version such as "6" has no index 1, so the minor becomes 0.
                osVersionMinor = Integer.parseInt(osVersionParts[1].trim());
            }
            catch (Throwable crasherror)
            {
                osVersionMinor = 0;
            }
        }
        return osVersionMinor;
    }
    
    public static boolean isOSGreaterOrEqual(int comparemajor, int compareminor)
    {
        // Major sits in the upper 32 bits and minor in the lower, so one long comparison orders by
        // major and then by minor. For example, 10.15 against 10.9 compares (10<<32)|15 with
        // (10<<32)|9 and yields true, while 11.0 beats 10.99.
        if (((((long)getOSMajor()) << 32) | getOSMinor()) >= ((((long)comparemajor) << 32) | compareminor))
            return true;
        else
            return false;
    }
    
    public static Architecture getArchitecture()
    {
        if (architecture == null)
        {
            String processor = "";
            // Without a bundle, os.arch is used with "amd" rewritten, so "amd64" becomes "x86-64"
            // and matches the framework's processor name. Only the exact string "x86-64" yields
            // X86_64.
            if (Activator.getDefault().getBundle() == null)
                processor = System.getProperty("os.arch").replace("amd", "x86-");
            else
                processor = Activator.getDefault().getBundle().getBundleContext().getProperty(org.osgi.framework.Constants.FRAMEWORK_PROCESSOR);
            
            if (processor.equals("x86-64"))
                architecture = Architecture.X86_64;
            else
                architecture = Architecture.UNKNOWN;
        }
        return architecture;
    }
    
    public static int getWordSize()
    {
        return WORD_SIZE;
    }
    
    public static Type getType()
    {
        // The detected type is cached once it is not UNKNOWN. setType(UNKNOWN) forces detection
        // again on the next call.
        if (type == Type.UNKNOWN)
        {
            if (System.getProperty(VERSION_TYPE) != null)
            {
                try
                {
                    // The property must match a constant name exactly, case included. Invalid
                    // values are ignored and the heuristics below apply.
                    type = Type.valueOf(System.getProperty(VERSION_TYPE));
                }
                catch (Throwable e)
                {}
            }
            if (type == Type.UNKNOWN)
            {
                // The "?" defaults keep contains() from seeing null when the properties are
                // absent.
                final String eclipseApplication = System.getProperty("eclipse.application", "?");
                final String eclipseProduct = System.getProperty("eclipse.product", "?");
                if (eclipseApplication.contains(".junit.") || eclipseProduct.contains(".development"))
                    type = Type.DEVELOPMENT;
                else
                    type = Type.RELEASE;
            }
        }
        return type;
    }
    
    public static void setType(Type newtype)
    {
        type = newtype;
    }
    
    public static boolean isStandalone()
    {
        final String fullLauncherPath = System.getProperty("eclipse.launcher");
        if (fullLauncherPath != null)
        {
            // The extension is stripped first, so "eclipse.exe" is treated as running inside the
            // IDE, while any other launcher name counts as standalone.
            final String shortLauncherName = TextUtilities.stripFileExtension(new File(fullLauncherPath).getName());
            if (!shortLauncherName.startsWith("eclipse"))
                return true;
        }
        // It can be running i.e. under junit
        return false;
    }
    
    /**
     * This method reads the Build-Date from the Bundle Version String.
     * The last segment of the bundle version is expected to hold the
     * build date as yyyyMMddHHmm (GMT).
     * 
     * @return date if date could be read, otherwise the bundle's last
     *         modification date or the current date if there is no bundle.
     */
    public static Date getBuildDate()
    {
        try
        {
            final String bundleVersion = Activator.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION).toString();
            // The date is taken from the segment after the last dot. If that segment is shorter
            // than 12 characters or holds non-digits, an exception is thrown and the catch below
            // supplies the fallback date.
            final String buildDatePart = bundleVersion.substring(bundleVersion.lastIndexOf('.') + 1);
            final int year = Integer.parseInt(buildDatePart.substring(0, 4));
            final int month = Integer.parseInt(buildDatePart.substring(4, 6));
            final int day = Integer.parseInt(buildDatePart.substring(6, 8));
            final int hour = Integer.parseInt(buildDatePart.substring(8, 10));
            final int minute = Integer.parseInt(buildDatePart.substring(10, 12));
            // Months are zero-based in GregorianCalendar, hence month - 1. The time zone is set
            // before getTime(), so the yyyyMMddHHmm fields are read as GMT rather than as the
            // default zone.
            GregorianCalendar result = new GregorianCalendar(year, month - 1, day, hour, minute);
            result.setTimeZone(TimeZone.getTimeZone("GMT"));
            return result.getTime();
        }
        catch (Throwable e)
        {
            if (Activator.getDefault().getBundle() == null)
                return new Date(); // unit tests
            else
                return new Date(Activator.getDefault().getBundle().getLastModified());
        }
    }
    
    /**
     * This method determines if current build was run before by same user.
     * It utilizes the Java-Preferences system. This means that the change
     * of notification only happens if program was run using exact identical
     * build.
     * 
     * @param notifyKey allows to supply multiple purposes if this method is called multiple times
     * @return true if same build as last run, false otherwise or if not standalone.
     */
    public static synchronized boolean isSameVersionAsLastRun(String notifyKey)
    {
        if (isStandalone())
        {
            // A build is identified by the date's toString(), which uses the default time zone. A
            // zone change between runs therefore counts as a different build.
            final String currentVersion = getBuildDate().toString();
            String lastVersion = key2version.get(notifyKey);
            // Preferences are read and overwritten only once per key per process. The map keeps
            // the previous value, so repeated calls in one run give the same answer. The empty
            // default never equals a date string, so a first run reports false. A failed flush is
            // ignored.
            if (lastVersion == null)
            {
                final Preferences prefs = Preferences.userNodeForPackage(Version.class);
                lastVersion = prefs.get(notifyKey, "");
                key2version.put(notifyKey, lastVersion);
                prefs.put(notifyKey, currentVersion);
                try
                {
                    prefs.flush();
                }
                catch(Throwable e){}
            }
            return lastVersion.equals(currentVersion);
        }
        else
        return false;
    }
    
    /**
     * Returns true if program is currently running in safe mode.
     */
    public static boolean isSafeMode()
    {
        return Version.getFlag(RuntimeFlags.SAFE_MODE);
    }
    
    public static void setSafeMode()
    {
        setFlag(RuntimeFlags.SAFE_MODE, true);
    }
    
    /**
     * Detects if application was started in safe mode by evaluating a command
     * line parameter passed.
     */
    public static void setSafeMode(IApplicationContext context)
    {
        // Only the exact, case-sensitive argument "-safeMode" turns safe mode on. Nothing here
        // turns it off.
        for (final String arg : (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS))
            if ("-safeMode".equals(arg))
                setSafeMode();
    }
    
    public static boolean getFlag(RuntimeFlags key)
    {
        return flags.contains(key);
    }
    
    public static void setFlag(RuntimeFlags key, boolean value)
    {
        if (value)
            flags.add(key);
        else
            flags.remove(key);
    }
    
    /**
     * Depending on current look-and-feel decides on what visual style
     * should be used in user interface.
     */
    public static VisualStyle getVisualStyle()
    {
        final LookAndFeel laf = UIManager.getLookAndFeel();
        // Is a swing program
        if (laf.getClass().getName().endsWith("WindowsLookAndFeel") && !laf.getClass().getName().endsWith("WindowsClassicLookAndFeel"))
        {
            if (System.getProperty("swing.noxp") != null)
                return VisualStyle.CLASSIC;
        }
        // Unless made classic above, every look-and-feel goes on to the desktop theme.
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        final boolean themeActive = Boolean.TRUE.equals(toolkit.getDesktopProperty("win.xpstyle.themeActive"));
        // A missing themeActive property counts as inactive.
        if (!themeActive)
            return VisualStyle.CLASSIC;
        final String dllName      = (String)toolkit.getDesktopProperty("win.xpstyle.dllName");
        if (dllName.toLowerCase().contains("aero"))
            return VisualStyle.AERO;
        return VisualStyle.UNKNOWN;
    }
    
    /**
     * Returns the version of the used GTK library.
     * 
     * @return GTK version on linux platform, 0 otherwise
     */
    public static int[] getGtkVersion()
    {
        if (GTK_VERSION == null)
        {
            // The array is allocated before the lookup. Any failure therefore leaves {0, 0, 0}
            // cached, and the lookup is never retried. Callers receive this shared array, so
            // writing to it changes later results.
            GTK_VERSION = new int[3];
            try
            {
                // The SWT GTK class is loaded reflectively, so this also runs where that class
                // does not exist.
                Class<?> osclass = ClassUtilities.getGlobalClassloader().loadClass("org.eclipse.swt.internal.gtk.OS");
                
                GTK_VERSION[MAJOR] = ((Number)ClassUtilities.getMethod(osclass, "gtk_major_version").invoke(null)).intValue();
                GTK_VERSION[MINOR] = ((Number)ClassUtilities.getMethod(osclass, "gtk_minor_version").invoke(null)).intValue();
                GTK_VERSION[MICRO] = ((Number)ClassUtilities.getMethod(osclass, "gtk_micro_version").invoke(null)).intValue();
            }
            catch (Throwable t)
            {}
        }
        return GTK_VERSION;
    }
    
}
