package com.drarevio.analogclockfree;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DeSerializer {
	
	/**
	 * Probes by opening the file. Any open failure counts as missing, and the stream is closed
	 * right away so no descriptor is left open.
	 */
	public static boolean fileExists(Context context, String filename) {
		
		FileInputStream fis = null;
    	try {
    	    fis = context.openFileInput(filename);
    	} catch (FileNotFoundException e) {
    	    return false;
    	}
    	
    	try {
			fis.close();
		} catch (IOException e) {
		}
    	
    	return true;
    	
	
	}
	
	
	/**
	 * Read data from a file.
	 * @param context
	 * @param filename the filename
	 * @param resStr the string field
	 * @param numStr the number of strings
	 * @param resInt the int field
	 * @param numInt the number of integers
	 * @return whether the read was successful
	 */
	public static boolean read(Context context, String filename, String[] resStr, int numStr, int[] resInt, int numInt) {
    	
    	FileInputStream fis = null;
    	try {
    	    fis = context.openFileInput(filename);
    	    if (fis == null) {
    	    	return false;
    	    }
    	} catch (FileNotFoundException e) {
    	    return false;
    	}
    	
    	ObjectInputStream ois = null;
    	try {
			ois = new ObjectInputStream(fis);
		} catch (IOException e) {
			try {
				fis.close();
			} catch (IOException e1) {
				// fd close failed
			}
			return false;
		}
    	
    	// If a read fails partway, the earlier slots are already filled and the rest keep their
    	// old values, so callers must ignore the arrays when this returns false.
    	for (int i = 0; i < numStr; i++) {
    	
	    	try {
	    		resStr[i] = ois.readUTF();
			} catch (IOException e) {
				try {
					ois.close();
					fis.close();
				} catch (IOException e1) {
					return false;
				}
	    		return false;
			}
    	
    	}
    	
    	// A file holding fewer ints than numInt ends in EOFException here and returns false.
    	for (int i = 0; i < numInt; i++) {
        	
	    	try {
	    		resInt[i] = ois.readInt();
			} catch (IOException e) {
				try {
					ois.close();
					fis.close();
				} catch (IOException e1) {
					return false;
				}
	    		return false;
			}
    	
    	}
    	
    	try {
			ois.close();
		} catch (IOException e1) {
			// stream close failed, not an error
		}
    	
    	try {
			fis.close();
		} catch (IOException e) {
			// fd close failed
		}
    	
    	return true;
    	
    }
	
	/**
	 * Write data to a file.
	 * @param context
	 * @param filename the filename
	 * @param valStr the string field to write
	 * @param numStr the number of strings to write
	 * @param valInt the integer field to write
	 * @param numInt the number of integers to write
	 */
	public static void write(Context context, String filename, String[] valStr, int numStr, int[] valInt, int numInt) {
		
		FileOutputStream fos = null;
    	try {
    		fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
    		if (fos == null) {
    			return;
    		}
		} catch (FileNotFoundException e) {
			return;
		}
    	
    	ObjectOutputStream oos = null;
    	try {
			oos = new ObjectOutputStream(fos);
		} catch (IOException e) {
			try {
				fos.close();
			} catch (IOException e1) {
				// fd close failed
			}
			return;
		}
    	
    	// writeUTF throws an unchecked NullPointerException on a null entry, which escapes this
    	// method.
    	for (int i = 0; i < numStr; i++) {
    	
	    	try {
				oos.writeUTF(valStr[i]);
			} catch (IOException e) {
				// On failure, writing stops and the file is closed with whatever was written, so a
				// later read() returns false.
				break;
			}
    	
    	}
    	
    	for (int i = 0; i < numInt; i++) {
        	
	    	try {
				oos.writeInt(valInt[i]);
			} catch (IOException e) {
				break;
			}
    	
    	}
    	
    	try {
			oos.close();
		} catch (IOException e1) {
			// stream close failed, not an error
		}
    	
    	try {
			fos.close();
		} catch (IOException e) {
			// fd close failed
		}
    	
    }

}
