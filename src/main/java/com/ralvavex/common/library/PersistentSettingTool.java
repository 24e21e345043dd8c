/*
 * Holds string settings by name, plus a nested map of named byte arrays, and serializes each map
 * as a flat run of entries read back until end of stream. load and save go through the shared
 * PersistentSetting, which puts the string map in record 2 and the binary map in record 3. Both
 * read methods clear their map first, so after a load only the stored entries remain.
 */
package com.ralvavex.common.library;

import com.ralvavex.common.filesystem.PDBFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PersistentSettingTool {

    private Hashtable values = new Hashtable();
    
    /**
     * The private constructor means only the enclosing tool creates an instance.
     */
    public static class BinarySettings {
	private Hashtable values = new Hashtable();
	private BinarySettings(){};
	
	public void setBytes(String name, byte[] value) {
	    values.put(name, value);
	}
	
	public byte[] getBytes(String name, byte[] defaultValue) {
	    byte[] value = (byte[]) values.get(name);
	    if(value!=null) return value; else return defaultValue;
	}

	public byte[] removeBytes(String name) {
	    return (byte[]) values.remove(name);
	}

	/**
	 * Each entry is a UTF name, a 4-byte length and then the bytes, so name "a" with 3 bytes takes
	 * 2+1+4+3 = 10 bytes.
	 */
	public void read(final DataInputStream dis) throws IOException {
	    values.clear();
	    String name;
	    try {
		while(true) {
		    name = dis.readUTF();
		    byte[] value = new byte[dis.readInt()];
		    dis.read(value);
		    values.put(name,value);
		}
	    } catch(EOFException e) {}
	}

	public void write(final DataOutputStream dos) throws IOException {
	    byte[] value;
	    String key;
	    // Hashtable order is not fixed, so entries may be written in a different order each time;
	    // read does not depend on that order.
	    for(final Enumeration keys = values.keys(); keys.hasMoreElements();) {
		key = (String) keys.nextElement();
		value = (byte[]) values.get(key);
		dos.writeUTF(key);
		dos.writeInt(value.length);
		dos.write(value);
	    }
	    dos.flush();
	}

    }
    public BinarySettings binarySettings = new BinarySettings();

    public void set(String name, String value) {
	values.put(name, value);
    }

    public String get(String name, String defaultValue) {
	String value = (String) values.get(name);
	if(value!=null) return value; else return defaultValue;
    }

    public String remove(String name) {
	return (String) values.remove(name);
    }

    public boolean load(PDBFactory pdbFactory, String databasePath) {
	return PersistentSetting.getInstance().load(pdbFactory,databasePath, this);
    }

    public void save() throws IOException {
    	PersistentSetting.getInstance().save();
    }

    /**
     * Entries are key then value as UTF strings, so "k"="v" takes 2+1+2+1 = 6 bytes, and
     * EOFException ends the loop.
     */
    public void read(final DataInputStream dis) throws IOException {
	values.clear();
	String key,value;
	try {
	    while(true) {
		key=dis.readUTF();
		value=dis.readUTF();
		values.put(key,value);
	    }
	} catch(EOFException e) {}
    }

    public void write(final DataOutputStream dos) throws IOException {
	String key,value;
	for(final Enumeration keys = values.keys(); keys.hasMoreElements();) {
	    key = (String) keys.nextElement();
	    value = (String) values.get(key);
	    dos.writeUTF(key);
	    dos.writeUTF(value);
	}
	dos.flush();
    }
}
