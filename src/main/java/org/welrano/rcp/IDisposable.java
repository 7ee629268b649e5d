package org.welrano.rcp;

/**
 * This interface represents disposable object.
 */
public interface IDisposable extends org.eclipse.ui.services.IDisposable {

	/** Disposed string token. */
	String DISPOSED = "(*Disposed*)";

	/**
	 * Queries the <code>disposed</code> state.
	 * 
	 * @return <code>true</code> if disposed.
	 */
	boolean isDisposed();

	/**
	 * Checks <code>disposed</code> state query.
	 * Checks if specified object is disposable and if it is disposed, return true.
	 * 
	 * @param  obj object to check.
	 * @return true if it is disposable and disposed.
	 */
	static boolean isDisposed(final Object obj) {
		// Objects that do not implement this interface are never reported as disposed, including
		// null.
		if (obj instanceof IDisposable && ((IDisposable) obj).isDisposed()) return true;
		return false;
	}
}
