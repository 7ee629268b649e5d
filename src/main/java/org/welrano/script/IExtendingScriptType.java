package org.welrano.script;

import java.util.Map;

/**
 * Scripting extension plugins may implement this interface if they want to add 
 * types to the scripting environment.
 */
public interface IExtendingScriptType {
	
	/**
	 * These keys become type ids in the script type registry.
	 */
	Map<String, ScriptTypesRegistry.TypeInfo> getTypeInfos();

}
