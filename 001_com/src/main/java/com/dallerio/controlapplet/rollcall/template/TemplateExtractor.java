/*
 * Produces a TemplateDocument for one unit, either from a local file or from the unit itself.
 * getTemplate reads the local cache only when the options ask for it. Otherwise it downloads
 * TEMPLATE.ZIP through a pooled file client, decompresses it, and converts it with
 * TemplateConverter using the unit ID, command set and user level. The result is cached under the
 * unit's timestamp. While downloading, this object is the client's listener: fileOpened sets the
 * progress maximum and blockProcessed advances it. Every failure is reported to the progress
 * tracker and answered with null rather than an exception.
 */
package com.dallerio.controlapplet.rollcall.template;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.exception.DecompressException;
import com.dallerio.controlapplet.exception.ParseException;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.FileClientFactory;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.IOException;

/**
 * The TemplateExtractor retrieves the template for the given RollCallElement. It
 * converts the PTPL file into an XTPL element into XML format. The Template is
 * cached with the timestamp of when it was updated. Returns the cached Document
 * if the timestamp is the same on subsequent calls.
 * 
 */
public class TemplateExtractor implements FileClientListener {

	private ConnectOptions connectOptions;
	private ProgressTracker progressTracker;
	private RollCallElement unit;
	private TemplateCacher templateCacher;
	private TemplateConverter templateConverter;

	public TemplateExtractor(RollCallElement unit,
			ConnectOptions connectOptions, ProgressTracker progressTracker) {
		// The cacher comes from a shared singleton, so every extractor reads and writes the same
		// cache.
		this.templateCacher = TemplateCacher.getInstance();
		// This converter is used only by getTemplateFromFile; getTemplate builds its own.
		this.templateConverter = new TemplateConverter();
		this.unit = unit;
		this.connectOptions = connectOptions;
		this.progressTracker = progressTracker;
	}

	public TemplateDocument getTemplateFromFile(String filename)
			throws InterruptedException {
		String templateString = null;
		templateString = IOHandler.readTextFile(filename, IOHandler.ABSOLUTE_PATH);
		if (templateString == null) {
			progressTracker.notifyError("Failed to read the template file:");
			return null;
		}

		try {
			this.templateConverter.process(templateString, unit.getUnitID(),
					unit.getCmdSet(), connectOptions.getUserLevel());
		} catch (ParseException pe) {
			progressTracker.notifyException(
					"Failed to process the template file:", pe);
			return null;
		}

		TemplateDocument document = this.templateConverter.getXTPLDocument();
		if (document != null) {
			try {
				this.templateCacher.writeTemplate(unit.getUnitID(),
						unit.getCmdSet(), document, unit.getTimestamp());
			} catch (IOException ioe) {
				progressTracker.notifyException(
						"Failed to cache the template file:", ioe);
				return null;
			}
		}
		return document;
	}

	public TemplateDocument getTemplate() throws InterruptedException {
		// The cache is consulted only when the template source is TEMPLATE_FROM_LOCAL_CACHE. A
		// null from readTemplate, or any other source setting, falls through to a fresh download.
		TemplateDocument document = null;

		/* first check for cached version */
		if (connectOptions.getTemplateSource() == ConnectOptions.TEMPLATE_FROM_LOCAL_CACHE) {
			document = this.templateCacher.readTemplate(unit.getUnitID(),
					unit.getCmdSet(), connectOptions.getUserLevel(),
					unit.getTimestamp());
		}
		if (document != null) {
			return document;
		}

		/* if not cached download the template */
		this.progressTracker.initializeProgress("Downloading Template...", ProgressTracker.DETERMINATE);

		FileClient fileClient = FileClientFactory.getFileClient(unit);

		if (fileClient == null) {
			progressTracker
					.notifyException(
							"Failed to download the template:",
							FileClientFactory
									.getLastException());
			return null;
		}

		// The listener is registered before readFile so the client's fileOpened and blockProcessed
		// callbacks reach the progress bar.
		fileClient.addListener(this);
		byte[] ptplZip = null;
		try {
			ptplZip = fileClient.readFile("TEMPLATE.ZIP");
			if (ptplZip == null) {
				progressTracker
						.notifyError("Failed to download the template: empty zip file");
				return null;
			}
		} catch (NetworkException ne) {
			progressTracker.notifyException(
					"Failed to download the template:", ne);
			return null;
		} finally {
			// Runs on success, on the empty-file return and on NetworkException alike, so the
			// listener is always detached and the client returned to the factory.
			fileClient.removeListener(this);
			FileClientFactory.releaseFileClient(unit);
		}

		// An interrupt after download, and again after conversion, ends the call with null before
		// anything is written to the cache.
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		/* Decompress the template */
		progressTracker.initializeProgress("Decompressing Template...", ProgressTracker.NON_DETERMINATE_NO_FEEDBACK);
		TemplateConverter templateConverter = new TemplateConverter();
		try {
			templateConverter.process(Utility.decompress(ptplZip),
					unit.getUnitID(), unit.getCmdSet(),
					connectOptions.getUserLevel());
		} catch (ParseException pe) {
			progressTracker.notifyException(
					"Failed to process the template:", pe);
			return null;
		} catch (DecompressException de) {
			progressTracker.notifyException(
					"Failed to decompress the template:", de);
			return null;
		}
		
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		document = templateConverter.getXTPLDocument();
		try {
			this.templateCacher.writeTemplate(unit.getUnitID(),
					unit.getCmdSet(), document, unit.getTimestamp());
		} catch (IOException ioe) {
			progressTracker.notifyException(
					"Failed to cache the template file:", ioe);
			return null;
		}
		return document;
	}

	public void blockProcessed(int nextRange) {
		// The client's block position is passed straight through as the progress value, against
		// the maximum set in fileOpened.
		this.progressTracker.updateProgress(nextRange);
	}

	public void fileOpened(int endRange) {
		this.progressTracker.setProgressMaximum(endRange);
	}

	/**
	 * Nothing to clean up here, because the listener is removed in getTemplate's finally block.
	 */
	public void fileConnectionTerminated() {
	}
}
