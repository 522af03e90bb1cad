/*
 * Parses a line-based key = value license text into machine id, customer, shipping date, version,
 * checksum, option ids and enabled option names, and records whether the result is valid. The text
 * opens with a preamble of name=id pairs, which ends at the first MachineId, Customer,
 * ShippingDate or Version line; option tuples and the checksum are recognised only after that. The
 * constructor parses and then requires MachineId, ShippingDate and CheckSum, and subclasses may
 * override parse.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.exception.ParseException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class SnellLicense implements License {

	String machineId, customer;
	Date shippingDate;
	String version;
	String checksum;

	HashMap<String, String> optionIDs = new HashMap<String, String>();
	ArrayList<String> options = new ArrayList<String>();

	String text;
	boolean valid;
	String invalidMessage = "";

	/**
	 * The missing-field checks overwrite any parse error message, in the order MachineId,
	 * ShippingDate, CheckSum.
	 */
	protected SnellLicense(String text) {
		this.text = text;
		try {
			parse(text);
			valid = true;
		} catch (ParseException e) {
			valid = false;
			invalidMessage = e.getMessage();
		}
		if (machineId == null) {
			valid = false;
			invalidMessage = "Missing value for 'MachineId'";
		} else if (shippingDate == null) {
			valid = false;
			invalidMessage = "Missing value for 'ShippingDate'";
		} else if (checksum == null) {
			valid = false;
			invalidMessage = "Missing value for 'CheckSum'";
		}
	}

	public String getText() {
		return text;
	}

	public String getSerialNumber() {
		return machineId;
	}

	public Date getIssueDate() {
		return shippingDate;
	}

	public boolean isOptionEnabled(String option) {
		return options.contains(option);
	}

	public int getEnabledOptionCount() {
		return options.size();
	}

	public boolean isValid() {
		return valid;
	}

	public String getInvalidMessage() {
		return invalidMessage;
	}

	protected void parse(String text) throws ParseException {
		boolean preambleSection = true;
		String[] lines = text.split("\n");
		for (String line : lines) {
			String orgLine = line;
			line = line.trim();
			if (line.equals("")) {
				continue;
			} else if(line.startsWith("#")) {
				continue;
			} else if (line.startsWith("MachineId")) {
				// Every key word, equals sign and single quote in the line is removed, so
				// "MachineId = '123'" yields "123".
				machineId = line.replace("MachineId", "").replace("=", "")
						.trim().replaceAll("'", "");
				preambleSection = false;
			} else if (line.startsWith("Customer")) {
				customer = line.replace("Customer", "").replace("=", "").trim()
						.replaceAll("'", "");
				preambleSection = false;
			} else if (line.startsWith("ShippingDate")) {
				String dateString = line.replace("ShippingDate", "").replace("=", "")
						.trim().replaceAll("'", "");
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
				try {
					shippingDate = dateFormat.parse(dateString);
					preambleSection = false;
				} catch (java.text.ParseException e) {
					throw new ParseException("Error in line: " + orgLine);
				}
			} else if (line.startsWith("Version")) {
				// Unlike the other keyed values, single quotes are kept here.
				version = line.replace("Version", "").replace("=", "").trim();
				preambleSection = false;
			} else if (preambleSection) {
				String[] tokens = line.split("=");
				if (tokens.length != 2) {
					throw new ParseException("Error in line: " + orgLine);
				}
				optionIDs.put(tokens[0], tokens[1]);
			} else if (line.startsWith("ProductOptions")) {
				// A line such as "ProductOptions=[[X,1,2,3]," reduces to "X,1,2,3" and enables X;
				// each tuple must have exactly four fields.
				String[] tokens = line.replace("ProductOptions", "").replace("=", "").trim()
						.replace("[[", "")
						.replace("],", "")
						.replace("]]", "").split(",");
				if (tokens.length != 4) {
					throw new ParseException("Error in line: " + orgLine);
				}
				String optionName = tokens[0];
				options.add(optionName);
			} else if (line.startsWith("[")) {

				String[] tokens = line.replace("[", "").replace("],", "").replace("]]", "")
						.split(",");
				if (tokens.length != 4) {
					throw new ParseException("Error in line: " + orgLine);
				}
				String optionName = tokens[0];
				options.add(optionName);
			} else if (line.startsWith("CheckSum=")) {
				// Quotes are stripped but spaces are not, and the key is matched only with no
				// space before the equals sign.
				checksum = line.replace("CheckSum=", "").replaceAll("'", "");

			}
		}
	}
}
