/*
 * Enum with exactly two constants, STARTS and CONTAINS, for callers to choose between.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

public enum FilterType
{
    STARTS,
    CONTAINS;
}
