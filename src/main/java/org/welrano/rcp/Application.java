package org.welrano.rcp;

import org.welrano.util.Version;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The application (id org.welrano.rcp.application) that the host runs on the main thread. Loading
 * it activates this bundle there, so Activator and EarlyStartup create the display before the
 * workbench does.
 */
public class Application implements IApplication {

	/**
	 * Runs the workbench in the resource perspective, with a Window menu holding Preferences.
	 */
	@Override
	public Object start(IApplicationContext context) {
		Version.setSafeMode(context);
		// The thread that creates the display becomes the UI thread for the workbench.
		Display display = PlatformUI.createDisplay();
		// Blocks until the workbench shuts down; rc is its return code.
		int rc = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective";
			}

			@Override
			public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
				return new WorkbenchWindowAdvisor(configurer) {
					@Override
					public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBar) {
						return new ActionBarAdvisor(actionBar) {
							@Override
							protected void fillMenuBar(IMenuManager menuBar) {
								IWorkbenchWindow window = actionBar.getWindowConfigurer().getWindow();
								// The & makes W the mnemonic of the menu.
								MenuManager windowMenu = new MenuManager("&Window");
								// The Preferences action is created for this window.
								windowMenu.add(ActionFactory.PREFERENCES.create(window));
								menuBar.add(windowMenu);
							}
						};
					}
				};
			}
		});
		// Restart turns the workbench return code into the value this application returns.
		return Restart.getApplicationReturnCode(rc);
	}

	@Override
	public void stop() {
	}
}
