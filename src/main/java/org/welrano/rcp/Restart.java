package org.welrano.rcp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

public class Restart {
	private static final boolean DBG = false;
	private static final Log LOG = Activator.getDefault().log;
	
	private static final String PROP_VM = "eclipse.vm";
	private static final String PROP_VMARGS = "eclipse.vmargs";
	private static final String PROP_COMMANDS = "eclipse.commands";
	private static final String PROP_EXIT_CODE = "eclipse.exitcode";
	private static final String PROP_EXIT_DATA = "eclipse.exitdata";

	private static final String CMD_DATA = "-data";
	private static final String CMD_VMARGS = "-vmargs";
	private static final String CMD_CLEAN = "-clean";

	public static final String NEW_LINE = "\n";
	
	/**
	 * Resolved once by reflection because persist is not public API of the internal Workbench.
	 */
	private static final Method PERSIST_METHOD = ClassUtilities.getMethod(Workbench.class , "persist" , boolean.class);
	
	
	/**
	 * Prepare the eclipse command line and set the exit code and exit data
	 * so that the launcher relaunches the application.
	 *
	 * @param restoreState whether the relaunch is started with -clean
	 * @param data the workspace location, or null for no default workspace
	 */
	public static void prepareForRestart(boolean restoreState, String data) {
		// A null command leaves the exit code and data unset, so the launcher does not relaunch.
		String command = buildCommandLine(restoreState, data);

		//command can be null if we are unable to find the executable file.
		if (command == null)
			return;
		System.setProperty(Restart.PROP_EXIT_CODE, IApplication.EXIT_RELAUNCH.toString());
		System.setProperty(Restart.PROP_EXIT_DATA, command);
	}
	
	/**
	 * Rebuilds the eclipse commands from the command line arguments, replacing
	 * or adding -data and adding or removing -clean. The result is a newline
	 * separated list of arguments, which is also stored back as the
	 * eclipse.commands property.
	 */
	public static String setupEclipseCommands(boolean clean, String data) {
		StringBuffer bufferCommands = new StringBuffer(512);
		List<String> commands = new ArrayList<>();
		
		{
			String args = System.getProperty(PROP_COMMANDS);
			if(args != null) {
				StringBuilder builder = new StringBuilder();
				for(String arg : TextUtilities.split(args , NEW_LINE.charAt(0))) {
					// An option line closes the previous group. A value line stays with the option
					// before it.
					if(builder.length() > 0 && isOption(arg)) {
						add(commands , builder.toString());
						builder.setLength(0);
					}
					builder.append(arg);
					builder.append(NEW_LINE.charAt(0));
				}
				if(builder.length() > 0)
					add(commands , builder.toString());
			}
		}
		{
			// Any existing -data entry and its value are dropped first, so exactly one -data
			// remains.
			remove(commands , CMD_DATA);
			if(data != null)
				add(commands , CMD_DATA + NEW_LINE + data);
			else
				add(commands , CMD_DATA+NEW_LINE+"@noDefault");
		}
		{
			if(clean) {
				replaceOrAdd(commands , CMD_CLEAN , NEW_LINE , null);
				System.setProperty("osgi.clean", Boolean.toString(clean));
			} else {
				remove(commands , CMD_CLEAN);
				System.getProperties().remove("osgi.clean");
			}
		}
    
    for(String string : commands) {
    	bufferCommands.append(string).append(NEW_LINE);
    }
    System.setProperty(PROP_COMMANDS, bufferCommands.toString());
		return bufferCommands.toString();
	}

	
	/**
	 * Produces the vm, then the vmargs, then the commands, then -vmargs with the vmargs again, all
	 * newline separated. Returns null when eclipse.vm is not set.
	 */
	private static String buildCommandLine(boolean clean, String data) {
		if (System.getProperty(Restart.PROP_VM) == null)
			return null;

		StringBuffer result = new StringBuffer(512);
		result.append(System.getProperty(Restart.PROP_VM));
		result.append(NEW_LINE);

		//append the vmargs and commands. Assume that these already end in \n

		String property = System.getProperty(Restart.PROP_VMARGS);
		if (property != null) {
			result.append(property);
		}

		// append the rest of the args, replacing or adding -data as required
		result.append(setupEclipseCommands(clean , data));

		// put the vmargs back at the very end
		if (property != null) {
			result.append(CMD_VMARGS);
			result.append(NEW_LINE);
			result.append(property);
		}
		return result.toString();
	}
	/**
	 * Answer whether the string starts with a '-', ignoring leading
	 * spaces.
	 */
	private static boolean isOption(String arg) {
		for (int i = 0; i < arg.length(); i++) {
			if (!Character.isWhitespace(arg.charAt(i))) {
				if (arg.charAt(i) == '-')
					return true;
				return false;
			}
		}
		return false;
	}
	
	public static void restart() {
		PlatformUI.getWorkbench().restart();
	}
	
	/**
	 * Matches the option alone, or followed by whitespace or '='. So "-data\n/ws" matches "-data",
	 * but "-database" does not. Iterating backwards keeps the indexes not yet visited stable while
	 * removing.
	 */
	private static void remove(List<String> strings, String match) {
		int i=strings.size(); while(--i>=0) {
			String a = strings.get(i);
			if(a.startsWith(match) && (a.length() == match.length() || Character.isWhitespace(a.charAt(match.length())) || a.charAt(match.length()) == '='))
				strings.remove(i);
		}
	}
	/**
	 * Drops earlier entries that equal the new one or share a prefix with it ending in whitespace.
	 * For example, adding "-data\n/new" removes "-data\n/old", because the common "-data\n" ends
	 * in a newline. This way the last one added wins.
	 */
	private static void add(List<String> strings, String add) {
		add = add.trim();
		int i=strings.size(); while(--i>=0) {
			String a = strings.get(i);
			String common = TextUtilities.commonPrefix(a, add);
			if(common.length() > 0 && (common.length() == add.length() || Character.isWhitespace(common.charAt(common.length() -1)))) {
				strings.remove(i);
			}
		}
		strings.add(add);
	}
	/**
	 * Only the last matching entry is replaced. If nothing matches, the option is appended.
	 */
	private static void replaceOrAdd(List<String> strings, String arg , String delimiter , String value) {
		int i=strings.size(); while(--i>=0) {
			String a = strings.get(i);
			if(a.startsWith(arg) && (a.length() == arg.length() || Character.isWhitespace(a.charAt(arg.length())) || a.charAt(arg.length()) == '=')) {
				if(value == null)
					strings.set(i , arg);
				else
					strings.set(i , arg + delimiter + value);
				return;
			}
		}
		if(value == null)
			strings.add(arg);
		else
			strings.add(arg + delimiter + value);
	}

	/**
	 * Launcher codes 1, 23 and 24 take the numeric eclipse.exitcode property if it parses, and
	 * otherwise mean restart. Every other code means a normal exit.
	 */
	public static Integer getApplicationReturnCode(int returnCode) {
    switch (returnCode) {
      case 1:
      case 23:
      case 24:
      	if(System.getProperty(PROP_EXIT_CODE) != null) {
      	  try {
      	  	return Integer.valueOf(System.getProperty(PROP_EXIT_CODE));
      	  } catch (Throwable t) {}
      	}
        return IApplication.EXIT_RESTART;
      default:
        return IApplication.EXIT_OK;
    }
	}

	public static void exit() {
		saveWorkbenchState();
		System.exit(0);
	}

	/**
	 * Saves all modified editors in the workbench.  If confirmation is requested, then confirm/deny dialog appears, otherwise no confirmation occurs.
	 * If the save is cancelled via the dialog, or if should fail, then exit is not performed.
	 */
	public static void saveAndExit(boolean confirm) {
		if(PlatformUI.getWorkbench().saveAllEditors(confirm))
		  exit();
	}
	
	/**
	 * The auto-save job is joined before persisting, so the two do not overlap, and again after.
	 * Each step catches its own failure, so later steps still run.
	 */
	public static void saveWorkbenchState() {
    try {
      IJobManager jobMan = PlatformUI.getWorkbench().getService(IJobManager.class); 
      jobMan.join("Workbench Auto-Save Job", null);
  	} catch (Throwable e0) {
  		LOG.severeNoDialog(e0);
  	}
    try {
    	// The argument false is passed to persist's single boolean parameter.
    	PERSIST_METHOD.invoke(PlatformUI.getWorkbench(), false);
		} catch(Throwable e) {
			LOG.severe("Failed to save workbench state." , e);
    }
    try {
      IJobManager jobMan = PlatformUI.getWorkbench().getService(IJobManager.class); 
	    jobMan.join("Workbench Auto-Save Job", null);
  	} catch (Throwable e0) {
  		LOG.severeNoDialog(e0);
  	}
	}
	
}
