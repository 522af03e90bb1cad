/*
 * Base class for one unit operation's history record. It holds a result code, version, author,
 * start and end stamps, result text, and optional details and log file name, and converts them to
 * and from a JDOM element. Subclasses parse their own children after calling the element
 * constructor. They build their element by calling addOperationContent first and then appending
 * their own children. Start and end times are kept as formatted strings, which OperationComparator
 * parses back to order operations.
 */
package com.dallerio.controlapplet.rollcall.history;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;

public abstract class Operation
{
	public static final String RESULT_CODE_ATTRIBUTE = "result_code";
	
	public static final int RESULT_UNKNOWN   = -1;
	public static final int RESULT_ERROR     = 0;
	public static final int RESULT_SUCCESS   = 1;
	public static final int RESULT_WARNING   = 2;
	public static final int RESULT_CANCELLED = 3;
	
	protected Operation()
	{
	}
	
	public Operation(Element element)
	{
		try
		{
			// A missing or non-numeric result_code attribute makes parseInt throw
			// NumberFormatException, so both cases fall back to RESULT_UNKNOWN.
			resultCode = Integer.parseInt(element.getAttributeValue(RESULT_CODE_ATTRIBUTE));
		}
		catch (NumberFormatException e)
		{
			resultCode = RESULT_UNKNOWN;
		}

		// These five children are required: getChild returns null for an absent one, and getValue
		// then fails. Details and log_file below are optional.
		version = element.getChild(VERSION_ELEMENT).getValue();
		author = element.getChild(AUTHOR_ELEMENT).getValue();
		startTime = element.getChild(STARTED_ELEMENT).getValue();
		endTime = element.getChild(FINISHED_ELEMENT).getValue();
		result = element.getChild(RESULT_ELEMENT).getValue();
		
		Element detailsElement = element.getChild(DETAILS_ELEMENT);
		if (detailsElement != null)
		{
			details = detailsElement.getValue();
		}

		Element logFileElement = element.getChild(LOGFILE_ELEMENT);
		if (logFileElement != null)
		{
			logFile = logFileElement.getValue();
		}
	}
	
    public abstract Element getElement();
	
    /**
     * Writes the result_code attribute and then the children in a fixed order: version, author,
     * started, finished, result. Details and log_file follow only when set, so an unset optional
     * field leaves no empty element.
     */
    public void addOperationContent(Element parent)
    {
        parent.setAttribute(RESULT_CODE_ATTRIBUTE, String.valueOf(resultCode));
    	
    	Element version = new Element(VERSION_ELEMENT).setText(this.version);
    	parent.addContent(version);
    	
    	Element author = new Element(AUTHOR_ELEMENT).setText(this.author);
    	parent.addContent(author);
    	
    	Element started = new Element(STARTED_ELEMENT).setText(this.startTime);
    	parent.addContent(started);
    	
    	Element finished = new Element(FINISHED_ELEMENT).setText(this.endTime);
    	parent.addContent(finished);
    	
    	Element result = new Element(RESULT_ELEMENT).setText(this.result);
    	parent.addContent(result);
    	
    	if (details != null)
    	{
	    	Element detailsElement = new Element(DETAILS_ELEMENT).setText(this.details);
	    	parent.addContent(detailsElement);
    	}
    	
    	if (logFile != null)
    	{
    		Element logFileElement = new Element(LOGFILE_ELEMENT).setText(this.logFile);
    		parent.addContent(logFileElement);
    	}
    }

    public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getVersion()
	{
		return (version);
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getAuthor()
	{
		return (author);
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}
	
	public String getLogFile()
	{
		return(logFile);
	}
	
	public void setLogFile(String file)
	{
		logFile = file;
	}

	public String getStartTime()
	{
		return (startTime);
	}

	/**
	 * Stamps the current time with a milliseconds field that is not zero-padded, so 7 ms appears
	 * as ".7" and 123 ms as ".123". OperationComparator's pattern stops at seconds, so the
	 * milliseconds never affect ordering.
	 */
	public void setStartTime()
	{
		Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.S");
		this.startTime = formatter.format(date);
	}

	public String getEndTime()
	{
		return (endTime);
	}

	/**
	 * Uses the same format as setStartTime, applied to the finish stamp.
	 */
	public void setEndTime()
	{
		Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.S");
		this.endTime = formatter.format(date);
	}

	public String getResult()
	{
		return (result);
	}

	public void setResult(String result)
	{
		this.result = result;
	}
	
	public String getDetails()
	{
		return(details);
	}
	
	public void setDetails(String details)
	{
		this.details = details;
	}
	
	public static final String DETAILS_ELEMENT = "details";

	private static final String VERSION_ELEMENT = "unit_version";

	private static final String AUTHOR_ELEMENT = "author";
	
	private static final String LOGFILE_ELEMENT = "log_file";
	
	private static final String STARTED_ELEMENT = "started";

	private static final String FINISHED_ELEMENT = "finished";

	private static final String RESULT_ELEMENT = "result";

	/**
	 * Stays RESULT_UNKNOWN until a caller or the element sets a code.
	 */
	private int    resultCode = RESULT_UNKNOWN;
	private String version;
	private String author;
	private String logFile;
	private String startTime;
	private String endTime;
	private String result;
	private String details;
}
