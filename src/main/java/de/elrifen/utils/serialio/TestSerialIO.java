/*
 * Drives a board over a fixed serial port in an endless test loop. main configures and opens a
 * SerialConnection, waits three seconds, registers this object as its observer, then writes the
 * same 88-byte command every 70 ms. Each chunk the connection reads arrives in update, which
 * prints it in hex, feeds it to a MessageBuffer and counts every 11-byte message that comes back
 * out. Comparing that count with the number of writes flags replies that did not arrive.
 */
package de.elrifen.utils.serialio;

import de.elrifen.usboard.comm.MessageBuffer;

import java.util.Observable;
import java.util.Observer;

public class TestSerialIO implements Observer {
    
    private static final int BAUD_RATE = 115200;
    /**
     * The int values are passed to the int setters, which map them back to the same constants.
     */
    private static final int DATA_BITS = DataBits.DB_EIGHT.getValue();
    private static final int FLOW_CONTROL = FlowControl.FC_NONE.getValue();
    private static final int PARITY = Parity.PA_NONE.getValue();
    private static final int READ_BUFFER_SIZE = 1024;
    private static final int STOP_BITS = StopBits.SB_1.getValue();
    private static final int TIMEOUT = 500;
    private static final int WRITE_BUFFER_SIZE = 1024;

    private MessageBuffer messageDecoder = new MessageBuffer();
    private byte[] decodedMessage;

    /**
     * Static so that both threads can reach them: main raises writtenCount, while update, running
     * on the port's event thread, raises receivedCount.
     */
    private static int writtenCount = 0;
    private static int receivedCount = 0;

    public static void main(String[] args) {
        TestSerialIO ts = new TestSerialIO();
        System.out.flush(); //flush the buffer of the System.out.print
 
        System.out.println();
        System.out.println("========================");
        System.out.println("   Test Relaisboard");
        System.out.println("========================");

        SerialConnection com = new SerialConnection();
        com.setBaudRate(BAUD_RATE);
        com.setTimeout(TIMEOUT);
        com.setBufferSizes(READ_BUFFER_SIZE, WRITE_BUFFER_SIZE);
        com.setFlowControl(FLOW_CONTROL);
        com.setStopBits(STOP_BITS);
        com.setParity(PARITY);
        com.setDataBits(DATA_BITS);
        com.setPortName("/dev/ttyUSB0");
            // A failed open ends the program, as there is no port to write to.
            try {
                    com.open("USBoardGUI");
                } catch (SerialIOException e) {
                    System.out.println("error opening port. " + e.getMessage());
                    System.exit(1);
                }
            try {
                // Until addObserver below, chunks read from the port reach no observer and are
                // dropped.
                Thread.sleep(3000);
            }
                catch(Exception e) {
                    System.out.println("error writing to port. " + e.getMessage());
                }
    com.addObserver(ts);
    
    // Every byte not set below stays zero.
    byte[] relCommand = new byte[88];
    
            relCommand[0] = 0x01;
            relCommand[24] = (byte) 0xff;
            relCommand[86] = 0x01;
            
            // Runs until the process is stopped. A failed write is printed and the loop goes on,
            // and the port is never closed.
            while (true){
                try {
                    com.write(relCommand);
                    writtenCount++;
                    System.out.print(" written " + writtenCount);
                    Thread.sleep(70);
                } catch (Exception e) {
                    System.out.println("error writing to port. " + e.getMessage());
                }
            }
                
        
    }
    
	public void update(Observable o, Object arg) {

        StringBuffer sb = new StringBuffer();
        sb.append(" Got Message:\n");
        sb.append("[ ");
        // b & 0xff prints each byte as unsigned and without padding: byte -1 gives "ff", and 0x01
        // gives "1".
        for (byte b : (byte[]) arg) {
            sb.append(Integer.toHexString(b & 0xff));
            sb.append(" ");
        }
        sb.append("]");
        System.out.println (sb.toString());
        
        messageDecoder.append((byte[]) arg);
        
        // Extrahiere alle vollständig dekodierten Nachrichten aus dem message buffer
        for (;;) {
            decodedMessage = messageDecoder.extractMessage();
            
            // Solange wir vollständig dekodierte Nachrichten haben, behandle sie
            if (decodedMessage.length == 11) {
                receivedCount++;
                System.out.println("message: " + receivedCount);
                
                // The reply to the latest write may still be on its way, since a new write goes
                // out every 70 ms regardless of replies, so only a second missing one counts.
                if (writtenCount > receivedCount + 1) {
                    System.out.println("message lost: in: " + receivedCount + " out:" + writtenCount);
                }
            } else {
                break;
            }
        }   
    
	}
	
	
}
