/*
 * Moves the form's parameter set between the shared BoardEvents form and an XML file. save reads
 * the widgets and builds one root element that holds the general settings as attributes, with one
 * Sensor child for each sensor. load parses such a file, checks the root name and the sensor
 * count, and writes the values back into the widgets. Enums are stored by name() rather than by
 * label or ordinal, so valueOf finds them again on load. Any exception in either direction is
 * wrapped in an XmlException that names the path.
 */
package de.elrifen.usboard.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.elrifen.usboard.comm.BaudRate;
import de.elrifen.usboard.comm.ControlMode;
import de.elrifen.usboard.comm.OperationMode;
import de.elrifen.usboard.gui.BoardEvents;
import de.elrifen.usboard.model.BoardState;

/**
 * Saves the parameter set of the form to an XML file and loads it back into the form.
 */
public class XmlSettings {

	/**
	 * load compares the parsed root tag against this name, so a file with any other root is
	 * refused.
	 */
	private static final String ROOT = "USBoardParameters";
	private static final String SENSOR = "Sensor";

	/**
	 * Writes CAN ID, Extended, Baudrate, Send on, Interval and each sensor's enabled, Warn and
	 * Alarm entry of the form to the file.
	 */
	public static void save(final String path) throws XmlException {
		final BoardEvents form = BoardEvents.getInstance();
		try {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			root.setAttribute("canId", form.canIdField.getText());
			root.setAttribute("extended", String.valueOf(form.extendedCheckBox.isSelected()));
			// A combo with no selection yields null here, and the resulting NullPointerException
			// is turned into an XmlException by the catch below.
			root.setAttribute("baudRate", ((BaudRate) form.transferRateCombo.getSelectedItem()).name());
			root.setAttribute("sendOn", ((OperationMode) form.transmissionModeCombo.getSelectedItem()).name());
			root.setAttribute("interval", ((ControlMode) form.intervalCombo.getSelectedItem()).name());
			// The Sensor elements are written in index order, and load matches them to sensors
			// purely by position.
			for (int sensor = 0; sensor < BoardState.SENSOR_COUNT; ++sensor) {
				final Element element = doc.createElement(SENSOR);
				element.setAttribute("enabled", String.valueOf(form.sensorEnabledBoxes[sensor].isSelected()));
				element.setAttribute("warn", form.warnFields[sensor].getText());
				element.setAttribute("alarm", form.alarmFields[sensor].getText());
				root.appendChild(element);
			}
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// INDENT only changes the layout of the file, not what load reads back.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
		} catch (final Exception e) {
			// The cause's message may be null, in which case the text ends in "null"; the cause
			// itself is kept for the stack trace.
			throw new XmlException("Can not write parameter file " + path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a file written by save into the form. The whole file is read before any field
	 * changes, so a broken file leaves the form as it was.
	 */
	public static void load(final String path) throws XmlException {
		final BoardEvents form = BoardEvents.getInstance();
		try {
			final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(path)).getDocumentElement();
			final NodeList sensors = root.getElementsByTagName(SENSOR);
			// getElementsByTagName counts Sensor elements at any depth below the root, and the
			// count must equal SENSOR_COUNT exactly.
			if (!ROOT.equals(root.getTagName()) || sensors.getLength() != BoardState.SENSOR_COUNT) {
				throw new IllegalArgumentException("no USBoard parameter set");
			}
			// These three lookups are the only steps here that fail on bad content. valueOf throws
			// for an unknown name, and also for a missing attribute, because getAttribute then
			// returns an empty string.
			final BaudRate rate = BaudRate.valueOf(root.getAttribute("baudRate"));
			final OperationMode mode = OperationMode.valueOf(root.getAttribute("sendOn"));
			final ControlMode interval = ControlMode.valueOf(root.getAttribute("interval"));

			// CAN ID, Warn and Alarm are copied as raw text, and load does not check that they are
			// numbers.
			form.canIdField.setText(root.getAttribute("canId"));
			// parseBoolean gives false for anything but "true" in any case, including a missing
			// attribute.
			form.extendedCheckBox.setSelected(Boolean.parseBoolean(root.getAttribute("extended")));
			form.transferRateCombo.setSelectedItem(rate);
			form.transmissionModeCombo.setSelectedItem(mode);
			form.intervalCombo.setSelectedItem(interval);
			for (int sensor = 0; sensor < BoardState.SENSOR_COUNT; ++sensor) {
				final Element element = (Element) sensors.item(sensor);
				form.sensorEnabledBoxes[sensor].setSelected(Boolean.parseBoolean(element.getAttribute("enabled")));
				form.warnFields[sensor].setText(element.getAttribute("warn"));
				form.alarmFields[sensor].setText(element.getAttribute("alarm"));
			}
		} catch (final Exception e) {
			throw new XmlException("Can not read parameter file " + path + ": " + e.getMessage(), e);
		}
	}
}
