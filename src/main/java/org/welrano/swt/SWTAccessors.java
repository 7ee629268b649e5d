/*
 * Reads and writes text, selection and dropdown visibility on SWT controls that share no common
 * type declaring these methods. Text, Combo and CCombo are handled by direct casts, and any other
 * control by looking up a public method of the same name through reflection. Failures are logged
 * and turned into null, false or nothing, never thrown. A static set of combo classes, seeded with
 * Combo and CCombo and extendable at run time, backs isCombo, and every access to it is
 * synchronized on the set.
 */
package org.welrano.swt;

import java.util.HashSet;
import java.util.Set;

import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.util.ClassUtilities;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Collection of methods that use reflection to access methods of widgets that even not belong
 * to the same inheritance tree. E.g. Combo and CCombo.
 *
 */
public class SWTAccessors {
    // Combo  redefines getText, setText, Control does not
    private static final Set<Class<?>> COMBO_CLS = new HashSet<>();
    static {
        addComboClass(Combo.class);
        addComboClass(CCombo.class);    
    }
    
    /**
     * Registering a base class makes each of its subclasses count as a combo in isCombo, and
     * adding a class twice changes nothing.
     */
    public static void addComboClass(Class<?> comboCls) {
        synchronized (COMBO_CLS) {
            COMBO_CLS.add(comboCls);
        }
    }
    
    private static final Log log = Activator.getDefault().log;

    public static String getText(Control control) {
        try {
            if (control instanceof Text) {
                return ((Text) control).getText();
            } else if (control instanceof Combo) {
                return ((Combo) control).getText();
            } else if (control instanceof CCombo) {
                return ((CCombo) control).getText();
            } else {
                // getMethod finds only public methods, inherited ones included; a control without
                // a public no-argument getText, or whose method returns a non-String, ends in the
                // catch and yields null.
                return (String) control.getClass().getMethod("getText", ClassUtilities.EMPTY_ClassA).invoke(control);
            }   
        } catch (Throwable t) {
            log.severeNoDialog(t);
            return null;
        }
    }
    
    public static boolean setText(Control control, String text) {
        // Writes only when the value differs, so an unchanged text makes no setText call and
        // returns false. A null from a failed read never equals the text, so the write is then
        // attempted; text itself must not be null.
        if (!text.equals(getText(control))) {
            try {
                control.getClass().getMethod("setText", ClassUtilities.CLS_String).invoke(control, text);
            } catch (Throwable t) {
                log.severeNoDialog(t);
                return false;
            }
            // True means a write happened; false means either no change or a failure.
            return true;
        } else {
            return false;
        }
    }
    
    public static Point getSelection(Control control) {
        try {
            // A getSelection that returns something other than a Point fails the cast and gives
            // null.
            return (Point) control.getClass().getMethod("getSelection", ClassUtilities.EMPTY_ClassA).invoke(control);
        } catch( Throwable t) {
            log.severeNoDialog(t);
            return null;
        }
    }

    public static boolean getListVisible(Control control) {
        try {
            if (control instanceof Combo) {
                return ((Combo) control).getListVisible();
            } else if (control instanceof CCombo) {
                return ((CCombo) control).getListVisible();
            } else {
                return (boolean) control.getClass().getMethod("getListVisible", ClassUtilities.EMPTY_ClassA).invoke(control);
            }
        } catch (NoSuchMethodException nsme) {
            // A control with no such method is treated as having a closed list, and this case is
            // not logged.
            return false;
        } catch (Throwable t) {
            log.severeNoDialog(t);
            return false;
        }
    }
    
    public static void setListVisible(Control control, boolean open) {
        try {
            if (control instanceof Combo) {
                ((Combo) control).setListVisible(open);
            } else if (control instanceof CCombo) {
                ((CCombo) control).setListVisible(open);
            } else {
                // The lookup needs the primitive boolean parameter type; invoke unboxes the boxed
                // argument.
                control.getClass().getMethod("setListVisible", ClassUtilities.CLS_boolean).invoke(control, open);
            }
        } catch ( Throwable t) {
            log.severeNoDialog(t);
        }
    }
    

    public static boolean isCombo(Widget widget) {
        synchronized (COMBO_CLS) {
            // The loop runs under the lock, so a concurrent addComboClass cannot change the set
            // mid-iteration.
            for (Class<?> cls : COMBO_CLS) {
                // many widget may extends same base class
                if (cls.isAssignableFrom(widget.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }


    public static void setSelection(Control control, Point selection) {
        try {
            // Only a public setSelection(Point) matches, so a control whose setSelection takes
            // other parameters fails here and the failure is only logged.
            control.getClass().getMethod("setSelection", Point.class).invoke(control, selection);
        } catch (Throwable t) {
            log.severeNoDialog(t);
        }
    }
}
