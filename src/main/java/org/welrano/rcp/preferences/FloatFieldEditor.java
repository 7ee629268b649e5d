package org.welrano.rcp.preferences;

import java.text.DecimalFormat;

import org.welrano.rcp.I18N;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A FloatFieldEditor is a field editor for float preference values.
 */
public class FloatFieldEditor extends StringFieldEditor {

    /**
     * Default text limit (characters)
     */
    private static final int DEFAULT_TEXT_LIMIT = 10;

    private float minValidValue = 0;

    private float maxValidValue = Float.MAX_VALUE;

    private DecimalFormat format = TextUtilities.decimalFormatFix(4);

    /**
     * Creates a float field editor without a control.
     */
    protected FloatFieldEditor() {
    }

    /**
     * Creates a float field editor to allow the entry of a float in the
     * given range.
     *
     * @param name
     *            the name of the preference this field editor works on
     * @param labelText
     *            the label text of the field editor
     * @param parent
     *            the parent of the field editor's control
     * @param minValidValue
     *            the minimum allowed value (inclusive)
     * @param maxValidValue
     *            the maximum allowed value (inclusive)
     * @param decimals
     *            the number of decimals shown
     */
    public FloatFieldEditor(String name, String labelText, Composite parent, float minValidValue, float maxValidValue, int decimals) {
        this(name, labelText, parent, DEFAULT_TEXT_LIMIT);
        setValidRange(minValidValue, maxValidValue);
        format = TextUtilities.decimalFormatFix(decimals);
    }

    /**
     * Creates a new float field editor
     *
     * @param name
     *            the name of the preference this field editor works on
     * @param labelText
     *            the label text of the field editor
     * @param parent
     *            the parent of the field editor's control
     * @param textLimit
     *            the maximum number of characters in the text
     */
    public FloatFieldEditor(String name, String labelText, Composite parent, int textLimit) {
        init(name, labelText);
        setTextLimit(textLimit);
        setEmptyStringAllowed(false);
        setErrorMessage(I18N.AN_ERROR_OCCURED.value());
        createControl(parent);
    }

    /**
     * Sets the range of valid values for this field.
     *
     * @param min
     *            the minimum allowed value (inclusive)
     * @param max
     *            the maximum allowed value (inclusive)
     */
    public void setValidRange(float min, float max) {
        minValidValue = min;
        maxValidValue = max;
        setErrorMessage(I18N.stripAnd_getLabelText_OUT_OF_RANGE_min_max.value(stripAnd(getLabelText()), min, max));
    }

    private static String stripAnd(String pattern) {
        if (pattern.startsWith("&")) {
            return pattern.substring(1);
        }
        return pattern;
    }

    /*
     * (non-Javadoc) Method declared on StringFieldEditor (and Field Editor).
     */
    protected boolean checkState() {
        Text text = getTextControl();

        if (text == null) {
            return false;
        }

        String numberString = text.getText();

        try {
            float value = Float.parseFloat(numberString.replace(',', '.'));
            if ((value >= minValidValue) && (value <= maxValidValue)) {
                clearErrorMessage();
                return true;
            }
            showErrorMessage();
            return false;

        } catch (NumberFormatException ignored) {
            showErrorMessage();
        }
        return false;
    }

    /*
     * (non-Javadoc) Method declared on StringFieldEditor (and FieldEditor).
     */
    protected void doLoad() {
        Text text = getTextControl();

        if (text != null) {
            float value = getPreferenceStore().getFloat(getPreferenceName());
            text.setText(format.format(value));
        }
    }

    /*
     * (non-Javadoc) Method declared on StringFieldEditor (and FieldEditor).
     */
    protected void doLoadDefault() {
        Text text = getTextControl();

        if (text != null) {
            float value = getPreferenceStore()
                    .getDefaultFloat(getPreferenceName());
            text.setText(format.format(value));
        }

        valueChanged();
    }

    /*
     * (non-Javadoc) Method declared on StringFieldEditor (and FieldEditor).
     */
    protected void doStore() {
        Text text = getTextControl();

        if (text != null) {
            try {
                String value = text.getText();
                float floatValue = Float.parseFloat(value.replace(',', '.'));
                getPreferenceStore().setValue(getPreferenceName(), floatValue);
            } catch (Throwable t) {
                if (!"-".equals(text.getText()))
                    text.setText("");
            }
        }
    }

    /**
     * Returns the field editor's value.
     *
     * @return the value
     * @exception NumberFormatException
     *                if the field's value is not a legal text representation of
     *                a number
     */
    public float getFloatValue() throws NumberFormatException {
        return Float.parseFloat(getStringValue().replace(',', '.'));
    }
}
