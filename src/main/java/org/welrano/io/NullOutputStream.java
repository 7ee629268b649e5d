/*
 * Discards every byte written, unless a trace stream was given, which then receives each byte one
 * at a time.
 */
package org.welrano.io;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

	private OutputStream trace;

	public NullOutputStream(){	
	}
	
	public NullOutputStream(OutputStream trace){
		this.trace = trace;
	}
	
	@Override
	public void write(int b) throws IOException {
		if(trace != null){
			trace.write(b);
		}
	}

}
