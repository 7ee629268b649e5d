/*
 * Exposes a set of string keys that callers can read and extend.
 */
package org.welrano.rcp.preferences;

import java.util.Set;

public interface IKeySetProvider {
    Set<String> keySet();
    
    void addKey(String key);
}
