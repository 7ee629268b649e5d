/*
 * A SystemInfoLeaf holding one value, fixed in the constructor, which getValue returns whatever
 * index is asked.
 */
package org.welrano.util;

public class ConstSystemInfoLeaf<T> extends SystemInfoLeaf<T> {
    
    private final T value;
    
    public ConstSystemInfoLeaf(String name, T value) {
        super(name);
        this.value = value;
    }
    
    @Override
    public final T getValue(int opIndex) {
        // same value for every index
        return value;
    }
    
}
