/*
 * Drives a board over a serial line: it opens and closes the port, sends fixed 8-byte request
 * commands, and turns the board's replies into BoardState updates and GUI refresh events. Outgoing
 * traffic goes through the synchronized write, which refuses to send while the port is closed.
 * Incoming bytes arrive through update, which buffers them in a MessageBuffer, pulls out each
 * complete 11-byte message and hands it to handleMessage. Replies other than the connection check
 * are ignored until a connection check reply has marked the board as running. Callers poll
 * isConfigured and isAcknowledged after requestConfig, sendStart or sendStop to learn whether the
 * matching reply has arrived.
 */
package de.elrifen.usboard.comm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.elrifen.usboard.gui.BoardEvents;
import de.elrifen.usboard.model.BoardState;
import de.elrifen.utils.serialio.DataBits;
import de.elrifen.utils.serialio.FlowControl;
import de.elrifen.utils.serialio.Parity;
import de.elrifen.utils.serialio.SerialConnection;
import de.elrifen.utils.serialio.SerialIOException;
import de.elrifen.utils.serialio.StopBits;

public class SerialHandler implements Observer {

    private static final int BAUD_RATE 	 	 = 19200;
    private static final int DATA_BITS		 = DataBits.DB_EIGHT.getValue();
    private static final int FLOW_CONTROL	 = FlowControl.FC_NONE.getValue();
    private static final int PARITY			 = Parity.PA_NONE.getValue();
    private static final int INPUT_BUFFER_SIZE = 1024;
    private static final int STOP_BITS		 = StopBits.SB_1.getValue();
    private static final int READ_TIMEOUT 	 = 500;
    private static final int OUTPUT_BUFFER_SIZE= 1024;

    /**
     * Each request command is this long; createCommand zero-fills it and puts the message type at
     * index 0.
     */
    private static final int COMMAND_LENGTH = 8;

    /**
     * Built once at class load and shared by all instances; write sends these arrays as they are,
     * so they must not be modified.
     */
    private static final byte[] CONNECTION_CHECK_COMMAND = createCommand(MessageTypes.MSG_CONNECTION_CHECK);

    private static final byte[] ANALOG_REQUEST_COMMAND 		= createCommand(MessageTypes.MSG_ANALOG);
    private static final byte[] DIGITAL_LOW_REQUEST_COMMAND 	= createCommand(MessageTypes.MSG_DIGITAL_LOW);
    private static final byte[] DIGITAL_HIGH_REQUEST_COMMAND = createCommand(MessageTypes.MSG_DIGITAL_HIGH);
    private static final byte[] CONFIG_REQUEST_COMMAND		= createCommand(MessageTypes.MSG_CONFIG);

    private static final Logger LOGGER = Logger.getLogger("USBoardGUILog");

    private BoardState board;
    private SerialConnection serialPort;
    private byte[] receivedMessage;

	/**
	 * Collects the 6-byte payloads of config packets in arrival order: packet 0 clears it, packet
	 * 8 decodes the first 54 bytes, and packet 9 appends 6 more for the long date code.
	 */
	private ArrayList<Byte> configBuffer = new ArrayList<Byte>();
    private MessageBuffer messageParser = new MessageBuffer();

    /**
     * Volatile because update sets it while another thread may poll isConfigured; requestConfig
     * resets it before each request.
     */
    private volatile boolean configReceived = false;

    /**
     * Follows the same pattern for sendStart and sendStop: it is cleared before sending and set by
     * either write-acknowledgement reply.
     */
    private volatile boolean acknowledged = false;

    /**
     * Port settings are applied here, before any connect, so that connect only needs a port name.
     */
    public SerialHandler(){
        board = new BoardState();
        serialPort = new SerialConnection();
        serialPort.addObserver(this);
        configurePort();
    }

    /**
     * Dispatches one 11-byte message by its type at index 1, with a packet index or half selector
     * at index 2 and the payload after it. Any exception is logged as a warning and the message is
     * dropped, for example a get past the end of configBuffer when packet 8 arrives without
     * packets 0 to 7 before it.
     */
    private void handleMessage(byte[] data){
    	try{
    		if(data[1] == MessageTypes.MSG_CONNECTION_CHECK){
    			//connection response received;
    			boolean success = true;
    			// The check passes only if bytes 2 to 8 hold 1 to 7 in order; any other value sets
    			// the board as not running.
    			for(int i = 1; i < COMMAND_LENGTH; i++){
    				success &= (data[i+1] == i);
    			}
    			LOGGER.log(Level.INFO, "Connection response? " + success);
    			board.setRunning(success);
    		}

    		if(!board.isRunning()){
    			return;	//ignore other messages if not connected
    		}
    		int offset, i;
			switch(data[1]){
			case MessageTypes.MSG_CONNECTION_CHECK:
				break;
			case MessageTypes.MSG_DIGITAL_LOW:
				// data[2] selects the half: 0 fills sensors 0 to 3 and any other value fills 4 to
				// 7. The high message adds 8, so data[2]=1 there fills sensors 12 to 15.
				offset = (data[2] == 0) ? 0 : 4;
				for(i = 0; i < 4; i++){
					// Masking with 0xFF turns the signed byte into 0..255, so 0xC8 is stored as
					// 200 rather than -56.
					board.setSensorValue(data[i+3] & 0xFF, offset + i );
				}
				BoardEvents.getInstance().updateFirstEightSensors();
				break;
			case MessageTypes.MSG_DIGITAL_HIGH:
				offset = (data[2] == 0) ? 0 : 4;
				for(i = 0; i < 4; i++){
					board.setSensorValue(data[i+3] & 0xFF, offset + i + 8);
				}
				BoardEvents.getInstance().updateLastEightSensors();
				break;
			// Both write replies set the same flag, so isAcknowledged cannot tell which of the two
			// commands was answered.
			case MessageTypes.MSG_WRITE_BOARD:
				acknowledged = true;
				break;
			case MessageTypes.MSG_WRITE_EEPROM:
				acknowledged = true;
				break;
			case MessageTypes.MSG_CONFIG:
				byte pack = data[2];
				if(pack == 0){
					configBuffer.clear();
				}
				// Each packet carries 6 payload bytes at data[3..8]. Packets 0 to 8 therefore fill
				// exactly 54 bytes, the same layout that encodeState produces.
				for(i = 0; i < 6; i++){
					configBuffer.add(data[i+3]);
				}
				if(pack == 8){
					int pos = 0;
					// A baud index outside the enum range, including a negative byte such as 0xFF,
					// gives BaudRate.INVALID instead of an index error.
					if(configBuffer.get(pos) < BaudRate.all().length &&
							configBuffer.get(pos) >= 0){
						board.setBaudRate(BaudRate.all()[configBuffer.get(pos)]);
					}
					else {
						board.setBaudRate(BaudRate.INVALID);
					}

					pos += 4;
					// CAN id is stored little endian in bytes 1..4
					byte[] can_bytes = new byte[4];
					// Copies bytes 4, 3, 2, 1 into positions 0 to 3, so the big-endian getInt
					// reads them low byte first. For example, bytes 1..4 = 01 02 00 00 give 0x201
					// = 513.
					for(int idx = 0; idx < 4; idx++){
						can_bytes[idx] = configBuffer.get(4 - idx);
					}
					int can_id = ByteBuffer.wrap(can_bytes).getInt();

					pos++;
					// Byte 5 is passed along with the id as its first argument.
					board.setCanIdentifier(configBuffer.get(pos), can_id);

					pos++;
					if(configBuffer.get(pos) < OperationMode.all().length &&
							configBuffer.get(pos) >= 0){
						board.setSendMode(OperationMode.all()[configBuffer.get(pos)]);
					}
					else {
						board.setSendMode(OperationMode.INVALID);
					}

					pos++;
					board.setSensorConfig(ControlMode.fromByte(configBuffer.get(pos)));

					pos++;
					// Bytes 8 and 9 form a 16-bit mask, low byte first, and bit n enables sensor
					// n. For example, 05 80 gives 0x8005, which enables sensors 0, 2 and 15.
					int mask = ((configBuffer.get(pos) & 0xFF) |
							((configBuffer.get(pos + 1) & 0xFF) << 8));
					for(int idx = 0; idx < 16; idx++){
						if(((mask >> idx) & 1)  == 1){
							board.setSensorEnabled(true, idx);
						}
						else {
							board.setSensorEnabled(false, idx);
						}
					}

					// From here the layout is: limits at 10..25, thresholds at 26..41, the command
					// byte at 42, the send order at 43..50 and the date code at 51..53.
					pos += 2;
					for(int idx = 0; idx < 16; idx++){
						board.setSensorLimit(configBuffer.get(pos + idx) & 0xFF, idx);
					}

					pos += 16;
					for(int idx = 0; idx < 16; idx++){
						board.setSensorThreshold(configBuffer.get(pos + idx) & 0xFF, idx);
					}

					pos += 16;
					board.setCommandByte(configBuffer.get(pos));

					pos++;
					byte[] sendOrder = new byte[8];
					for(int idx = 0; idx < 8; idx++){
						sendOrder[idx] = configBuffer.get(pos + idx);
					}
					board.setSensorSendOrder(sendOrder);

					pos += 8;
					// This is a 24-bit date code, low byte first. The value 0xFFFFFF marks no
					// short code, in which case configReceived stays false until packet 9 arrives.
					int shortDateCode = ((configBuffer.get(pos) & 0xFF) |
							((configBuffer.get(pos + 1) & 0xFF) << 8) |
							((configBuffer.get(pos + 2) & 0xFF) << 16));
					board.setDateCode(shortDateCode, false);
					if(0xFFFFFF != board.getDateCode()){
						configReceived = true;
					}
				}
				else if(pack == 9){
					// Reads buffer indices 54..57, the first four bytes of packet 9, as a 32-bit
					// date code, low byte first. This runs only when the short code was 0xFFFFFF.
					if(0xFFFFFF == board.getDateCode()){
						int longDateCode = (configBuffer.get(54) & 0xFF |
								(configBuffer.get(55) & 0xFF) << 8) |
								(configBuffer.get(56) & 0xFF) << 16 |
								(configBuffer.get(57) & 0xFF) << 24;
						board.setDateCode(longDateCode, true);
						configReceived = true;
					}
				}
				break;
			case MessageTypes.MSG_ANALOG:
				LOGGER.log(Level.INFO, "got Analog in");
				// Analog values start at data[2], one byte earlier than the digital payloads,
				// because this message has no half selector.
				for(i = 0; i < 4; i++){
					board.setAnalogValue(data[i+2] & 0xFF, i);
				}
				BoardEvents.getInstance().updateAnalogBars();
				break;
			default:
				LOGGER.log(Level.WARNING, "Unknown Board command response: " + Integer.toHexString(data[1]));
				break;
			}
		}
		catch(Exception e){
	    	StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			LOGGER.log(Level.WARNING, sw.toString());
		}
    }

	/**
	 * Returns an empty list when listing the ports fails, and the stack trace goes to the log.
	 */
	public static ArrayList<String> getSerialPorts(){
    	ArrayList<String> ports = new ArrayList<String>();
    	try{
    		ports = SerialConnection.listAvailablePorts();
    	}
    	catch(Exception e){
    		StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			LOGGER.log(Level.SEVERE, "Error getting serial ports: " + sw.toString());
		}
		return ports;
    }

    private static byte[] createCommand(byte code){
    	byte[] command = new byte[COMMAND_LENGTH];
    	command[0] = code;
    	return command;
    }

    /**
     * Throws if the port is already open. A SerialIOException from naming or opening the port is
     * wrapped in a CommException.
     */
    public synchronized void connect(String port) throws CommException{
    	try{
	    	if(isConnected()){
	    		throw new CommException("Can not connnect on opened Serial IO.");
	    	}
	    	LOGGER.log(Level.INFO, "Start opening port '" + port + "'." );
	    	serialPort.setPortName(port);
	    	serialPort.open("USBoardGUI");
	    	serialPort.addObserver(this);
		}
		catch (SerialIOException e) {
			throw new CommException("Error on serial connection.", e);
		}
    }

    /**
     * Also clears the running flag, so handleMessage ignores board data until a new connection
     * check succeeds.
     */
    public synchronized void disconnect() throws CommException{
    	if(isConnected()){
    		serialPort.close();
    		board.setRunning(false);

    	}
    	else{
    		throw new CommException("Disconnnect on closed Serial IO.");
    	}
    }

    /**
     * Unlike disconnect, this does nothing on a closed port and leaves the running flag unchanged.
     */
    public void shutdown(){
    	LOGGER.log(Level.INFO, "SerialHandler to quit");
    	if(isConnected()){
    		serialPort.close();
    	}
    }

    public void requestConnection() throws CommException{
    	write(CONNECTION_CHECK_COMMAND);
    }

    /**
     * Sends three separate commands; update handles each reply on its own as it arrives.
     */
    public void requestInputs() throws CommException{
    	write(ANALOG_REQUEST_COMMAND);
    	write(DIGITAL_LOW_REQUEST_COMMAND);
    	write(DIGITAL_HIGH_REQUEST_COMMAND);
    }

    public void requestDigital() throws CommException{
    	write(DIGITAL_LOW_REQUEST_COMMAND);
    	write(DIGITAL_HIGH_REQUEST_COMMAND);
    }

    public void requestAnalog() throws CommException{
    	write(ANALOG_REQUEST_COMMAND);
    }

    public void requestConfig() throws CommException{
    	// Reset first so that a true left over from an earlier exchange is not taken as the answer
    	// to this request.
    	configReceived = false;
    	write(CONFIG_REQUEST_COMMAND);
    }

    public void sendStart() throws CommException{
    	acknowledged = false;
    	sendParams(MessageTypes.MSG_WRITE_BOARD);
    }

    public void sendStop() throws CommException{
    	acknowledged = false;
    	sendParams(MessageTypes.MSG_WRITE_EEPROM);
    }

    public void reportError(Exception e){
    	BoardEvents.getInstance().showException(e);
    }

    /**
     * Packs BoardState into the 54-byte layout that handleMessage decodes for config packets. Baud
     * rate and send mode are written as enum ordinals, matching the index lookups on the receive
     * side. The fields fill bytes 0..50, so bytes 51..53 stay 0.
     */
    private byte[] encodeState(){
    	int pos = 0;
    	byte[] content = new byte[54];

		content[pos++] = (byte) ((board.getBaudRate().ordinal()) & 0xFF);				//1 byte (dec)
		content[pos++] = (byte) (board.getCanId() & 0xFF);								//4 byte (hex)
		content[pos++] = (byte) ((board.getCanId() >> 8) & 0xFF);
		content[pos++] = (byte) ((board.getCanId() >> 16) & 0xFF);
		content[pos++] = (byte) ((board.getCanId() >> 24) & 0xFF);
		content[pos++] = (byte) (board.getExtendedIdFlag() & 0xFF);						//1 byte (dec)
		content[pos++] = (byte) (board.getSendMode().ordinal() & 0xFF);					//1 byte (dec)
		content[pos++] = (byte) (board.getSensorConfig().getCode() & 0xFF);				//1 byte (dec)
		content[pos++] = (byte) (board.getSensorMask() & 0xFF);							//2 byte (hex)
		content[pos++] = (byte) ((board.getSensorMask() >> 8) & 0xFF);
		for(int i = 0; i < 16; i++){													//16 byte (hex)
			content[pos++] = (byte) (board.getSensorLimit(i) & 0xFF);
		}
		for(int i = 0; i < 16; i++){													//16 byte (hex)
			content[pos++] = (byte) (board.getSensorThreshold(i) & 0xFF);
		}
		content[pos++] = board.getCommandByte();
		// The order array must hold at least 8 entries, or the loop throws.
		byte[] order = board.getSensorSendOrder();
		for(int i = 0; i < 8; i++){														//8 byte (dec)
			content[pos++] = order[i];
		}

		return content;
    }

    private void configurePort(){
    	serialPort.setBaudRate(BAUD_RATE);
		serialPort.setTimeout(READ_TIMEOUT);
		serialPort.setBufferSizes(INPUT_BUFFER_SIZE, OUTPUT_BUFFER_SIZE);
		serialPort.setFlowControl(FLOW_CONTROL);
		serialPort.setStopBits(STOP_BITS);
		serialPort.setParity(PARITY);
		serialPort.setDataBits(DATA_BITS);
    }

    public boolean isConnected(){
    	return serialPort.isOpen();
    }

    /**
     * Synchronized on the handler, so commands sent from different threads never interleave on the
     * line. Each command is logged through the board after it is written.
     */
    private synchronized void write(byte[] data) throws CommException{
    	if(isConnected()){
			try{
				serialPort.write(data);
				board.logBytes(data, "Write: ");
			}
			catch (SerialIOException e) {
				e.printStackTrace();
				throw new CommException("Error on serial connection.", e);
			}
    	}
    	else{
    		throw new CommException("Can not write on closed Serial IO.");
    	}
    }

    // sends the encoded board state in 9 packets of 6 bytes each
    private void sendParams(byte cmd) throws CommException{
    	// Packet i has the type at index 0, i at index 1 and params[6i..6i+5] at indices 2 to 7.
    	// For example, packet 8 sends bytes 48..53, which end in the three zero bytes.
    	byte[] params = encodeState();
    	byte[] command = createCommand(cmd);
    	for(int i = 0; i < 9; i++){
    		command[1] = (byte) (i & 0xFF);
    		int offset = i * 6;
    		for(int idx = 0; idx < 6; idx++){
    			command[idx + 2] = params[offset+idx];
    		}
    		board.logBytes(command, "parammessage: ");
    		write(command);
    		try {
				// Pauses 50 ms after each packet, so a full send takes at least 450 ms.
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				LOGGER.log(Level.WARNING, sw.toString());
			}
    	}
    }

    public boolean isConfigured(){
    	return configReceived;
    }

    public boolean isAcknowledged() {
    	return acknowledged;
    }

	@Override
	public synchronized void update(Observable connection, Object chunk) {
		StringBuffer sb = new StringBuffer();
		sb.append("Got Message:\n[ ");
		for(byte b : (byte[]) chunk){
			sb.append(Integer.toHexString(b & 0xFF));
			sb.append(" ");
		}
		sb.append("]");
		LOGGER.log(Level.FINE, sb.toString());
		messageParser.append((byte[]) chunk);
		while(true){
			this.receivedMessage = messageParser.extractMessage();
			if(receivedMessage.length == 11){
				board.logBytes(receivedMessage, "new message ");
				handleMessage(receivedMessage);
			}
			else{
				break;
			}
		}
	}
}
