/*
 * Receives the port's events on behalf of one SerialConnection and reacts only to DATA_AVAILABLE.
 * It then calls the connection's read, which passes the data on to the connection's observers.
 */
package de.elrifen.utils.serialio;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

class SerialEventHandler implements SerialPortEventListener{
	
		final SerialConnection connection;

		SerialEventHandler(SerialConnection connection){
			this.connection = connection;
		}
	
		public void serialEvent(SerialPortEvent event) {
			// Line-status and output-buffer events are all ignored.
			switch(event.getEventType()) {
                case SerialPortEvent.BI:
                case SerialPortEvent.OE:
                case SerialPortEvent.FE:
                case SerialPortEvent.PE:
                case SerialPortEvent.CD:
                case SerialPortEvent.CTS:
                case SerialPortEvent.DSR:
                case SerialPortEvent.RI:
                case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                    break;
                case SerialPortEvent.DATA_AVAILABLE:
                 try {
                	 
                	 // A failed read is not reported anywhere, and the handler returns normally.
                	 connection.read();
					
				} catch (SerialIOException e) {
					// read errors are ignored
				}
                    // DATA_AVAILABLE falls through to this branch, which only breaks.
                    default:
                    	break;
			}
		}

}
