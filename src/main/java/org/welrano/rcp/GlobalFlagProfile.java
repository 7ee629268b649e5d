/*
 * Builds named profiles for a profile-type flag from system properties "<flag name>.0", "<flag
 * name>.1" and so on, stopping at the first missing number. Each definition has the form
 * "label:key=value;key=value". Index 0 is always an empty "Defaults" profile, so definition n
 * becomes profile n+1. getProfileList gives the label/index pairs and getProfile gives the
 * key/value map for one index.
 */
package org.welrano.rcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.welrano.util.TextUtilities;

/**
 * Generic way of defining profiles by providing arbitrary system properties as
 * key value store.
 */
public class GlobalFlagProfile {
	public static final String[] KEYS = { "max_number_vertices_pretransform", "min_vbo_size", "max_vbo_size" };
	private String[][] profileList;
	private List<Map<String, String>> profiles = new ArrayList<Map<String, String>>();

	public GlobalFlagProfile(GlobalFlag flag) {
		List<String[]> profileList = new LinkedList<String[]>();
		profileList.add(new String[] { "Defaults", "0" });
		profiles.add(new HashMap<String, String>());
		int profileNumber = 0;
		while (true) {
			String profileDefinition = System.getProperty(flag.getName() + "." + profileNumber);
			if (profileDefinition == null) {
				break;
			}

			String[] parts = TextUtilities.split(profileDefinition, ':');
			// For example, "Fast:min_vbo_size=64;max_vbo_size" gives the entry {"Fast","1"} and
			// the map {min_vbo_size=64, max_vbo_size=null}.
			profileList.add(new String[] { parts[0], (profileNumber + 1) + "" });

			profiles.add(new HashMap<String, String>());
			for (String assignment : TextUtilities.split(parts[1], ';')) {
				String[] components = TextUtilities.split(assignment, '=');
				switch (components.length) {
				case 1:
					getProfile(profileNumber + 1).put(components[0], null);
					break;
				case 2:
					getProfile(profileNumber + 1).put(components[0], components[1]);
					break;
				default:
					break;
				}
			}
			profileNumber++;
		}
		this.profileList = profileList.toArray(new String[profileList.size()][]);
	}

	public Map<String, String> getProfile(int profile) {
		// An index past the end returns a new empty map, so changes made to it are not kept.
		if (profile >= profiles.size()) {
			return new HashMap<String, String>();
		}
		return profiles.get(profile);
	}

	public String[][] getProfileList() {
		return profileList;
	}
}
