/*
 * Wraps one RXTX serial port for an application. The caller first gives the baud rate, timeout,
 * buffer sizes, data bits, flow control, parity, stop bits and port name, through the full
 * constructor or the setters. open then checks that each of these was set, opens the port, applies
 * the settings and registers a SerialEventHandler. When the port reports data, that handler calls
 * read, which drains the input stream in chunks and hands each chunk to the observers of this
 * Observable, so incoming data is pushed to callers rather than polled. write, writeByte,
 * writeString and flush require a successful open, and close removes the listener and releases the
 * port.
 */
package de.elrifen.utils.serialio;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Observable;
import java.util.TooManyListenersException;

public class SerialConnection extends Observable {

    /**
     * Streams of the opened port. They are set only by open and stay null until then, so the write
     * methods reach them only after checkOpen has passed.
     */
    public InputStream input;
    public OutputStream output;
	
    private static final boolean DEBUG = false;	
	
	/**
	 * Becomes true only at the very end of a fully successful open, and false again in close.
	 * checkOpen gates every write and flush on it.
	 */
	private boolean open;
    private DataBits dataBits;
    private FlowControl flowControl;
    /**
     * -1 marks a numeric setting as not yet given. checkParams rejects exactly -1, so any other
     * value, zero included, is handed to the port as it is.
     */
    private int baudRate = -1;
    private int readBufferSize = -1;
    private int timeout = -1;
    private int writeBufferSize = -1;
    private Parity parity;
    private CommPortIdentifier portIdentifier;
    private String portName = "";
    private SerialPort serialPort;
    private StopBits stopBits;

    public SerialConnection() {
        this.open = false;
    }

    /**
     * Only stores the values. Nothing is checked or applied until open, so bad values only show up
     * there, as a SerialIOException.
     */
    public SerialConnection(String portName, int baudRate, int timeout, int readBufferSize, int writeBufferSize, DataBits dataBits, FlowControl flowControl, Parity parity, StopBits stopBits) {
        this();
        this.portName = portName;
        this.flowControl = flowControl;
        this.parity = parity;
        this.stopBits = stopBits;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.timeout = timeout;
        this.readBufferSize = readBufferSize;
        this.writeBufferSize = writeBufferSize;
    }

    /**
     * @return ArrayList - Eine Liste der Namen aller verfuegbaren
     *         seriellen Schnittstellen
     */

    public static ArrayList<String> listAvailablePorts() {

        ArrayList<String> list = new ArrayList<String>();
        CommPortIdentifier portIdentifier = null;
        // getPortIdentifiers returns a raw Enumeration, so each element below has to be cast.
        Enumeration portEnumeration = CommPortIdentifier.getPortIdentifiers();

        // Solange noch Eintraege in der Aufzaehlung vorhanden sind
        while (portEnumeration.hasMoreElements()) {

            // Hole das naechste Element der Aufzaehlung
            portIdentifier = (CommPortIdentifier) portEnumeration.nextElement();
            // Pruefe ob es sich um eine serielle Schnittstelle handelt ...
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                // ... und speichere sie ggf.
                list.add(portIdentifier.getName());
            }
        }

        return list;

    }


    /**
     * Also works when no port was ever opened: serialPort is then null and only the flag is reset.
     * The listener is removed before the port is closed, so no later event triggers read.
     */
    public void close() {

        if (this.serialPort != null) {
            this.serialPort.removeEventListener();
            this.serialPort.close();
        }
        this.open = false;

    }

    /**
     * Sends the current line settings to the port again, so setter calls made after open take
     * effect. Before the first open serialPort is null and nothing happens. Buffer sizes and
     * timeout are not re-applied, since only open uses them.
     */
    public void applySerialParams() throws SerialIOException {

        if (this.serialPort != null) {
            try {
            	// set port parameters
                this.serialPort.setSerialPortParams(this.baudRate, this.dataBits.getValue(), this.stopBits.getValue(), this.parity.getValue());
                // set flow control mode
                this.serialPort.setFlowControlMode(this.flowControl.getValue());
            } catch (UnsupportedCommOperationException e) {
                throw new SerialIOException("Error when setting Serial Port Parameters!", e);
            }
        }

    }

    public void flush() throws SerialIOException {

        // output exists only after open, hence the check before it is used.
        checkOpen();

        try {
            /* Flush the output buffers and causes all buffered data to be written to the underlying device */
        	output.flush();
        } catch (IOException e) {
            throw new SerialIOException("IOException while purging channels!", e);
        } 
    	
    }


    public boolean isOpen() {

        return this.open;

    }

    /**
     * Diese Methode oeffnet die serielle Schnittstelle. Ist dies erfolgreich, wird eine PortListener-Klasse
     * erzeugt und als EventListener registriert.
     *
     * @param app The name of the application
     */
    
    public void open(String app) throws SerialIOException {

        try {

            // Fails before touching the hardware if any setting is still unset. That
            // SerialIOException is caught by the last clause below and wrapped again, so its text
            // ends up as the cause of the exception thrown.
            checkParams();
            
            // connect to chosen port
            this.portIdentifier = CommPortIdentifier.getPortIdentifier(this.portName);
            // timeout is the number of milliseconds open waits for another owner to release the
            // port before it gives up with PortInUseException.
            this.serialPort = (SerialPort) this.portIdentifier.open(app, this.timeout);
            this.serialPort.setInputBufferSize(this.readBufferSize);
            this.serialPort.setOutputBufferSize(this.writeBufferSize);

            // set port parameters
            this.serialPort.setSerialPortParams(this.baudRate, this.dataBits.getValue(), this.stopBits.getValue(), this.parity.getValue());
            // set flow control mode
            this.serialPort.setFlowControlMode(this.flowControl.getValue());
            
            // get streams 
            this.input = serialPort.getInputStream();
            this.output = serialPort.getOutputStream();
            
            // add event listener
            this.serialPort.addEventListener(new SerialEventHandler(this));
            // Without this call the listener gets no DATA_AVAILABLE events, and read is never
            // triggered.
            this.serialPort.notifyOnDataAvailable(true);

            // toggle status flag
            this.open = true;

        } catch (PortInUseException e) {
            // The port was never opened at this point, so there is nothing to close.
            throw new SerialIOException("The specified port is already in use!", e);
        } catch (TooManyListenersException e) {
            close();
            throw new SerialIOException("Too many listener", e);
        } catch (UnsupportedCommOperationException | IOException e) {
            // Thrown once the port is open: it is closed again, so it can be opened anew.
            close();
            throw new SerialIOException(e);
        } catch (Exception e) {
        	// Covers any other failure, such as an unknown port name. The cause is kept, and
        	// open stays false.
        	throw new SerialIOException(e);
        }	

    }

    /**
     * Diese Methode liest alle verfuegbaren Bytes ein und benachrichtigt die Observer
     * mit jedem gelesenen Block.
     *
     */
    public synchronized byte[] read() throws SerialIOException {
        // Each pass reads at most 200 bytes. If 450 bytes are waiting and no more arrive,
        // observers get chunks of 200, 200 and 50 bytes, and the array returned is the last chunk,
        // 50 bytes long.
        byte[] buffer = new byte[200];
        // When no byte is available the loop does not run, and this zero-filled 200-byte array is
        // returned without any observer being notified.
        byte[] dataIn = new byte[200]; 
        

        try {
        	
        	while (input.available() > 0) {

				int bytesRead = input.read(buffer, 0, buffer.length);
				// A fresh array of the exact length is made for each chunk, because buffer is
				// reused on the next pass and observers keep the array they were given.
				dataIn = new byte[bytesRead];
				for(int i=0; i<bytesRead; i++) {
					dataIn[i] = buffer[i];
				}
				
	        	// notify observers of new message ..
	        	setChanged();
	        	// Observers run on the calling thread while this synchronized method holds the
	        	// lock. When SerialEventHandler triggers the read, that is the port's event
	        	// thread.
	        	notifyObservers(dataIn);
	
			}

        } catch (IOException e) {
        	throw new SerialIOException("IOException while reading from device <" + portName + ">!", e);
        }
        
        return dataIn;
     
    }

    /* *****************************************
    * **************** Setter *****************
    * *****************************************
    */

    
	public void setBaudRate(int baudrate) {
		
		this.baudRate = baudrate;
		
	}

    /**
     * Used only by open, so changing the sizes on an open port has no effect until it is opened
     * again.
     */
    public void setBufferSizes(int readBufferSize, int writeBufferSize) {

        this.readBufferSize = readBufferSize;
        this.writeBufferSize = writeBufferSize;

    }

	public void setDataBits(DataBits dataBits) {

        this.dataBits = dataBits;

    }

	/**
	 * Looks through DataBits.getAll for the constant whose getValue equals value, and the first
	 * match wins. An unknown value throws and leaves the earlier setting unchanged. The int
	 * setters for flow control, parity and stop bits below work the same way.
	 */
	public void setDataBits(int value) {

        for (DataBits dataBits : DataBits.getAll()) {
            if (dataBits.getValue() == value) {
                this.dataBits = dataBits;
                return;
            }
        }

        throw new IllegalArgumentException("Invalid data byte size index!");

    }

	public void setPortName(String portName) {

        this.portName = portName;

    }

    public void setFlowControl(FlowControl flowControl) {

        this.flowControl = flowControl;

    }

	public void setFlowControl(int value) {

        for (FlowControl flowControl : FlowControl.getAll()) {

            if (flowControl.getValue() == value) {
                this.flowControl = flowControl;
                return;
            }

        }

        throw new IllegalArgumentException("Invalid flow control index!");

    }

	public void setParity(int value) {

        for (Parity parity : Parity.getAll()) {

            if (parity.getValue() == value) {
                this.parity = parity;
                return;
            }

        }

        throw new IllegalArgumentException("Invalid parity index!");

    }

    public void setParity(Parity parity) {

        this.parity = parity;

    }

	public void setStopBits(int value) {

        for (StopBits stopBits : StopBits.getAll()) {

            if (stopBits.getValue() == value) {
                this.stopBits = stopBits;
                return;
            }

        }

        throw new IllegalArgumentException("Invalid stop bits index!");

    }

	public void setStopBits(StopBits stopBits) {

        this.stopBits = stopBits;

    }

    /**
     * Milliseconds passed to CommPortIdentifier.open, and used nowhere else.
     */
    public void setTimeout(int timeout) {

        this.timeout = timeout;

    }

    /**
     * Flushes after every call, unlike writeByte and writeString, which leave their data in the
     * stream until flush or write is called. A null array fails inside OutputStream.write and ends
     * up as a SerialIOException from the general clause.
     */
    public void write(byte[] data) throws SerialIOException {
    	

        checkOpen();

        try {
        	output.write(data);
            output.flush();
        }
        catch (IOException e) {
            throw new SerialIOException("IOException while writing bytes to device <" + portName + ">!", e);
        }
        catch (Exception e) {
            throw new SerialIOException("Exception while writing bytes to device <" + portName + ">!", e);
        }

    }

    /**
     * OutputStream.write(int) sends only the low 8 bits of b, so 0x1FF goes out as 0xFF.
     */
    public void writeByte(int b ) throws SerialIOException {

        checkOpen();

        try {
        	output.write(b);
        } catch (IOException e) {
            throw new SerialIOException("IOException while writing integer to device <" + portName + ">!", e);
        } catch (Exception e) {
            throw new SerialIOException("Exception while writing integer to device <" + portName + ">!", e);
        }

    }

    public void writeString(String s) throws SerialIOException {

        checkOpen();

        try {
            // getBytes uses the platform default charset, so text outside ASCII may be encoded
            // differently from one system to the next.
            output.write(s.getBytes());
        } catch (IOException e) {
            throw new SerialIOException("IOException while writing string to device <" + portName + ">!", e);
        } catch (Exception e) {
            throw new SerialIOException("Exception while writing string to device <" + portName + ">!", e);
        }

    }

    /**
     * The settings are checked in a fixed order, and only the first missing one is reported.
     */
    private void checkParams() throws SerialIOException {

        if (this.baudRate == -1) {
            throw new SerialIOException("Baud rate is not set!");
        }

        if (this.timeout == -1) {
            throw new SerialIOException("Time out period is not set!");
        }

        if (this.readBufferSize == -1) {
            throw new SerialIOException("Read buffer size is not set!");
        }

        if (this.writeBufferSize == -1) {
            throw new SerialIOException("Write buffer size is not set!");
        }

        if (this.dataBits == null) {
            throw new SerialIOException("Data byte size is not set!");
        }

        if (this.flowControl == null) {
            throw new SerialIOException("Flow control is not set!");
        }

        if (this.parity == null) {
            throw new SerialIOException("Parity flag is not set!");
        }

        if (this.stopBits == null) {
            throw new SerialIOException("Stop bits are not set!");
        }

    }

    private void checkOpen() throws SerialIOException {

        if (!isOpen()) {
            throw new SerialIOException("SerialIO is not connected!");
        }

    }

}
