/*
 * Writes a CSV log of device statistics through opencsv's CSVWriter. prepareCSV emits one header
 * row, and each logStatistics call then appends one data row joined from the given arrays. Every
 * write is flushed at once, and flush failures are only printed, never thrown.
 */
package de.sysaria.wiai.ktr;

import au.com.bytecode.opencsv.CSVWriter;

import edu.umich.PowerTutor.service.PowerEstimator;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

// Create CSV
public class KTRObserverCSV extends CSVWriter {

	public KTRObserverCSV(FileWriter writer, char separator) {
		super(writer, separator);
	}

	public void writeCSV(String[] statData) {
		super.writeNext(statData);
	}

	public void prepareCSV(PowerEstimator power) {

		// Header row, followed by the PowerTutor component names
		String[] header = { "date", "latitude", "longitude", "no_of_updates",
				"operator_id", "operator_name", "gsm_signal_strength",
				"cell_id", "lac_id", "EvdoEcio", "CdmaDbm", "network_type",
				"problem", "bat_level", "bat_scale", "bat_temperature",
				"bat_voltage", "bat_status", "bat_technology",
				"startMobileRxBytes", "startMobileRxPackets",
				"startMobileTxBytes", "startMobileTxPackets",
				"startMobileRxBytesUID", "startMobileTxBytesUID"

		};

		// The PowerTutor component names become the last columns, so the power array passed to
		// logStatistics should follow the same order and length.
		String[] header1 = ArrayUtils.addAll(header, power.getComponents());

		super.writeNext(header1);

		// flush writer
		try {
			super.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	public void logStatistics(String date, String latitude, String longitude,
			String[] text, String[] battery, String[] mobile,
			long[] power) {

		// Row order is date, latitude, longitude, text, battery, mobile, then power. To line up
		// with the header, text, battery and mobile together must supply the 22 columns from
		// no_of_updates to startMobileTxBytesUID.
		String[] tempData = { date, latitude, longitude };

		// just for printing on system out
		String temp = "";

		int counter = power.length;

		for (int i = 0; i < counter; i++) {
			// For power {5, 0} this builds " -- 0(5) -- 1(0)".
			temp = temp + " -- " + i + "(" + power[i] + ")";
		}

		System.out.println(temp);

		// append text values behind gps values
		String[] tempData1 = ArrayUtils.addAll(tempData, text);
		// append battery values
		String[] tempData2 = ArrayUtils.addAll(tempData1, battery);
		// append mobile statistics
		String[] tempData3 = ArrayUtils.addAll(tempData2, mobile);

		// Convert long[] power values into String[]
		// to write it to csv

		String[] tempPower = new String[power.length];

		for (int i = 0; i < counter; i++) {
			tempPower[i] = Long.toString(power[i]);
		}

		String[] tempData4 = ArrayUtils.addAll(tempData3, tempPower);

		super.writeNext(tempData4);

		// flush writer
		try {
			// Flushing after each row passes it on to the file right away rather than waiting for
			// close.
			super.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
