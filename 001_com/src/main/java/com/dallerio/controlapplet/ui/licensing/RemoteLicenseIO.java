/*
 * Reads and writes license files on a remote unit through a FileClient. The file path and the
 * License class are chosen from the license type when reading, and from the license object's class
 * when writing. readLicense fetches the file bytes and hands the text to a parser class;
 * writeLicense sends the license text with its issue date as the file date. Each file operation
 * opens its own connection and closes it when done.
 */
package com.dallerio.controlapplet.ui.licensing;

import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.JRPFileClient;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.FileNotFoundException;

public class RemoteLicenseIO {

	public static final String THREEG_REMOTE_LICENSE_PATH = "..\\flash\\upgrade.opt";
	public static final String NEMO_REMOTE_LICENSE_PATH = "\\flash\\upgrade.lic";
	public static final String MALCM_REMOTE_LICENSE_PATH = "\\mnt\\flashfs\\licence.txt";
	public static final String ALCHEMIST_REMOTE_LICENSE_PATH = "\\flash\\license\\license.txt";

	public static final String THREEG_REMOTE_LICENSE_NAME = "upgrade.opt";
	public static final String NEMO_REMOTE_LICENSE_NAME = "upgrade.lic";
	public static final String MALCM_REMOTE_LICENSE_NAME = "licence.txt";
	public static final String ALCHEMIST_REMOTE_LICENSE_NAME = "license.txt";

	/**
	 * Types without a case return null; the file bytes are decoded with the platform default
	 * charset.
	 */
	public License readLicense(RollCallElement element, LicenseType lt) throws NetworkException,
			FileNotFoundException, InterruptedException {

		switch (lt) {
		case THREE_G:
		case THREE_Gi:
			byte[] data = readFile(element, THREEG_REMOTE_LICENSE_PATH);
			return new ThreeGLicense(new String(data));
		case NEMO:
			data = readFile(element, NEMO_REMOTE_LICENSE_PATH);
			return new NemoLicense(new String(data));
		case MALCM:
			data = readFile(element, MALCM_REMOTE_LICENSE_PATH);
			return new MalcmLicense(new String(data));
		case ALCHEMIST_PHC_HD:
			data = readFile(element, ALCHEMIST_REMOTE_LICENSE_PATH);
			return new AlchemistPhcHDLicense(new String(data));
		case ALCHEMIST_PHC_HD_TX:
			data = readFile(element, ALCHEMIST_REMOTE_LICENSE_PATH);
			return new AlchemistPhcHDTXLicense(new String(data));
		// This type has no parser of its own: the same file is tried as an HD license, then as an
		// HD TX license, and if neither is valid the Live parse is returned whatever its validity.
		case ALCHEMIST_HD_3G:
			data = readFile(element, ALCHEMIST_REMOTE_LICENSE_PATH);
			License l = new AlchemistPhcHDLicense(new String(data));
			if (l.isValid()) {
				return l;
			}
			l = new AlchemistPhcHDTXLicense(new String(data));
			if (l.isValid()) {
				return l;
			}
			return new AlchemistPhcHDLiveLicense(new String(data));
		default:
			return null;
		}

	}

	private byte[] readFile(RollCallElement element, String path) throws NetworkException,
			FileNotFoundException, InterruptedException {
		FileClient fclient = new FileClient(element);
		try {
			fclient.connect(2);
			return fclient.readFile(path);
		} catch (JRPFileClient.FileClientException e) {
			if (e.getExtendedError() == 2) {
				throw new FileNotFoundException("File does not exist");
			}
			throw e;
		} finally {
			fclient.disconnect();
		}

	}

	public void writeLicense(RollCallElement element, License license) throws NetworkException,
			InterruptedException {
		// The issue date must be set; it is sent as whole seconds since the epoch, so 90,500 ms
		// becomes 90.
		int seconds = (int) (license.getIssueDate().getTime() / 1000);
		byte[] content = license.getText().getBytes();
		// A license of any other class is not written and no error is raised.
		if (license instanceof ThreeGLicense) {
			writeFile(element, THREEG_REMOTE_LICENSE_PATH, content, seconds);
		} else if (license instanceof NemoLicense) {
			writeFile(element, NEMO_REMOTE_LICENSE_PATH, content, seconds);
		} else if (license instanceof MalcmLicense) {
			writeFile(element, MALCM_REMOTE_LICENSE_PATH, content, seconds);
		} else if (license instanceof AlchemistPhcHDLicense
						|| license instanceof AlchemistPhcHDTXLicense
						|| license instanceof AlchemistPhcHDLiveLicense) {
            writeFile(element, ALCHEMIST_REMOTE_LICENSE_PATH, content, seconds);
        }
	}

	private void writeFile(RollCallElement element, String path, byte[] data, int date)
			throws NetworkException, InterruptedException {
		FileClient fclient = new FileClient(element);
		try {
			fclient.connect(3);
			fclient.writeFile(path, data, date);
		} finally {
			fclient.disconnect();
		}
	}

}
