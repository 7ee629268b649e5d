package org.welrano.caf;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.collections.CollectionUtilities;
import org.welrano.collections.IdentityHashSet;
import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.swt.SWTAccessors;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.Hyperlink;

abstract public class AbstractAdapter<AT> implements Comparable<AbstractAdapter<AT>>, IUpdater {

	/**
	 * Data key of a control under which an array of associated controls is
	 * stored. These controls are enabled and shown together with the control.
	 */
	public static final String ASSOC_CONTROLS = "assocControls";

	/**
	 * Bit of {@link #uiState} for the visibility status
	 */
	private static final int S_VISIBLE = 1;

	/**
	 * Bit of {@link #uiState} for the enabled status
	 */
	private static final int S_ENABLED = 2;

	/**
	 * Value of {@link #recursionCount} that marks this adapter as a proxy.
	 */
	private static final int PROXY = Integer.MAX_VALUE;

	/**
	 * Number of registered items at which a warning is printed
	 */
	private static final int NUM_REG_WARN = 20;

	/**
	 * Callbacks called always before model is updated
	 */
	private static final List<ISetCallback> PRE_SET_CALLBACKS = new ArrayList<ISetCallback>();

	/**
	 * Callbacks called always after model is updated
	 */
	private static final List<ISetCallback> POST_SET_CALLBACKS = new ArrayList<ISetCallback>();

	/**
	 * Applies queued states and relayouts composites asynchronously
	 */
	final static Relayouter LAYOUTER = new Relayouter();

	/**
	 * Updaters that are redrawn after each set or update. They are
	 * weak-referenced, so they do not keep the updaters in memory.
	 */
	private WeakReference<IUpdater>[] updaters;

	public static Log log;
	static {
		log = Activator.getDefault().log;
	}

	/**
	 * Combination of the {@link #S_ENABLED} and {@link #S_VISIBLE} bits
	 */
	protected int uiState = S_ENABLED | S_VISIBLE;

	public static final String UNKNOWN_VALUE = "?";

	/**
	 * Domain object this adapter belongs to
	 */
	public IAdaptableObject domainObject;

	/**
	 * The registries of the items being updated when the value is set or
	 * updated
	 */
	protected Registry<?, AT>[] registry;

	/**
	 * Counts nested set/update calls to stop recursive updates. It must be
	 * decreased when ready with that update process.
	 */
	private int recursionCount = 0;

	private String lastValue;

	/**
	 * Enables to append registries
	 * NOT THREADSAVE
	 * 
	 * @param r an array of new registry objects to be added
	 */
	protected void extendRegistry(Registry<?, AT>... r) {
		registry = registry == null ? r : (Registry[]) ArrayUtilities.cat(registry, r);
	}

	/**
	 * Enables to append one registry
	 * NOT THREADSAVE
	 * 
	 * @param e the registry to add
	 */
	protected void extendRegistry(Registry<?, AT> e) {
		registry = registry == null ? new Registry[] { e } : (Registry[]) ArrayUtilities.addIfUnique(registry, e);
	}

	/**
	 * Reads the current value from the model
	 */
	protected abstract AT getFromModel();

	/**
	 * Writes the value to the model; overridden by implementations
	 * 
	 * @param t
	 */
	protected void setModelTo(AT t) {
	}

	protected void setModelTo(AT t, boolean preset) {
		setModelTo(t);
	}

	/**
	 * Get the value represented/ beeing manipulated by the adapter-framework
	 * 
	 * @return the value of this data
	 */
	public AT get() {
		return getFromModel();
	}

	/**
	 * Sets the model to the new value, changing all assoc. UI-Components
	 * 
	 * @param t the new value
	 */
	public void set(AT t) {
		set(t, null);
	}

	/**
	 * Sets the modell to the new value, changing all assoc. UI-Components
	 * except the source
	 * 
	 * @param t
	 * @param source
	 */
	@SuppressWarnings({ "unchecked" })
	public void set(AT t, Object source) {
		set(t, source, false);
	}

	/**
	 * A proxy skips the recursion guard and the set callbacks, so it may re-enter freely; any
	 * other adapter ignores nested calls while a set or update is running.
	 */
	public void set(AT t, Object source, boolean preset) {
		if (isProxy()) {
			setModelTo(t);
			if (registry != null) {
				for (Registry<?, AT> r : registry) {
					r.set(t, source);
				}
			}
			propagateChange();

			if (updaters != null)
				for (WeakReference<IUpdater> ref : updaters) {
					IUpdater up = ref.get();
					if (up != null)
						up.redraw(this);
				}
		} else {
			// A proxy never reaches this branch, because PROXY keeps recursionCount at
			// Integer.MAX_VALUE and the proxy branch never changes it.
			if (recursionCount > 0)
				return;

			try {
				// The counter is raised before any callback or registry runs, so a callback or
				// item that calls set or update on this adapter again returns at once instead of
				// recursing.
				++recursionCount;
				for (ISetCallback c : PRE_SET_CALLBACKS)
					c.set(this, source, t);

				// Pre callbacks see the model before it changes; post callbacks and
				// propagateChange below see it after, and registered items are refreshed in
				// between.
				setModelTo(t, preset);
				if (registry != null) {
					for (Registry<?, AT> r : registry) {
						// The source item is not written back, so the control the user is typing
						// into is not overwritten by its own value.
						r.set(t, source);
					}
				}
				for (ISetCallback c : POST_SET_CALLBACKS)
					c.set(this, source, t);

				propagateChange();

				if (updaters != null)
					for (WeakReference<IUpdater> ref : updaters) {
						IUpdater up = ref.get();
						if (up != null)
							up.redraw(this);
					}
			} catch (Exception e) {
				log.warning(e);
			} finally {
				// Runs even when a callback throws, so the adapter is never left blocked for later
				// set or update calls.
				--recursionCount;
			}
		}
	}

	public static void addSetCallback(ISetCallback c, boolean pre) {
		CollectionUtilities.addIfUnique(pre ? PRE_SET_CALLBACKS : POST_SET_CALLBACKS, c);
	}

	public static void removeSetCallback(ISetCallback c) {
		PRE_SET_CALLBACKS.remove(c);
		POST_SET_CALLBACKS.remove(c);
	}

	/**
	 * Hook called after a new value was set
	 */
	protected void propagateChange() {
	}

	/**
	 * Frees the SWT Connection UI-> CAF
	 */
	@SuppressWarnings("unchecked")
	public void disposeAdapter() {
		if (registry != null) {
			for (Registry<?, AT> r : registry)
				r.disposeRegistry();
		}
	}

	/**
	 * Updates the content from the primary model to all participating views
	 */
	public void update() {
		update(this, null);
	}

	public void update(String field) {
		update(this, field);
	}

	/**
	 * Updates the content from the passed model to all participating views.
	 * The UI has to expect the send model.
	 * 
	 * @param ad the adapter whose value is used
	 * @param field the field being updated, may be null
	 */
	public void update(AbstractAdapter<?> ad, String field) {
		if (isProxy()) {
			Object t = ad.get();
			if (registry != null) {
				for (Registry<?, AT> r : registry) {
					r.update((AT) t, field);
				}
			}
			if (updaters != null)
				for (WeakReference<IUpdater> ref : updaters) {
					IUpdater up = ref.get();
					if (up != null)
						up.redraw(this);
				}
		} else {
			// Also returns when update is called from inside a set on this adapter, so updaters
			// redrawing during a set do not cause a second refresh.
			if (recursionCount > 0)
				return;

			try {
				++recursionCount;

				Object t = ad.get();
				if (registry != null) {
					for (Registry<?, AT> r : registry) {
						// Unlike the proxy branch, the field is not passed on here, so registries
						// always take the whole-value path.
						r.update((AT) t);
					}
				}
				// Only post callbacks run on update, with the adapter that supplied the value as
				// source; pre callbacks fire only on set.
				for (ISetCallback c : POST_SET_CALLBACKS)
					c.set(this, ad, t);

				if (updaters != null)
					for (WeakReference<IUpdater> ref : updaters) {
						IUpdater up = ref.get();
						if (up != null)
							up.redraw(this);
					}
			} catch (Exception e) {
				log.warning(e);
			} finally {
				--recursionCount;
			}
		}
	}

	/**
	 * Adds the IUpdater to the list <code>updater</code>
	 * 
	 * @param updater
	 */
	public void register(IUpdater updater) {
		addUpdater(updater);
		// Checked after adding, so the warning appears once the array holds more than 20 slots,
		// counting cleared ones.
		if (updaters.length > NUM_REG_WARN)
			log.warning("Many updaters registred:" + toString(), new Throwable(TextUtilities.toString(updaters)));
	}

	private void addUpdater(IUpdater updater) {
		if (updaters == null) {
			updaters = new WeakReference[] { new WeakReference<IUpdater>(updater) };
		} else {
			// Checked before reuse so one updater never holds two slots and is never redrawn twice
			// per change.
			if (contains(updater))
				return;

			// Slots whose updater was collected or unregistered are reused before the array grows,
			// so the array length only grows with the peak number of live updaters.
			for (int i = 0; i < updaters.length; ++i) {
				if (updaters[i].get() == null) {
					updaters[i] = new WeakReference<IUpdater>(updater);
					return;
				}
			}
			updaters = ArrayUtilities.append(updaters, new WeakReference(updater));
		}
	}

	/**
	 * Removes an updater from the list
	 * 
	 * @param updater
	 */
	public void unregister(IUpdater updater) {
		if (updaters != null) {
			for (int i = 0; i < updaters.length; ++i) {
				if (updaters[i].get() == updater) {
					// Clearing keeps the slot for reuse by addUpdater and leaves the array length
					// unchanged.
					updaters[i].clear();
					return;
				}
			}
		}
	}

	/**
	 * @param updater
	 * @return Returns <code>true</code>, if <code>updater</code> is
	 *         contained as an updater
	 */
	public boolean contains(IUpdater updater) {
		if (updaters != null) {
			for (int i = 0; i < updaters.length; ++i) {
				if (updaters[i].get() == updater) {
					return true;
				}
			}
		}
		return false;
	}

	public void trySet(Object t) {
		try {
			set((AT) t);
		} catch (Throwable e) {
		}
	}

	public void trySet(Object t, Object source) {
		try {
			set((AT) t, source);
		} catch (Throwable e) {
		}
	}

	abstract public AbstractAdapter<AT> createMultiProxy(String controlType,
														 final IAccessProxy proxy);

	/**
	 * Updates the button-state to GRAY, if the val is NULL else the Selection is set
	 * 
	 * @param b The Button
	 * @param val The new selection-state
	 */
	public static void setState(Button b, Boolean val) {
		if (val == null) {
			ControlDecorations.setWarningDecoration(b, ControlDecorations.NOT_UNIQUE);
			b.setGrayed(true);
		} else {
			b.setSelection(val);
			ControlDecorations.removeNotUniqueDecoration(b);
			b.setGrayed(false);
		}
	}

	/**
	 * Updates the text of a Text-Control to the value. If it is NULL its
	 * replaced by a "?" UnknownState 
	 */
	public static void setText(Text t, String val) {
		if (val == null) {
			t.setText(UNKNOWN_VALUE);
			t.setToolTipText(ControlDecorations.NOT_UNIQUE);
		} else {
			t.setToolTipText(val);
			if (val.equals(t.getText()))
				return;
			t.setText(val);
			ControlDecorations.removeNotUniqueDecoration(t);
		}
	}

	/**
	 * Updates the text of a Text-Control to the value and tooltip. If it is NULL its
	 * replaced by a "?" UnknownState 
	 */
	public static void setText(Text t, String tooltip, String val) {
		if (val == null) {
			t.setText(UNKNOWN_VALUE);
			ControlDecorations.setWarningDecoration(t, ControlDecorations.NOT_UNIQUE);
		} else {
			t.setToolTipText(tooltip);
			if (val.equals(t.getText()))
				return;
			t.setText(val);
			ControlDecorations.removeNotUniqueDecoration(t);
		}
	}

	public static void setText(Text t, Number num) {
		if (num == null) {
			t.setText(UNKNOWN_VALUE);
			ControlDecorations.setWarningDecoration(t, ControlDecorations.NOT_UNIQUE);
			t.setToolTipText(ControlDecorations.NOT_UNIQUE);
		} else {
			String nums = num.toString();
			t.setToolTipText(nums);
			if (nums.equals(t.getText()))
				return;
			t.setText(nums);
			ControlDecorations.removeNotUniqueDecoration(t);
		}
	}

	/**
	 * Sets the translated value as text of the combo. If the value is NULL the
	 * text is set to blank and a warning decoration is shown.
	 * 
	 * @param combo the combo to set the text of
	 * @param val the new string value for the combo
	 */
	public static void setText(Combo combo, String val) {
		if (val == null) {
			combo.setText("");
			ControlDecorations.setWarningDecoration(combo, ControlDecorations.NOT_UNIQUE);
		} else {
			String valT = I18Ncaf.t(val);
			if (valT.equals(combo.getText()))
				return;
			combo.setText(valT);
			ControlDecorations.removeNotUniqueDecoration(combo);
		}
	}

	public static void setSelection(Spinner s, Integer val) {
		if (val == null) {
			s.setSelection(0);
			ControlDecorations.setWarningDecoration(s, ControlDecorations.NOT_UNIQUE);
		} else {
			s.setSelection(val);
			ControlDecorations.removeNotUniqueDecoration(s);
		}
	}

	@Override
	public void redraw(AbstractAdapter<?> abstractAdapter) {
		update(abstractAdapter, null);
	}

	/**
	 * Enables or disables all registered items
	 */
	@SuppressWarnings("unchecked")
	public void setEnabled(boolean enabled) {
		setEnabled(enabled, true);
	}

	public void setEnabled(boolean enabled, boolean setFocus) {
		// Items are touched only when the state changes, so repeated calls with the same value do
		// nothing.
		if (enabled != ((uiState & S_ENABLED) != 0)) {
			if (enabled)
				uiState |= S_ENABLED;
			else
				uiState &= ~S_ENABLED;

			if (registry != null) {
				for (AbstractAdapter.Registry<?, AT> r : registry) {
					for (WeakReference<?> w : r.getRegistry()) {
						setEnabled(w.get(), enabled, setFocus);
					}
				}
			}
		}
	}

	public boolean isEnabled() {
		return (uiState & S_ENABLED) != 0;
	}

	/**
	 * Enables/ disables the target together with its associated labels.
	 * 
	 * @param target
	 */
	private static void setEnabled(Object target, boolean enabled) {
		setEnabled(target, enabled, true);
	}

	@SuppressWarnings("unchecked")
	private static void setEnabled(Object target, boolean enabled, boolean setFocus) {
		if (target instanceof ColorSelector) {
			if (((ColorSelector) target).getButton().isDisposed())
				return;

			((ColorSelector) target).setEnabled(enabled);

			setLabelEnabled(((ColorSelector) target).getButton(), enabled);
		} else if (target instanceof Scale) {
			if (((Scale) target).isDisposed())
				return;

			// A scale inside a group is enabled through its group, so the group's label and
			// siblings follow the scale.
			if (((Scale) target).getParent() instanceof Group)
				setEnabled(((Scale) target).getParent(), enabled);
			else
				((Scale) target).setEnabled(enabled);
		} else if (target instanceof Composite) {
			if (((Composite) target).isDisposed())
				return;

			setEnabled((Composite) target, enabled);
		} else if (target instanceof Control) {
			if (((Control) target).isDisposed())
				return;

			((Control) target).setEnabled(enabled);
			setLabelEnabled((Control) target, enabled);

			// Focus is taken only when enabling, and only when the control's shell is the active
			// shell, so enabling does not pull focus into another window.
			if (enabled && setFocus)
				if (((Control) target).getShell() == Display.getDefault().getActiveShell())
					((Control) target).setFocus();
		} else if (target instanceof IEnableable) {
			((IEnableable) target).setEnabled(enabled);
		}
	}

	/**
	 * Enables or disables the label before the control, a generated button
	 * after it and its associated controls
	 */
	private static void setLabelEnabled(Control ctrl, boolean enabled) {
		if (ctrl.isDisposed())
			return;

		Control[] list = ctrl.getParent().getChildren();
		// Starts at 1 because the label is looked for in the sibling just before the control; a
		// control that is the first child has no label.
		for (int i = 1; i < list.length; ++i)
			if (list[i] == ctrl) {
				Control lCtrl = list[i - 1];
				if (lCtrl instanceof Label || lCtrl instanceof CLabel || lCtrl instanceof Link)
					lCtrl.setEnabled(enabled);

				// A following button counts only when its data is an adapter, so other
				// neighbouring buttons are left alone.
				if (i + 1 < list.length && isGeneratedButton(list[i + 1]))
					list[i + 1].setEnabled(enabled);
			}

		Control[] ctrls = (Control[]) ctrl.getData(ASSOC_CONTROLS);
		if (ctrls != null)
			for (Control c : ctrls) {
				c.setEnabled(enabled);
			}
	}

	private static boolean isGeneratedButton(Control c) {
		return c instanceof Button && c.getData() instanceof AbstractAdapter;
	}

	/**
	 * Recursive enable or disable a Composite and its content
	 */
	private static void setEnabled(Composite composite, boolean enabled) {
		if (composite.isDisposed())
			return;

		composite.setEnabled(enabled);
		if (composite instanceof Group) {
			// The group's title is kept in its data on first use, so it can be restored after
			// disabling blanks it; any other data already set is used as the title instead.
			if (((Group) composite).getData() == null) {
				((Group) composite).setData(((Group) composite).getText());
			}

			if (enabled)
				((Group) composite).setText(((Group) composite).getData().toString());
			else
				((Group) composite).setText("");
		}
		setLabelEnabled(composite, enabled);
		for (Control child : composite.getChildren()) {
			if (child instanceof Composite) {
				setEnabled((Composite) child, enabled);
			} else {
				child.setEnabled(enabled);
			}
		}
	}

	public void setVisible(boolean visible) {
		if (visible != ((uiState & S_VISIBLE) != 0)) {
			if (visible)
				uiState |= S_VISIBLE;
			else
				uiState &= ~S_VISIBLE;

			Set<Composite> scheduleRelayout = new IdentityHashSet<Composite>();

			setVisible(scheduleRelayout, visible);

			LAYOUTER.layout(scheduleRelayout);
		}
	}

	@SuppressWarnings("unchecked")
	private void setVisible(Set<Composite> scheduleRelayout, boolean visible) {
		if (registry != null) {
			for (Registry<?, AT> r : registry) {
				for (WeakReference<?> w : r.getRegistry()) {
					setVisible(scheduleRelayout, w.get(), visible);
				}
			}
		}
	}

	/**
	 * scheduleRelayout may be null for colour selectors and scales, but a Composite target, or a
	 * scale inside a group, always adds to it.
	 */
	static void setVisible(Set<Composite> scheduleRelayout, Object target, boolean visible) {
		if (target instanceof ColorSelector) {
			setVisible(((ColorSelector) target).getButton(), visible);
			setLabelVisible(((ColorSelector) target).getButton(), visible);
			if (scheduleRelayout != null)
				scheduleRelayout.add(((ColorSelector) target).getButton().getParent());
		} else if (target instanceof Scale) {
			if (scheduleRelayout != null)
				scheduleRelayout.add(((Scale) target).getParent());

			if (((Scale) target).getParent() instanceof Group)
				setVisible(scheduleRelayout, ((Scale) target).getParent(), visible);
			else
				setVisible(((Scale) target), visible);
		} else if (target instanceof Composite) {
			setVisible(scheduleRelayout, (Composite) target, visible);
		} else if (target instanceof Control) {
			setVisible((Control) target, visible);
			setLabelVisible((Control) target, visible);
		} else if (target instanceof IVisiblable) {
			((IVisiblable) target).setVisible(visible);
		}
	}

	/**
	 * Shows or hides the label before the control, a generated button after
	 * it and its associated controls
	 */
	private static void setLabelVisible(Control ctrl, boolean visible) {
		if (ctrl.isDisposed())
			return;

		Control[] list = ctrl.getParent().getChildren();
		for (int i = 1; i < list.length; ++i)
			if (list[i] == ctrl) {
				Control lCtrl = list[i - 1];
				if (lCtrl instanceof Label || lCtrl instanceof CLabel || lCtrl instanceof Link || lCtrl instanceof Hyperlink)
					setVisible(lCtrl, visible);

				if (i + 1 < list.length && isGeneratedButton(list[i + 1]))
					setVisible(list[i + 1], visible);
			}

		Control[] ctrls = (Control[]) ctrl.getData(ASSOC_CONTROLS);
		if (ctrls != null)
			for (Control c : ctrls)
				setVisible(c, visible);
	}

	private static void setVisible(Control c, boolean visible) {
		if (c.isDisposed())
			return;

		c.setVisible(visible);

		if (c.getLayoutData() instanceof GridData)
			((GridData) c.getLayoutData()).exclude = !visible;
	}

	/**
	 * Recursive show or hide a Composite and its content, scheduling the
	 * parent for relayout
	 */
	private static void setVisible(Set<Composite> scheduleRelayout, Composite composite, boolean visible) {
		if (composite.isDisposed())
			return;

		setVisible(composite, visible);
		setLabelVisible(composite, visible);
		// The parent is queued because hiding or showing this composite changes the parent's
		// layout, not its own.
		scheduleRelayout.add(composite.getParent());

		for (Control child : composite.getChildren()) {
			if (child instanceof Composite) {
				setVisible(scheduleRelayout, (Composite) child, visible);
			} else {
				setVisible(child, visible);
			}
		}
	}

	/**
	 * Applies queued visibility and enabled states and relayouts the
	 * collected composites on the display thread
	 */
	static class Relayouter implements Runnable {
		private AtomicBoolean scheduled = new AtomicBoolean();

		private final Set<Composite> toLayout = new IdentityHashSet<Composite>();

		private final Set<Object> enable = new IdentityHashSet();
		private final Set<Object> disable = new IdentityHashSet();

		private final Set<Object> visible = new IdentityHashSet();
		private final Set<Object> invisible = new IdentityHashSet();

		void layout(Collection<Composite> toLayout) {
			CollectionUtilities.addAll(this.toLayout, toLayout);

			// Only the first call until run executes schedules the task; later calls just add
			// composites to the pending set.
			if (scheduled.getAndSet(true))
				return;

			Display.getDefault().asyncExec(this);
		}

		/**
		 * An item is queued in one set of each pair, so bits 1 (visible) and 2 (enabled) decide
		 * the state; for example state 1 queues it visible and disabled.
		 */
		void setState(Object t, int state) {
			if ((state & S_ENABLED) != 0)
				enable.add(t);
			else
				disable.add(t);

			if ((state & S_VISIBLE) != 0)
				visible.add(t);
			else
				invisible.add(t);

			if (scheduled.getAndSet(true))
				return;
			Display.getDefault().asyncExec(this);
		}

		@Override
		public void run() {
			// Clearing the flag first lets calls made during this run schedule a fresh run.
			if (scheduled.getAndSet(false)) {
				// Invisible items are applied before visible ones and disabled before enabled, so
				// an item queued both ways ends visible and enabled.
				for (Object t : invisible) {
					setVisible(toLayout, t, false);
				}

				for (Object t : visible) {
					setVisible(toLayout, t, true);
				}

				for (Object t : disable) {
					setEnabled(t, false);
				}

				for (Object t : enable) {
					setEnabled(t, true);
				}

				// Layout runs last so it sees the final visibility and GridData exclusions of all
				// queued items.
				for (Composite c : toLayout) {
					if (!c.isDisposed())
						c.layout(true, true);
				}

				invisible.clear();
				visible.clear();
				disable.clear();
				enable.clear();

				toLayout.clear();
			}
		}
	}

	/**
	 * Registry of the items an abstract adapter keeps up to date
	 */
	public static class Registry<IT, AT> {
		/**
		 * Returned when the registry is empty
		 */
		@SuppressWarnings("unchecked")
		private static WeakReference<?>[] EMPTY_CACHE = new WeakReference[0];

		private ArrayList<WeakReference<IT>> registry;

		private WeakReference<IT>[] registryCache;

		private ArrayList<IAdapterSetter<IT, AT>> setter;

		private Adapter<IT, AT> adapter;

		public Registry(Adapter<IT, AT> adapter) {
			this.adapter = adapter;
		}

		public void addItem(AbstractAdapter<AT> adapter, IT item) {
			addItem(adapter, item, null);
		}

		public void addItem(AbstractAdapter<AT> adapter, IT item, IAdapterSetter<IT, AT> ia) {
			if (registry == null)
				registry = new ArrayList<WeakReference<IT>>();
			registry.add(new WeakReference<IT>(item));
			if (setter == null)
				setter = new ArrayList<IAdapterSetter<IT, AT>>();
			setter.add(ia);

			registryCache = null;
			// The new item receives the current value at once, through its own setter if it has one.
			this.adapter.setInternal(adapter.get(), item, ia);

			// A new item inherits the adapter's state through the relayouter, so a hidden or
			// disabled adapter does not show a fresh control as visible and enabled.
			if (adapter.uiState != (S_ENABLED | S_VISIBLE)) {
				AbstractAdapter.LAYOUTER.setState(item, adapter.uiState);
			}

			if (registry.size() > NUM_REG_WARN)
				log.warning("More than " + NUM_REG_WARN + " item registred:" + this + ":" + item + ":" + ia,
						new Throwable());
		}

		/**
		 * Updates the model-field content to the registry containers.
		 * 
		 * @param in the new data to be set to the contents which has to be subtype
		 * 			of t
		 * 
		 * @param source the source of the change, which may not manipulated in the UI
		 */
		public void set(AT in, Object source) {
			int i = -1;
			// The cached array stays fixed while remove changes the lists, so the index is lowered
			// after each removal to keep it matched to the setter list.
			for (WeakReference<?> w : getRegistry()) {
				++i;
				Object item = w.get();

				// Collected references and disposed widgets are dropped while iterating, so the
				// registry shrinks itself on every set or update.
				if (isDisposed((IT) item)) {
					remove(i);
					--i;
					continue;
				}

				if (item == source) {
					if (in != null && item instanceof Control) {
						ControlDecorations.removeNotUniqueDecoration((Control) item);
					}
				} else
					adapter.setInternal(in, (IT) item, setter.get(i));

			}

		}

		private boolean isDisposed(IT item) {
			if (item == null)
				return true;
			return item instanceof Widget && ((Widget) item).isDisposed();
		}

		/**
		 * Updates the model-field content to the registry containers.
		 * 
		 * @param in the new data to be set to the contents which has to be subtype
		 * 			of t
		 */
		public void update(AT in) {
			update(in, null);
		}

		public void update(AT in, String field) {
			int i = -1;
			for (WeakReference<?> w : getRegistry()) {
				++i;
				Object item = w.get();

				if (isDisposed((IT) item)) {
					remove(i);
					--i;
					continue;
				}

				if (item instanceof Viewer) {
					// The input is replaced only when it is a different object, but the viewer is
					// always refreshed so changed content is shown.
					if (((Viewer) item).getInput() != in)
						((Viewer) item).setInput(in);
					((Viewer) item).refresh();
				} else {
					if (field != null) {
						adapter.setInternal(in, field, (IT) item, setter.get(i));
					} else {
						adapter.setInternal(in, (IT) item, setter.get(i));
					}
				}
			}

		}

		/**
		 * Removes the passed item from the registry
		 * O(n)
		 * 
		 * @param t
		 */
		public void removeItem(IT t) {
			if (adapter == null)
				return;
			adapter.removed(t);

			int i = -1;
			for (WeakReference<?> w : getRegistry()) {
				++i;
				if (w.get() == t) {
					remove(i);
					--i;
				}
			}
		}

		private void remove(int i) {
			registry.remove(i);
			registryCache = null;
			setter.remove(i);
		}

		public void disposeRegistry() {
			for (WeakReference<IT> w : getRegistry()) {
				IT t = w.get();
				if (t != null)
					adapter.removed(t);
			}
			// After this the registry has no adapter, so removeItem returns early, and a later set
			// or addItem would fail on the null adapter.
			registry = null;
			registryCache = null;
			setter = null;
			adapter = null;
		}

		WeakReference<IT>[] getRegistry() {
			if (registry == null || registry.isEmpty()) {
				return (WeakReference<IT>[]) EMPTY_CACHE;
			} else {
				if (registryCache == null)
					registryCache = registry.toArray(new WeakReference[registry.size()]);
				return registryCache;
			}
		}

		public List<IT> getItems() {
			ArrayList<IT> list = new ArrayList<IT>();
			for (WeakReference<IT> w : getRegistry()) {
				IT t = w.get();
				if (t != null)
					list.add(t);
			}
			return list;
		}
	}

	public static abstract class Adapter<IT, AT> {
		/**
		 * A per-item setter given at registration takes precedence over the adapter's own set.
		 */
		protected final void setInternal(AT in, IT t, IAdapterSetter<IT, AT> setter) {
			if (setter != null) {
				setter.set(t, in);
			} else {
				set(in, t);
			}
		}

		protected final void setInternal(AT in, String field, IT t, IAdapterSetter<IT, AT> setter) {
			if (setter != null) {
				setter.set(t, in);
			} else {
				set(in, field, t);
			}
		}

		protected void set(AT in, IT t) {
		}

		protected void set(AT in, String field, IT t) {
		}

		protected void removed(IT t) {
		}

	}

	@Override
	public String toString() {
		return TextUtilities.toString(ClassUtilities.getTypeHierarchy(getClass())) + "@"
				+ ClassUtilities.identityHashCode(this) + ":" + get();
	}

	@Override
	public boolean equals(Object obj) {
		try {
			// Any failure in compareTo, such as a cast to another adapter type, makes the objects
			// unequal instead of throwing.
			return obj != null && compareTo((AbstractAdapter) obj) == 0;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the current model value, so the hash changes when the value changes and throws when
		// get returns null.
		return get().hashCode();
	}

	public Registry<?, AT>[] getRegistry() {
		return registry;
	}

	public void setProxy() {
		// Reuses the recursion counter as the proxy flag, so a proxy is never blocked by the
		// recursion guard.
		recursionCount = PROXY;
	}

	public boolean isProxy() {
		return recursionCount == PROXY;
	}

	public void focusGained(FocusEvent e) {
		String text = SWTAccessors.getText((Control)e.getSource());
		if( text != null )
			lastValue = text;
	}

	public void focusLost(FocusEvent e) {
		String text = SWTAccessors.getText((Control)e.getSource());
		// Input is applied only when the text differs from its value at focus gain, so tabbing
		// through a field does not trigger a set.
		if( text != null && !text.equals(lastValue) )
			handleInput(e);
	}

	protected void handleInput(TypedEvent e) {
		String text = SWTAccessors.getText((Control) e.getSource());
		if( text != null )
			set((AT)(text), e.getSource());
		
	}

	public void setControlsEnable(boolean enable) {
		
	}

}
