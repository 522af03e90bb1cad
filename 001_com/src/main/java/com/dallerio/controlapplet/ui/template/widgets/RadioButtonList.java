/*
 * Marker type for list-style active widgets; it adds no members to TActiveWidget.
 */
package com.dallerio.controlapplet.ui.template.widgets;

public interface RadioButtonList extends TActiveWidget {
}
