/*
 * Wraps a JDOM element so template attributes read with defaults instead of nulls or exceptions. A
 * missing string attribute reads as empty, a missing or non-numeric integer reads as 0, and a
 * width or height of 0 becomes 100. Positions come from the x and y attributes, and the relative
 * position hands the parent's point to TPoint.relative. Command numbers are looked up through the
 * owning TemplateDocument using the cmdRef attribute.
 */
package com.dallerio.controlapplet.rollcall.template;

import java.awt.Dimension;

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.Namespace;

public class TemplateElement extends Element {
	
	public TemplateElement(String name) {
		super(name);
	}
	
	public TemplateElement(String name, String uri) {
		super(name, uri);
	}
	
	public TemplateElement(String name, Namespace namespace) {
		super(name, namespace);
	}
	
	public TemplateElement(String name, String prefix, String uri) {
		super(name, prefix, uri);
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public String getAttributeValue(String name) {
		String value = super.getAttributeValue(name);
		if (value == null) {
			return new String();
		}
		return value;
	}
	
	/**
	 * A missing attribute makes getAttribute return null, which surfaces here as a
	 * NullPointerException. Both that and non-numeric text yield 0, the same as an explicit "0".
	 */
	public int getAttributeAsInt(String name) {
		int value = 0;
		try {
			value = this.getAttribute(name).getIntValue();
		} catch (DataConversionException dce) {
			value = 0;
		} catch (NullPointerException npe) {
			value = 0;
		}
		return value;
	}
	
	public String getLabel() {
		return this.getAttributeValue("label");
	}
	
	public String getCommandNumber() {
		String cmdRef = this.getAttributeValue("cmdRef");
		if (cmdRef == null) {
			return null;
		}
		// The cast requires the owning document to be a TemplateDocument. A detached element has
		// no document and yields null.
		TemplateDocument tdoc = (TemplateDocument) this.getDocument();
		if (tdoc == null) {
			return null;
		}
		return tdoc.getCommandNumber(cmdRef);
	}
	
	public Dimension getDimension() {
		int width = this.getAttributeAsInt("width");
		int height = this.getAttributeAsInt("height");
		
		// A zero width, whether missing, unparsable or literal, falls back to 100. For example,
		// width="abc" with height="40" gives 100 by 40.
		if (width == 0) {
			width = 100;
		}
		
		if (height == 0) {
			height = 100;
		}
	
		return new Dimension(width, height);
		
	}
	
	public TPoint getSize() {
		int width = this.getAttributeAsInt("width");
		int height = this.getAttributeAsInt("height");
		
		if (width == 0) {
			width = 100;
		}
		
		if (height == 0) {
			height = 100;
		}
	
		return new TPoint(width, height);
	}
	
	/**
	 * Returns the TPoint needed to draw the top left corner of 
	 * the point in relation to it's parent if it has one.
	 * 
	 * @return corner of element relative to parent
	 */
	public TPoint getRelativePosition() {
		TPoint localPoint = getAbsolutePosition();
		
		// The cast requires the parent to be a TemplateElement. An element without a parent
		// element returns its own x/y unchanged.
		TemplateElement parent = (TemplateElement) this.getParentElement();
		if (parent == null) {
			return localPoint;
		}
		TPoint parentPoint = parent.getAbsolutePosition();	
		localPoint.relative(parentPoint);
		return localPoint;
	}
		
	/**
	 * Returns the absolute position of this element on the dialog, disregarding it's enclosing parent
	 * if it has one.
	 */
	private TPoint getAbsolutePosition() {
		return getElementPoint();
	}
	
	private TPoint getElementPoint() {
		// A missing or non-numeric x or y is read as 0.
		int xPosition = this.getAttributeAsInt("x");
		int yPosition = this.getAttributeAsInt("y");
		return new TPoint(xPosition, yPosition);
	}
}
