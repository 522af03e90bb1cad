/*
 * A GridBagConstraints built from a grid position and optionally a span. Setters change one group
 * of fields and return the same object, so calls can chain inside an add call. Fields that are not
 * set keep the GridBagConstraints defaults.
 */
package com.dallerio.library.ui.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class BagC extends GridBagConstraints {
    
	public BagC(int gridx, int gridy) {
		super();
		this.gridx = gridx;
		this.gridy = gridy;
	}
	
	public BagC(int gridx, int gridy, int gridwidth, int gridheight) {
		super();
		this.gridx = gridx;
		this.gridy = gridy;
		this.gridwidth = gridwidth;
		this.gridheight = gridheight;
	}
	
	public BagC setAnchor(int anchor) {
		this.anchor = anchor;
		return this;
	}
	
	public BagC setFill(int fill) {
		this.fill = fill;
		return this;
	}
	
	public BagC setWeight(double weightx, double weighty) {
		this.weightx = weightx;
		this.weighty = weighty;
		return this;
	}
	
	/**
	 * Sets one margin on all four sides; for example, 4 gives Insets(4,4,4,4). Each call creates a
	 * new Insets, so instances never share one.
	 */
	public BagC setInsets(int i) {
		this.insets = new Insets(i,i,i,i);
		return this;
	}
	
	public BagC setInsets(int top, int left, int bottom, int right) {
		this.insets = new Insets(top,left,bottom,right);
		return this;
	}
	
	public BagC setIpad(int ipadx, int ipady) {
		this.ipadx = ipadx;
		this.ipady = ipady;
		return this;
	}
	
}
