/*
 * Identifies an object by a UUID plus an optional sub-object number, with value equality and a
 * text form that round-trips through fromString. The text form is the UUID, followed by a colon
 * and the hexadecimal sub-ID when the sub-ID is not -1.
 */
package org.welrano.script;

import java.util.UUID;

import org.welrano.util.UUIDGen;

/**
 * This is a simple helper class to create IDs for referencing an object, which
 * is located in another process space</br>
 */
public class JObjectId {

	/**
	 * UUID of an InstanceID.
	 */
	public UUID uuid;
	
	/**
	 * Sub object ID (-1 indicates: no sub object) 
	 */
	public int subObjId;
	
	public JObjectId() {

	}
	
	public JObjectId(final UUID uuid, final int subObjId) {
		this.uuid = uuid;
		this.subObjId = subObjId;
	}
	
	/**
	 * Passes the two 64-bit halves of the UUID to UUIDGen.newUUID.
	 */
	public JObjectId(final long mostSigBits, final long leastSigBits, final int subObjId) {
		this(UUIDGen.newUUID(mostSigBits, leastSigBits), subObjId);
	}
	
	/**
	 * Two IDs are equal only when both the UUID and the sub-ID match; the argument's uuid is
	 * dereferenced, so it must be set.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof JObjectId) {
			if(((JObjectId) obj).uuid.equals(uuid) && ((JObjectId) obj).subObjId == subObjId) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// XOR keeps equal IDs on equal hashes, because equals compares exactly these two fields.
		return uuid.hashCode() ^ subObjId;
	}
	
	@Override
	public String toString() {
		return toString(uuid, subObjId);
	}
	
	public static String toString(final UUID uuid, final int subObjId) {
		// For example, sub-ID 255 gives "<uuid>:ff", while sub-ID -1 gives the bare UUID.
		return uuid + (subObjId == -1 ? "" : ":" + Integer.toHexString(subObjId));
	}
	
	public static JObjectId fromString(final String str) {
		if(str == null)
			return null;
		
		final JObjectId objId = new JObjectId();
		
		String uuidStr = str;
		// Splits at the first colon, so "<uuid>:ff" yields sub-ID 255 and the text without a colon
		// yields -1.
		final int index = str.indexOf(':');
		if(index != -1) {
			try {
				objId.subObjId = Integer.parseInt(str.substring(index + 1), 16);
			} catch(final Exception e) {
				// A sub-ID that is not valid hexadecimal makes the whole parse return null instead
				// of throwing.
				return null;
			}
			uuidStr = str.substring(0, index);			
		} else
			objId.subObjId = -1;
		
		try {
			objId.uuid = UUID.fromString(uuidStr);
		} catch(final Exception e) {
			// A malformed UUID part also returns null, so callers only need to check for null.
			return null;
		}		
		
		return objId;
	}
	
}
