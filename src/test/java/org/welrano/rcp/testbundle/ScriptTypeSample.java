package org.welrano.rcp.testbundle;

/**
 * The script type the test bundle contributes (plugin.xml, scriptType "TestShape"); its examples
 * are in the bundle's example.py.
 */
public class ScriptTypeSample {
}
